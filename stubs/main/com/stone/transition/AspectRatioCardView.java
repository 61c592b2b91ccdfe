package com.stone.transition;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Stand-in for AspectRatioCardView of the com.stone.transition library, which no registry serves:
 * a CardView whose height is its width times the ratio. A ratio of 0 or less measures as a plain
 * CardView. Un-namespaced XML attribute read: ratio (float).
 */
public class AspectRatioCardView extends CardView {
    private float ratio;

    public AspectRatioCardView(Context context) {
        this(context, null);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            ratio = attrs.getAttributeFloatValue(null, "ratio", 0f);
        }
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
