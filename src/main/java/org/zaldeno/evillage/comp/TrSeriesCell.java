/*
 * Displays one TranscriptSeries as a card whose layout is chosen by a displayMode string read from
 * XML attributes; the default is the stream layout. Each constructor calls initAttributes, which
 * calls initViews to inflate that layout and look up child views, and any view missing from the
 * chosen layout stays null, which is why almost every later step checks for null. bind copies the
 * series into the cell: it prefers the repository copy of the series and sets titles, cover,
 * badges, lock, new-item markers and more buttons. While attached to a window the cell listens to
 * FacadeManager and keeps its cached user flags and more-button icon in step with status changes
 * for the same series id; performMoreAction uses the same flags to choose between the archive and
 * library calls.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SonCampaign;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class TrSeriesCell extends BaseCardLayout implements FacadeListener {

    private TextView title;
    private TextView author;
    private TextView viewsCount;

    private TextView titleFa;
    private TextView authorFa;

    private ImageButton moreButton;
    private ImageButton moreButtonFa;
    private View bookmarkIcon;
    private TextView newCountText;
    private TextView needsUpdateText;
    private ImageView campaignBadge;

    private TranscriptSeries series;
    private View overlay;
    /**
     * When true, updateMoreButtons forces both more buttons visible and picks their icon from the
     * series flags.
     */
    private boolean singleMode = false;
    private View lockIcon;
    private View comingSoonBadge;
    private View archiveBadge;
    private ImageView cover;
    /**
     * Set by bind and read in onAttachedToWindow, which skips the repository reload when a bind
     * happened within the last second.
     */
    private long lastBindTime = 0;
    /**
     * Recognised values are "card", "stream", "oval_rect_no_text" and "no_card"; any other string
     * gives code -1 in initViews, which inflates no layout, so every view lookup returns null.
     */
    String displayMode = "stream";//card, stream
    private FrameLayout cardSelector;
    private View americanAudioBadge;

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {

    }

    public void setMakeSmallerForSeriesGroup(boolean smallerSeriesGroup) {
    }

    public TrSeriesCell(Context context) {
        super(context);

        // Passing null makes initAttributes keep the "stream" default before inflating.
        initAttributes(null);

    }

    private void initViews() {
        int code;
        // The string is first mapped to a numeric code, and the second switch maps that code to a
        // layout resource.
        switch (displayMode) {
            case "card":
                code = 1;
                break;
            case "stream":
                code = 0;
                break;
            case "oval_rect_no_text":
                code = 2;
                break;
            case "no_card":
                code = 3;
                break;
            default:
                code = -1;

        }
        switch (code) {
            case 1:
                TrSeriesCell.this.inflate(getContext(), R.layout.tr_series_cell_card_online_def, this);
                break;
            case 2:
                TrSeriesCell.this.inflate(getContext(), R.layout.tr_series_cell_card_online_oval_cover_only, this);
                break;
            case 0:
                TrSeriesCell.this.inflate(getContext(), R.layout.tr_series_cell_stream, this);
                break;
            case 3:
                TrSeriesCell.this.inflate(getContext(), R.layout.tr_series_cell_online_def_no_card, this);
        }
        // These lookups run after inflation; any id the chosen layout lacks yields null, and later
        // code tests each view before using it.
        cover = (ImageView) findViewById(R.id.img);
        title = (TextView) findViewById(R.id.text1);
        titleFa = (TextView) findViewById(R.id.text1fa);
        americanAudioBadge = findViewById(R.id.textAmericanAudio);
        bookmarkIcon = findViewById(R.id.icBookmark);
        newCountText = (TextView) findViewById(R.id.textNewCount);
        comingSoonBadge = findViewById(R.id.textComminSoon);
        moreButton = (ImageButton) findViewById(R.id.btnMore);
        lockIcon = findViewById(R.id.iconLock);
        moreButtonFa = (ImageButton) findViewById(R.id.btnMoreFa);
        archiveBadge = findViewById(R.id.linArchiveStatusBadge);
        overlay = findViewById(R.id.overlay);

        author = (TextView) findViewById(R.id.text2);
        authorFa = (TextView) findViewById(R.id.text2fa);
        viewsCount = (TextView) findViewById(R.id.textViewsCount);
        TextView sizeText = (TextView) findViewById(R.id.textSize);

        needsUpdateText = (TextView) findViewById(R.id.textSeriesNeedsAppUpdate);
        campaignBadge = (ImageView) findViewById(R.id.iconCampaignBadge);
        OnClickListener showSeries = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the series field when the tap happens, so after a rebind the tap opens the
                // newly bound series.
                AppUtils.openSeriesActivity(getContext(), series);
            }
        };
        cardSelector = (FrameLayout) findViewById(R.id.cardSelector);
        // When the layout has a dedicated selector frame, only that frame opens the series;
        // otherwise the whole cell does.
        if (cardSelector != null) {

            cardSelector.setOnClickListener(showSeries);
        } else {
            setOnClickListener(showSeries);
        }
    }

    /**
     * Outside single mode only the icon is reset, and visibility stays as bind set it from
     * moreAction.
     */
    private void updateMoreButtons() {
        if (singleMode) {
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setImageResource(getBestResourceForMoreSingleMode());
            }
            if (moreButtonFa != null) {
                moreButtonFa.setVisibility(View.VISIBLE);
                moreButtonFa.setImageResource(getBestResourceForMoreSingleMode());
            }
        } else {
            if (moreButton != null) {
                moreButton.setImageResource(R.drawable.ic_dots_more_vert_white);
            }
            if (moreButtonFa != null)
                moreButtonFa.setImageResource(R.drawable.ic_dots_more_vert_white);
        }
    }

    private boolean isStreamMode() {
        return "stream".equalsIgnoreCase(displayMode);
    }

    /**
     * Flag 2 is tested before flag 5, so a series with both gets the archive icon; a series with
     * neither gets the add icon.
     */
    private int getBestResourceForMoreSingleMode() {
        if (TranscriptSeriesRepository.hasFlag(series, 2)) {

            return R.drawable.ic_archive_grey;
        } else if (TranscriptSeriesRepository.hasFlag(series, 5)) {
            return R.drawable.ic_home_grey;
        }
        return R.drawable.ic_add_grey;

    }

    /**
     * A cell whose cached flags are stale only catches up on the first tap: it takes the
     * repository copy, refreshes the icon and performs no action, so a second tap acts on the
     * fresh flags.
     */
    public void performMoreAction() {
        if (series == null)
            return;
        TranscriptSeries updated = TranscriptSeriesRepository.findById(series.getId());
        if (updated == null) {
            return;
        }
        if (!series.getUserFlags().equals(updated.getUserFlags())) {
            series = updated;
            updateMoreButtons();
            return;
        }
        // The upgrade prompt blocks the action unless flag 5 is already set on the series.
        if (AppUtils.requiresNewerVersion(series) && TranscriptSeriesRepository.hasFlag(series, 5) == false) {
            Toast toast = Toast.makeText(getContext(), R.string.please_upgrade_app_first, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // With flag 2 set, the archive call runs from the dismiss listener handed to the confirm
        // dialog; otherwise the series goes straight to the library.
        if (TranscriptSeriesRepository.hasFlag(series, 2)) {

            DialogHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.ask_remove_from_archive), getContext().getString(R.string.ok), getContext().getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FacadeManager.getInstance().archiveSeries(series, null);
                    updateMoreButtons();
                }
            }, null);
        } else {

            FacadeManager.getInstance().addSeriesToLibrary(series, null);
            updateMoreButtons();
        }
    }

    @Override
    protected void onAttachedToWindow() {

        // Registration here is paired with removal in onDetachedFromWindow, so only attached cells
        // receive facade callbacks.
        FacadeManager.getInstance().addListener(this);
        super.onAttachedToWindow();
        try {

            // Example: a bind at time t followed by attachment at t+300 ms skips the reload
            // because bind has just read the repository; a recycled cell reattached five seconds
            // later reloads its flags. A Throwable is caught and printed so a repository failure
            // does not stop attachment.
            if (series != null && series.getId() > 0 && AppUtils.millisSince(lastBindTime) > 1000) {

                TranscriptSeries updated = TranscriptSeriesRepository.findById(series.getId());
                if (updated != null)
                    series = updated;
                updateMoreButtons();

            }
        } catch (Throwable th) {

            th.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        FacadeManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The attribute is read with a null namespace, so the XML must use an unprefixed displayMode;
     * when it is absent the value is null and falls back to "stream".
     */
    protected void initAttributes(AttributeSet attrs) {

        if (attrs != null) {
            displayMode = attrs.getAttributeValue(null, "displayMode");
        }
        if (displayMode == null)
            displayMode = "stream";
        initViews();

    }

    /**
     * Does nothing when the inflated layout has no cover image view.
     */
    public void loadCover(String path) {
        if (cover != null) {
            GlideImages.loadImage(getContext(), path, cover);
        }
    }

    /**
     * Refreshes only the cached series and the bookmark icon; texts and badges keep the values
     * from the last bind.
     */
    public void reloadSeries() {
        if (series != null) {
            TranscriptSeries updated = TranscriptSeriesRepository.findById(series.getId());
            if (updated != null)
                series = updated;
            hideBookmark();
        }
    }

    public TrSeriesCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    /**
     * Both dimensions must be non-null, and only a StretchingImageView cover accepts them.
     */
    public void setImageSize(Integer width, Integer height) {
        if (width != null && height != null) {
            if (cover != null && cover instanceof StretchingImageView) {
                ((StretchingImageView) cover).setImageSize(width, height);
            }
        }
    }

    /**
     * moreAction null hides both more buttons, and mode 0 together with showArchiveBadge allows
     * the archive badge; the series argument must be non-null because its id is read at once.
     */
    public void bind(TranscriptSeries series, boolean hideStatBar, boolean singleMode, boolean showArchiveBadge, View.OnClickListener moreAction, int mode) {
        lastBindTime = System.currentTimeMillis();
        // The stored copy is preferred so that flags saved locally win over the passed object,
        // which is used only when the repository has no row for that id.
        this.series = TranscriptSeriesRepository.findById(series.getId());
        if (this.series == null) {
            this.series = series;
        }
        this.singleMode = singleMode;
        if (isStreamMode()) {
            setImageSize(this.series.getImageW(), this.series.getImageH());

        }
        // The stream and horizontal paths use the image name, and every other mode uses the cover
        // name.
        if (displayMode.equalsIgnoreCase("horizontal"))
            loadCover(ServerUrls.getThemeImageUrl(this.series.getImageName()));
        else
            loadCover(ServerUrls.getThemeImageUrl(isStreamMode() ? this.series.getImageName() : this.series.getCoverName()));
        // The Fa views are used only when the series is none of the three listed types, is
        // multi-language, has a non-empty TitleFa and the layout has a titleFa view; in every
        // other case the English texts are shown.
        if (AppUtils.isSeries(this.series) || AppUtils.isGrammarBookSeries(this.series) || AppUtils.isIeltsSeries(this.series) || !(this.series.getMultiLang() && !TextUtils.isEmpty(this.series.getTitleFa()) && titleFa != null)) {
            if (findViewById(R.id.linFa) != null) {
                (findViewById(R.id.linFa)).setVisibility(View.GONE);
            }
            if (findViewById(R.id.linEn) != null) {
                (findViewById(R.id.linEn)).setVisibility(View.VISIBLE);
            }
            if (title != null) {
                title.setText(this.series.getTitle());
            }
            if (author != null) {
                author.setText(this.series.getAuthor());
            }
            if (author != null) {
                author.setVisibility(View.GONE);
            }
        } else {
            if (findViewById(R.id.linFa) != null) {
                (findViewById(R.id.linFa)).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.linEn) != null) {
                (findViewById(R.id.linEn)).setVisibility(View.GONE);
            }
            if (titleFa != null) {
                titleFa.setText(this.series.getTitleFa());
            }
            if (authorFa != null) {
                authorFa.setText(this.series.getAuthorFa());
            }
            if (authorFa != null) {
                authorFa.setVisibility(View.GONE);
            }
        }

        if (americanAudioBadge != null) {
            // The badge is shown only when getBritish is explicitly false and the series is
            // neither a grammar book nor IELTS; a null value hides it like true does.
            if (this.series.getBritish() == null || this.series.getBritish() == true || AppUtils.isGrammarBookSeries(this.series) || AppUtils.isIeltsSeries(this.series))
                americanAudioBadge.setVisibility(View.GONE);
            else
                americanAudioBadge.setVisibility(View.VISIBLE);
        }

        if (viewsCount != null) {
            viewsCount.setText(AppUtils.formatCompactCount(this.series.getViews()));
        }
        if (needsUpdateText != null) {

            if (AppUtils.requiresNewerVersion(this.series)) {
                needsUpdateText.setVisibility(View.VISIBLE);
            } else {
                needsUpdateText.setVisibility(View.GONE);
            }
        }
        // The checks run in priority order: zero transcripts shows the coming-soon badge, then a
        // locked series that is not accessible shows the lock, and only otherwise is the new-item
        // marker worked out.
        if (lockIcon != null && this.series.getTranscriptsCount() == 0) {
            lockIcon.setVisibility(View.GONE);
            if (comingSoonBadge != null)
                comingSoonBadge.setVisibility(View.VISIBLE);
            if (newCountText != null)
                newCountText.setVisibility(View.GONE);
        } else if (lockIcon != null && this.series.getLocked() && PremiumSkus.isAccessible(this.series) == false) {
            if (comingSoonBadge != null)
                comingSoonBadge.setVisibility(View.GONE);
            if (newCountText != null)
                newCountText.setVisibility(View.GONE);
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            if (lockIcon != null)
                lockIcon.setVisibility(View.GONE);
            if (comingSoonBadge != null)
                comingSoonBadge.setVisibility(View.GONE);
            if (newCountText != null) {
                newCountText.setVisibility(View.GONE);
                if (AppUtils.isStreamSeries(this.series)) {
                    int newCount = TranscriptSeriesRepository.countNewItems(this.series.getId());
                    if (newCount == 0) {
                        newCountText.setVisibility(View.GONE);
                    } else {
                        // Example: 42 new items shows "42", while 100 or more shows "99+".
                        newCountText.setText(newCount < 100 ? (newCount + "") : "99+");
                        newCountText.setVisibility(View.VISIBLE);
                    }

                } else if (AppUtils.isPodcastHogeSeries(this.series)) {
                    newCountText.setVisibility(View.GONE);
                } else {
                    // The series timestamp is in seconds, so the stored first-launch value and the
                    // current time are divided by 1000 before comparing.
                    boolean withinNDays = this.series.getTimeStamp() >= (UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000);
                    // Rejects timestamps later than the current time.
                    boolean publishedAfterInstall = this.series.getTimeStamp() <= (System.currentTimeMillis() / 1000);
                    boolean notOpened = true;

                    // published less than 8 days ago
                    withinNDays = withinNDays && publishedAfterInstall && AppUtils.millisSince(this.series.getTimeStamp() * 1000) < 691200000L;

                    // History is checked only for recent items: podcasts use the playing record,
                    // and other types use the reading record keyed by id and the class's simple
                    // name.
                    if (withinNDays) {
                        if (AppUtils.isAnyPodcastSeries(this.series)) {
                            notOpened = !HistoryRepo.hasPlayingPodcast(this.series.getId());
                        } else {
                            notOpened = !HistoryRepo.hasReading(this.series.getId(), this.series.getClass().getSimpleName());
                        }
                    }
                    boolean showNewText = (withinNDays && notOpened);
                    if (showNewText) {
                        newCountText.setText(R.string.new_cell_badge_en);
                        newCountText.setVisibility(View.VISIBLE);
                    } else {
                        newCountText.setVisibility(View.GONE);
                    }

                }
            }
        }

        if (moreButton != null) {
            if (moreAction == null) {
                moreButton.setVisibility(View.GONE);
            } else {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(moreAction);
            }
        }

        if (archiveBadge != null) {
            // INVISIBLE keeps the badge's space in the layout, unlike GONE; the badge needs mode
            // 0, the caller's flag and even user flags.
            if (mode == 0 && showArchiveBadge && this.series != null && this.series.getUserFlags() % 2 == 0) {
                archiveBadge.setVisibility(View.VISIBLE);
            } else {
                archiveBadge.setVisibility(View.INVISIBLE);
            }
        }

        if (moreButtonFa != null) {
            if (moreAction == null) {
                moreButtonFa.setVisibility(View.GONE);
            } else {
                moreButtonFa.setVisibility(View.VISIBLE);
                moreButtonFa.setOnClickListener(moreAction);
            }
        }

        View statsBar = findViewById(R.id.linBottomStat);
        if (statsBar != null) {
            if (hideStatBar) {
                statsBar.setVisibility(View.GONE);
            } else {
                statsBar.setVisibility(View.VISIBLE);
            }
        }
        // Runs after the lock and new-item steps because a shown campaign badge hides both; it is
        // skipped while the coming-soon badge is visible.
        if (campaignBadge != null && (comingSoonBadge == null || comingSoonBadge.getVisibility() != View.VISIBLE)) {
            SonCampaign freeCampaign = TranscriptSeriesRepository.getFreeCampaign(this.series);
            if (freeCampaign == null || TextUtils.isEmpty(freeCampaign.getBadgeName())) {
                campaignBadge.setVisibility(View.GONE);

            } else {
                campaignBadge.setVisibility(View.VISIBLE);
                GlideImages.loadImage(getContext(), ServerUrls.getThemeImageUrl(freeCampaign.getBadgeName()), campaignBadge);
                if (lockIcon != null)
                    lockIcon.setVisibility(View.GONE);
                if (newCountText != null)
                    newCountText.setVisibility(View.GONE);

            }
        }
        // Runs after the moreAction visibility above, so in single mode the more buttons end up
        // visible even when moreAction was null.
        updateMoreButtons();
        hideBookmark();
        // Series, grammar-book and IELTS types get the fa_smaller2 title size, and all other types
        // get fa_small2.
        if (!(AppUtils.isSeries(this.series) || AppUtils.isGrammarBookSeries(this.series) || AppUtils.isIeltsSeries(this.series))) {
            if (title != null)
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_small2));
            if (titleFa != null)
                titleFa.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_small2));
        } else {
            if (title != null)
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_smaller2));
            if (titleFa != null)
                titleFa.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_smaller2));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TrSeriesCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TrSeriesCell(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        initAttributes(attrs);
    }

    @Deprecated
    public void hideBookmark() {
        if (bookmarkIcon != null) {
            bookmarkIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Without an overlay the action runs at once, so it must be non-null then; otherwise the
     * overlay is shown and the action runs when the slide-in animation ends.
     */
    public void runAfterSlideIn(final Runnable action) {
        if (overlay == null) {
            action.run();
            return;
        }
        Animation slideOut = AnimationUtils.loadAnimation(overlay.getContext(),
                R.anim.slide_in_right_fast);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            ;

            public void onAnimationRepeat(Animation animation) {
            }

            ;

            public void onAnimationEnd(Animation animation) {
                if (action != null) {
                    action.run();
                }
            }
        });

        overlay.setVisibility(View.VISIBLE);
        overlay.startAnimation(slideOut);
    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Callbacks are accepted only while a series is bound, and only for library, archive and
        // bookmark changes.
        return series != null && (flag == FacadeManager.Flag.MY_LIBRARY || flag == FacadeManager.Flag.ARCHIVE || flag == FacadeManager.Flag.BOOKMARK);
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
        try {
            // Series are matched by id because the facade passes its own instance, not the one
            // cached here.
            if (this.series != null && series != null && this.series.getId().equals(series.getId())) {
                if (!this.series.getUserFlags().equals(series.getUserFlags())) {
                    // Only the user flags are copied, and the rest of the cached series keeps what
                    // bind or the last reload stored.
                    this.series.setUserFlags(series.getUserFlags());
                    updateMoreButtons();
                    hideBookmark();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {

    }

}
