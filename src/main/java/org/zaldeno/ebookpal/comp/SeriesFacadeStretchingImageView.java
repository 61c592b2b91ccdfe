/*
 * Extends the aspect-ratio image view by painting over each frame, first a translucent white wash
 * over the whole view and then a filled wedge along the bottom edge in the theme background color.
 * The direction string picks which side the wedge's tall edge stands on, and setDir redraws at
 * once. The paint and path are made in initAttributes, which only the constructors taking an
 * AttributeSet call. With the one-argument constructor, path stays null and onDraw stops after the
 * wash.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * Handles the picture
 *
 */
public class SeriesFacadeStretchingImageView extends StretchingImageView {

    private Paint paint;
    private Path path;
    private String direction = "right";
    /**
     * Static, so every instance shares it; it sets the wedge's base half a pixel below the view's
     * height.
     */
    private static float bottomOffset = 0.5f;

    public SeriesFacadeStretchingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeriesFacadeStretchingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesFacadeStretchingImageView(Context context) {
        super(context);
    }

    @Override
    protected void initAttributes(AttributeSet attrs) {
        super.initAttributes(attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fill background
        canvas.drawColor(Color.parseColor("#28ffffff"));

        if(path == null) return;

        // Before layout gives the view a width there is nothing to draw.
        if(getWidth() <= 0) return;

        // The color is read on every draw, so a theme change shows on the next frame.
        paint.setColor(AppUtils.getThemeBackgroundColor(getContext()));
        path.reset();

        // Handles L coloring
        if(direction.equals("right")) {
            // Any direction other than exactly "right" takes the else branch.
            path.moveTo(0, getHeight() + bottomOffset);
            path.lineTo(getWidth(), getHeight() + bottomOffset);
            // The top of the tall edge is the view height minus 0.7 times the cover-width
            // dimension, plus 40 dp; e.g. height 300 px, cover width 100 px and 40 dp at 40 px
            // give 300 - 70 + 40 = 270.
            path.lineTo(getWidth(), getHeight() - getContext().getResources().getDimension(R.dimen.series_facade_cover_with) * 1.4f / 2 + AppUtils.dpToPx(40));
            path.lineTo(0, getHeight());
            path.lineTo(0, getHeight() + bottomOffset);
            path.close();
        }
        else {
            path.moveTo(getWidth(), getHeight() + bottomOffset);
            path.lineTo(0, getHeight() + bottomOffset);
            path.lineTo(0, getHeight() - getContext().getResources().getDimension(R.dimen.series_facade_cover_with) * 1.4f / 2 + AppUtils.dpToPx(40));
            path.moveTo(getWidth(), getHeight());
            path.moveTo(getWidth(), getHeight() + bottomOffset);
            path.close();
        }

        canvas.drawPath(path, paint);

    }

    public void setDir(String dir) {
        this.direction = dir;
        postInvalidate();
    }
}
