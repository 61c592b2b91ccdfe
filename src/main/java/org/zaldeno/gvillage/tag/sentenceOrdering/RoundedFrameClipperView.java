/*
 * FrameLayout that can clip its drawing to a rectangle with four separately sized rounded corners
 * and can fix its height as a multiple of its measured width. Both settings come only from XML
 * attributes read once in the constructors. With no attributes every radius and the ratio stay 0,
 * so drawing and measuring fall through to FrameLayout unchanged. The clip path is built fresh on
 * each draw from the current width and height.
 */
package org.zaldeno.gvillage.tag.sentenceOrdering;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.zaldeno.evillage.StyleableAttrs;

public class RoundedFrameClipperView extends FrameLayout {
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomLeftRadius;
    private float bottomRightRadius;
    private float aspectRatio;

    public RoundedFrameClipperView(Context context) {
        super(context);
        readAttributes(null);
    }

    protected void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.RoundedFrameClipperView);
            // indices into the RoundedFrameClipperView styleable
            aspectRatio = typedArray.getFloat(2, 0);

            // Top corners read indices 3 and 4 and bottom corners 0 and 1; a missing attribute
            // leaves that radius at 0.
            topLeftRadius = typedArray.getDimension(3, 0);
            topRightRadius = typedArray.getDimension(4, 0);
            bottomLeftRadius = typedArray.getDimension(0, 0);
            bottomRightRadius = typedArray.getDimension(1, 0);

            typedArray.recycle();
            // Frame layouts skip onDraw by default; this turns it back on so the clip in onDraw
            // runs, but it is reached only when attributes were given.
            setWillNotDraw(false);
        }
    }

    public RoundedFrameClipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public RoundedFrameClipperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundedFrameClipperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All radii zero means a plain rectangle, so no clip path is built.
        if (topLeftRadius == 0 && topRightRadius == 0 && bottomLeftRadius == 0 && bottomRightRadius == 0)
            super.onDraw(canvas);
        else {
            canvas.clipPath(createRoundedPath(0, 0, getWidth(), getHeight(), topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius));
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Height follows width: a width of 600 px with ratio 0.5 gives 300 px, the cast dropping
        // any fraction, and both dimensions are then forced EXACTLY.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width * aspectRatio);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    public void setRatio(float ratio) {
    }

    /**
     * The path runs clockwise from the end of the top-left corner. Each corner is a quadratic
     * curve whose control point is the corner itself, so it is not a circular arc. Negative radii
     * are raised to 0, giving a square corner.
     */
    public static Path createRoundedPath(float left, float top, float right, float bottom,
                                         float radiusTopLeft, float radiusTopRight, float radiusBottomRight,
                                         float radiusBottomLeft) {
        final Path roundRectPath = new Path();
        if (radiusTopLeft < 0)
            radiusTopLeft = 0;
        if (radiusTopRight < 0)
            radiusTopRight = 0;
        if (radiusBottomLeft < 0)
            radiusBottomLeft = 0;
        if (radiusBottomRight < 0)
            radiusBottomRight = 0;
        roundRectPath.moveTo(left + radiusTopLeft, top);
        roundRectPath.lineTo(right - radiusTopRight, top); // top
        roundRectPath.quadTo(right, top, right, top + radiusTopRight); // topRight corner
        roundRectPath.lineTo(right, bottom - radiusBottomRight);
        roundRectPath.quadTo(right, bottom, right - radiusBottomRight, bottom); // bottomRight
        // corner
        roundRectPath.lineTo(left + radiusBottomLeft, bottom);
        roundRectPath.quadTo(left, bottom, left, bottom - radiusBottomLeft); // bottomLeft
        // corner
        roundRectPath.lineTo(left, top + radiusTopLeft);
        roundRectPath.quadTo(left, top, left + radiusTopLeft, top); // topLeft corner
        roundRectPath.close();
        return roundRectPath;
    }
}
