package org.zaldeno.hermes.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * A small popup menu of text items shown at an anchor view. It remembers the object it was shown
 * for, so a second tap on the same row can close it (isShowingFor). Picking an item closes the
 * popup and then tells the listener the object, the item text and its index.
 */
public class ActionPopup {

    public interface PopupMenuListener {
        void onItemSelected(Object ref, String item, int index);
    }

    private final Context context;
    private final PopupMenuListener listener;
    private PopupWindow window;
    private Object ref;

    public ActionPopup(Context context, PopupMenuListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * dropDown shows the menu below the anchor; otherwise it opens over the anchor, like an
     * overflow menu. animate fades it in and out.
     */
    public void show(View anchor, Object ref, String[] items, Integer[] iconResIds, boolean dropDown, boolean animate) {
        show(anchor, ref, items, iconResIds, null, dropDown, animate);
    }

    /**
     * iconResIds, when given, holds one drawable per item (0 or null for none); title, when given,
     * is shown above the items.
     */
    public void show(View anchor, final Object ref, final String[] items, Integer[] iconResIds, String title, boolean dropDown, boolean animate) {
        dismiss();
        if (anchor == null || items == null || items.length == 0)
            return;
        this.ref = ref;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(context.getResources().getColor(R.color.bgActivity));
        int pad = AppUtils.dpToPx(8);
        content.setPadding(0, pad, 0, pad);

        if (title != null) {
            TextView titleView = createRow(title);
            titleView.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            content.addView(titleView);
        }
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            TextView row = createRow(items[i]);
            if (iconResIds != null && i < iconResIds.length && iconResIds[i] != null && iconResIds[i] != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconResIds[i], 0);
                row.setCompoundDrawablePadding(pad);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object selectedRef = ActionPopup.this.ref;
                    dismiss();
                    if (listener != null)
                        listener.onItemSelected(selectedRef, items[index], index);
                }
            });
            content.addView(row);
        }

        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.bgActivity)));
        window.setOutsideTouchable(true);
        window.setElevation(AppUtils.dpToPx(6));
        if (animate)
            window.setAnimationStyle(R.style.anim_fade_animation);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                window = null;
                ActionPopup.this.ref = null;
            }
        });
        window.setOverlapAnchor(!dropDown);
        try {
            window.showAsDropDown(anchor, 0, 0, Gravity.END);
        } catch (Throwable t) {
            // the anchor's window is gone (activity finishing)
            t.printStackTrace();
            window = null;
            this.ref = null;
        }
    }

    private TextView createRow(String text) {
        TextView row = new TextViewFa(context);
        row.setText(text);
        row.setTextColor(context.getResources().getColor(R.color.text_color));
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fa_normal));
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setMinWidth(AppUtils.dpToPx(160));
        int padH = AppUtils.dpToPx(16);
        int padV = AppUtils.dpToPx(10);
        row.setPadding(padH, padV, padH, padV);
        return row;
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public boolean isShowingFor(Object object) {
        return isShowing() && ref != null && ref.equals(object);
    }

    public void dismiss() {
        if (window != null) {
            try {
                window.dismiss();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            window = null;
        }
        ref = null;
    }
}
