/*
 * Holds one bar entry: its label, icon, cell rectangle from layout, and the fade level (0 to 255)
 * that drives label and icon shift.
 */
package org.zaldeno.ebookpal.comp.bottombar;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BottomBarItem {

    int alpha;
    RectF bounds = new RectF();
    Drawable icon;
    String label;

    public BottomBarItem(
            String label,
            Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
