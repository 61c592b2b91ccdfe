/*
 * A card showing one quiz: setQuiz fills the image, title, question count, optional estimated
 * time, view count with date, image size and a new badge. A tap on the card selector opens
 * QuizStepModeActivity with the quiz stored by setQuiz. The image, views-count view and selector
 * are null-checked before use.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.QuizStepModeActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.utils.AppUtils;

public class QuizCell extends BaseCardLayout {

    private StretchingImageView image;
    private TextView titleView;
    private TextView questionsCountView;
    private TextView estimatedTimeView;
    private TextView viewsView;
    private TextView newBadge;
    private Quiz quiz;

    public QuizCell(Context context) {
        super(context);
        initView(null);
    }

    public void loadImage(String url){
        if(image != null)
            GlideImages.loadImage(getContext(), url, image);
    }

    public void setQuiz(Quiz quiz){
        this.quiz = quiz;
        loadImage(ServerUrls.getThemeImageUrl(quiz.getImageName()));
        titleView.setText(quiz.getTitle());
        questionsCountView.setText("Questions: " + quiz.getQuestionsCount());
        // The estimated-time line is hidden when the quiz has no estimate.
        if(quiz.getEstimatedTimeInMin() != null) {
            estimatedTimeView.setText("Estimated Time: " + quiz.getEstimatedTimeInMin() + " minutes");
            estimatedTimeView.setVisibility(VISIBLE);
        } else
            estimatedTimeView.setVisibility(GONE);
        // The timestamp is multiplied by 1000 before formatting, and the launch pref below is
        // divided by 1000, so both values are used in the quiz timestamp's unit.
        if(viewsView != null)
            viewsView.setText(AppUtils.formatCompactCount(quiz.getViews()) + "   " + AppUtils.formatPersianDate(quiz.getTimeStamp() * 1000, true));
        setImageSize(quiz.getImageW(), quiz.getImageH());
        // The badge shows only when the quiz is not older than the scaled first-launch pref and
        // HistoryRepo has no reading for its id under the runtime class's simple name; e.g. a pref
        // of 5,000,000 becomes 5,000, so an unread quiz with timestamp 5,000 or more is marked.
        if (quiz.getTimeStamp() >= UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP")/1000 &&
                !HistoryRepo.hasReading(quiz.getId(), quiz.getClass().getSimpleName())) {
            newBadge.setText(R.string.new_cell_badge_en);
            newBadge.setVisibility(VISIBLE);
        } else
            newBadge.setVisibility(GONE);
    }

    protected void initView(AttributeSet attrs) {

        RelativeLayout.inflate(getContext(), R.layout.quiz_cell, this);
        image = (StretchingImageView) findViewById(R.id.img);
        titleView = (TextView) findViewById(R.id.text1);
        questionsCountView = (TextView) findViewById(R.id.text2);
        estimatedTimeView = (TextView) findViewById(R.id.text3);
        viewsView = (TextView) findViewById(R.id.textViewsCount);
        newBadge = (TextView) findViewById(R.id.textNewCount);
        // The listener reads the quiz field at click time, so a tap before setQuiz sends a null
        // extra.
        if(findViewById(R.id.cardSelector) != null)
            findViewById(R.id.cardSelector).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuiz();
                }
            });
    }

    public QuizCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    @TargetApi(11)
    public QuizCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(21)
    public QuizCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * A missing width or height leaves the image size untouched.
     */
    public void setImageSize(Integer w, Integer h){
        if(w == null || h == null)
            return;
        if(image != null)
            image.setImageSize(w, h);
    }

    private void openQuiz() {
        Intent intent = new Intent(getContext(), QuizStepModeActivity.class);
        // putExtra accepts the quiz only through its Serializable or Parcelable overload, so Quiz
        // must implement one of them.
        intent.putExtra("quiz", quiz);
        AppUtils.startActivityNoTransition(getContext(), intent, null);
    }
}
