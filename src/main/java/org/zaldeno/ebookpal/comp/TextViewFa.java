/*
 * A text view that takes its typeface from UserPrefs.getIranSansTypeface when it is built, picking
 * the variant from the layout's textStyle attribute.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;

public class TextViewFa extends TextView {

	public TextViewFa(Context context) {
		super(context);
		applyTypeface(null);
	}

	/**
	 * Passes true only when the raw textStyle value is exactly "0x1". No attributes, as with the
	 * one-argument constructor, or any other style value passes false.
	 */
	private void applyTypeface(AttributeSet attrs) {
		String newTypeface = null;
		if(attrs != null)
			newTypeface = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
		if(newTypeface != null && newTypeface.equals("0x1") ) {
			setTypeface(UserPrefs.getIranSansTypeface(true));
		}else {
			setTypeface(UserPrefs.getIranSansTypeface(false));
		}
	}

	public TextViewFa(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(attrs);
	}

	public TextViewFa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(attrs);
	}

}
