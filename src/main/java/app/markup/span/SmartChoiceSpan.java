/*
 * Makes a range of slash-separated answer choices clickable. On a click it reads the full text
 * from the view's tag, colors the choice equal to correctAnswer with the correct-highlight color,
 * and strikes through and recolors every other choice. It then removes itself and puts the text
 * back into the view, so each group of choices resolves once. The start and end range must cover
 * exactly the choices inside that tagged builder.
 */
package app.markup.span;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class SmartChoiceSpan extends ClickableSpan {

    private final Context context;
    private final int start;
    private final int end;
    private String correctAnswer;

    public SmartChoiceSpan(int color, String tag, int start, int end, String correctAnswer, TextView rootView) {
        this.context = rootView.getContext();
        this.start = start;
        this.end = end;
        this.correctAnswer = correctAnswer;

        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onClick(View view) {

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setHighlightColor(Color.TRANSPARENT);

            int mainStart = start;
            // The view's tag must be the SpannableStringBuilder that holds this span. Any other
            // type makes the cast throw, and a null tag skips the recoloring.
            SpannableStringBuilder spanned = (SpannableStringBuilder) view.getTag();
            if (spanned != null) {
                String choicesText = spanned.toString().substring(start, end);
                // split reads the separator resource as a regular expression.
                String[] choices = choicesText.split(context.getString(R.string.forward_slash));
                Context mContext;
                mContext = view.getContext();
                for (int i = 0; i < choices.length; i++) {

                    // The match is exact and case-sensitive, so a choice that has surrounding
                    // spaces is never marked correct.
                    if(choices[i].equals(correctAnswer)){
                        AppUtils.applyColorSpan(
                                spanned,
                                mContext.getResources().getColor(R.color.smart_choices_correct_highlight),
                                mainStart,
                                mainStart + choices[i].length(),
                                true);
                    }else {
                        AppUtils.applyStrikethrough(spanned, mainStart, mainStart + choices[i].length());

                        AppUtils.applyColorSpan(
                                spanned,
                                mContext.getResources().getColor(R.color.smart_choices_default_color),
                                mainStart,
                                mainStart + choices[i].length(),
                                true);
                    }
                    // This skips the choice and one separator character. For "cat/dog" starting at
                    // 10, "cat" covers 10 to 13 and "dog" starts at 14.
                    mainStart = mainStart + choices[i].length()+1;
                }
                // Removing the span makes later clicks on these choices do nothing.
                spanned.removeSpan(this);
                if (view instanceof TextViewEnExtended) ((TextViewEnExtended) view).setSpanText(spanned);
                else textView.setText(spanned, TextView.BufferType.SPANNABLE);
            }

            view.postInvalidate();
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(false);
        // Without a context, the text falls back to blue in night mode and white otherwise.
        if (context == null) tp.setColor(UserPrefs.isNightModeActive() ? Color.BLUE : Color.WHITE);
        else
            tp.setColor(context.getResources().getColor(R.color.smart_choices_default_color));
        tp.bgColor = Color.TRANSPARENT;
    }
}
