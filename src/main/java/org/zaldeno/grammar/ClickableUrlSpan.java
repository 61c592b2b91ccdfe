/*
 * Link span that hands the clicked URL to a listener and draws itself underlined, white in night
 * mode and blue otherwise, in the IranSans typeface at 15 dp.
 */
package org.zaldeno.grammar;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

public class ClickableUrlSpan extends URLSpan
{
    private OnUrlClickListener listener;

    public ClickableUrlSpan(String url, OnUrlClickListener listener)
    {
        super(url);
        this.listener = listener;
    }

    /**
     * Does not call the superclass, so the URL is never opened here; with a null listener a click
     * does nothing.
     */
    @Override
    public void onClick(View widget)
    {
        if (listener != null)
            listener.onUrlClick(getURL());
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setColor(UserPrefs.isNightModeActive() ? Color.WHITE : Color.BLUE);
        ds.setUnderlineText(true);
        ds.setTypeface(UserPrefs.getIranSansTypeface(false));
        ds.setTextSize(AppUtils.dpToPx(15f));
    }

    interface OnUrlClickListener
    {
        void onUrlClick(String url);
    }
}
