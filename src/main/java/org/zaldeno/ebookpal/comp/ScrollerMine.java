/*
 * Draws a custom scrollbar thumb: a filled rectangle whose position comes from a content length
 * and a scroll position. Every setRange or setPosition call shows the view and restarts a
 * two-second timer on the handler, after which hideRunnable makes it invisible. hideThumb hides it
 * at once. Nothing is drawn until a positive range is set and the view has a size.
 */
package org.zaldeno.ebookpal.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import org.zaldeno.evillage.R;

public class ScrollerMine extends View {
    private Paint thumbPaint;
    /**
     * Starts at -1, and getRect returns null while this is not positive, so nothing is drawn
     * before setRange.
     */
    private int contentLength = -1;
    private int thumbPosition;
    private Handler handler;
    private Rect thumbRect;

    public ScrollerMine(Context context) {
        super(context);
        initPaint();
    }

    public ScrollerMine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ScrollerMine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollerMine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint(){
        handler = new Handler();
        thumbRect = new Rect();
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        // Default thumb colour from resources; setColor can replace it later.
        thumbPaint.setColor(getContext().getResources().getColor(R.color.scrollbar_thumb));
        thumbPaint.setStyle(Paint.Style.FILL);
        setThumbVisible(false);
    }

    private Rect getRect(){
        // Returns null before layout or before a range is set, and onDraw then skips drawing.
        if (contentLength <= 0 || getWidth() == 0 || getHeight() == 0){
            return null;
        }
        // The thumb height is the view height divided by the content length, but never under 10
        // pixels.
        float thumbHeight = (float) getHeight() / contentLength;
        thumbHeight = Math.max(10f, thumbHeight);
        // Maps the content position to pixels. For a 1000-pixel view and a length of 500, a
        // position of 250 puts the thumb at y=500 with a height of max(10, 2) = 10.
        int position = thumbPosition * getHeight() / contentLength;
        thumbRect.set(0, position, getWidth(), (int) (position + thumbHeight));
        return thumbRect;
    }

    public void setRange(Integer scrollerPosition, int totalRange) {
        this.contentLength = totalRange;
        // The range must be set before the position, since the position is scaled by it on the
        // next draw.
        setPosition(scrollerPosition);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect thumbBounds = getRect();
        if (thumbPaint == null || thumbBounds == null) return;
        canvas.drawRect(thumbBounds, thumbPaint);
    }

    public void setColor(int color) {
        thumbPaint.setColor(color);
        postInvalidate();
    }

    public void setPosition(Integer scrollerPosition){
        // A null position is treated as 0, placing the thumb at the top.
        this.thumbPosition = scrollerPosition == null ? 0 : scrollerPosition;
        setThumbVisible(true);
        postInvalidate();
    }

    private void setThumbVisible(boolean visible) {
        try {
            if (visible) {
                // Removing the pending hide first restarts the two-second countdown, so frequent
                // updates keep the thumb visible.
                handler.removeCallbacks(hideRunnable);
                setVisibility(VISIBLE);
                handler.postDelayed(hideRunnable, 2000);
            } else {
                // Hiding cancels any pending timer so a later show is not cut short.
                handler.removeCallbacks(hideRunnable);
                setVisibility(INVISIBLE);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Field initializers run before the constructor body calls initPaint, so this runnable already
     * exists when setThumbVisible first removes it.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public void hideThumb() {
        setThumbVisible(false);
        postInvalidate();
    }
}
