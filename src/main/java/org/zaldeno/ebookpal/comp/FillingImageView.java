/*
 * Draws the drawable's bitmap directly instead of using ImageView's own drawing. The bitmap is
 * scaled so it covers the whole view, then cropped to fit.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FillingImageView extends ImageView{

    public FillingImageView(Context context) {
        super(context);
    }

    public FillingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public FillingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    protected void initAttributes(AttributeSet attrs){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draws the bitmap scaled to fill the view, cropping its sides centrally
        try {
            Drawable drawable = getDrawable();

            // Because super.onDraw is never called, each early return leaves the view blank,
            // including any non-bitmap drawable.
            if (drawable == null) {
                return;
            }

            if (getWidth() <= 0) {
                return;
            }

            if (!(drawable instanceof BitmapDrawable) || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                return;
            }

            int originalDrawableWidth = drawable.getIntrinsicWidth();
            int originalDrawableHeight = drawable.getIntrinsicHeight();
            float imageW = getWidth();
            float imageH = getHeight();

            // Takes the larger ratio so the bitmap covers both dimensions, and the overflow is
            // cropped away.
            float scale = Math.max(imageW / originalDrawableWidth, imageH / originalDrawableHeight);

            // Converts the view width back into bitmap pixels. For a 300x400 view and a 200x200
            // bitmap, scale is 2, the source width is 150 and xOffset is 25, giving the source
            // rect (25, 0, 175, 200).
            float scaledViewWidth = imageW / scale;
            int xOffset = (int) ((originalDrawableWidth - scaledViewWidth) / 2);
            // Keeps the source rect's left edge inside the bitmap.
            if (xOffset < 0) {
                xOffset = 0;
            }

            // The source rect always starts at row 0, so any vertical overflow is cropped from the
            // bottom, while horizontal overflow is split evenly.
            canvas.drawBitmap(((BitmapDrawable)drawable).getBitmap(), new Rect(xOffset, 0, ((int)scaledViewWidth) + xOffset, (int)(imageH/scale)), new Rect(0, 0, (int)imageW, (int)imageH), null);

        }catch (Throwable t){
            // Drawing errors are printed and swallowed, leaving the frame as drawn so far.
            t.printStackTrace();
        }
    }
}
