/*
 * A text view that sets its typeface from UserPrefs.getTypefaceForWeight when it is built,
 * choosing the variant from the layout's textStyle attribute.
 */
package org.zaldeno.ebookpal.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.UserPrefs;

@Deprecated
public class TextViewEn extends TextView {

	public TextViewEn(Context context) {
		super(context);
		applyTypeface(null);
	}

	/**
	 * Only the exact raw value "0x1" selects true; any other style, or no attributes at all,
	 * selects false. The choice is made once, at construction.
	 */
	private void applyTypeface(AttributeSet attrs) {
		String newTypeface = null;
		if(attrs != null)
			newTypeface = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
		if(newTypeface != null && newTypeface.equals("0x1") )
			setTypeface(UserPrefs.getTypefaceForWeight(true));
		else
			setTypeface(UserPrefs.getTypefaceForWeight(false));
	}

	public TextViewEn(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(attrs);
	}

	public TextViewEn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(attrs);
	}

}
