/*
 * Replaces the Button's typeface at construction with UserPrefs.getIranSansTypeface. The bold
 * weight is picked only when the raw android:textStyle attribute reads exactly "0x1".
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import org.zaldeno.ebookpal.util.UserPrefs;

public class ButtonFa extends Button {

    public ButtonFa(Context context) {
        super(context);
        applyTypeface(null);
    }

    public ButtonFa(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public ButtonFa(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attrs) {
        // The attribute is compared as a raw string, so only "0x1" selects bold.
        String bold = attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle"):null;
        // Any other value, a missing attribute, or the context-only constructor (attrs null) falls
        // to the regular weight.
        if (bold != null && bold.equals("0x1")){
            setTypeface(UserPrefs.getIranSansTypeface(true));
        }else{
            setTypeface(UserPrefs.getIranSansTypeface(false));
        }
    }
}
