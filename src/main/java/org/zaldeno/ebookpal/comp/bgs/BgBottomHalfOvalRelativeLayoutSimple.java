/*
 * Draws a filled circle whose centre sits above the view, so that only its lower arc shows as a
 * bowl ending some way above the bottom edge. The gap below the bowl is the view height divided by
 * heightRatio. The fill colour comes from a resource, or from a "curveColor" XML attribute when
 * one is set. Every constructor runs init, which calls setCurveColor to create the paint before
 * any drawing or setColor call.
 */
package org.zaldeno.ebookpal.comp.bgs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * A layout whose background is drawn as a big bowl shape.
 *
 * This is a very simple version, without expand/collapse or colour animation.
 */
public class BgBottomHalfOvalRelativeLayoutSimple extends RelativeLayout {

    private Integer color = null;

    private Paint curvePaint;

    private int curveColor;

    private float heightRatio = 4.4f;

    public BgBottomHalfOvalRelativeLayoutSimple(Context context) {
        super(context);
        init(null);
    }

    /*
    * This gets the best value so that the bowl looks almost like a half-circle
    * */
    private int getBestBotttomGapValuePixel(){

        // Before layout the size is zero, so no gap is used.
        if(getWidth() == 0 || getHeight() == 0){
            return 0;
        }

        if(getWidth() < getHeight() - AppUtils.dpToPx(100)){
            return (int) ((1f*getViewHeight()) / heightRatio);
        }
        else {
            // The extra 0.9 before truncation rounds most fractions up: 227.27 becomes 228.
            return (int) ((1f*getViewHeight()) / heightRatio + 0.9f);
        }
    }

    private int getViewHeight(){
        return getHeight();
    }

    protected void init(AttributeSet attrs) {

        curveColor = getResources().getColor(R.color.secondColorDarker);

        if(attrs != null){

            // Both attributes are read with a null namespace, so the XML must use the bare names;
            // parseColor throws on a colour string it cannot read.
            heightRatio = attrs.getAttributeFloatValue(null, "heightRatioPortrait", heightRatio);

            String curveColorAttr = attrs.getAttributeValue(null, "curveColor");

            if(curveColorAttr != null){

                curveColor = Color.parseColor(curveColorAttr);

            }

        }

        setCurveColor(curveColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00FFFFFF);

        if(getWidth() > 0 && getHeight() > 0){

            // Bottom of circle = radius - centre offset = h*puff - h*(puff-1) = h. Example: height
            // 1000, width 600 gives gap 227 and h 773, so centre y -1430, radius 2203, and the
            // bowl ends at y 773.
            float puffRatio = 2.85f;
            if(getWidth() > getHeight() + AppUtils.dpToPx(100)){
                puffRatio = 9.0f;
            }

            canvas.drawCircle(getWidth()/2, -(int)((getViewHeight() - getBestBotttomGapValuePixel()) * (puffRatio-1)), (int)((getViewHeight() - getBestBotttomGapValuePixel()) * puffRatio), curvePaint);
        }
        else {
            // Retries the draw until the view has a size.
            postInvalidate();
        }

    }

    /*
    * Sets the color used to draw the circle bowl.
    * */
    public void setColor(int color) {

        this.color = color;
        curvePaint.setColor(color);

        invalidate();
    }

    public void setCurveColor(int cColor){

        this.curveColor = cColor;

        // A new Paint is built on each call; setColor recolours it in place.
        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setColor(curveColor);


        setWillNotDraw(false); // This means run the onDraw() method of this component, otherwise onDraw will never be run

        postInvalidate();
    }


    public BgBottomHalfOvalRelativeLayoutSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BgBottomHalfOvalRelativeLayoutSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

}
