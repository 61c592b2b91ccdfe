package e.a.a.a;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the showcase view of the walkthrough library that the code names by its short names
 * e.a.a.a (served by no registry; names kept as the code uses them): an overlay on the activity
 * that dims the screen except a circle around the target view and shows a title and a text next
 * to it. A tap dismisses it. Built with the nested builder m.
 */
public class b_2 extends FrameLayout {
    private final m config;
    private View target;
    private Runnable onDismissed;
    private float cx, cy, radius;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    b_2(m config) {
        super(config.activity);
        this.config = config;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2));
        ringPaint.setColor(Color.WHITE);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    void show(Runnable onDismissed) {
        this.onDismissed = onDismissed;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, config.delay);
    }

    private void attach() {
        final Activity activity = config.activity;
        if (activity.isFinishing()) return;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        target = config.target != null ? config.target : (config.targetId != 0 ? activity.findViewById(config.targetId) : null);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        texts.setPadding(pad, pad, pad, pad);
        addText(texts, config.titleRes, config.titleTypeface, config.titleColor, config.titleSizeRes);
        addText(texts, config.contentRes, config.contentTypeface, config.contentColor, config.contentSizeRes);
        if (config.details != null) {
            if (config.details.getParent() != null) {
                ((ViewGroup) config.details.getParent()).removeView(config.details);
            }
            texts.addView(config.details);
        }

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (target != null) {
            int[] loc = new int[2];
            target.getLocationInWindow(loc);
            cx = loc[0] + target.getWidth() / 2f;
            cy = loc[1] + target.getHeight() / 2f;
            radius = Math.max(target.getWidth(), target.getHeight()) / 2f + dp(8);
            // the text goes to the larger free side of the target
            if (cy < decor.getHeight() / 2f) {
                lp.gravity = Gravity.TOP;
                lp.topMargin = (int) (cy + radius);
            } else {
                lp.gravity = Gravity.BOTTOM;
                lp.bottomMargin = (int) (decor.getHeight() - cy + radius);
            }
        } else {
            lp.gravity = Gravity.CENTER_VERTICAL;
        }
        addView(texts, lp);
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (config.fade) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(300);
        }
    }

    private void addText(LinearLayout parent, int textRes, Typeface typeface, int color, int sizeRes) {
        if (textRes == 0) return;
        String text = getContext().getString(textRes);
        if (TextUtils.isEmpty(text.trim())) return;
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(color);
        if (typeface != null) tv.setTypeface(typeface);
        if (sizeRes != 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(sizeRes));
        tv.setPadding(0, 0, 0, dp(8));
        parent.addView(tv);
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismissed != null) {
            Runnable r = onDismissed;
            onDismissed = null;
            r.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(config.maskColor);
        if (target != null) {
            canvas.drawCircle(cx, cy, radius, clearPaint);
        }
        canvas.restoreToCount(layer);
        if (target != null && config.ring) {
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
        super.dispatchDraw(canvas);
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The builder; the short names are the ones the code calls.
     */
    public static class m {
        final Activity activity;
        View target;
        int targetId;
        int titleRes;
        int contentRes;
        View details;
        Typeface titleTypeface;
        Typeface contentTypeface;
        int titleColor = Color.WHITE;
        int contentColor = Color.WHITE;
        int titleSizeRes;
        int contentSizeRes;
        boolean fade;
        boolean ring;
        int delay;
        int maskColor = 0xCC000000;

        public m(Activity activity) {
            this.activity = activity;
        }

        /** Target: the view with this id in the activity. */
        public m i(int targetId) {
            this.targetId = targetId;
            return this;
        }

        /** Target view. */
        public m b(View target) {
            this.target = target;
            return this;
        }

        /** Title text resource. */
        public m c(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        /** Content text resource. */
        public m f(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        /** A view shown under the texts. */
        public m a(View details) {
            this.details = details;
            return this;
        }

        /** Fades the overlay in. */
        public m a(boolean fade) {
            this.fade = fade;
            return this;
        }

        /** Draws a ring around the highlighted circle. */
        public m b(boolean ring) {
            this.ring = ring;
            return this;
        }

        /** Dims with the darker mask (true) or a lighter one. */
        public m c(boolean darkMask) {
            this.maskColor = darkMask ? 0xCC000000 : 0x99000000;
            return this;
        }

        /** Delay before showing, in ms. */
        public m b(int delay) {
            this.delay = delay;
            return this;
        }

        /** Title typeface. */
        public m a(Typeface typeface) {
            this.titleTypeface = typeface;
            return this;
        }

        /** Content typeface. */
        public m b(Typeface typeface) {
            this.contentTypeface = typeface;
            return this;
        }

        /** Title colour. */
        public m d(int color) {
            this.titleColor = color;
            return this;
        }

        /** Content colour. */
        public m g(int color) {
            this.contentColor = color;
            return this;
        }

        /** Title text size, a dimension resource. */
        public m e(int dimenRes) {
            this.titleSizeRes = dimenRes;
            return this;
        }

        /** Content text size, a dimension resource. */
        public m h(int dimenRes) {
            this.contentSizeRes = dimenRes;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
