/*
 * Card that shows one video series in a "featured" or "card" layout, chosen by the displayMode XML
 * attribute. Tapping cardSelector runs openSeries. openSeries opens VideoSeriesActivity only after
 * checking, in order, that transcripts exist, that the series is unlocked when locked, and that no
 * app update is needed. Each constructor calls readAttributes, which inflates the layout.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.VideoSeriesActivity;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class VideoSeriesCell extends BaseCardLayout {
    private VideoSeries series;


    public VideoSeriesCell(Context context) {
        super(context);
        readAttributes(null);
    }

    /**
     * The "card" initializer runs after super() and before readAttributes, which may overwrite it
     * with null when the attribute is absent.
     */
    String displayMode = "card";

    private FrameLayout cardSelector;

    private void inflateCellLayout() {
        // There is no default branch, so any other value inflates nothing; every findViewById
        // below then returns null.
        switch (displayMode) {
            case "featured":
                RelativeLayout.inflate(getContext(), R.layout.video_series_cell_featured_compact_rounded, this);
                break;
            case "card":
                RelativeLayout.inflate(getContext(), R.layout.video_series_cell_card_compact_rounded, this);
                break;
        }
        ImageView img = (ImageView) findViewById(R.id.img);
        TextView text1 = (TextView) findViewById(R.id.text1);
        TextView text1fa = (TextView) findViewById(R.id.text1fa);
        View amerAudio = findViewById(R.id.textAmericanAudio);
        TextView textNewCount = (TextView) findViewById(R.id.textNewCount);
        View comingSoon = findViewById(R.id.textComminSoon);
        View moreButton = findViewById(R.id.btnMore);
        View iLock = findViewById(R.id.iconLock);
        View btnMoreFa = findViewById(R.id.btnMoreFa);
        View overlay = findViewById(R.id.overlay);
        TextView textGrammarRef = (TextView) findViewById(R.id.text2);
        TextView textGrammarRefFa = (TextView) findViewById(R.id.text2fa);
        TextView textViewsCount = (TextView) findViewById(R.id.textViewsCount);
        TextView textNeedsAappUpdate = (TextView) findViewById(R.id.textSeriesNeedsAppUpdate);
        ImageView imgCampaignBadge = (ImageView) findViewById(R.id.iconCampaignBadge);
        cardSelector = (FrameLayout) findViewById(R.id.cardSelector);
        // Not every layout is required to contain cardSelector; without it the cell has no click
        // handler.
        if(cardSelector != null){
            cardSelector.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSeries();
                }
            });
        }


    }

    protected void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Reads an attribute with no namespace, as written plainly in XML; the result is null
            // when the attribute is not set.
            displayMode = attrs.getAttributeValue(null, "displayMode");
        }
        if (displayMode == null) {
            displayMode = "card";
        }
        inflateCellLayout();

    }

    public VideoSeriesCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);

    }

    /**
     * When no series is held, a tap does nothing; each failed check shows its own message and
     * returns before the activity starts.
     */
    private void openSeries() {
        if (series != null) {
            // A series with zero transcripts, or a negative count, shows the "being translated"
            // toast instead of opening.
            if(series.getVideoTranscriptsCount().intValue() <= 0){
                Toast.makeText(getContext(), R.string.the_book_or_series_is_being_translated, Toast.LENGTH_LONG).show();
                return;
            }
            if (series.getLocked() && !PremiumSkus.isVideoUnlocked(series)) {
                InAppActivity.showActivationPrompt(getContext(), getContext().getString(R.string.inapp_lock_msg_videos));
                return;
            }
            if (AppUtils.isVideoUpdateRequired(series)) {
                AppUtils.showVideoUpdateDialog(getContext(), series, null, null);
                return;
            }

            Intent intent = new Intent(getContext(), VideoSeriesActivity.class);
            // The series travels in the Intent under the key "videoSeries", which
            // VideoSeriesActivity must read with the same key.
            intent.putExtra("videoSeries", series);
            AppUtils.startActivityNoTransition(getContext(), intent, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public VideoSeriesCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoSeriesCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);

    }
}
