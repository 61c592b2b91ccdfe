/*
 * Card view for a WordOfDay. init inflates word_cell and wires the card tap to openWordOfDay.
 * setWordOfDay fills the word, the views and date, the new badge and the image. A tap sends
 * whatever word the latest setWordOfDay stored, which is null before any call.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.WordOfDayActivity;
import org.zaldeno.hermes.json.model.WordOfDay;
import org.zaldeno.utils.AppUtils;

public class WordCell extends BaseCardLayout {

    private StretchingImageView wordImage;
    private TextView wordText;
    private WordOfDay wordOfDay;

    private TextView newBadge;

    private TextView viewsText;


    public WordCell(Context context){
        super(context);
        init(null);
    }

    public void loadImage(String url) {
        if (wordImage != null) {
            GlideImages.loadImage(getContext(), url, wordImage);
        }
    }

    public void setImageSize(Integer w, Integer h) {
        // If either dimension is missing, sizing is skipped and the view keeps its current size.
        if (w != null && h != null && wordImage != null) {
            wordImage.setImageSize(w, h);
        }
    }

    public void setWordOfDay(WordOfDay wd) {
        wordOfDay = wd;

        if(wordText != null){
            // wd must be non-null, since every step below reads it.
            wordText.setText(wd.getWord());
        }

        if(viewsText != null){
            // The timestamp is in seconds, so it is multiplied by 1000 for the millisecond date
            // formatter.
            viewsText.setText(AppUtils.formatCompactCount(wd.getViews())+"   "+AppUtils.formatPersianDate(wd.getTimeStamp() * 1000, true));
        }

        {
            // New means published between first launch and now and not in reading history.
            // Example: first launch at 1000 s, publish at 1500 s and now at 2000 s shows the badge
            // if unread; publish at 2500 s hides it.
            long publishedTs = wd.getTimeStamp();
            long nowTs = System.currentTimeMillis() / 1000;
            long fltTs = UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000;
            if (publishedTs >= fltTs && publishedTs <= nowTs && !HistoryRepo.hasReading(wd.getId(), wd.getClass().getSimpleName())) {
                newBadge.setText(R.string.new_cell_badge_en);
                newBadge.setVisibility(VISIBLE);
            } else {
                newBadge.setVisibility(GONE);
            }
        }

        // The size is applied before the image load starts.
        setImageSize(wd.getImageW(), wd.getImageH());
        loadImage(ServerUrls.getThemeImageUrl(wd.getImageName()));

    }

    public WordCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    public WordCell(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public WordCell(Context context, AttributeSet attrs,
                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);

    }

    protected void init(AttributeSet attrs){
        // The layout is the same for every constructor, and no attribute is read from attrs.
        inflate(getContext(), R.layout.word_cell, this);

        wordImage = (StretchingImageView) findViewById(R.id.img);
        wordText = (TextView) findViewById(R.id.text1);
        viewsText = (TextView)findViewById(R.id.textViewsCount);
        newBadge = (TextView) findViewById(R.id.textNewCount);

        if(findViewById(R.id.cardSelector) != null){
            findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWordOfDay();
                }

            });
        }

    }

    private void openWordOfDay() {

        Intent i = new Intent(getContext(), WordOfDayActivity.class);
        // Passed under the "wordOfDay" key.
        i.putExtra("wordOfDay", wordOfDay);

        AppUtils.startActivityNoTransition(getContext() , i, null);
    }

}
