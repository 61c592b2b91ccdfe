/*
 * Shows a single horizontal row of selectable text labels, each with an optional badge icon,
 * inside a RecyclerView that every constructor inflates from a layout. populate stores the labels,
 * the parallel badge list and the initial selection, and then attaches a layout manager and an
 * adapter that reads those outer fields directly. A tap on an unselected label reports it to the
 * SelectionListener, records it as selected and rebinds every cell so the backgrounds follow the
 * selection. The view must be constructed before populate runs, and a listener must be set or taps
 * change nothing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class TopNavigationBar extends LinearLayout {

    /**
     * Receives the tapped label exactly as it appears in the items array, not in the case of the
     * current selection.
     */
    public interface SelectionListener {
        public void onItemSelected(String name);
    }

    private SelectionListener listener;
    private RecyclerView recyclerView;
    private String[] items;
    /**
     * Parallel to items and read by position, so it needs at least items.length entries; a value
     * above zero is used as an image resource id, and any other value hides that cell's badge.
     */
    private List<Integer> badgeIds;
    /**
     * Compared to labels without regard to case, both when highlighting and when ignoring repeat
     * taps.
     */
    private String selected = "";

    public TopNavigationBar(Context context) {
        super(context);
        init(context);
    }

    public String getSelected() {
        return selected;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Relies on the layout inflated by init, so findViewById finds the RecyclerView; items must be
     * non-null because the adapter reads its length.
     */
    public void populate(String[] items, List<Integer> badgeIds, boolean rtl, String defaultValue) {
        this.items = items;
        this.badgeIds = badgeIds;
        selected = defaultValue;
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_nav_bar);

        // One span with horizontal orientation gives a single scrolling row; reverse layout lays
        // the cells out from the right edge when rtl is true.
        final StaggeredGridLayoutManager rvLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        rvLayoutManager.setReverseLayout(rtl);
        recyclerView.setLayoutManager(rvLayoutManager);
        recyclerView.setAdapter(new NavAdapter());
        // Only a positive index starts the hide-then-scroll step; any other result leaves the list
        // visible at its start.
        int index = AppUtils.indexOfIgnoreCase(items, defaultValue);
        if (index > 0) {
            // The list stays hidden until the posted runnable scrolls it, so the first position is
            // not shown briefly before the jump; post runs the code on a later turn of the UI
            // thread's message queue, after the adapter set above.
            recyclerView.setVisibility(View.INVISIBLE);
            post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.scrollToPosition(index);
                }
            });
        }
    }

    public TopNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TopNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here, so the inner RecyclerView exists before populate looks it up.
     */
    void init(Context context) {
        Handler handler = new Handler();
        inflate(context, R.layout.inflate_top_nav_bar, this);
    }

    private class NavAdapter extends RecyclerView.Adapter<NavCellHolder> {

        public NavAdapter() {
        }

        @Override
        public int getItemCount() {
            // items is assigned in populate before this adapter is created, so it is non-null
            // here.
            return items.length;
        }

        @Override
        public void onBindViewHolder(NavCellHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            final String name = items[position];
            holder.label.setText(name);
            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap is ignored when no listener is set or when the label already matches
                    // the selection, ignoring case.
                    if (listener != null && !name.equalsIgnoreCase(selected)) {
                        listener.onItemSelected(name);
                        // The listener runs before selected is updated, so getSelected inside the
                        // callback still returns the previous label.
                        selected = name;
                        // Rebinding every cell is what moves the dark background from the old
                        // selection to the new one.
                        notifyDataSetChanged();
                    }
                }
            });
            // The dark background marks the selected label; every other label gets the light one.
            holder.container.setBackgroundResource(name.equalsIgnoreCase(selected) ? R.drawable.bg_menu_dark_rounded15 : R.drawable.bg_menu_light_rounded);

            if (badgeIds.get(position) > 0) {
                holder.badge.setImageResource(badgeIds.get(position));
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }


        }

        @Override
        public NavCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view

            View v = ((LayoutInflater) TopNavigationBar.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_top_navbar_cell, null);
            return new NavCellHolder(v);
        }

    }

    // inner class to hold a reference to each item of RecyclerView
    public class NavCellHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder so binding does not search the view tree again.
         */
        private final TextView label;
        private final ImageView badge;
        private final View container;

        public NavCellHolder(View itemLayoutView) {
            super(itemLayoutView);
            label = (TextView) itemLayoutView.findViewById(R.id.textLevelName);
            badge = (ImageView) itemLayoutView.findViewById(R.id.imgLevel);
            container = itemLayoutView.findViewById(R.id.linLevelContainer);
        }

    }


}
