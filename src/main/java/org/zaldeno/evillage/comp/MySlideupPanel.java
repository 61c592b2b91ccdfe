/*
 * Animates a panel view's height between three states: hidden at zero height, collapsed at 66dp,
 * and expanded at the height given to setCollapsedHeight, or 66dp when none was set. setState
 * records the new state at once and hands the target height to animateTo, which notifies the
 * listener, makes the view visible and starts a SlideAnimation. When that animation ends, the
 * listener is notified again and the final visibility is applied. Only the most recent
 * SlideAnimation acts, because starting one flags the previous one as canceled.
 */
package org.zaldeno.evillage.comp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import org.zaldeno.utils.AppUtils;

public class MySlideupPanel {
    private PanelListener listener;
    private View panelView;
    private int collapsedHeight = 0;
    private SlideAnimation animation;
    /**
     * Starts as hidden, so the setState(hidden) call in create returns at the equality check and
     * runs no animation.
     */
    protected PanelState state = PanelState.hidden;
    public enum PanelState{
        hidden,
        collapsed,
        expanded
    }
    public static MySlideupPanel create(View panelView, PanelListener listener){
        MySlideupPanel p = new MySlideupPanel(panelView, listener);
        p.setState(PanelState.hidden);
        return p;
    }

    /**
     * Switches only between collapsed and expanded; from hidden it does nothing, so the panel must
     * first be shown with setState.
     */
    public void toggle(){
        if(state == PanelState.collapsed)
            setState(PanelState.expanded);
        else if(state == PanelState.expanded)
            setState(PanelState.collapsed);
    }

    public PanelState getState(){
        return state;
    }

    public void setState(PanelState newState){
        if(state == newState)
            return;
        PanelState oldState = state;

        // The field is updated before animating, so getState already reports the target state
        // while the animation is still running.
        state = newState;
        switch (newState){
            case hidden:
                animateTo(0, oldState, state, View.GONE);
                break;
            case collapsed:
                animateTo(AppUtils.dpToPx(66), oldState, state, View.VISIBLE);
                break;
            case expanded:
                int newH = (collapsedHeight > 0)?collapsedHeight: AppUtils.dpToPx(66);
                animateTo(newH, oldState, state, View.VISIBLE);
                break;
        }

    }

    protected void animateTo(int newHeight, final PanelState oldState, final PanelState newState, final int visibility){
        try{
            if(listener != null)
                listener.onPanelStateChanging(panelView, oldState, newState);
            // The view is made visible even when hiding, so the shrink to zero can be seen; GONE
            // is applied only in onAnimationEnd.
            panelView.setVisibility(View.VISIBLE);
            // The old ValueAnimator is not stopped here; its canceled flag makes its update and
            // end callbacks return early, so only the new animation changes the height and fires
            // onPanelStateChanged.
            if(animation != null)
                animation.canceled = true;
            animation = new SlideAnimation(newHeight, oldState, newState, visibility);
            animation.start();
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    class SlideAnimation{
        ValueAnimator animator;
        boolean canceled =false;
        public void start(){
            animator.start();
        }
        public SlideAnimation(int newHeight, final PanelState oldState, final PanelState newState, final int visibility){

            // Starts from the current measured height, so an interrupted slide continues from
            // wherever the view is, e.g. from 300px down to 0 when hiding, over 350ms.
            animator = ValueAnimator.ofInt(panelView.getMeasuredHeight(), newHeight);
            animator.setDuration(350);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    try{
                        if(canceled)
                            return;
                        // Each animated value is written straight into the existing layout params
                        // and a layout is requested; any failure here is caught and printed rather
                        // than thrown.
                        panelView.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                        panelView.requestLayout();
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try{
                        if(canceled)
                            return;
                        // The listener hears onPanelStateChanged before the final visibility is
                        // set, so for hidden the view turns GONE only after the height has reached
                        // zero.
                        if(listener != null)
                            listener.onPanelStateChanged(panelView, oldState, newState);
                        panelView.setVisibility(visibility);
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }



    }

    public MySlideupPanel(View panelView, PanelListener listener){
        this.panelView = panelView;
        this.listener = listener;
    }

    public void setCollapsedHeight(int height){
        collapsedHeight = height;
    }
    public interface PanelListener {
        void onPanelStateChanging(View panelView, PanelState oldState, PanelState newState);
        void onPanelStateChanged(View panelView, PanelState oldState, PanelState newState);
    }
}
