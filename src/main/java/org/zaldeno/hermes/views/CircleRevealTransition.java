package org.zaldeno.hermes.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * Shared-element transition for a round image that opens into a full screen (and back): the
 * bounds change as in ChangeBounds, while a circular clip grows from the small circle to the whole
 * view, or shrinks back to it when the view gets smaller.
 */
public class CircleRevealTransition extends ChangeBounds {

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator bounds = super.createAnimator(sceneRoot, startValues, endValues);
        if (bounds == null || startValues == null || endValues == null || endValues.view == null)
            return bounds;

        View view = endValues.view;
        float startSize = Math.min(widthOf(startValues), heightOf(startValues));
        float endSize = Math.min(widthOf(endValues), heightOf(endValues));
        int w = Math.max(widthOf(startValues), widthOf(endValues));
        int h = Math.max(heightOf(startValues), heightOf(endValues));
        float smallRadius = Math.min(startSize, endSize) / 2f;
        float fullRadius = (float) Math.hypot(w, h) / 2f;
        boolean growing = endSize >= startSize;

        Animator reveal;
        try {
            reveal = ViewAnimationUtils.createCircularReveal(view, w / 2, h / 2,
                    growing ? smallRadius : fullRadius, growing ? fullRadius : smallRadius);
        } catch (Throwable t) {
            // not attached yet: the bounds change alone
            return bounds;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(bounds, reveal);
        return set;
    }

    private static int widthOf(TransitionValues values) {
        android.graphics.Rect r = (android.graphics.Rect) values.values.get("android:changeBounds:bounds");
        return r != null ? r.width() : values.view.getWidth();
    }

    private static int heightOf(TransitionValues values) {
        android.graphics.Rect r = (android.graphics.Rect) values.values.get("android:changeBounds:bounds");
        return r != null ? r.height() : values.view.getHeight();
    }
}
