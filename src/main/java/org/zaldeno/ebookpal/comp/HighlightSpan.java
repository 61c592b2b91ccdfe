/*
 * A span that only paints: it fills the spanned text's background with the menu-highlight color
 * and rounds its corners by 2 dp, and a click on it does nothing.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class HighlightSpan extends ClickableSpan {
    protected int color;
    protected CornerPathEffect pathEffect;
    /**
     * Resolves the color and the corner effect once, so each redraw of the span reuses them.
     */
    public HighlightSpan(Context context) {
        this.color =  context.getResources().getColor(R.color.bg_menu_highlight);
        pathEffect = new CornerPathEffect(AppUtils.dpToPx(2));
    }

    @Override
    public void onClick(View widget) {

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.bgColor = color;
        ds.setPathEffect(pathEffect);
    }
}
