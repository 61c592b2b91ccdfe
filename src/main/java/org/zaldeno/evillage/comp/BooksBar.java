/*
 * Shows a single horizontal row of book labels in a RecyclerView and reports taps to a listener.
 * Every constructor inflates the bar's layout into the view itself. setBooks then finds the
 * RecyclerView, gives it a one-span horizontal StaggeredGridLayoutManager (optionally reversed)
 * and a new adapter over the given array. Each cell is a TextView whose click passes the book's
 * label to the BookClickListener, if one is set.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.BookItem;

public class BooksBar extends LinearLayout {

	private RecyclerView recyclerView;
	/**
	 * The click handlers read this field when a tap happens, so setting it before or after
	 * setBooks both reach existing cells.
	 */
	private BookClickListener listener;
	
	public BooksBar(Context context) {
		super(context);
		init(context);
	}

	public void setListener(BookClickListener listener) {
		this.listener = listener;
	}

	public void setBooks(BookItem[] books, boolean reverse) {

		// Relies on init having inflated the layout; each call replaces both layout manager and
		// adapter, so the whole row is rebuilt.
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view_books_bar);

		// One span laid out horizontally gives a single scrolling row; reverse lays the items out
		// from the far end.
		StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		mLayoutManager.setReverseLayout(reverse);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(new BooksAdapter(books));
	}

	private class BooksAdapter extends RecyclerView.Adapter {
		private BookItem[] items;

		public BooksAdapter(BookItem[] items) {
			super();
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
			BookCellHolder holder = (BookCellHolder) holder1;
			final BookItem book = items[position];
			holder.label.setText(book.label);
			holder.label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onBookClick(book.label);
					}
				}
			});
			// backgroundRes of -1 selects the default drawable. Holders are recycled, so the
			// background is set on every bind to avoid keeping a previous book's one.
			holder.label.setBackgroundResource(book.backgroundRes == -1 ?R.drawable.btn_rect_font_sample_default : book.backgroundRes);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater li = (LayoutInflater) BooksBar.this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the cell root's layout parameters are not resolved
			// against the RecyclerView.
			View v = li.inflate(R.layout.row_booksbar_cell, null);
			return new BookCellHolder(v);
		}

	}

	public BooksBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BooksBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BooksBar(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	void init(Context context) {
		Handler handler = new Handler();
		// Inflates with this view as the parent, which makes recycler_view_books_bar a child that
		// setBooks can find.
		LinearLayout.inflate(context, R.layout.inflate_books_bar, BooksBar.this);
	}

	public class BookCellHolder extends RecyclerView.ViewHolder {
		private final TextView label;
		public BookCellHolder(View v) {
			super(v);
			label = (TextView) v.findViewById(R.id.textLevelName);
		}
	}
	
	public interface BookClickListener{
		
		void onBookClick(String label);
		
	}

}
