package org.zaldeno.ebookpal.comp.bgs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.StyleableAttrs;
import org.zaldeno.utils.AppUtils;

/**
 * Draws a quadrilateral background for a LinearLayout: the top edge and the left edge span the whole view,
 * while the right edge is shorter by the slant, so the bottom edge slopes up towards the right.
 *
 * Only the "right" direction is implemented.
 */
public class BgParallelogramFrameLayout extends LinearLayout {

    private float slant;
    private int fillColor;

    private Path path;
    /**
     * Shared by all instances.
     */
    private static float bottomOffset=0.5f; /* lets the left edge reach slightly below the bottom of the view */
    private Paint paint;

    private String direction = "right";
    public BgParallelogramFrameLayout(Context context) {
        super(context);
        init(null);
    }

    protected void init(AttributeSet attrs) {
        slant = AppUtils.dpToPx(20);

        if(attrs != null){
            final TypedArray array = getContext().obtainStyledAttributes(attrs, StyleableAttrs.BgParallelogramFrameLayout);

            // Index 1 is the slant and index 0 the fill colour; these must match the order in
            // StyleableAttrs.BgParallelogramFrameLayout.
            slant = array.getDimension(1, slant);

            fillColor = array.getColor(0, getResources().getColor(R.color.bg_menu));

            // A TypedArray must be recycled after use.
            array.recycle();
        }

        // Without attributes fillColor stays 0, which is fully transparent.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        path = new Path();

        setWillNotDraw(false); // This means run the onDraw() method of this component, other wise onDraw will never be run
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00AAAAAA);

        // Skips drawing before layout, when the width is still 0.
        if(path != null && getWidth() > 0){

            paint.setColor(fillColor);

            path.reset();

            if(direction.equals("right")) {
                path.moveTo(0, 0);
                // The half-pixel overshoot lets the left edge cover the last pixel row.
                path.lineTo(0, getHeight()+bottomOffset);
                // The right edge ends slant pixels above the bottom. Example: height 100 and slant
                // 40 put this corner at y=60. A slant larger than the height puts it above the
                // top.
                path.lineTo(getWidth(), getHeight() - slant);
                path.lineTo(getWidth(), 0);

                path.close();

                canvas.drawPath(path, paint);
            }
            else {
                // Any direction other than "right" throws on the next draw; setDir() accepts any
                // string.
                throw new IllegalArgumentException("not implemented");
            }
        }

    }

    public void setDir(String dir){

        this.direction = dir;

        postInvalidate();
    }

    public BgParallelogramFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BgParallelogramFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


}
