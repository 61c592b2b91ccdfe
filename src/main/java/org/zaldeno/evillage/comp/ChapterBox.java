/*
 * Renders a chapter heading: a label, a number and a title taken from tags in the selected
 * sub-transcript's decrypted text. bind reads the [label:, [number: and [title: tags with
 * TagParser, falling back to [subtitle:, and fills the three views. When neither title tag gives a
 * value, it shows the transcript's subtitle as plain spannable text instead of rendered markup.
 * Text sizes follow the user's adjusted font size, each clamped to its own range. An exception in
 * bind is printed, and the views keep whatever was set before it.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.markup.MarkupRenderer;
import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;

public class ChapterBox extends LinearLayout {

	String label;
	String number;
	String title;

	public ChapterBox(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		Handler handler = new Handler();
		LinearLayout.inflate(context, R.layout.inflate_chapter_box, ChapterBox.this);
	}

	public ChapterBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void bind(Transcript transcript, SubTranscript selectedSubTranscript) {
		try {
			String decrypted = selectedSubTranscript.getEnDecrypted();
			MarkupRenderer.trimNewlines(decrypted);
			TagParser tagParser = new TagParser(decrypted);
			label = tagParser.getTagValue("[label:");
			number = tagParser.getTagValue("[number:");
			title = tagParser.getTagValue("[title:");
			// The title tag wins; only an empty or missing one falls back to the subtitle tag.
			if(TextUtils.isEmpty(title)){
				title = tagParser.getTagValue("[subtitle:");	
			}
			
			TextView textLabel = (TextView) findViewById(R.id.textChapterLabel);
			TextView textCount = (TextView) findViewById(R.id.textChapterNumber);
			TextViewEnExtended textTitle = (TextViewEnExtended) findViewById(R.id.textChapterSub);
			View linLabel = findViewById(R.id.linChapterLabelPart);

			textLabel.setText(label);
			textCount.setText(number);
			// With no title from either tag, the transcript's subtitle is shown as-is (an empty
			// string when null), and the typeface is fetched with true instead of false.
			if (TextUtils.isEmpty(title)) {
				String subtitle = transcript.getSubtitle();
				if(subtitle == null){
					subtitle = "";
				}
				textTitle.setSpanText(new SpannableStringBuilder(subtitle));
				textTitle.setMovementMethod(LinkMovementMethod.getInstance());
				textTitle.setTypeface(UserPrefs.getCurrentTypeface(true));
			} else {
				MarkupRenderer.render(getContext(), textTitle, title, null, false);
				textTitle.setTypeface(UserPrefs.getCurrentTypeface(false));
			}
			textTitle.setTouchEnabled(true);

			int fontSize = UserPrefs.getAdjustedTextSize(true);
			// Each size is an offset from the adjusted font size, clamped to a range. With
			// fontSize 14 the label is 9 (8–11), the number 17 (11–23) and the title 13 (9–17);
			// with fontSize 30 they stop at 11, 23 and 17.
			int labelSize = fontSize - 5;
			labelSize = Math.max(labelSize, 8);
			labelSize = Math.min(labelSize, 11);

			int numberSize = fontSize + 3;
			numberSize = Math.max(numberSize, 11);
			numberSize = Math.min(numberSize, 23);

			int titleSize = fontSize - 1;
			titleSize = Math.max(titleSize, 9);
			titleSize = Math.min(titleSize, 17);

			// setTextSize with a single argument takes the value in sp.
			textLabel.setTextSize(labelSize);
			textCount.setTextSize(numberSize);
			textTitle.setTextSize(titleSize);

			textLabel.setTypeface(UserPrefs.getLightTypeface());
			linLabel.setBackgroundResource(R.drawable.bg_grammar_rounded10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChapterBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ChapterBox(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

}
