/*
 * A card for one transcript series with reading statistics. initView reads the displayMode
 * attribute and inflates the layout. bind fills the cover, the title and author in either the Fa
 * or En block, an audio label, the time spent from a History record, and the views with date. A
 * tap on the card selector opens the series passed to the latest bind.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class SeriesCellWithStat extends BaseCardLayout {

    /**
     * Defaults to normal and is replaced by the XML displayMode attribute when that is present.
     */
    String displayMode = "normal";
    private ImageView cover;
    private TextView titleFa;
    private TextView titleEn;
    private TextView authorFa;
    private TextView authorEn;
    private TextView viewsView;
    private TextView timeSpentView;
    private FrameLayout selector;
    private TranscriptSeries series;
    private View americanAudio;

    public SeriesCellWithStat(Context context) {
        super(context);
        initView(null);
    }

    public void loadCover(String url){
        if(cover != null)
            GlideImages.loadImage(getContext(), url, cover);
    }

    protected void initView(AttributeSet attrs) {

        // A null namespace reads the attribute by its plain name; the call returns null when the
        // attribute is absent, hence the fallback below.
        if(attrs != null)
            displayMode = attrs.getAttributeValue(null, "displayMode");
        if(displayMode == null)
            displayMode = "normal";
        inflateViews();

    }

    public SeriesCellWithStat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public void bind(TranscriptSeries book, History history){

        series = book;
        loadCover(ServerUrls.getThemeImageUrl(book.getCoverName()));

        // The Fa block is used only for multi-language series with a non-empty Fa title; otherwise
        // the En block shows the plain title and author.
        if(series.getMultiLang() && !TextUtils.isEmpty(series.getTitleFa())) {

            // Every lookup here is null-checked, so binding still works with a layout that lacks
            // any of these views.
            if(findViewById(R.id.linFa) != null)
                findViewById(R.id.linFa).setVisibility(View.VISIBLE);
            if(findViewById(R.id.linEn) != null)
                findViewById(R.id.linEn).setVisibility(View.GONE);

            if(titleFa != null)
                titleFa.setText(series.getTitleFa());
            if(authorFa != null)
                authorFa.setText(series.getAuthorFa());
        }
        else{
            if(findViewById(R.id.linFa) != null)
                findViewById(R.id.linFa).setVisibility(View.GONE);
            if(findViewById(R.id.linEn) != null)
                findViewById(R.id.linEn).setVisibility(View.VISIBLE);

            if(titleEn != null)
                titleEn.setText(book.getTitle());
            if(authorEn != null)
                authorEn.setText(book.getAuthor());
        }

        if(americanAudio != null) {
            // The label is shown only when getBritish is explicitly false; null and true both hide
            // it.
            if(series.getBritish() == null || series.getBritish().booleanValue())
                americanAudio.setVisibility(View.GONE);
            else
                americanAudio.setVisibility(View.VISIBLE);
        }

        // Time spent needs both a history and a non-null time; otherwise the row is hidden, so a
        // rebind without history hides a row shown earlier.
        if(history != null && history.getTimeSpent() != null){

            timeSpentView.setText(AppUtils.formatHms(history.getTimeSpent()));
            findViewById(R.id.linTimeSpent).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.linTimeSpent).setVisibility(View.GONE);
        // The timestamp is multiplied by 1000 before formatting and shown after the compact view
        // count.
        if(viewsView != null)
            viewsView.setText(AppUtils.formatCompactCount(series.getViews()) + "   " + AppUtils.formatPersianDate(series.getTimeStamp() * 1000, true));
    }

    @TargetApi(11)
    public SeriesCellWithStat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(21)
    public SeriesCellWithStat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    private void inflateViews(){
        RelativeLayout.inflate(getContext(), R.layout.series_cell_with_stat, this);
        cover = (ImageView) findViewById(R.id.img);
        titleEn = (TextView) findViewById(R.id.text1);
        titleFa = (TextView) findViewById(R.id.text1fa);
        americanAudio = findViewById(R.id.textAmericanAudio);
        authorEn = (TextView) findViewById(R.id.text2);
        authorFa = (TextView) findViewById(R.id.text2fa);
        viewsView = (TextView) findViewById(R.id.textViewsCount);
        timeSpentView = (TextView) findViewById(R.id.textTimeSpentReading);

        selector = (FrameLayout) findViewById(R.id.cardSelector);
        // The listener reads the series field at click time, so it opens whatever bind set last,
        // or null before any bind.
        if(selector != null)
            selector.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openSeriesActivity(getContext(),series);
                }
            });
    }
}
