/*
 * An image view that clips its picture to a rounded outline and can size itself by a fixed aspect
 * ratio or animate a resize. The image setters turn the current drawable into a bitmap in
 * updateSourceBitmap, which hands off to updateShader. updateShader builds a BitmapShader, the
 * paints and a square drawing area, and updateShaderMatrix scales the bitmap to cover that area.
 * onDraw builds a path over the view bounds with addRoundedPath, clips the canvas to it and lets
 * the base ImageView draw. Shader work that arrives before initFromAttributes runs is deferred
 * through updatePending, and the scale type is held at CENTER_CROP.
 */
package org.zaldeno.hermes.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import org.zaldeno.evillage.StyleableAttrs;

/**
 * custom circle and rect views
 */

public class CircleRectView extends AppCompatImageView {

    protected static final int DEFAULT_BORDER_COLOR = Color.DKGRAY;
    protected static final int DEFAULT_BORDER_WIDTH = 0;
    protected static final int DEFAULT_FILL_COLOR = Color.TRANSPARENT;

    /**
     * Selects the hand-built path in addRoundedPath, where only the top two corners are rounded,
     * over addRoundRect, which rounds all four corners.
     */
    private boolean cornerRadiiEnabled;
    /**
     * Field initialisers run after the superclass constructor, so getResources already works here.
     * When attributes are supplied, initFromAttributes overwrites both radii and falls back to 0,
     * not 300 dp, if they are absent.
     */
    protected float cornerRadius = dpToPx(300);
    protected int circleRadius = dpToPx(300);
    protected Path path;
    protected RectF bounds;
    /**
     * onMeasure keeps the width and derives the height unless this is non-null and differs from
     * "width" ignoring case. Reading it from attributes yields null when unset, which also means
     * width.
     */
    protected String fixedDimension = "width";
    /**
     * Any value that is zero or below turns aspect-ratio sizing off.
     */
    protected float aspectRatio = -1.0F;
    protected static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    protected static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Equal to drawableRect, or inset by the border when the border is not overlaid. The shader
     * matrix fits the bitmap into this rectangle.
     */
    protected final RectF borderRect = new RectF();
    protected final RectF drawableRect = new RectF();

    protected final Matrix shaderMatrix = new Matrix();
    protected final Paint bitmapPaint = new Paint();
    protected final Paint borderPaint = new Paint();
    protected final Paint fillPaint = new Paint();

    protected int borderColor = DEFAULT_BORDER_COLOR;
    protected int borderWidth = DEFAULT_BORDER_WIDTH;
    protected int fillColor = DEFAULT_FILL_COLOR;

    protected Bitmap sourceBitmap;
    protected BitmapShader shader;
    protected int bitmapWidth;
    protected int bitmapHeight;

    protected ColorFilter colorFilter;

    protected boolean borderOverlay;
    protected boolean disableCircularTransformation;
    /**
     * updateShader does nothing until this is set, because the fields it relies on may not be
     * ready yet, for instance when an overridden setter runs while the superclass constructor is
     * still executing. Such calls set updatePending, and initFromAttributes replays them once.
     */
    protected boolean initialized;
    protected boolean updatePending;

    public CircleRectView(Context context) {
        super(context);

        initFromAttributes(null);
    }

    /**
     * Shared by all three constructors, with attrs null for the code-only one. It sets the layer
     * type and scale type, reads the styled attributes, then flushes any deferred shader update.
     */
    protected void initFromAttributes(AttributeSet attrs) {

        // API 18 and above use a hardware layer, API 11 to 17 a software layer, and older releases
        // keep the default.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        // Goes straight to the superclass because this class's setScaleType override only
        // validates and never stores the value.
        super.setScaleType(DEFAULT_SCALE_TYPE);

        initialized = true;
        if (attrs != null) {
            // The numeric indexes are positions within the StyleableAttrs.CircleImageView array,
            // so reordering that array changes which attribute each line reads.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CircleImageView);
            cornerRadius = typedArray.getDimensionPixelSize(4, 0);
            circleRadius = typedArray.getDimensionPixelSize(3, 0);
            borderWidth = typedArray.getDimensionPixelSize(2, 0);
            cornerRadiiEnabled = typedArray.getBoolean(6, false);
            borderColor = typedArray.getColor(0, DEFAULT_BORDER_COLOR);
            borderOverlay = typedArray.getBoolean(1, false);
            aspectRatio = typedArray.getFloat(7, -1);
            fixedDimension = typedArray.getString(8);
            fillColor = typedArray.getColor(5, DEFAULT_FILL_COLOR);
            typedArray.recycle();
        }
        // Replays an updateShader call that was made before initialized became true.
        if (updatePending) {
            updateShader();
            updatePending = false;
        }
    }

    public CircleRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(attrs);
    }

    public CircleRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(attrs);

    }

    protected void applyColorFilter() {

        if (bitmapPaint != null) {
            bitmapPaint.setColorFilter(colorFilter);
        }
    }

    /**
     * The product is truncated, not rounded: 300 dp at density 2.75 gives exactly 825, and 3 dp at
     * density 1.5 gives 4.
     */
    protected int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the largest square that fits inside the padded content area, centred on the shorter
     * side. A 200 by 100 view with no padding gives a side of 100 and the rectangle (50, 0, 150,
     * 100).
     */
    protected RectF computeSquareBounds() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int squareDimen = Math.min(viewWidth, viewHeight);
        float left = ((float)(viewWidth - squareDimen) / 2) + getPaddingLeft();
        float top = ((float)(viewHeight - squareDimen) / 2) + getPaddingTop();
        return new RectF(left, top, left + squareDimen, top + squareDimen);
    }

    /**
     * When the circular transformation is disabled the bitmap is dropped. updateShader then only
     * invalidates, and onDraw hands drawing to ImageView.
     */
    protected void updateSourceBitmap() {

        if (this.disableCircularTransformation) {
            sourceBitmap = null;
        } else {
            sourceBitmap = drawableToBitmap(getDrawable());
        }

        updateShader();
    }

    /**
     * Remeasures the parent at exactly its current size and lays it out again at once, so each
     * animation frame's new layout params take effect without waiting for a later layout pass. The
     * parent must be a View.
     */
    protected void requestParentLayout(){
        View parent = (View) getParent();
        int widthMeasure = MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY);
        int heightMeasure = MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.EXACTLY);
        parent.measure(widthMeasure, heightMeasure);
        parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
    }

    protected void updateShader() {
        if (!initialized) {
            updatePending = true;
            return;
        }

        // A view that has not been sized yet has nothing to fit. onSizeChanged calls this again
        // once a size is known.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }

        // Clearing these makes onDraw rebuild the clip path and bounds from the current size.
        path = null;
        bounds = null;

        if (sourceBitmap == null) {
            invalidate();
            return;
        }

        // CLAMP repeats edge pixels wherever the scaled bitmap does not reach.
        shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        bitmapHeight = sourceBitmap.getHeight();
        bitmapWidth = sourceBitmap.getWidth();

        drawableRect.set(computeSquareBounds());

        Math.min((drawableRect.height() - borderWidth) / 2.0f, (drawableRect.width() - borderWidth) / 2.0f);

        borderRect.set(drawableRect);
        // Keeps the picture inside the stroke. A 100-pixel square with a 4-pixel border is inset
        // by 3 on each side, leaving 94 by 94.
        if (!borderOverlay && borderWidth > 0) {
            borderRect.inset(borderWidth - 1.0f, borderWidth - 1.0f);
        }

        Math.min(borderRect.height() / 2.0f, borderRect.width() / 2.0f);

        applyColorFilter();
        updateShaderMatrix();
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getCircleRadius() {
        return this.circleRadius;
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Deprecated
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Always reports CENTER_CROP, whatever has been passed to setScaleType.
     */
    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    /**
     * Centre-crops the bitmap into borderRect. Whichever side would overflow is scaled to fill,
     * and the other is centred. A 200 by 100 bitmap in a 100 by 100 rect has 200×100 > 100×100, so
     * scale = 100/100 = 1 and dx = (100 − 200) × 0.5 = −50. Adding 0.5 before the int cast gives a
     * translation of −49 plus borderRect.left. The method expects shader to already exist, which
     * updateShader ensures before calling it.
     */
    protected void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        if (bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
            scale = borderRect.height() / (float) bitmapHeight;
            dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = borderRect.width() / (float) bitmapWidth;
            dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate((int) (dx + 0.5f) + borderRect.left, (int) (dy + 0.5f) + borderRect.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the transformation disabled, or before layout, the image is drawn by ImageView with
        // no clip.
        if (disableCircularTransformation || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }
        if(getDrawable() == null) return;
        // The order is top-left, top-right, bottom-right, bottom-left, so both bottom corners stay
        // square.
        int[] radii = new int[] {(int) cornerRadius, (int) cornerRadius, 0, 0};

        if (path == null){
            path = new Path();
        }
        if (bounds == null) {
            // Covers the whole view, padding included, rather than the square that updateShader
            // computes.
            bounds = new RectF(0,0,getWidth(), getHeight());
        }

        path.reset();

        addRoundedPath(path, bounds.left, bounds.top, bounds.right, bounds.bottom,
                radii[0], radii[1], radii[2], radii[3]);
        // If clipping throws, the stack trace is printed and the image is still drawn, just
        // without the clip.
        try {
            canvas.clipPath(path);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(aspectRatio > 0){
            if(fixedDimension != null && !fixedDimension.equalsIgnoreCase("width")){
                int width = (int) (getMeasuredHeight()*aspectRatio);
                setMeasuredDimension(width, getMeasuredHeight());
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = width;
                setLayoutParams(params);
            }else{
                int height = (int) (getMeasuredWidth()*aspectRatio);
                setMeasuredDimension(getMeasuredWidth(), height);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = height;
                setLayoutParams(params);
            }
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Passing true throws. Passing false is accepted but stored nowhere.
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    /**
     * Only the paint and a redraw are needed, since a colour change does not alter any geometry.
     */
    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);
        invalidate();
    }

    @Deprecated
    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    /**
     * The overlay flag changes the borderRect inset, so the shader and its matrix are rebuilt.
     */
    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        updateShader();
    }

    /**
     * Only stores the value and triggers no redraw. createResizeAnimator reads it as a start or
     * end radius.
     */
    public void setCircleRadius(int radius){
        this.circleRadius = radius;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf == this.colorFilter) {
            return;
        }

        this.colorFilter = cf;
        applyColorFilter();
        invalidate();
    }

    /**
     * Rebuilds the source bitmap, which becomes null while disabled.
     */
    public void setDisableCircularTransformation(boolean disableCircularTransformation) {
        if (this.disableCircularTransformation == disableCircularTransformation) {
            return;
        }

        this.disableCircularTransformation = disableCircularTransformation;
        updateSourceBitmap();
    }

    @Deprecated
    public void setFillColor(int fillColor) {
        if (fillColor == this.fillColor) {
            return;
        }

        this.fillColor = fillColor;
        fillPaint.setColor(this.fillColor);
        invalidate();
    }

    @Deprecated
    public void setFillColorResource(int fillColorRes) {
        setFillColor(getContext().getResources().getColor(fillColorRes));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateSourceBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateSourceBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateSourceBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateSourceBitmap();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updateShader();
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        updateShader();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. A ColorDrawable is drawn into a 2 by 2 bitmap,
     * which is enough for a single colour. Any other drawable is drawn at its intrinsic size.
     * createBitmap throws when that size is not positive, and this is caught, so such drawables
     * yield null.
     */
    protected Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try{
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(2, 2, DEFAULT_BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), DEFAULT_BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * In the hand-built branch each corner is a quadratic curve whose control point is the corner
     * itself, and negative radii are clamped to 0. With bounds 200 by 100 and tl = tr = 20, the
     * path starts at (20, 0), runs to (180, 0) and curves to (200, 20). The other branch ignores
     * the coordinate arguments and adds the bounds field with tl and tr as the x and y radii of
     * every corner.
     */
    public void addRoundedPath(Path path,float left, float top, float right, float bottom, float tl, float tr, float br, float bl)
    {
        if(cornerRadiiEnabled){
            if(tl < 0) tl = 0;
            if(tr < 0) tr = 0;
            if(bl < 0) bl = 0;
            if(br < 0) br = 0;

            path.moveTo(left + tl,     top);
            path.lineTo(right - tr,    top);
            path.quadTo(right,         top,           right,       top + tr);
            path.lineTo(right,         bottom - br);
            path.quadTo(right,         bottom,        right - br,  bottom);
            path.lineTo(left + bl,     bottom);
            path.quadTo(left,          bottom,        left,        bottom - bl);
            path.lineTo(left,          top + tl);
            path.quadTo(left,          top,           left + tl,   top);
            path.close();
        }else {
            path.addRoundRect(bounds, tl,tr,Path.Direction.CW);
        }
    }

    /**
     * Returns an unstarted set that runs the height, width and radius animators together. The
     * caller sets the duration and starts it. Each height or width frame writes the layout params
     * and forces the parent to lay out again.
     */
    public Animator createResizeAnimator(int fromHeight, int fromWidth, int toHeight, int toWidth){
        AnimatorSet set = new AnimatorSet();
        ValueAnimator heightAnimator = ValueAnimator.ofInt(fromHeight, toHeight);
        ValueAnimator widthAnimator = ValueAnimator.ofInt(fromWidth, toWidth);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // ofInt yields boxed Integer values, which are unboxed here.
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = value;
                setLayoutParams(params);
                requestParentLayout();
            }
        });
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = value;
                setLayoutParams(params);
                requestParentLayout();
            }
        });

        ValueAnimator radiusAnimator;

        // If the width grows, the radius animates from circleRadius down to 0. Otherwise it
        // animates from the current cornerRadius up to circleRadius. Equal widths take the second
        // branch.
        if(fromWidth < toWidth){
            radiusAnimator = ValueAnimator.ofFloat(circleRadius, 0);
        }else{
            radiusAnimator = ValueAnimator.ofFloat(cornerRadius, circleRadius);
        }
        radiusAnimator.setInterpolator(new AccelerateInterpolator());
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
               // The updated cornerRadius is read the next time onDraw runs.
               cornerRadius = (float) valueAnimator.getAnimatedValue();
            }
        });

        set.playTogether(heightAnimator, widthAnimator, radiusAnimator);
        return set;
    }
}
