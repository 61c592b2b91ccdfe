/*
 * A card that renders one multiple-choice question: bind stores the question, its list index, a
 * mode and a QuestionHandler, then render fills the question text and up to six option rows. In
 * Question mode, tapping an option reports the choice to the handler and re-renders, so the radio
 * marks follow the handler's stored choice. In Answer mode, clicks are removed and each row is
 * colored and marked from the handler's chosen and correct positions, with optional explanations
 * and an answer description.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Question;
import org.zaldeno.utils.AppUtils;

public class QuestionCell extends BaseCardLayout {

    public enum Mode{
        Question,
        Answer
    }
    Mode mode = Mode.Question;
    List<TextView> optionViews = new ArrayList<>();
    private QuestionHandler stats;
    private int index;
    private Question question;
    private TextView textFa;
    private TextView textEn;
    private TextView extraDescription;

    /**
     * Both [space] and [blank] become eight dots and the result is trimmed, e.g. "I [blank] here "
     * becomes "I ........ here".
     */
    private String replacePlaceholders(String q) {
        String res = q;
        res = res.replace("[space]", "........");
        res = res.replace("[blank]", "........");
        return res.trim();
    }

    public QuestionCell(Context context) {
        super(context);
        initView(null);
    }

    protected void initView(AttributeSet attrs) {

        RelativeLayout.inflate(getContext(), R.layout.question_cell, this);
        extraDescription = (TextView) findViewById(R.id.textExtraDescription);
        textEn = (TextView) findViewById(R.id.textEn);
        textFa = (TextView) findViewById(R.id.textFa);
    }

    public QuestionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * render reads question and stats right away, so both must be supplied here before the cell
     * shows anything.
     */
    public void bind(Question q, int index, Mode mode, QuestionHandler stats){
        this.mode = mode;
        this.stats = stats;
        this.index = index;
        question = q;
        render();
    }

    @TargetApi(11)
    public QuestionCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void render(){
        optionViews.clear();

        String qText = replacePlaceholders(question.getQ());

        // Numbering is one-based, so index 0 shows as "1. "; the En view's text also goes through
        // AppUtils.capitalizeFirst.
        textFa.setText((index+1) + ". " + qText);
        textEn.setText((index+1) + ". " + AppUtils.capitalizeFirst(qText));

        // When AppUtils.isNotAllowedAsciiText returns true for the question, the Fa view is shown,
        // otherwise the En view; the same test picks the view for each option below.
        if(AppUtils.isNotAllowedAsciiText(qText)){
            textFa.setVisibility(View.VISIBLE);
            textEn.setVisibility(View.GONE);
        }else{
            textFa.setVisibility(View.GONE);
            textEn.setVisibility(View.VISIBLE);
        }

        // Text containing <html> is set again through Html.fromHtml, replacing the plain text set
        // above; the typeface flag passed is false here and true otherwise.
        if(qText.contains("<html>")) {
            textEn.setTypeface(UserPrefs.getIranSansTypeface(false));
            textFa.setTypeface(UserPrefs.getIranSansTypeface(false));
            textEn.setText(Html.fromHtml((index + 1) + ". " + qText));
            textFa.setText(Html.fromHtml((index + 1) + ". " + qText));
        }else{
            textEn.setTypeface(UserPrefs.getIranSansTypeface(true));
            textFa.setTypeface(UserPrefs.getIranSansTypeface(true));
        }

        // Options are separated by CRLF, and each may carry an explanation after "::"; e.g.
        // "Paris::capital city" gives the text Paris and the explanation capital city, while
        // "A::b::c" splits into three parts, so only A is used and there is no explanation.
        String[] options = question.getOptions().split("\r\n");
        final View[] rows = {
            findViewById(R.id.r1),
            findViewById(R.id.r2),
            findViewById(R.id.r3),
            findViewById(R.id.r4),
            findViewById(R.id.r5),
            findViewById(R.id.r6)
        };
        // Both arrays are indexed by the option position c, so each needs an entry for every row
        // filled, up to six.
        String[] enLetters = getContext().getResources().getStringArray(R.array.en_question_prefix_letters);
        String[] faLetters = getContext().getResources().getStringArray(R.array.fa_question_prefix_letters);
        int c = 0;
        for(String option : options) {
            final int position = c;
            String optionText = option.split("::")[0];
            String optionExplanation = null;
            if (option.split("::").length == 2)
                optionExplanation = option.split("::")[1];
            // Only six rows exist, so any options past the sixth are dropped.
            if(c > rows.length-1)
                break;
            View row = rows[c];
            row.setVisibility(View.VISIBLE);
            final TextView radioEn = (TextView) row.findViewById(R.id.radioEn);
            final TextView radioFa = (TextView) row.findViewById(R.id.radioFa);

            if(AppUtils.isNotAllowedAsciiText(optionText)) {
                radioFa.setVisibility(View.VISIBLE);
                radioEn.setVisibility(View.GONE);
                optionViews.add(radioFa);
            }else{
                radioFa.setVisibility(View.GONE);
                radioEn.setVisibility(View.VISIBLE);
                optionViews.add(radioEn);
            }
            // Both views are styled, so the hidden one is already correct if the text check would
            // pick it. The getChosenAnswer value is passed as the chosen position and the
            // getCorrectAnswer value as the correct one.
            styleOption(radioFa, c, stats.getChosenAnswer(question, index), stats.getCorrectAnswer(question, index));
            styleOption(radioEn, c, stats.getChosenAnswer(question, index), stats.getCorrectAnswer(question, index));
            // Hidden on every pass and shown again only in Answer mode with a non-empty
            // description, so Question mode never shows it.
            extraDescription.setVisibility(GONE);
            switch (mode){
                case Question:
                    // position is a final copy of c for this row, since the listener runs later
                    // when c has moved on; a click stores it as the chosen answer, and render
                    // rebuilds every row so the marks move to the new choice.
                    View.OnClickListener rowClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stats.setChosenAnswer(question,position, index);
                            render();
                        }
                    };
                    radioFa.setOnClickListener(rowClickListener);
                    radioEn.setOnClickListener(rowClickListener);
                    radioEn.setText(enLetters[c] + ") " + optionText);
                    radioFa.setText(faLetters[c] + ") " + optionText);
                    break;
                case Answer:
                    if(!TextUtils.isEmpty(question.getAnswerDescription())) {
                        // Newlines are turned into <br/> because Html.fromHtml treats plain
                        // newlines as ordinary whitespace.
                        extraDescription.setText(Html.fromHtml(question.getAnswerDescription().replace("\n", "<br/>")));
                        extraDescription.setVisibility(VISIBLE);
                    }
                    // Clearing the listeners left over from Question mode keeps the choice fixed
                    // while the answers are shown.
                    radioFa.setOnClickListener(null);
                    radioEn.setOnClickListener(null);

                    if(optionExplanation == null) {
                        radioEn.setText(enLetters[c] + ") " + optionText);
                        radioFa.setText(faLetters[c] + ") " + optionText);
                    }
                    else {
                        radioEn.setText(enLetters[c] + ") " + optionText + " - " + optionExplanation);
                        radioFa.setText(faLetters[c] + ") " + optionText + " - " + optionExplanation);
                    }
                    break;
            }
            c++;
        }
    }

    @TargetApi(21)
    public QuestionCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * Sets the row's left and right drawables, and in Answer mode its background, by comparing its
     * position with the chosen and correct positions. E.g. with chosen 1 and correct 2, row 1 gets
     * a filled radio, a close icon and the red tint. Row 2 gets the semi color, an empty radio and
     * no result icon. Other rows get an empty radio on a transparent background.
     */
    public void styleOption(TextView radio, int position, Integer chosenPosition, Integer correctPosition){
        int right =0;
        int left =0;
        switch (mode){
            case Question:
                right = 0;
                // In Question mode only the radio mark is drawn: filled for the chosen position,
                // empty for every other one.
                left = position == chosenPosition ? R.drawable.ic_radio_button_on_grey_white : R.drawable.ic_radio_button_off_grey_white;
                // For the Fa view the mark moves to the right side instead of the left.
                if (radio instanceof TextViewFa) {
                    //we want right to left
                    right = left;
                    left = 0;
                }
                radio.setBackgroundResource(R.drawable.bg_img_button_reverse_rect);
                break;
            case Answer:
                boolean isCorrect = chosenPosition == position && chosenPosition == correctPosition;
                boolean isWrong = chosenPosition == position && !isCorrect;

                boolean isAnswered = chosenPosition == position;
                boolean isCorrectChoice = correctPosition == position;

                // a chosen option that is not the correct one gets a red tint
                boolean showCheckMark = isAnswered && !isCorrectChoice;

                if(isCorrectChoice)
                    radio.setBackgroundColor(getContext().getResources().getColor(R.color.first_color_ac_semi));
                else
                    radio.setBackgroundColor(Color.parseColor(showCheckMark ? "#25900000" :  "#00000000"));

                right = isCorrect ? R.drawable.ic_done_all_grey_white : (isWrong ? R.drawable.ic_close_grey_white : 0);
                left = isAnswered ? R.drawable.ic_radio_button_on_grey_white : R.drawable.ic_radio_button_off_grey_white;
                // For the Fa view the two drawables swap sides, putting the radio on the right and
                // the result icon on the left.
                if (radio instanceof TextViewFa) {
                    //we want right to left
                    int t = right;
                    right = left;
                    left = t;
                }
                break;
        }
        // A resource id of 0 leaves that side without a drawable.
        radio.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
    }

}
