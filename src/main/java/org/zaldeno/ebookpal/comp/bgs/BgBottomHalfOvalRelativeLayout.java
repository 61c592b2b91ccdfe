package org.zaldeno.ebookpal.comp.bgs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * A layout whose background is drawn as the lower part of a large circle (a bowl shape).
 *
 * The bowl can be expanded or collapsed, with or without animation, and its colour can be changed or animated.
 */
public class BgBottomHalfOvalRelativeLayout extends RelativeLayout {

    /**
     * Null until setColor() is called; the paint colour set in init() is not recorded here, so
     * animateColor() has no start colour until then.
     */
    private Integer color = null;
    /**
     * Null means the bowl height has not been set up yet, which needs a laid-out view with
     * non-zero height.
     */
    public Boolean expanded = null;

    private Paint curvePaint;
    private int currentHeight = -1;

    public BgBottomHalfOvalRelativeLayout(Context context) {
        super(context);
        init(null);
    }

    /*
    * This gets the best value so that the bowl looks almost like a half-circle
    * */
    private int getBestBotttomGapValuePixel(){

        // Before layout the size is 0, so a fixed 100dp gap is returned instead.
        if(getWidth() == 0 || getHeight() == 0){
            return AppUtils.dpToPx(100);
        }

        // Views taller than wide (by 100dp) leave a bigger gap. Example: height 960 gives 200 here
        // and 181 otherwise.
        if(getWidth() < getHeight() - AppUtils.dpToPx(100)){
            return (int) ((1f*getViewHeight()) / 4.8f);
        }
        else {
            return (int) ((1f*getViewHeight()) / 5.3f);
        }
    }

    /*
    * This is the portion of the screen that should be hidden from view, to make the circle bowl look full
    * */
    private int getFullExtraHeightRequired(){
        // The diagonal from the top centre to a bottom corner, so the bowl reaches past the view's
        // bottom. Example: height 800, width 600 gives sqrt(800² + 300²) = 854.
        return (int) (Math.sqrt(Math.pow(getViewHeight(), 2) + Math.pow(getWidth()/2, 2)));
    }

    private int getViewHeight(){
        return getHeight();
    }

    private void setCurrentHeight(Integer hh){
        currentHeight = hh;
        invalidate();
    }
    protected int getCurrentHeight(){
        return currentHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00FFFFFF);

        if(getWidth() > 0 && getHeight() > 0){

            // The height can only be set once the size is known, so the first draw with a size
            // sets it.
            if(expanded == null){
                initHeight();
            }

            float puffRatio = 2.8f;

            // Layouts much wider than tall use a flatter, larger circle so its curve still spans
            // the width.
            if(getWidth() > getHeight() + AppUtils.dpToPx(100)){
                puffRatio = 9.0f;
            }

            // The centre is at -h*(p-1) and the radius is h*p, so the lowest point of the circle
            // is exactly at y = currentHeight. Example: h=500, p=2.8 gives centre -900, radius
            // 1400, bottom 500.
            canvas.drawCircle(getWidth()/2, -(int)(getCurrentHeight() * (puffRatio-1)), (int)(getCurrentHeight() * puffRatio), curvePaint);
        }
        else {
            // Asks for another draw until the view has a size.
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

    protected void init(AttributeSet attrs) {
        curvePaint = new Paint();
        curvePaint.setAntiAlias(true);
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setColor(getResources().getColor(R.color.secondColorDarker));

        setWillNotDraw(false); // This means run the onDraw() method of this component, other wise onDraw will never be run
    }

    public BgBottomHalfOvalRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void initHeight() {
        if(getHeight() == 0){
            return;
        }

        expanded = true;

        currentHeight = getViewHeight() - getBestBotttomGapValuePixel();
    }

    public void animateColor(int targetColor){
        int startColor;

        // Without a known current colour the animation runs from the target to itself, so the
        // colour simply becomes the target.
        if(color != null){
            startColor = color;
        }
        else {
            startColor = targetColor;
        }

        ValueAnimator colorAnimy = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, targetColor);

        colorAnimy.setDuration(500);
        colorAnimy.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Going through setColor() keeps the color field equal to the shown colour, which
                // becomes the start of the next animation.
                setColor((Integer) animation.getAnimatedValue());
            }
        });

        colorAnimy.start();

    }

    public BgBottomHalfOvalRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /*
    * Sets expanded mode.
    * expand: true to expand the view, false to collapse the view
    * animate: true to slowly expand or collapse the view, false to do it immediately
    * */
    public void setExpanded(boolean expand, boolean animate){

        if(expanded == null){
            initHeight();
        }

        // If initHeight() could not run (height 0), calls before layout are dropped.
        if(expanded == null || expanded == expand){
            return;
        }

        int targetHeight, originalHeight;

        // The expanded state rests at height minus the gap. The collapsed state rests at the full
        // diagonal, below the view's bottom.
        if(expanded){
            originalHeight = getViewHeight() - getBestBotttomGapValuePixel();
        }
        else {
            originalHeight = getFullExtraHeightRequired();
        }

        if(!expanded){
            targetHeight = getViewHeight() - getBestBotttomGapValuePixel();
        }
        else {
            targetHeight = getFullExtraHeightRequired();
        }

        if(animate){

            ValueAnimator heightAnimator = ValueAnimator.ofInt(originalHeight, targetHeight);
            heightAnimator.setDuration(300);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setCurrentHeight((Integer) animation.getAnimatedValue());
                }

            });

            heightAnimator.start();
        }
        else {
            setCurrentHeight(targetHeight);
        }

        // The flag changes at once, not when the animation ends.
        expanded = expand;
    }

}
