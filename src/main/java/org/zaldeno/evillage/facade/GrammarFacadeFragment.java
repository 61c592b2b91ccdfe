/*
 * Shows grammar content as a vertical list of strips. The strips are an optional strip of
 * grammar-book series, a header placeholder, a bookmarked strip and a done strip, and each one
 * holds a horizontal inner list. loadStrips builds the strips on a worker thread through
 * buildStrips. It then swaps them into stripItems on the UI thread, where the StripAdapter is
 * created or told to redraw. When no grammars are stored, loadStrips hands over to loadGrammars,
 * which syncs and then calls loadStrips again, or shows a retry view if the sync fails. The
 * loadingInProgress flag is shared by the worker threads and the lifecycle callbacks, and a
 * BOOKMARK or DONE status change re-queries only the matching strip.
 */
package org.zaldeno.evillage.facade;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SeriesesFragment;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.comp.BooksBar;
import org.zaldeno.evillage.comp.GrammarCell;
import org.zaldeno.evillage.comp.TrSeriesCell;
import org.zaldeno.evillage.facade.FacadeManager.Flag;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

/**
 * Registers itself with FacadeManager in onViewCreated and unregisters in onDestroyView, so
 * grammar status changes are delivered while its views exist.
 */
public class GrammarFacadeFragment extends FacadeListenerBase implements BooksBar.BookClickListener, SeriesCellHelper.FacadeListener {

	/**
	 * Rows of the outer list. The list is created once and afterwards cleared and refilled in
	 * place on the UI thread, because StripAdapter reads it directly.
	 */
	private List<StripItemGrammar> stripItems;
	private RecyclerView stripRecycler;
	/**
	 * Set by loadStrips and cleared when its worker finishes or bails out, or by loadGrammars
	 * after a sync. While it is true, a new loadStrips call is skipped, and refreshIfNeeded and
	 * onGrammarStatusChanged do nothing.
	 */
	private boolean loadingInProgress =false;

	/**
	 * Syncs grammars on a new thread. The sync counts as a success only if the store then returns
	 * at least one grammar. Success reloads the strips on the UI thread, and failure shows a retry
	 * view whose action calls this method again.
	 */
	private void loadGrammars() {
		AppLogger.logInfo("downloading grammars...");
		// Returns before touching the retry view when the view is not ready, and loadingInProgress
		// is then left unchanged.
		if (!isViewReady()) {
			return;
		}
		// Removes the retry view left by an earlier failure before trying again.
		NotificationUtils.hideRetryFragment(GrammarFacadeFragment.this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(true);
				boolean result = SyncClient.syncGrammars();
				if (result) {
					// Long.MAX_VALUE as the cutoff admits any publish time. A null or empty result
					// turns a successful sync into a failure, so the strips are not rebuilt from
					// an empty store.
					List<Grammar> grammars = GrammarDao.findPublishedBefore(Long.MAX_VALUE, 1l, null, null, 1);
					if (grammars == null || grammars.size() == 0) {
						result = false;
					}
				}
				// Cleared before the view check, so a sync that ends after the view is gone does
				// not block later loads.
				loadingInProgress = false;
				if (isViewReady()) {
					setProgressVisible(false);
					if (result) {
						// loadStrips is posted to the UI thread, which is the same path the
						// null-strips branch of loadStrips uses to reach this method.
						runOnUiThread2(new Runnable() {

							@Override
							public void run() {
								loadStrips();	
							}
						});
					} else {
						NotificationUtils.showRetryFragment(GrammarFacadeFragment.this, new Runnable() {

							@Override
							public void run() {
								loadGrammars();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Returns null when no grammars are stored at all, which tells loadStrips to sync first.
	 * Otherwise the order is the books strip (only if such series exist), then the placeholder,
	 * then bookmarked, then done. For example, with books present the positions are 0, 1, 2 and 3;
	 * without books the placeholder is at 0.
	 */
	private List<StripItemGrammar> buildStrips() {
		if (!GrammarDao.hasGrammars()) {
			return null;
		}

		List<Grammar> bookmarkedGrammar = GrammarDao.findAllShown(), done = GrammarDao.findFlaggedAsGrammar();
		List<StripItemGrammar> newStrips = new ArrayList<StripItemGrammar>();

		// Only series of the grammar_book type are kept. The strip is built with null grammars and
		// then gets its series, so getItemViewType treats it as type 3.
		List<TranscriptSeries> bookSeries = TranscriptSeriesRepository.findFiltered(Long.MAX_VALUE, Long.MAX_VALUE, null, null, new SeriesesFragment.SeriesType[] { SeriesesFragment.SeriesType.grammar_book }, null);
		if (bookSeries.size() > 0) {
			StripItemGrammar strip = new StripItemGrammar(getString(R.string.grammar_books), null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color,
					R.color.series_color_serieses_multi, null, StripItemGrammar.Type.GRAMMAR_BOOKS);
			strip.series = bookSeries;
			newStrips.add(strip);
		}

		// Placeholder row with neither grammars nor series, drawn by HeaderHolder.
		newStrips.add(new StripItemGrammar(true));
		// The bookmarked and done strips are added even when their lists are empty, and
		// updateEmptyState then shows hint text in their place.
		newStrips.add(new StripItemGrammar(getString(R.string.bookmarkeds), null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color,
				R.color.series_color_serieses_multi, bookmarkedGrammar, StripItemGrammar.Type.Bookmarked));
		newStrips.add(new StripItemGrammar(getString(R.string.done_grammars), null, R.drawable.btn_round_rect_multi_serieses, R.color.text_color,
				R.color.series_color_serieses_multi, done, StripItemGrammar.Type.DONE));
		return newStrips;
	}

	/**
	 * Builds the strips off the UI thread and publishes them on it. The loadingInProgress guard
	 * keeps calls from onViewCreated, refreshIfNeeded and the retry actions from running two
	 * workers at once.
	 */
	private void loadStrips() {
		if(loadingInProgress) {
			AppLogger.logInfo("already loading. skipped.");
			return;
		}
		setProgressVisible(true);
		loadingInProgress = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The view may be gone by the time the thread runs. Clearing the flag lets a later
				// call load again.
				if (!isViewReady()) {
					loadingInProgress =false;
					return;
				}
				List<StripItemGrammar> strips = null;
				try {
					strips = buildStrips();
					// No grammars are stored, so the work passes to loadGrammars, which clears
					// loadingInProgress after its sync and then calls loadStrips again.
					if (strips == null) {
						runOnUiThread2(new Runnable() {

							@Override
							public void run() {
								loadGrammars();
							}
						});
						return;
					}
				} catch (Throwable e) {
					SyncClient.reportException(new ImpException3("get strips failed in online facade", e));
					e.printStackTrace();;
					AppLogger.log(e.getMessage(), e);
					loadingInProgress =false;
					if (isViewReady()) {
						setProgressVisible(false);
						NotificationUtils.showRetryFragment(GrammarFacadeFragment.this, new Runnable() {

							@Override
							public void run() {
								NotificationUtils.hideRetryFragment(GrammarFacadeFragment.this);
								loadStrips();
							}
						});
					}
					return;
				}
				// An interrupted pause is only printed, and the load carries on.
				try {
					Thread.sleep(50);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				setProgressVisible(false);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Final copy that the UI-thread runnable can capture.
				final List<StripItemGrammar> ffstrips = strips;
				if (!isViewReady()) {
					loadingInProgress =false;
					return;
				}
				runOnUiThread2(new Runnable() {

					@Override
					public void run() {
						// If the fragment was detached meanwhile, the built strips are dropped.
						if (getActivity() == null) {
							return;
						}
						// The view cache is sized to the strip count, so every outer row stays
						// cached. For example, four strips give a cache of four, so scrolling back
						// does not rebind them.
						stripRecycler.setItemViewCacheSize(ffstrips.size());
						stripRecycler.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity(), LinearLayoutManager.VERTICAL, false));
						if (stripItems == null) {
							stripItems = new ArrayList<StripItemGrammar>();
						} else {
							stripItems.clear();
						}
						stripItems.addAll(ffstrips);
						// The first load creates the adapter. Later loads keep it and redraw every
						// row from the refilled list.
						if (stripRecycler.getAdapter() == null) {
							stripRecycler.setAdapter(new StripAdapter());
						} else {
							stripRecycler.getAdapter().notifyDataSetChanged();
						}
						// Cleared only after the new rows are in place, so onGrammarStatusChanged
						// and refreshIfNeeded act on the swapped list.
						loadingInProgress = false;
					}
				});

			}
		}).start();
	}

	@Override
	public void onBookClick(final String bookName) {
	}

	@Override
	public void onFlagChanged(Flag flag) {

	}

	/**
	 * Scrolls the outer list back to the first strip, and does nothing when the view is not ready.
	 */
	@Override
	public void onPageHidden() {
		if (isViewReady()) {
			stripRecycler.smoothScrollToPosition(0);
		}

	}
	
	/**
	 * Loads only while no adapter is set, meaning the strips were never shown, and pages that
	 * already show strips are left alone. If the view is not ready yet, the same check runs once
	 * more after 500 ms on a Handler bound to the calling thread's looper.
	 */
	public void refreshIfNeeded(){
		if(!isViewReady()){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					AppLogger.logInfo("posting with 500 milli delay...");
					if(!isViewReady() || loadingInProgress){
						return ;
					}
					if(stripRecycler.getAdapter() == null){
						loadStrips();
					}
				}
			}, 500);
			return ;
		}
		if(!isViewReady() || loadingInProgress){
			return ;
		}
		if(stripRecycler.getAdapter() == null){
			loadStrips();
		}
	}

	/**
	 * Inflated without attaching to the container, because the fragment manager adds the view
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.grammar_facade_fragment, container, false);
	}

	/**
	 * Stops FacadeManager callbacks before the views are torn down.
	 */
	@Override
	public void onDestroyView() {
		FacadeManager.getInstance().removeListener(this);
		super.onDestroyView();
	}
	@Override
	public void onPause() {
		super.onPause();
		dismissOpenPopup();
	}
	/**
	 * Resets loadingInProgress because a fragment whose view is recreated keeps its field values.
	 * A flag left by the old view would otherwise block every new load. The method then finds the
	 * outer list, links scrolling to popup dismissal, registers for status flags, and loads at
	 * once unless lazyLoad is set.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		new Handler();
		loadingInProgress = false;
		super.onViewCreated(view, savedInstanceState);
		stripRecycler = (RecyclerView) getView().findViewById(R.id.recycler_viewOuter);
		this.stripRecycler.addOnScrollListener(stripScrollListener);
		attachScrollTracker(this, this.stripRecycler);
		FacadeManager.getInstance().addListener(this);
		// Needs non-null arguments, which newInstance always sets. With lazyLoad set, the first
		// load comes through setUserVisibleHint and refreshIfNeeded.
		if (!getArguments().getBoolean("lazyLoad", false)) {
			loadStrips();
		}
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible runs refreshIfNeeded, which performs the deferred first load for lazy
		// pages and leaves already loaded pages as they are.
		if(isVisibleToUser){
			refreshIfNeeded();
		}
	}

	/**
	 * Outer adapter that reads stripItems directly, so it is set only after stripItems holds the
	 * strips.
	 */
	class StripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public StripAdapter() {
			super();
		}

		@Override
		public int getItemCount() {
			return stripItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolderParent, int position) {
			// Branches on the holder class, which onCreateViewHolder chose from getItemViewType:
			// grammar lists, the placeholder, or series.
			final StripItemGrammar stripItem = stripItems.get(position);
			if (viewHolderParent instanceof GrammarStripHolder) {
				final GrammarStripHolder viewHolder = (GrammarStripHolder) viewHolderParent;
				// The total field is used as the background color resource and sequence as the
				// title color resource. Both are passed to getColor.
				viewHolder.itemView.setBackgroundColor(getResources().getColor(stripItem.total));
				// A null or empty title or subtitle hides its view instead of leaving blank space.
				// The strips from buildStrips pass a null subtitle, so their description is
				// hidden.
				if (!TextUtils.isEmpty(stripItem.title)) {
					viewHolder.titleView.setText(stripItem.title);
					viewHolder.titleView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(stripItem.subtitle)) {
					viewHolder.descView.setText(stripItem.subtitle);
					viewHolder.descView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.descView.setVisibility(View.GONE);
				}
				viewHolder.titleView.setTextColor(getResources().getColor(stripItem.sequence));
				viewHolder.descView.setTextColor(getResources().getColor(R.color.text_color_grey));
				// A fresh inner adapter on each bind means that a rebind after notifyItemChanged
				// shows the strip's current grammars list.
				viewHolder.innerRecycler.setAdapter(new GrammarCellAdapter(viewHolder,stripItem));
				viewHolder.itemView.setTag(stripItem.title);
				// Must come after setAdapter, because updateEmptyState counts items through the
				// adapter just set.
				updateEmptyState(viewHolder, stripItem);
				
			} else if (viewHolderParent instanceof HeaderHolder) {
				HeaderHolder viewHolder = (HeaderHolder) viewHolderParent;
				StripStyler.applyHeaderStyle(getActivity(), viewHolder.itemView.findViewById(R.id.linGrammarStrip));
			} else if(viewHolderParent instanceof RightImageStripHolder){
				// RightImageStripHolder extends TitledStripHolder, which provides the views. The
				// header line stays hidden for series strips.
				final TitledStripHolder viewHolder = (TitledStripHolder) viewHolderParent;
				viewHolder.itemView.setBackgroundColor(getResources().getColor(stripItem.total));
				if (!TextUtils.isEmpty(stripItem.title)) {
					viewHolder.titleView.setText(stripItem.title);
					viewHolder.titleView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(stripItem.subtitle)) {
					viewHolder.descView.setText(stripItem.subtitle);
					viewHolder.descView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.descView.setVisibility(View.GONE);
				}
				viewHolder.headerView.setVisibility(View.GONE);
				viewHolder.headerView.setTextColor(getResources().getColor(stripItem.sequence));
				viewHolder.titleView.setTextColor(getResources().getColor(stripItem.sequence));
				viewHolder.descView.setTextColor(getResources().getColor(R.color.text_color_grey));
				viewHolder.innerRecycler.setAdapter(new SeriesStripAdapter(stripItem.series));
				viewHolder.itemView.setTag(stripItem.title);
			}

		}

		/**
		 * Horizontal list of grammar cells for one strip.
		 */
		class GrammarCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			private StripItemGrammar stripItem;

			public GrammarCellAdapter(GrammarStripHolder holder, StripItemGrammar stripItem) {
				this.stripItem = stripItem;
			}

			@Override
			public int getItemCount() {
				// The strips built in buildStrips carry no series in this adapter, so the count
				// comes from grammars and is 0 when that list is null.
				if(stripItem.series!= null){
					return stripItem.series.size();
				}
				return stripItem.grammars == null ? 0 : stripItem.grammars.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolderParent, final int position) {
				if (viewHolderParent instanceof GrammarCellHolder) {
					GrammarCellHolder viewHolder = ((GrammarCellHolder) viewHolderParent);
					Grammar grammar = stripItem.grammars.get(position);
					viewHolder.cell.bind(grammar, false, true, false, null);

					// Holders are recycled, so the overlay is hidden again on every bind.
					viewHolder.overlay.setVisibility(View.GONE);

				}
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Only type 1 exists, since getItemViewType always returns it.
				switch (viewType) {
				case 1:
					return new GrammarCellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grammar_cell_modern_bounded, parent, false));
				}
				return null;
			}

			@Override
			public int getItemViewType(int position) {
				return 1;
			}

			private class GrammarCellHolder extends RecyclerView.ViewHolder {
				private final GrammarCell cell;
				public View overlay;

				private GrammarCellHolder(View itemView) {
					super(itemView);
					this.cell = (GrammarCell) itemView.findViewById(R.id.cell);
					overlay = itemView.findViewById(R.id.overlay);
				}
			}
		};
		/**
		 * Picks a cell layout for each series kind. Types 1 and 3 share one layout, while type 2
		 * uses the stream strip layout.
		 */
		class SeriesStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
			protected List<TranscriptSeries> series = new ArrayList<TranscriptSeries>();

			public SeriesStripAdapter(List<TranscriptSeries> series) {
				this.series = series;
			}

			@Override
			public int getItemCount() {
				return series == null ? 0 : series.size();
			}

			@Override
			public int getItemViewType(int position) {
				TranscriptSeries ts = series.get(position);
				// The stream and podcast check comes first, so a series that also passes isSeries
				// still gets type 2.
				if(AppUtils.isStreamSeries(ts) || AppUtils.isAnyPodcastSeries(ts)){
					return 2;
				}
				if(AppUtils.isSeries(ts)){
					return 3;
				}
				return 1;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolderParent, final int position) {
				if (viewHolderParent instanceof SeriesCellHolder) {
					SeriesCellHolder viewHolder = ((SeriesCellHolder) viewHolderParent);
					final TranscriptSeries ts = series.get(position);
					// The helper receives the whole list, the position, this fragment as listener
					// and the cell, so cell actions report back through the fragment.
					viewHolder.cell.bind(ts, false, true, false, new SeriesCellHelper(getActivity(), series, ts, position,GrammarFacadeFragment.this, viewHolder.cell), position);

					viewHolder.overlay.setVisibility(View.GONE);

				}
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				switch (viewType) {
				case 1:
					return new SeriesCellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tr_series_cell_overlay_mode_sized_book_no_card, parent, false));
				case 2:
					return new SeriesCellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tr_stream_series_cell_overlay_mode_sized_book_strip, parent, false));
				case 3: return new SeriesCellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tr_series_cell_overlay_mode_sized_book_no_card, parent, false));
				}
				return null;
			}

			private class SeriesCellHolder extends RecyclerView.ViewHolder {
				private final TrSeriesCell cell;
				public View overlay;

				private SeriesCellHolder(View itemView) {
					super(itemView);
					this.cell = (TrSeriesCell) itemView.findViewById(R.id.cell);
					overlay = itemView.findViewById(R.id.overlay);
				}
			}

		}

		/**
		 * Has no fields of its own, and the placeholder's look is applied in onBindViewHolder.
		 */
		private class HeaderHolder extends RecyclerView.ViewHolder {
			protected HeaderHolder(View itemView) {
				super(itemView);
			}
		}
		/**
		 * Inner list with a reversed horizontal layout, so the first item sits at the end edge.
		 * Both touching and scrolling close the popup. The touch listener returns false so the
		 * touch still scrolls the list.
		 */
		private class TitledStripHolder extends RecyclerView.ViewHolder {
			protected final RecyclerView innerRecycler;
			protected final TextView titleView;
			protected final TextView descView;
			protected final TextView headerView;

			protected TitledStripHolder(View itemView) {
				super(itemView);
				innerRecycler = (RecyclerView) itemView.findViewById(R.id.recycler_view);
				headerView = (TextView) itemView.findViewById(R.id.textStripHeader);
				titleView = (TextView) itemView.findViewById(R.id.textStripMasterTitle);
				descView = (TextView) itemView.findViewById(R.id.textStripMasterDesc);

				innerRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true));
				innerRecycler.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismissOpenPopup();
						return false;
					}
				});
				innerRecycler.addOnScrollListener(stripScrollListener);
				innerRecycler.setNestedScrollingEnabled(false);
				innerRecycler.setHasFixedSize(true);
			}
		}
		protected class RightImageStripHolder extends TitledStripHolder {

			protected RightImageStripHolder(View itemView) {
				super(itemView);
			}
		}

		/**
		 * Grammar strip as a one-row reversed horizontal grid. emptyView and emptyText are used by
		 * updateEmptyState when the strip has no items.
		 */
		private class GrammarStripHolder extends RecyclerView.ViewHolder {
			protected final RecyclerView innerRecycler;
			protected final TextView titleView;
			protected final TextView descView;
			private final View emptyView;
			private final TextView emptyText;

			protected GrammarStripHolder(View itemView) {
				super(itemView);
				emptyView = itemView.findViewById(R.id.linNoItems);
				emptyText = (TextView) itemView.findViewById(R.id.textNoItems);
				innerRecycler = (RecyclerView) itemView.findViewById(R.id.recycler_view);
				titleView = (TextView) itemView.findViewById(R.id.textStripMasterTitle);
				descView = (TextView) itemView.findViewById(R.id.textStripMasterDesc);

				innerRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, true));
				innerRecycler.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismissOpenPopup();
						return false;
					}
				});
				innerRecycler.addOnScrollListener(stripScrollListener);
				innerRecycler.setNestedScrollingEnabled(false);
			}

		}

		/**
		 * The type numbers must match getItemViewType: 1 is the header, 2 a grammar strip and 3 a
		 * series strip with the right-side image layout.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
			case 1:
				return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_grammar_facade_header, parent, false));
			case 2:
				return new GrammarStripHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_recycler_strip_rtl, parent, false));
			case 3: return new RightImageStripHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_recycler_strip_right_side_image, parent, false));
			}
			return null;
		}

		// Shows a hint text instead of the strip when it has no items.
		private void updateEmptyState(GrammarStripHolder viewHolder, StripItemGrammar stripItem) {
			// The count comes from the inner adapter, so a strip with a null list also counts as
			// empty. For example, no bookmarks shows the bookmark hint, and another empty type
			// shows the generic text.
			if (viewHolder.innerRecycler.getAdapter().getItemCount() == 0) {
				viewHolder.innerRecycler.setVisibility(View.GONE);
				viewHolder.emptyView.setVisibility(View.VISIBLE);
				String text = "";
				if (stripItem.type == StripItemGrammar.Type.DONE) {
					text = getString(R.string.done_grammar_appear_here);
				} else if (stripItem.type == StripItemGrammar.Type.Bookmarked) {
					text = getString(R.string.boomarkeds_appear_here);
				} else {
					text = getString(R.string.no_item_here);
				}
				viewHolder.emptyText.setText(text);
			} else {
				viewHolder.innerRecycler.setVisibility(View.VISIBLE);
				viewHolder.emptyView.setVisibility(View.GONE);
			}

		}

		/**
		 * Checks the placeholder, then grammars, then series. A strip with none of them throws, so
		 * every built strip has to set one of these lists.
		 */
		@Override
		public int getItemViewType(int position) {
			StripItemGrammar item = stripItems.get(position);
			if (item.placeholder) {
				return 1;
			}
			if (item.grammars != null) {
				return 2;
			}
			if (item.series != null) {
				return 3;
			}
			throw new IllegalArgumentException("invalid type for strip");
		}

	}

	/**
	 * Shared by the outer list and every inner strip, so any scroll closes an open popup.
	 */
	RecyclerView.OnScrollListener stripScrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			dismissOpenPopup();

		}
	};

	@Override
	public boolean isPageActive() {
		// Calling this has a side effect: a visible actionPopup is dismissed.
		return dismissOpenPopup();
	}
	

	@Override
	public boolean dismissOpenPopup() {
		if (!isViewReady()) {
			return false;
		}
		// Touching, scrolling or pausing dismisses a showing actionPopup. The true result
		// means the event went to that dismissal.
		if(actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
			return true;
		}
		return false;

	}

	/**
	 * Builds the fragment with its arguments and stores its pager position through BaseFragment.
	 */
	public static Fragment newInstance(int pagerPosition, boolean isLazyLoad) {
		GrammarFacadeFragment me = new GrammarFacadeFragment();
		Bundle args = new Bundle();
		// isLazyLoad is stored as lazyLoad, which defers loading until the page is shown.
		args.putBoolean("lazyLoad", isLazyLoad);
		me.setArguments(args);
		BaseFragment.setPagerPosition(me, pagerPosition);
		return me;
	}
	@Override
	public boolean isInterestedIn(Flag flag) {
		switch(flag){
		case BOOKMARK:
		case DONE:
			return true;
		default:
			return super.isInterestedIn(flag);
		}
	}
	@Override
	public void onGrammarStatusChanged(Grammar grammar,Flag flag) {
		if(!isViewReady()){
			return ;
		}
		if(stripItems == null || stripItems.size() == 0){
			return ;
		}
		if(loadingInProgress || stripRecycler.getAdapter() == null){
			return ;
		}
		int i = -1;
		if(flag == Flag.BOOKMARK){
			for(StripItemGrammar item : stripItems){
				i ++;
				if(item.type == StripItemGrammar.Type.Bookmarked){
					item.grammars = GrammarDao.findAllShown();
					stripRecycler.getAdapter().notifyItemChanged(i);
				}
			}
		
		}else if(flag == Flag.DONE){
			for(StripItemGrammar item : stripItems){
				i ++;
				if(item.type == StripItemGrammar.Type.DONE){
					item.grammars = GrammarDao.findFlaggedAsGrammar();
					stripRecycler.getAdapter().notifyItemChanged(i);
					AppLogger.logInfo("notify change for " + i);
				}
			}
			// After a DONE change, row 0 is rebound as well. It is the books strip when present
			// and the header otherwise.
			stripRecycler.getAdapter().notifyItemChanged(0);
		}
		
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {
		dismissOpenPopup();
		return super.handleTouchEvent(event);
	}

}
