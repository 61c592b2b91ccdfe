/*
 * Turns a tap on a word into a highlight and a local broadcast. When touch is enabled, the touch
 * listener records each touch point. On finger-up it finds the word under that point by scanning
 * to the nearest boundary character on each side, and skips words covered by markup spans. It then
 * moves the single highlight span to that word and broadcasts the word along with up to 40
 * characters of text starting at it. The highlight and the last tapped view are static, so at most
 * one word across all instances is highlighted, and taps need text set through setSpanText.
 */
package org.zaldeno.ebookpal.comp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.markup.span.BlurToggleSpan;
import app.markup.span.RotatableIconSpan;
import app.markup.span.SmartChoiceSpan;
import app.markup.span.SpacerSpan;
import app.markup.span.TriangleSpan;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

public class TextViewEnExtended extends TextView {

	private String text;
	/**
	 * Shared by every instance; each tap first removes it from the previous view's text and then
	 * replaces it.
	 */
	public static HighlightSpan highlightSpan;
	private int touchX;
	private int touchY;
	private SpannableStringBuilder spannable;
	/**
	 * The view that holds the current highlight; it is cleared when that view is detached.
	 */
	private static TextViewEnExtended lastClicked;
	private boolean touchEnabled = false, returnTrueOnTouchDown = false;
	/**
	 * A word is a run of characters that are not in this set.
	 */
	static String punctuation = ".,?!\"'\n\r;: ()\u2014";
	Object extra;

	public Object getExtra() {
		return extra;
	}

	public boolean getReturnTrueOnTouchDown() { return returnTrueOnTouchDown; }

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public void setReturnTrueOnTouchDown(boolean returnTrueOnTouchDown) {
		this.returnTrueOnTouchDown = returnTrueOnTouchDown;
	}

	/**
	 * The builder is kept because the highlight span is later set on it directly; text is reset so
	 * the next touch reads the new content again.
	 */
	public void setSpanText(SpannableStringBuilder spannable) {
		this.spannable = spannable;
		this.text = null;
		this.setText(spannable, BufferType.SPANNABLE);
	}

	public void setTouchEnabled(boolean enabled) {
		/**
		 * Determines whether user can click on this widget or not.
		 * Default is false (true means he can)
		 * */
		touchEnabled = enabled;
	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View p, MotionEvent event) {
			// Returning false lets the view's own touch handling run after this listener.
			if(!touchEnabled) return false;

			touchX = (int) event.getX();
			touchY = (int) event.getY();
			try {
				// Cached on first touch after setSpanText. Plain setText calls do not update it.
				if (text == null) {
					text = TextViewEnExtended.this.getText().toString();
				}
				if (((TextView) p).getLayout() != null) {
					int action = event.getAction();

					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// Returning true consumes the down event, so the rest of the gesture,
							// including the up that triggers the lookup, keeps coming to this
							// view.
							return returnTrueOnTouchDown;

						case MotionEvent.ACTION_UP:

							// Falls out of the switch; the lookup's result is ignored and the
							// listener still returns false.
							handleWordClick();
					}
				}
			}catch(Throwable ex) {
				ex.printStackTrace();
			}

			return false;
		}
	};

	public TextViewEnExtended(Context context) {
		super(context);
		applyTypeface(null);
	}

	private void applyTypeface(AttributeSet attrs) {
		String newTypeface = null;
		if(attrs != null)
			newTypeface = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
		if(newTypeface != null && newTypeface.equals("0x1") )
			setTypeface(UserPrefs.getCurrentTypeface(true));
		else
			setTypeface(UserPrefs.getCurrentTypeface(false));

		// Every constructor installs the touch listener here, so setting another touch listener
		// turns off word taps.
		this.setOnTouchListener(touchListener);
	}
	public TextViewEnExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface(attrs);
	}


	private boolean handleWordClick( ) {
		if(spannable == null) {
			AppLogger.logInfo("span not set for textviewextended, click wont work.");
			return false;
		}
		int x = touchX;
		int y = touchY;
		Layout layout = this.getLayout();
		if(layout == null) return false;
		int col = x;
		int row = y;
		// Converts view coordinates to layout coordinates by removing the padding and adding the
		// scroll offset.
		col -= getTotalPaddingLeft();
		row -= getTotalPaddingTop();
		col += getScrollX();
		row += getScrollY();
		int line = layout.getLineForVertical(row);
		int off = layout.getOffsetForHorizontal(line, col);

		// A tap below the line's bottom and to the right of its end hits no word.
		if(layout.getLineBottom(line) < row)
			if(col > layout.getLineRight(line))
				return false;


		if(this.text.charAt(off) == ' ') return false;
		if(off == text.length()) return false;
		boolean contains = false;
		int i;
		// Walks left to the first boundary character; if none is found, i ends at -1 and the word
		// starts at 0. E.g. in "Hello, world", a tap at offset 9 stops at the space at 6, so start
		// is 7; the right scan finds no boundary, so end is 12 and the word is "world".
		for(i=off; i>=0; i--) {

			for(Character c : punctuation.toCharArray()) {
				if(this.text.charAt(i) == c.charValue()) {
					contains = true;
					break;
				}
			}

			if(contains) {
				break;
			}
		}

		int start = i+1, end;
		// A tap that lands on a boundary character produces no word.
		if(punctuation.contains(text.charAt(start)+""))
			return false;

		boolean containsEnd = false;
		for(i=start; i< text.length(); i++) {

			for(Character c : punctuation.toCharArray()) {
				if(this.text.charAt(i) == c.charValue()) {
					containsEnd = true;
					break;
				}
			}

			if(containsEnd) {
				break;
			}
		}

		end = i;
		if(containsEnd && !punctuation.contains(text.charAt(end)+""))
			end = i+1;

		// Words overlapping a blur, strikethrough, rotatable icon, triangle, smart choice or
		// spacer span cannot be selected.
		if(containsMarkupSpan(spannable.getSpans(start , end, Object.class))) {
			return false;
		}
		String word = text.substring(start, end);
		// the 'paragraph' for article refers to the string fragment, beginning with the selected word, having at most a 40 character length.
		String displayedText = getText().toString();
		// E.g. start 7 in a 100-character text gives characters 7 to 46; near the end of the text
		// the fragment is cut short.
		String paragraph = displayedText.substring(start, Math.min(displayedText.length(), start+ 40));
		{
			try {

				// Removes the previous highlight from whichever view held it, which may be this
				// one, and redraws that view.
				if (lastClicked != null && TextViewEnExtended.highlightSpan != null) {
					lastClicked.spannable.removeSpan(TextViewEnExtended.highlightSpan);
					lastClicked.setText(lastClicked.spannable, BufferType.SPANNABLE);
				}
			} catch (Throwable thr) {
				thr.printStackTrace();
			}

			highlightSpan = new HighlightSpan(getContext());

			spannable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Setting the builder again redraws the text with the new span.
			this.setText(spannable);
		}
		lastClicked = TextViewEnExtended.this;
		// Receivers of the local "PARAM_PAGE" action get the fragment and the word as string
		// extras.
		Intent intent = new Intent("PARAM_PAGE");
		intent.putExtra("PARAM_STRING", paragraph );
		intent.putExtra("PARAM_SELECTED_WORD", word);
		AppUtils.sendLocalBroadcast(getContext(), intent);

		return true;
	}


	public TextViewEnExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface(attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// When the highlighted view leaves the window, the shared highlight and the static
		// reference to it are dropped.
		if (lastClicked == this) {
			if (highlightSpan != null && spannable != null) {
				spannable.removeSpan(highlightSpan);
				setText(spannable, BufferType.SPANNABLE);
			}
			lastClicked = null;
		}
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	public TextViewEnExtended(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyTypeface(attrs);
	}

	/**
	 * True when any span is one of the listed markup types; a null or empty array gives false.
	 */
	private boolean containsMarkupSpan(Object[] spans) {
		if(spans == null) return false;
		if(spans.length <=0 ) return false;
		for(Object o : spans) {
			if(o instanceof BlurToggleSpan ||
				o instanceof StrikethroughSpan ||
				o instanceof RotatableIconSpan ||
				o instanceof TriangleSpan ||
				o instanceof SmartChoiceSpan ||
				o instanceof SpacerSpan)
			return true;
		}
		return false;
	}


}
