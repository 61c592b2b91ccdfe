/*
 * A toggle button that takes its typeface from UserPrefs.getIranSansTypeface when it is built,
 * using the same textStyle check as the text views in this package.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import org.zaldeno.ebookpal.util.UserPrefs;

public class ToggleButtonFa extends ToggleButton {

	public ToggleButtonFa(Context context) {
		super(context);
		applyTypeface(null);
	}

	/**
	 * True only for a raw textStyle value of exactly "0x1"; missing attributes or any other value
	 * give false, and the choice is made once, at construction.
	 */
	private void applyTypeface(AttributeSet attrs) {
		String newTypeface = null;
		if(attrs != null)
			newTypeface = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
		if(newTypeface != null && newTypeface.equals("0x1") )
			setTypeface(UserPrefs.getIranSansTypeface(true));
		else
			setTypeface(UserPrefs.getIranSansTypeface(false));
	}

	public ToggleButtonFa(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(attrs);
	}

	public ToggleButtonFa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(attrs);
	}

}
