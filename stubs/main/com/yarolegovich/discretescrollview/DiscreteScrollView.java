package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DiscreteScrollView of com.yarolegovich:discrete-scrollview, which no registry
 * serves: a horizontal RecyclerView that snaps items to its centre, transforms them by their
 * distance from it, and reports the item that settles in the centre. Only the members this app
 * calls.
 */
public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private SnapHelper snapHelper;
    private int currentPosition = NO_POSITION;
    private boolean firstLayoutReported;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setSlideOnFling(false);
    }

    /**
     * With true a fling may pass several items before it snaps; with false it moves one item.
     */
    public void setSlideOnFling(boolean slideOnFling) {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransform();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    /** The adapter position of the item in the centre. */
    public int getCurrentItem() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        currentPosition = position;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransform();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            notifyCurrentItem();
        }
    }

    /**
     * As the library: a layout keeps the current item (0 until one is chosen) and reports it once,
     * on the first layout; only a scroll that settles on another item changes it.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransform();
        if (!firstLayoutReported && getChildCount() > 0) {
            firstLayoutReported = true;
            if (currentPosition == NO_POSITION) {
                currentPosition = 0;
            }
            ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
            for (OnItemChangedListener listener : onItemChangedListeners) {
                listener.onCurrentItemChanged(holder, currentPosition);
            }
        }
    }

    private View findCenterView() {
        float center = getWidth() / 2f;
        View best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs(childCenter(child) - center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }

    private float childCenter(View child) {
        return (child.getLeft() + child.getRight()) / 2f;
    }

    @SuppressWarnings("unchecked")
    private void notifyCurrentItem() {
        View center = findCenterView();
        if (center == null) return;
        int position = getChildAdapterPosition(center);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(center);
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    /**
     * Position -1 is one item width left of the centre, 0 centred, 1 one item width right.
     */
    private void applyItemTransform() {
        if (itemTransformer == null) return;
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float width = Math.max(1, child.getWidth());
            float position = Math.max(-1f, Math.min(1f, (childCenter(child) - center) / width));
            itemTransformer.transformItem(child, position);
        }
    }
}
