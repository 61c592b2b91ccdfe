/*
 * Custom view that draws a row of equal-width tappable items, each an icon with an optional label,
 * plus a rounded highlight bubble behind the selected one and optional count dots. layoutCells
 * assigns each item's bounds once the view has a width, and is triggered from onSizeChanged,
 * setItems or onDraw. applySelection then sets each item's alpha and the bubble's x position and
 * color, either at once or through ValueAnimators. onDraw reads that shared state (bounds, alpha,
 * indicatorX, activeColor) on every frame. Taps arrive through onTouch, and the listener learns
 * the selected index from a SelectionCallback posted to run after any animation would end.
 */
package org.zaldeno.ebookpal.comp.bottombar;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.ProgressListener;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.AppUtils;

public class SmoothBottomBarX2 extends View implements View.OnTouchListener, BottomBarView {


    /**
     * True after layoutCells has given bounds to a non-empty list at a positive width; setItems
     * uses it to decide whether to post a fresh layout.
     */
    private boolean layoutValid;
    /**
     * Kept so cancelAnimations can stop running animations before a new selection starts others.
     */
    private ValueAnimator alphaAnimator, indicatorAnimator, colorAnimator;
    private float baselineOffset = dpToPx(2);
    /**
     * Pixel width of each item cell, set by layoutCells; the highlight bubble uses the same width.
     */
    private float cellWidth = 0f;
    private ProgressListener listener;
    /**
     * The most recently posted SelectionCallback, kept so a newer selection can cancel it.
     */
    private SelectionCallback pendingCallback;

    private RectF bubbleRect = new RectF();
    private List<BottomBarItem> items = new ArrayList<BottomBarItem>();

    private int backgroundColor = getResources().getColor(R.color.bg_navbar);
    private int highlightColor = getResources().getColor(R.color.smooth_bar_highlight_bg);
    private int selectedTint = getResources().getColor(R.color.smooth_bar_selected_tint);
    private int textColor = getResources().getColor(R.color.smooth_bar_selected_tint);
    private int unselectedTint = getResources().getColor(R.color.smooth_bar_unselected_tint);

    // View additional attributes
    private int bubbleCorner = getResources().getDimensionPixelSize(R.dimen.bubble_corner);
    /**
     * Horizontal inset before the first cell and after the last one.
     */
    private int edgePadding = dpToPx(3);
    /**
     * Above zero, onDraw rounds the background on API 21 and later; at zero a plain rectangle is
     * drawn.
     */
    private int cornerRadius = 0;
    /**
     * Only y is read: the bubble reaches this far above and below the icon.
     */
    private Point iconOffset = new Point(0, dpToPx(11));

    Boolean pendingRecompute = false;

    private int selectedIndex = 0;

    Paint bgPaint = new Paint();
    Paint highlightPaint = new Paint();
    Paint textPaint = new Paint();
    Paint dotPaint = new Paint();
    /**
     * Tint of the selected icon and its dot; animated from unselectedTint to selectedTint on
     * animated selections.
     */
    private int activeColor = selectedTint;
    /**
     * Left edge of the bubble in pixels; edgePadding is also the first cell's left edge.
     */
    private float indicatorX = edgePadding;
    private boolean displayText = true;
    private boolean displayBgHighlight = true;

    /**
     * Time of the last accepted tap; taps within 50 ms of it are dropped.
     */
    long lastTouchTime=0;

    /**
     * Counts keyed by item index, written by setDotValue and read by drawDot.
     */
    Map<Integer, Long> dotValues = new HashMap<>();


    public SmoothBottomBarX2(Context context) {
        super(context);
        initPaints();
    }

    /**
     * True only when the pendingRecompute flag is set, items exist and the first item's bounds
     * still have zero height. Any exception yields false.
     */
    private boolean needsRecompute() {
        try {
            return pendingRecompute
                    && items != null
                    && items.size() > 0
                    && items.get(0).bounds.height() == 0
                    ;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Milliseconds for selection animations and the callback delay: 190 when labels are shown,
     * otherwise 140 with the highlight and 30 without it.
     */
    private long getAnimDuration() {
        long time;
        if (displayBgHighlight) {
            time = 190;
            if (!displayText)
                time = 140;
        } else {
            time = 190;
            if (!displayText)
                time = 30;
        }
        return time;
    }

    /**
     * Chosen from the screen width in dp, not the view's width: below 320 gives 20 dp, below 340
     * gives 21, below 360 gives 22, otherwise 24. Without labels it is always 24 dp. A 1080 px
     * screen at density 3 is 360 dp, so 24 dp, or 72 px.
     */
    private int getBestIconSizePx() {
        if (!displayText)
            return AppUtils.dpToPx(24f);
        int size = 24;

        int widthDp = getWidthDp();

        if (widthDp < 320) {
            size = 20;
        } else if (widthDp < 340) {
            size = 21;
        } else if (widthDp < 360) {
            size = 22;
        } else {
            return AppUtils.dpToPx(24f);
        }
        return dpToPx(size);
    }


    /**
     * Label offset left of the icon: 0 without labels, 1 dp below 360 dp screen width, 2 dp below
     * 540, and 4 dp from 540 up.
     */
    private int getBestLeftIconMargin() {
        if (!displayText)
            return 0;

        int size = 1;

        int widthDp = getWidthDp();

        if (widthDp <= 320) {
            size = 1;
        } else if (widthDp < 360) {
            size = 1;
        } else if (widthDp < 540) {
            size = 2;
        } else {
            size = 4;
        }
        return dpToPx(size);
    }

    /**
     * 11 dp up to 320 dp screen width, 12 up to 360, 13 below 540, and 14 from 540 up; 11 dp when
     * labels are hidden.
     */
    private int getBestTextSizePx() {
        if (!displayText)
            return dpToPx(11);
        int size = 16;

        int widthDp = getWidthDp();

        if (widthDp <= 320) {
            size = 11;
        } else if (widthDp <= 360) {
            size = 12;
        } else if (widthDp < 540) {
            size = 13;
        } else {
            size = 14;
        }

        return dpToPx(size);
    }

    /**
     * Truncated, e.g. 1080 px / 2.625 = 411.4, giving 411.
     */
    private int getWidthDp() {
        return (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
    }

    public int getCurrentWidthPx() {
        return getWidth();
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * After the background, it returns early if there are no items or no width. If a pending
     * relayout now succeeds, it reapplies the selection and returns, because applySelection
     * invalidates and the items are drawn on the next pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // draw the main view bg
            if (cornerRadius > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                canvas.drawRoundRect(0, 0,
                        getWidth(),
                        getHeight(),
                        cornerRadius,
                        cornerRadius,
                        bgPaint);
            else
                canvas.drawRect(0, 0,
                        getWidth(),
                        getHeight(),
                        bgPaint);

            if (items == null || items.size() == 0 || getWidth() == 0) {
                AppLogger.logInfo("nothing to draw");
                return;
            }

            if (needsRecompute()) {
                AppLogger.logInfo("ondraw recomputing");
                layoutCells();
                if (!needsRecompute()) {
                    // bounds are valid now; applying the selection redraws the view
                    applySelection(false, false);
                    return;
                }
            }

            // draw bubble rect
            bubbleRect.left = indicatorX;

            int iconSize = getBestIconSizePx();
            // The bubble is as tall as the icon plus iconOffset.y above and below, centered on the
            // selected cell. With a cell center of 84 px, a 72 px icon and a 33 px offset, the top
            // is 15 and the bottom is 153.
            bubbleRect.top = items.get(selectedIndex).bounds.centerY() - iconSize / 2 - iconOffset.y;
            bubbleRect.right = indicatorX + cellWidth;
            bubbleRect.bottom = items.get(selectedIndex).bounds.centerY() + iconSize / 2 + iconOffset.y;
            if (!displayText) {
                // Without labels each side loses half the gap between cellWidth and the bubble
                // height, e.g. (265 - 138) / 2 = 63 px per side, which leaves a nearly square
                // bubble.
                int sideMargin = (int) ((cellWidth - bubbleRect.height()) / 2f);
                bubbleRect.left = bubbleRect.left + sideMargin;
                bubbleRect.right = bubbleRect.right - sideMargin;
            }
            if (displayBgHighlight)
                canvas.drawRoundRect(bubbleRect, bubbleCorner, bubbleCorner, highlightPaint);

            // Draw the items texts & icons
            int index = 0;
            // Half of (descent + ascent) is negative, so subtracting it from a center y puts the
            // text's vertical middle on that y.
            float textHeightHalf = (textPaint.descent() + textPaint.ascent()) / 2f;
            for (BottomBarItem item : items) {

                // mutate gives this drawable its own state, so the tint set in drawItemIcon does
                // not spread to other drawables loaded from the same resource.
                item.icon.mutate();

                int leftIconMargin = 0;
                int centerx = 0;
                if (displayText) {
                    // shift the icon right by half the text width, scaled by the item's alpha
                    float size = textPaint.measureText(item.label);
                    // With a 60 px label, alpha 255 moves the icon 30 px right of the cell center
                    // and alpha 0 leaves it at the center; 3 dp is then added in both cases.
                    float fractionOffset = (255 - item.alpha);
                    float x = item.bounds.centerX() + size / 2f * (1 - fractionOffset / 255f);
                    leftIconMargin = dpToPx(3);
                    centerx = (int) x + leftIconMargin;
                } else {
                    float x = item.bounds.centerX();
                    centerx = (int) x;
                }
                // Square box of iconSize, centered on centerx and on the view's vertical middle;
                // drawItemIcon draws inside it.
                item.icon.setBounds(
                        centerx - iconSize / 2,
                        getHeight() / 2 - iconSize / 2,
                        centerx + (iconSize / 2),
                        getHeight() / 2 + (iconSize / 2));

                // The dot is drawn before the icon, so an overlapping icon paints over it.
                drawDot(index, item, centerx, getHeight() / 2, canvas);
                // draw icon
                drawItemIcon(item, index, canvas);

                // draw text
                if (displayText) {
                    // Label alpha follows the item's alpha, so only the selected label is fully
                    // visible once animations end. With CENTER alignment the x is the label's
                    // middle, placed left of the cell center by half the icon plus the margin.
                    textPaint.setTextSize(getBestTextSizePx());
                    textPaint.setAlpha(item.alpha);
                    canvas.drawText(item.label,
                            dpToPx(2) + item.bounds.centerX() - iconSize / 2 - getBestLeftIconMargin(),
                            item.bounds.centerY() - textHeightHalf + baselineOffset, textPaint);
                }
                index++;

            }

        } catch (Throwable t) {
            // Drawing errors are reported and swallowed, so one bad frame does not escape onDraw.
            SyncClient.reportSilently("SmoothBottomBar.onDraw exception " + t.getMessage());
            t.printStackTrace();
        }
    }


    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        try {
            if (width > 0) {
                layoutCells();
                applySelection(false, false);
            } else {
                AppLogger.logInfo("delayed recompute");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getWidth() > 0) {
                            layoutCells();
                            applySelection(false, false);
                        }
                    }
                }, 50);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            SyncClient.reportSilently("exception SmoothBottomBar.onSizeChanged "+t.getMessage()+": "+ CrashLogger.stackTraceToString(t,true));
        }
    }

    /*
    Selects the tapped item, or notifies the listener again if it is already selected
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Only a release counts as a tap, and only if the press lasted under 1000 ms and over 50
        // ms have passed since the last accepted tap.
        if (ev.getAction() == MotionEvent.ACTION_UP
                && Math.abs(ev.getDownTime() - ev.getEventTime()) < 1000
                && AppUtils.millisSince(lastTouchTime)>50
                ){
            lastTouchTime=System.currentTimeMillis();
            int index = 0;
            // RectF.contains excludes the right and bottom edges, so adjacent cells never both
            // match. A new item animates and notifies; the current item only reschedules the
            // listener call with the 10 ms delay.
            for (BottomBarItem item : items) {
                if (item.bounds.contains(ev.getX(), ev.getY()))
                    if (index != selectedIndex) {
                        selectedIndex = index;
                        applySelection(true, true);
                    } else {
                        scheduleSelectionCallback(false);

                    }
                index++;
            }
        }
        // Returning true consumes every event, including the ACTION_DOWN the view needs in order
        // to receive the later ACTION_UP.
        return true;
    }

    // ==========================================================
    // #region <Public>
    // ==========================================================

    @Override
    public void setDisplayBgHighlight(boolean enabled) {
        // Changes sizes and the bubble shape; reapplying without animation or notify redraws with
        // the new mode.
        this.displayBgHighlight = enabled;
        if (items == null || items.isEmpty())
            return;
        applySelection(false, false);
    }

    @Override
    public void setDisplayText(boolean enabled) {
        this.displayText = enabled;
        if (items == null || items.isEmpty())
            return;
        applySelection(false, false);
    }

    /**
     * Keeps the given list itself and selects its last item, or -1 for an empty list, which
     * applySelection then ignores. A relayout is posted if cells were laid out before, runs now if
     * the view already has a width, and otherwise waits for onSizeChanged. No listener call is
     * made.
     */
    public void setItems(List<BottomBarItem> items) {

        this.items = items;
        selectedIndex = items.size() - 1;
        try {

            if (layoutValid) {
                AppLogger.logInfo("post recompute after set item again");
                post(new Runnable() {
                    @Override
                    public void run() {
                        layoutCells();
                        applySelection(false, false);
                    }
                });
            } else if (getWidth() > 0) {
                AppLogger.logInfo("called compute again...");
                layoutCells();
                applySelection(false, false);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            SyncClient.reportSilently("exception setItems botomsmooth " + ex.getMessage());
        }
    }

    @Override
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelectedIndex(int index) {
        // No range check here. With no width yet, applySelection returns at once, so there is no
        // animation and no listener call.
        this.selectedIndex = index;
        applySelection(true, true);
    }

    /**
     * Shared by all three constructors: it makes this view its own touch listener and sets up the
     * paints with colors already read by the field initializers.
     */
    private void initPaints() {
        pendingRecompute = false;
        setOnTouchListener(this);
        // text paint
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setTypeface(UserPrefs.getIranSansTypeface(true));

        // background paint
        bgPaint.setColor(backgroundColor);
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);

        highlightPaint.setColor(highlightColor);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    private void layoutCells() {

        // Cells divide the width minus edgePadding at both ends and span the full height. The
        // division is integer: width 1080 with edgePadding 9 gives (1080 - 18) / 4 = 265 px, and
        // the 2 px left over stay at the right end.
        if (getWidth() <= 0 || items == null || items.size() <= 0) {
            AppLogger.logInfo("recompute skipped.");
            layoutValid = false;
            return;
        }
        float level = edgePadding;
        cellWidth = (getWidth() - edgePadding * 2) / items.size();
        for (BottomBarItem item : items) {

            // set individual bounds
            float l = level, t = 0, r = level + cellWidth, b = getHeight();
            item.bounds = new RectF(l, t, r, b);

            // increase level by size
            level += cellWidth;
        }
        layoutValid = true;
    }

    @Deprecated
    private void drawDot(int i, BottomBarItem item, int centerx, int centery, Canvas canvas) {
        // Only indices 1 and 2 get a dot, and only with a positive stored count. The dot has a 2
        // dp radius, sits 3 dp above the icon's top, and takes activeColor when its item is
        // selected.
        Long val = dotValues.get(i);
        if ((i == 2 || i == 1)
                && val != null
                && val > 0) {
            int color = unselectedTint;
            if (i == selectedIndex)
                color = activeColor;
            dotPaint.setColor(color);
            canvas.drawCircle(centerx,
                    centery - getBestIconSizePx() / 2 - AppUtils.dpToPx(3f),
                    dpToPx(2),
                    dotPaint);
        }
    }

    /**
     * The selected icon uses activeColor, so it follows the color animation. Others use
     * unselectedTint, applied through DrawableCompat on API 21 and later or a SRC_IN color filter
     * on older versions.
     */
    public void drawItemIcon(BottomBarItem item, int index, Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

            DrawableCompat.setTint(item.icon.mutate(),
                    index == selectedIndex ? activeColor : unselectedTint);
        else
            item.icon.mutate().setColorFilter(
                    index == selectedIndex ? activeColor : unselectedTint,
                    PorterDuff.Mode.SRC_IN);

        item.icon.draw(canvas);
    }

    /**
     * Cancels the previous callback both by flag and by removing it from the queue, so only the
     * latest of several quick selections reaches the listener. The delay is 10 ms, or 10 ms plus
     * the animation time, e.g. 200 ms with labels. Nothing is posted without a listener.
     */
    private void scheduleSelectionCallback(boolean withAnim) {

        if (listener != null) {

            // if there is any pending cancel it first
            if (pendingCallback != null) {
                pendingCallback.cancelled = true;
                removeCallbacks(pendingCallback);
            }
            pendingCallback = new SelectionCallback();
            postDelayed(pendingCallback, withAnim ? 10L + getAnimDuration() : 10L);
        }
    }

    /**
     * Applies the current selectedIndex: it optionally schedules the listener, cancels running
     * animations, gives each item an alpha target (255 if selected, else 0) and moves the bubble
     * to the selected cell's left edge. Errors, such as an out-of-range index, are caught and
     * reported.
     */
    private void applySelection(final boolean animate, boolean notify) {
        try {

            // invalid view dimens
            if (getWidth() == 0)
                return;
            if (items == null || items.isEmpty())
                return;

            // set pending callback if any, considering animations
            if (notify) {
                scheduleSelectionCallback(animate);
            }

            // cancel any pending animation
            cancelAnimations();

            int index = 0;
            for (final BottomBarItem item : items) {

                if (index == selectedIndex) {
                    animateItemAlpha(item, 255, animate);
                } else {
                    animateItemAlpha(item, 0, animate);
                }
                index++;
            }

            // indicator animated translationX
            // indicator animated color
            if (!animate) {

                // no animation
                indicatorX = items.get(selectedIndex).bounds.left;
                activeColor = selectedTint;
                invalidate();
            } else {

                // animate indicator translationX
                indicatorAnimator = ValueAnimator.ofFloat(indicatorX, items.get(selectedIndex).bounds.left);
                indicatorAnimator.setDuration(getAnimDuration()).setInterpolator(new DecelerateInterpolator());


                // After an uncancelled run, postInvalidate draws the final position, because x
                // updates alone do not redraw.
                indicatorAnimator.addListener(new Animator.AnimatorListener() {
                    boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {

                            if (cancelled)
                                return;

                            try {
                                postInvalidate();
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });


                indicatorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        // Only stores the value; the alpha animators run for the same time and
                        // invalidate on each step, which redraws these frames.
                        indicatorX = (Float) animation.getAnimatedValue();
                    }
                });
                indicatorAnimator.start();


                // animate indicator color
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), unselectedTint, selectedTint);
                colorAnimator.setDuration(getAnimDuration());
                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        activeColor = (Integer) animation.getAnimatedValue();
                    }
                });
                colorAnimator.start();
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            SyncClient.reportSilently("exception SmoothBottomBar.applyItemActiveIndex " + ex.getMessage()
                    +": "+ CrashLogger.stackTraceToString(ex,true));
        }
    }

    public SmoothBottomBarX2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Cancelling triggers onAnimationCancel, which flags the indicator's listener so that its end
     * callback skips the redraw.
     */
    private void cancelAnimations() {
        try {

            if (alphaAnimator != null)
                alphaAnimator.cancel();
            if (indicatorAnimator != null)
                indicatorAnimator.cancel();
            if (colorAnimator != null)
                colorAnimator.cancel();

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public SmoothBottomBarX2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Starts from the item's current alpha, so reversing a selection mid-fade continues smoothly;
     * each step invalidates.
     */
    private void animateItemAlpha(final BottomBarItem item, float newAlpha, boolean animate) {

        if (!animate) {
            item.alpha = (int) newAlpha;
            invalidate();
        } else {

            alphaAnimator = ValueAnimator.ofInt(item.alpha, (int) newAlpha);
            alphaAnimator.setDuration(getAnimDuration());
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    item.alpha = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            alphaAnimator.start();
        }
    }

    /**
     * Truncates: at density 2.625, 3 dp is 7.875, giving 7 px.
     */
    protected int dpToPx(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

    @Override
    public void setItemsFromArrays(int[] icons, int[] selectedIcons, int[] titles) {
        List<BottomBarItem> items = new ArrayList<>();
        for (int i = 0; i < icons.length; i++) {
            items.add(new BottomBarItem(getContext().getString(titles[i]),
                    getResources().getDrawable(icons[i])));
        }
        setItems(items);
    }

    @Override
    public void setDotValue(int index, long msgCount) {
        // Counts are stored only when the config's dashboard-dot flag is on; postInvalidate can be
        // called from any thread.
        if (SyncClient.ConfigHolder.getConfig().getShowDashboardDots()){
            dotValues.put(index, msgCount);
            postInvalidate();
        }
    }

    /**
     * Reads selectedIndex when it runs, not when it is posted, so the listener gets the latest
     * selection.
     */
    class SelectionCallback implements Runnable {

        public boolean cancelled;

        @Override
        public void run() {
            if (!cancelled && listener != null)
                listener.onProgress(selectedIndex);
        }
    }
}
