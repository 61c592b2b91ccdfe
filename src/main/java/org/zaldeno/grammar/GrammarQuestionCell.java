/*
 * Displays one multiple-choice grammar question as a card. setQuestion parses the raw text, where
 * a bracketed part lists choices separated by "|", into a question with a blank, a correct answer
 * and the choices. It then binds these to the text views and to six radio buttons. Choosing a
 * radio writes the chosen text to the GrammarStore under the question text and marks the choice
 * right or wrong, showing the hint only for a right answer. On bind, an answer already stored for
 * the question is re-selected through that same path.
 */
package org.zaldeno.grammar;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.utils.AppUtils;

public class GrammarQuestionCell extends BaseCardLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView enText;
    private TextView extraDescription;
    private TextView faText;
    private GrammarStore listener;
    private List<String> choices;
    private String answer;
    private String question;
    private String hint;


    private void bindQuestion() {
        // The same text goes to both views. AppUtils.isNotAllowedAsciiText decides which one is
        // visible, and only the English view is capitalised.
        String en = this.question;
        String fa = en;
        this.faText.setText(fa);
        this.enText.setText(AppUtils.capitalizeFirst(en));

        if (AppUtils.isNotAllowedAsciiText(fa)) {
            this.faText.setVisibility(View.VISIBLE);
            this.enText.setVisibility(View.GONE);
        } else {
            this.faText.setVisibility(View.GONE);
            this.enText.setVisibility(View.VISIBLE);
        }
        this.enText.setTypeface(UserPrefs.getCurrentTypeface(true));
        this.faText.setTypeface(UserPrefs.getIranSansTypeface(true));
        View[] radios = getRadios();
        this.extraDescription.setVisibility(View.GONE);
        // All six radios are hidden first, then one is shown per choice in order, so there must be
        // six choices or fewer.
        for (View r : radios) {
            r.setVisibility(View.GONE);
        }
        int i = 0;
        for (String choice : this.choices) {
            RadioButton radio = (RadioButton) radios[i];
            radio.setVisibility(View.VISIBLE);
            // Unchecking here marks nothing, because onCheckedChanged ignores unchecked events.
            radio.setChecked(false);
            radio.setOnCheckedChangeListener(this);
            radio.setTag(choice);
            radio.setText(choice);
            radio.setTypeface(UserPrefs.getCurrentTypeface(false));
            i++;
        }
        // Restoring goes through selectAnswer and the checked-change handler, so the stored answer
        // is written back to the store and its right or wrong marking reappears.
        if (this.listener != null) {
            String ans = this.listener.getValue(this.question);
            if (!TextUtils.isEmpty(ans)) {
                selectAnswer(ans);
            }
        }
    }

    /**
     * Each part starting with "[" becomes the blank " ...... " and supplies the choices; its first
     * entry is removed and kept as the answer, so that entry is not shown. For "[am|is|am|are]"
     * the answer is "am" and the radios show is, am, are, so the answer is choosable only if it
     * also appears later in the list. With several bracketed parts, the last one's choices and
     * answer win.
     */
    private void parseQuestion(String qst) {
        List<String> parts = GrammarRenderer.splitBracketed(qst);
        this.question = "";
        for (String part : parts) {
            if (part.startsWith("[")) {
                this.question += " ...... ";
                String choices = part.replace("[", "").replace("]", "");
                this.choices = new ArrayList();
                this.choices.addAll(Arrays.asList(choices.split("\\|")));
                this.answer = this.choices.remove(0);
            } else {
                this.question += part;
            }
        }
    }

    private void resetRadios() {
        for (View r : getRadios()) {
            ((RadioButton) r).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radio_grey_white, 0, 0, 0);
        }
    }

    /**
     * Builds a new array of the six radio views on each call, in r1 to r6 order.
     */
    private View[] getRadios() {
        return new View[]{findViewById(R.id.r1), findViewById(R.id.r2), findViewById(R.id.r3), findViewById(R.id.r4), findViewById(R.id.r5), findViewById(R.id.r6)};
    }

    protected void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.grammar_question_cell, this);
        this.extraDescription = (TextView) findViewById(R.id.textExtraDescription);
        this.enText = (TextView) findViewById(R.id.textEn);
        this.faText = (TextView) findViewById(R.id.textFa);
    }

    public GrammarQuestionCell(Context context) {
        super(context);
        initViews(null);
    }

    public GrammarQuestionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    @TargetApi(11)
    public GrammarQuestionCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @TargetApi(21)
    public GrammarQuestionCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }

    @Override
    public void onClick(View v) {
    }

    public String getQuestion() {
        return this.question;
    }

    /**
     * hint and listener are set before parsing and binding because bindQuestion reads the listener
     * to restore a saved answer, and that path shows the hint.
     */
    public void setQuestion(String qst, String hint, GrammarStore listener) {
        this.hint = hint;
        this.listener = listener;
        parseQuestion(qst);
        bindQuestion();
    }

    /**
     * After this, selections are still marked but are no longer written to the store.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Clicks the first radio whose text equals ans exactly, which checks it and fires
     * onCheckedChanged if it was not already checked. Does nothing for an empty answer or when no
     * radio matches.
     */
    public void selectAnswer(String ans) {
        if (!TextUtils.isEmpty(ans)) {
            View[] radios = getRadios();
            int length = radios.length;
            int i = 0;
            while (i < length) {
                View r = radios[i];
                if (ans.equals(((RadioButton) r).getText().toString())) {
                    r.performClick();
                    return;
                }
                i++;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only check events are handled. The icons of all radios are reset before the chosen one
        // is marked.
        if (isChecked && buttonView.isChecked()) {
            CharSequence chosenAnswer = buttonView.getText();
            RadioButton radio = (RadioButton) buttonView;
            this.extraDescription.setVisibility(View.GONE);
            AppUtils.wobbleView(this);
            resetRadios();
            if (this.listener != null) {
                // Stored under the parsed question text, so cells with identical question text
                // share one stored answer.
                this.listener.setValue(this.question, radio.getText().toString());
            }
            // The stored answer is compared with the button's text. A match gets the done icon, a
            // random emoji with the correct-answer message, and the hint on a new line when one is
            // set.
            if (this.answer.equals(chosenAnswer)) {
                radio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_all_grey_white, 0, 0, 0);
                this.extraDescription.setText(AppUtils.randomEmoji(true, null) + " " + getResources().getString(R.string.correct_answer));
                this.extraDescription.setBackgroundResource(R.drawable.bg_grammar_answer_part_desc_correct);
                this.extraDescription.setTextColor(getResources().getColor(R.color.text_color));
                if (!TextUtils.isEmpty(this.hint)) {
                    this.extraDescription.setText(this.extraDescription.getText() + "\n" + this.hint);
                }
                this.extraDescription.setVisibility(View.VISIBLE);
                return;
            }
            // A wrong choice shows the error icon and the wrong-answer message in white text,
            // without the hint.
            radio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_red, 0, 0, 0);
            this.extraDescription.setText(getResources().getString(R.string.wrong_answer));
            this.extraDescription.setBackgroundResource(R.drawable.bg_grammar_answer_part_desc_wong);
            this.extraDescription.setTextColor(Color.WHITE);
            this.extraDescription.setVisibility(View.VISIBLE);
        }
    }
}
