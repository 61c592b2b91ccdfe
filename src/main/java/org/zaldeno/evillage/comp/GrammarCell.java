/*
 * Displays one grammar lesson as a card whose layout is picked from a displayMode XML attribute,
 * and keeps its bookmark and done badges current. bind() stores a copy of the grammar reloaded by
 * id and fills the title, cover, view count and the lock, new, archive and update badges from the
 * argument. The stored copy is what the status helpers and listener callbacks read. While attached
 * to a window, the cell is registered with the facade manager, which pushes grammar flag changes
 * that refresh the badges.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException7;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class GrammarCell extends BaseCardLayout implements FacadeListener {
    private ImageView coverImage;
    private TextView titleText;
    private TextView doneStatus;
    private View bookmarkIcon;
    private View moreButton;
    private TextView newBadge;
    private View lockIcon;
    private Grammar grammar;
    private View archiveBadge;
    private TextView viewsCount;
    private FrameLayout cardFrame;

    /**
     * Chooses which layout bindViews() inflates; "modern" is the fallback when no attribute is
     * given.
     */
    String displayMode = "modern";

    public GrammarCell(Context context) {
        super(context);
        init(null);
    }

    private void bindViews() {
        // A mode outside the three cases inflates nothing, so every lookup below returns null.
        switch (displayMode) {
            case "modern":
                inflate(getContext(), R.layout.inflate_grammar_modern, this);
                break;

            case "no_card":
                inflate(getContext(), R.layout.inflate_grammar_cell_minimal_no_card, this);
                break;


            case "card_big":
                inflate(getContext(), R.layout.inflate_grammar_cell_full, this);
                break;

        }

        coverImage = findViewById(R.id.img);
        titleText = findViewById(R.id.text1);
        doneStatus = findViewById(R.id.textDoneStatus);
        bookmarkIcon = findViewById(R.id.icBookmark);
        newBadge = findViewById(R.id.textNewCount);
        moreButton = findViewById(R.id.btnMore);
        lockIcon = findViewById(R.id.iconLock);
        archiveBadge = findViewById(R.id.linArchiveStatusBadge);
        findViewById(R.id.overlay);
        viewsCount = findViewById(R.id.textViewsCount);
        cardFrame = findViewById(R.id.cardSelector);
        // Only layouts with a card frame get a click handler. It opens the lesson using the
        // grammar stored by the most recent bind() and passes the cover image along.
        if (cardFrame != null) {
            cardFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openGrammarActivity(getContext(), grammar, coverImage, false);
                }
            });
        }
    }


    /**
     * Registration lasts only while attached, so cells off the window stop receiving flag updates.
     */
    @Override
    protected void onAttachedToWindow() {
        FacadeManager.getInstance().addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        FacadeManager.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Reads displayMode from the XML attributes with no namespace. A missing attribute yields
     * null, which falls back to "modern" before the layout is inflated.
     */
    protected void init(AttributeSet attrs) {
        if (attrs != null) {
            displayMode = attrs.getAttributeValue(null, "displayMode");
        }
        if (displayMode == null) {
            displayMode = "modern";
        }
        bindViews();
    }

    /**
     * Always hides the done overlay, then shows the done text only when the stored grammar has
     * user flag 2.
     */
    public void updateDoneStatus() {
        View overlayDone = findViewById(R.id.overlayDone);
        overlayDone.setVisibility(View.GONE);
        if (doneStatus != null) {
            if (GrammarDao.hasUserFlag(grammar, 2)) {
                doneStatus.setText(R.string.done_grammar);
                doneStatus.setVisibility(View.VISIBLE);
            } else {
                doneStatus.setVisibility(View.GONE);
            }
        }
    }

    public GrammarCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    /**
     * A null kebabListener hides the more button. The stored grammar is reloaded by id while the
     * displayed fields come from the argument, so later flag changes are compared against the
     * reloaded copy.
     */
    public void bind(final Grammar grammar, boolean hideStats, boolean suggestionFrame, boolean showArchiveBadge, OnClickListener kebabListener) {

        this.grammar = GrammarDao.findById(grammar.getId());

        // The cover name is first turned into a theme image URL; loadCover receives that built
        // URL, not the bare name.
        String imageUrl = ServerUrls.getThemeImageUrl(grammar.getCoverName());
        loadCover(imageUrl);


        if (titleText != null) {
            titleText.setText(grammar.getTitle());
        }
        if (viewsCount != null) {
            viewsCount.setText(AppUtils.formatCompactCount(grammar.getViews()));
        }

        // A locked lesson shows the lock only when premium access does not cover this grammar.
        if(lockIcon != null) {
            if(grammar.getLocked() && ! PremiumSkus.hasAccessToGrammar(grammar))
                lockIcon.setVisibility(View.VISIBLE);
            else
                lockIcon.setVisibility(View.GONE);
        }



        if (newBadge != null) {
            newBadge.setVisibility(View.GONE);

            // The grammar timestamp is compared in seconds and the prefs hold milliseconds, hence
            // the divisions. A lesson counts as new when it is no older than both first launch and
            // the last update, is not in the future, and has no reading history. Example: a first
            // launch of 1,600,000,000,000 ms becomes 1,600,000,000 s, so a timestamp of
            // 1,600,000,500 passes that bound. A pref read as zero leaves its bound open.
            boolean isNew = grammar.getTimeStamp() >= UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000
                    && grammar.getTimeStamp() >= UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP")/ 1000
                    && grammar.getTimeStamp() <= System.currentTimeMillis() / 1000
                    && ! HistoryRepo.hasReading(grammar.getId(), grammar.getClass().getSimpleName());
            
            if (isNew) {
                newBadge.setText(R.string.new_cell_badge_en);
                newBadge.setVisibility(VISIBLE);
            } else {
                newBadge.setVisibility(GONE);
            }
        }


        if (moreButton != null) {
            if (kebabListener == null) {
                moreButton.setVisibility(GONE);
            }
            else {
                moreButton.setVisibility(VISIBLE);
                moreButton.setOnClickListener(kebabListener);
            }
        }

        // Even user flags show the archive badge when it is requested: flags 4 shows it, flags 5
        // does not.
        if (archiveBadge != null) {
            if (showArchiveBadge && grammar != null
                    && grammar.getUserFlags() % 2 ==0)
             {
                archiveBadge.setVisibility(VISIBLE);
            } else {
                archiveBadge.setVisibility(View.INVISIBLE); //need to keep its space
            }
        }

        View linBottomStat = findViewById(R.id.linBottomStat);
        if (linBottomStat != null) {
            if (hideStats) {
                linBottomStat.setVisibility(View.GONE);
            } else {
                linBottomStat.setVisibility(View.VISIBLE);
            }
        }

        View textUpdated = findViewById(R.id.textSeriesNeedsAppUpdate);
        if (textUpdated != null) {
            // The notice shows only while isGrammarUpdateRequired returns true for this grammar.
            if (AppUtils.isGrammarUpdateRequired(grammar)) {
                textUpdated.setVisibility(VISIBLE);
            } else {
                textUpdated.setVisibility(GONE);
            }
        }

        // The status helpers run last and read the stored copy reloaded by id, not the argument.
        refreshStatus();
        updateBookmark();
        updateDoneStatus();
    }



    @TargetApi(11)
    public GrammarCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void loadCover(String coverName) {

        if(coverImage != null) {
            GlideImages.loadImage(getContext(), coverName, coverImage);
        }
    }


    @TargetApi(21)
    public GrammarCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * User flag 3 on the stored grammar controls the bookmark icon.
     */
    public void updateBookmark() {
        if (bookmarkIcon != null) {
            if (GrammarDao.hasUserFlag(grammar, 3)) {
                bookmarkIcon.setVisibility(VISIBLE);
            } else {
                bookmarkIcon.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
        //nothing
    }


    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        // Ignores every flag until bind() has stored a grammar, then accepts only bookmark and
        // done changes.
        return grammar != null && (flag == FacadeManager.Flag.BOOKMARK || flag == FacadeManager.Flag.DONE);
    }

    @Override
    public void onGrammarStatusChanged(Grammar grammarNew, FacadeManager.Flag flag) {
        try {
            // Applies only when the pushed grammar is this cell's lesson and its user flags
            // differ. The new flags are copied onto the stored grammar before the badges are
            // recomputed, and failures are reported rather than thrown.
            if (grammar != null && grammarNew != null && grammar.getId().equals(grammarNew.getId())
                    && ! grammar.getUserFlags().equals(grammarNew.getUserFlags())) {
                //only if something on user flags has actually changed
                AppLogger.logInfo("grammar cell reloading userflags for " + grammarNew.getTitle());
                grammar.setUserFlags(grammarNew.getUserFlags());
                refreshStatus();
                updateBookmark();
                updateDoneStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SyncClient.reportException(new ImpException7("failed grammar.onSeriesFlagChanged ", e));
        }
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {

    }

    private void refreshStatus() {

    }


}
