/*
 * Slot holding one sentence piece that moves it between the exercise's top and bottom areas with a
 * ChangeBounds animation. A piece leaving the bottom goes into a new transparent slot added to the
 * top, while the emptied bottom slot keeps its last size as a placeholder. A piece leaving the top
 * returns to the bottom slot it came from, and its top slot is removed shortly after. Each move
 * ends with the target's onItemDropped.
 */
package org.zaldeno.gvillage.tag.sentenceOrdering;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class SentenceOrderingMovableTextViewContainer extends LinearLayout {
    private SentenceOrderTextView movable;
    private Handler handler;
    /**
     * Size captured when the piece is detached; -1 means no piece has left yet, and once set it is
     * never cleared here.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;

    public SentenceOrderingMovableTextViewContainer(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        handler = new Handler();
        inflate(context, R.layout.order_sentence_inflate_movable_textview_container, this);
    }

    public SentenceOrderingMovableTextViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SentenceOrderTextView getMovable() {
        return movable;
    }

    public String getText() {
        return getMovable().getText();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A positive width makes the slot report its captured size and ignore the parent's specs,
        // so an emptied slot does not shrink.
        if (fixedWidth > 0)
            setMeasuredDimension(fixedWidth, fixedHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMovable(SentenceOrderTextView movable) {
        this.movable = movable;
        addView(movable);
    }

    public SentenceOrderTextView detachMovable() {
        fixedWidth = getWidth();
        fixedHeight = getHeight();

        removeView(movable);
        return movable;
    }

    public void transferTo(final SentenceOrderDropTarget target, boolean animated, final ViewGroup topPart, final ViewGroup bottomPart) {
        // An empty slot ignores taps until a piece is set back into it.
        if (movable == null)
            return;
        // Only animated moves consult the target; a non-animated move skips this check.
        if (!target.canAcceptDrop() && animated)
            return;

        // The parent decides the direction: a slot in the top area sends its piece back, and any
        // other slot sends it up.
        if (getParent().equals(topPart)) {
            final Transition transition = new ChangeBounds().addTarget(movable).setDuration(400);
            final ViewGroup sceneRoot = (ViewGroup) topPart.getParent();
            TransitionManager.beginDelayedTransition(sceneRoot, transition);
            // Hides the emptied top slot so only the moving piece shows during the transition.
            setVisibility(View.INVISIBLE);

            final SentenceOrderTextView detached = detachMovable();
            // The home slot still holds its captured size, so the returned piece lands in the same
            // spot.
            detached.getBottomOriginalContainer().setMovable(movable);

            final SentenceOrderingMovableTextViewContainer slot = this;

            // Removal waits 40 ms so the transition is under way first; onItemDropped runs after
            // it so the count excludes this slot.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.beginAnimatedTransition((ViewGroup) getParent());
                    ((ViewGroup) slot.getParent()).removeView(slot);

                    target.onItemDropped(detached, topPart, bottomPart);
                }
            }, 40);
            movable = null;
        } else {
            // Inflated against bottomPart only for layout params and added to topPart instead.
            final SentenceOrderingMovableTextViewContainer container = (SentenceOrderingMovableTextViewContainer) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sentence_order_movable_textview_container_component_layout, bottomPart, false);
            container.setBackgroundColor(Color.TRANSPARENT);

            if (animated) {
                final Transition transition = new ChangeBounds().addTarget(movable).setDuration(400);
                topPart.addView(container);

                final ViewGroup sceneRoot = (ViewGroup) bottomPart.getParent();
                TransitionManager.beginDelayedTransition(sceneRoot, transition);

                // The piece is detached and re-added after the transition starts, so ChangeBounds
                // animates it from its old bounds to the new slot.
                SentenceOrderTextView detached = detachMovable();
                container.setMovable(detached);
                target.onItemDropped(detached, topPart, bottomPart);
            } else {
                // Same steps with no transition, so the piece jumps straight to the top area.
                topPart.addView(container);
                SentenceOrderTextView detached = detachMovable();
                container.setMovable(detached);
                target.onItemDropped(detached, topPart, bottomPart);
            }

            // Tapping the new top slot sends the piece back with animation.
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SentenceOrderingMovableTextViewContainer) v).transferTo(target, true, topPart, bottomPart);
                }
            });

            // The bottom slot is now an empty placeholder until the piece returns through
            // setMovable.
            movable = null;
        }
    }

    public SentenceOrderingMovableTextViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SentenceOrderingMovableTextViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }
}
