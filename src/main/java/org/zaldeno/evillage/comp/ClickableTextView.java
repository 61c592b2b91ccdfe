/*
 * Finds the word under a tap, highlights it, and passes it to a listener or sends it as a local
 * broadcast. onTouch acts only when touch is enabled and finishes its work on ACTION_UP. There it
 * maps the tap to a character offset through the Layout, scans back and forward to the nearest
 * delimiters and checks the word. It then moves one shared highlight span from the previously
 * tapped view to this one. The static lastTouched and STextView.tapHighlightSpan keep at most one
 * tapped word highlighted across instances, and the selection bounds plus full text are also
 * handed to ParagraphFinder.
 */
package org.zaldeno.evillage.comp;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.HighlightSpan;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

public class ClickableTextView extends TextViewFa implements View.OnTouchListener {
	/**
	 * Off by default; while false, onTouch returns false and the view handles the touch as usual.
	 */
	protected boolean touchEnabled = false;

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}

	public ClickableTextView(Context context) {
		super(context);
		initTouch();
	}

	private void initTouch() {
		this.setOnTouchListener(this);
	}

	/**
	 * Any of these characters ends a word in both scans; the field is static and not final, so
	 * changing it affects every instance.
	 */
	public static String DELIMITERS = ".,?!\"'\n\r;: ()—";
	protected int touchX;
	protected int touchY;
	/**
	 * Shared by all instances: the view whose spanText currently carries the tap highlight.
	 */
	protected static ClickableTextView lastTouched;

	public boolean onTouch(View v, MotionEvent event) {
		if (!touchEnabled) {
			return false;
		}
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		try {
			Layout layout = this.getLayout();
			// If we're not on a layout yet, ignore touch events
			if (null == layout) {
				// Consumes the event (returns true) while the view has no layout yet.
				return true;
			}
			boolean response = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_MOVE:

			case MotionEvent.ACTION_CANCEL:
				break;

			case MotionEvent.ACTION_BUTTON_PRESS:
				break;
			case MotionEvent.ACTION_UP:
				// pick the word under the finger and highlight it
				if (null == spanText && !TextUtils.isEmpty(getText())) {
					// Text set directly through setText leaves spanText null, so it is built from
					// the current text to give the highlight something to attach to.
					setSpanText(getText());
				}
				String text = getText().toString();
				int x = touchX;
				int y = touchY;

				if (layout == null)
					return false;

				// Turns view coordinates into layout coordinates: subtract the padding, then add
				// the scroll offset.
				x -= getTotalPaddingLeft();
				y -= getTotalPaddingTop();

				x += getScrollX();
				y += getScrollY();

				int line = layout.getLineForVertical(y);

				int offset = layout.getOffsetForHorizontal(line, x);
				// A tap below the bottom of the last line and to the right of its text hits no
				// character.
				if (layout.getLineBottom(line) < y) {
					if (x > layout.getLineRight(line)) {
						response = false;
						break;
					}
				}
				// The offset equals the text length when the tap falls after the last character.
				if (offset == text.length()) {
					response = false;
					break;
				}
				if (text.charAt(offset) == ' ') {
					response = false;
					break;
				}
				boolean run = false;
				// Example: in "the cat", a tap on 'a' (offset 5) scans back to the space at 3, so
				// wordStart becomes 4. The forward scan then reaches the end at 7, giving "cat".
				// With no delimiter before the word, wordStart stays -1 and becomes 0.
				int wordStart = -1;

				// walk back to the delimiter before the word
				while (offset >= 0 && run == false) {
					for (Character del : DELIMITERS.toCharArray()) {
						if (text.charAt(offset) == del) {
							run = true;
							wordStart = offset;
							break;
						}
					}
					offset--;
				}
				wordStart++;
				// Stops when no word begins right after the boundary, such as a delimiter followed
				// by another delimiter or by the end of the text.
				if (wordStart >= text.length() || DELIMITERS.contains("" + text.charAt(wordStart))) {
					response = false;
					break;
				}
				run = false;
				int wordEnd = wordStart;

				// walk forward to the delimiter after the word
				while (wordEnd < text.length() && run == false) {
					for (Character del : DELIMITERS.toCharArray()) {
						if (text.charAt(wordEnd) == del) {
							run = true;
							break;
						}
					}
					if (!run) {
						wordEnd++;
					}
				}
				// wordEnd ends at the delimiter after the word, or at the text length, and is used
				// as an exclusive end.
				if (run && !DELIMITERS.contains("" + text.charAt(wordEnd))) {
					wordEnd++;
				}
				String word = text.substring(wordStart, wordEnd);

				// Words starting with '#' or rejected by AppUtils.isNotAllowedAsciiText are
				// ignored.
				if (!isWordValid(word)) {
					response = false;
					break;
				}
				long wl = System.currentTimeMillis();
				try {
					// Errors while clearing the old highlight are swallowed so the new word is
					// still highlighted.
					if (lastTouched != null && lastTouched.spanText != null && STextView.tapHighlightSpan != null) {
						lastTouched.spanText.removeSpan(STextView.tapHighlightSpan);
						lastTouched.setText(lastTouched.spanText, TextView.BufferType.SPANNABLE);
					}
				} catch (Throwable e) {
				}
				String selected = text.substring(wordStart, wordEnd);
				// A new span object each time; the previous one has just been taken off
				// lastTouched's text.
				STextView.tapHighlightSpan = new HighlightSpan(getContext());
				// SPAN_EXCLUSIVE_EXCLUSIVE: the highlight does not grow when text
				// is inserted at its edges.
				spanText.setSpan(STextView.tapHighlightSpan, wordStart, wordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				lastTouched = this;
				setText(spanText, TextView.BufferType.SPANNABLE);

				Intent evtUItoDict = new Intent("PARAM_PAGE");
				String vvv = getText().toString();
				// The sample starts at the word and runs for up to 40 characters, cut at the end
				// of the text: wordStart 100 in a 120-character text gives characters 100 to 119.
				String lll = vvv.substring(wordStart, Math.min(vvv.length(), wordStart + 40));

				int endOfSelection = selected.length() + wordStart;

				ParagraphFinder.getInstance().setSelection(wordStart, endOfSelection);
				ParagraphFinder.setText(getText().toString());

				AppLogger.logInfo("clicked " + word);

				// A listener takes precedence; without one the sample and word go out in a local
				// broadcast with action PARAM_PAGE.
				if (listener != null) {
					listener.onWordClick(word, wordStart, lll);
				} else {
					evtUItoDict.putExtra("PARAM_STRING", lll);
					evtUItoDict.putExtra("PARAM_SELECTED_WORD", word);
					AppUtils.sendLocalBroadcast(getContext(), evtUItoDict);

				}

				response = true;
				break;
			}
			return response;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	protected WordClickListener listener;

	public void setListener(WordClickListener listener) {
		this.listener = listener;
	}

	protected boolean touchAfterLinksEnabled;
	protected SpannableStringBuilder spanText;

	public void setOnTouchAfterLinksEnabled(boolean enableOrNot) {
		this.touchAfterLinksEnabled = enableOrNot;
	}

	/**
	 * Keeps an editable copy in spanText, which onTouch adds the highlight to and sets back on the
	 * view.
	 */
	public void setSpanText(CharSequence text) {
		if (text instanceof SpannableString) {
			spanText = new SpannableStringBuilder(text);
		} else {
			spanText = new SpannableStringBuilder(text);
		}
		setText(spanText);
	}

	protected boolean isWordValid(String possibleWord) {
		return possibleWord != null && !possibleWord.startsWith("#")
				&& !AppUtils.isNotAllowedAsciiText(possibleWord);
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only the view holding the highlight removes it and clears the shared reference, so a
		// detached view is no longer held by lastTouched.
		if (lastTouched == this) {
			if (spanText != null && STextView.tapHighlightSpan != null) {
				spanText.removeSpan(STextView.tapHighlightSpan);
				setText(spanText, TextView.BufferType.SPANNABLE);
			}
			lastTouched = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * offset is the word's start in the text; sample is the up-to-40-character text starting
	 * there.
	 */
	interface WordClickListener {
		void onWordClick(String word, int offset, String sample);
	}

	public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTouch();
	}

}
