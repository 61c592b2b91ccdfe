package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in (discrete-scrollview, not served by any registry): the point of an item that a
 * transformation is applied around.
 */
public class Pivot {
    public enum X {
        CENTER;

        void apply(View view) {
            view.setPivotX(view.getWidth() / 2f);
        }
    }

    public enum Y {
        CENTER;

        void apply(View view) {
            view.setPivotY(view.getHeight() / 2f);
        }
    }
}
