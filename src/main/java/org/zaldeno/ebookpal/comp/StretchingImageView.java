/*
 * An ImageView that fills one measured dimension and derives the other from the image's
 * height-to-width ratio, stretching the picture to fit with FIT_XY. The image size comes from
 * setImageBitmap, setImageDrawable or setImageSize, and each of these requests a new layout. Until
 * a size is known, the ratio from the layout attributes is used. The mode string chooses which
 * side is taken from the parent's measure spec.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.zaldeno.evillage.StyleableAttrs;

public class StretchingImageView extends ImageView {

    /**
     * Only "width" is checked for; any other value measures from the height.
     */
    protected String mode = "width";
    /**
     * Read from attribute index 1 with a default of 1; onMeasure treats it as height over width.
     */
    private float defaultRatio = 1f;
    protected float imageWidth, imageHeight;

    public StretchingImageView(Context context) {
        super(context);
    }

    public StretchingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public StretchingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    /**
     * Subclasses extend this hook. A view built from a Context alone never runs it, so it keeps
     * mode "width", ratio 1 and the default scale type.
     */
    protected void initAttributes(AttributeSet attrs) {
        TypedArray attrsArr = getContext().obtainStyledAttributes(attrs, StyleableAttrs.StretchingImageView);
        mode = attrsArr.getString(2);
        defaultRatio = attrsArr.getFloat(1, 1f);
        if(mode == null) mode = "width"; // default to "width"
        attrsArr.recycle();

        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Returns width over height, the inverse of the ratio onMeasure uses, and falls back to
     * defaultRatio when either side is zero.
     */
    public float getRatio() {
        if(imageWidth == 0 || imageHeight == 0) return defaultRatio;
        return imageWidth / imageHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = defaultRatio;
        // The spec size is used whatever its mode. E.g. a 200x300 image in width mode with a 400
        // px width measures 400x600, and in height mode with a 600 px height it measures 400x600.
        if(imageWidth > 0) ratio = imageHeight / imageWidth;

        if(mode.equals("width")) {
            // Get and set the width
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * ratio);
            setMeasuredDimension(width, height);
        }
        else {// Height or other mode.
            // Get and set the height
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            int width = (int) (height / ratio);
            setMeasuredDimension(width, height);
        }
    }

    public void setImageSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;

        requestLayout(); // Make sure to request layout after getting the size values.
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // A null bitmap keeps the previous image size.
        if(bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }

        requestLayout(); // Make sure to request layout after getting the size values.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // A drawable with no intrinsic size reports -1, which is stored as is; the imageWidth > 0
        // test in onMeasure then falls back to defaultRatio.
        if(drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }

        requestLayout(); // Make sure to request layout after getting the size values.
    }

    public void setMode(String mode) {
        this.mode = mode;
        requestLayout();
    }

}
