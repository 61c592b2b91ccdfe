/*
 * Enables the double-tap lookup only while the translation panel style preference is the modern
 * one; otherwise, or if reading the preference throws, onTouch returns false and leaves the event
 * to the view.
 */
package org.zaldeno.hermes.util;

import android.view.MotionEvent;
import android.view.View;

import org.zaldeno.ebookpal.util.UserPrefs;

public class ModernLookupListener extends DictionaryLookupListener {
    @Override
    public boolean onTouch(View viewParent, MotionEvent event) {
        try {
            String prefValue = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_STYLE2");
            if (prefValue.equals("TRANSLATION_PANEL_STYLE_MODERN")) {
                return super.onTouch(viewParent, event);
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
