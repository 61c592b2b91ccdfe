package org.zaldeno.evillage;

/**
 * The attribute sets the custom views pass to obtainStyledAttributes, by the names the views use.
 * Each is the declare-styleable of res/values/attrs.xml of the same name, so the indices the views
 * read are the attribute order given there.
 */
public final class StyleableAttrs {

    /** CircleRectView: border colour, border overlay, border width, circle radius, corner radius, fill colour, corner radii on, ratio, fixed side. */
    public static final int[] CircleImageView = R.styleable.CircleImageView;

    /** StretchingImageView: (unread), default ratio, mode. */
    public static final int[] StretchingImageView = R.styleable.StretchingImageView;

    /** BgParallelogramFrameLayout: fill colour, slant. */
    public static final int[] BgParallelogramFrameLayout = R.styleable.BgParallelogramFrameLayout;

    /** RoundedFrameClipperView: bottom-left, bottom-right radius, ratio, top-left, top-right radius. */
    public static final int[] RoundedFrameClipperView = R.styleable.RoundedFrameClipperView;

    private StyleableAttrs() {
    }
}
