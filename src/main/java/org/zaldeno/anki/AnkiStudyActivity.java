/*
 * Runs a flashcard study session. Cards load on one background thread into three stage lists, and
 * the screen steps through them one card at a time: the word first, then its meaning on demand.
 * loadCardsInBackground fills cardLists and picks currentListIndex. loadNextCard then takes the
 * head of that list through pickNextCard, which moves on to the next non-empty list once the
 * current one runs out. showCard draws the question side and queues the meaning lookup on the same
 * executor; isShowingCard makes a newer card wait until the previous lookup has finished. Each
 * answer button records an easing through AnkiCardRouter, counts it in reviewedCount and loads the
 * next card, and showEmptyState shows the summary once every list is empty.
 */
package org.zaldeno.anki;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.anki.AnkiCardCatalog.Easing;
import org.zaldeno.ebookpal.activity.BaseActivity;
import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.comp.bgs.BgBottomHalfOvalRelativeLayout;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.OverlayHelper;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.ShowcaseHelper;
import org.zaldeno.utils.WordViewBuilder;

/**
 * Acts as click listener for its own views and dispatches in onClick by view id. It registers
 * itself for the answer buttons, the word and the three pack tiles in onCreate, and for the
 * delete, sample, show-answer and options views each time loadNextCard shows a card.
 */
public class AnkiStudyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds the pronounce view and the dictionary entry views for the answer side. It is created
     * in onCreate and released in onDestroy, so it must not be used after the activity is
     * destroyed.
     */
    private WordViewBuilder cardViewBuilder;

    private TextView wordView;
    private TextView sampleView;
    private TextView sampleMetaView;
    /**
     * placeHolder receives the pronounce view, the user note and the looked-up word views of the
     * current card and is emptied on every showCard; meaningSection stays hidden (GONE in compact
     * mode, INVISIBLE otherwise) until showAnswer.
     */
    private ViewGroup placeHolder, meaningSection;

    private View toggleSampleButton;
    /**
     * Only the buttons for the easings that AnkiCardHelper.getEasings returns for the current card
     * are made visible, each labelled by AnkiCardHelper.describeEasing.
     */
    private Button againButton, resetButton, hardButton, goodButton, easyButton, finishButton;
    /**
     * Created in onCreate on the main thread, so every runnable posted through it runs on the UI
     * thread; it carries the delayed hint hide, the auto-finish and the showcase hints.
     */
    private Handler handler;

    /**
     * Both labels ask the user to tap for the answer; the non-animated one is shown only when
     * compact mode is off.
     */
    private TextView tapToViewAnswerView, tapToViewAnswerNonAnimatedView;

    /**
     * Card on screen. It is null before the first pick and after pickNextCard finds every list
     * empty; the answer and delete handlers act on it.
     */
    private AnkiCard currentCard;
    /**
     * Three lists, one per stage: index 0 matches the new-cards tile, 1 the learned tile and 2 the
     * review tile. The head of the current list is the next card to show, and loadNextCard removes
     * a card from its list once it has been answered.
     */
    private List<AnkiCard>[] cardLists;

    /**
     * Number of cards in all three lists when loading finished; the denominator of
     * calculateProgressPercent.
     */
    private int totalCardCount;
    /**
     * Stays -1 until loadCardsInBackground picks a list, unless onCreate restored it from saved
     * state; pickNextCard indexes cardLists with it, so it must be 0 to 2 by the time the first
     * card loads.
     */
    private int currentListIndex = -1;
    /**
     * Non-null only when the intent sent a fixed set of cards; hasInitialCards tests this to
     * switch between fixed-set mode and normal box study.
     */
    private List<AnkiCard> initialCards;
    /**
     * Counts answered cards in this session, including resets; showEmptyState shows it as the
     * summary number.
     */
    private int reviewedCount = 0;
    /**
     * dueDateForCards is the cut-off passed to the stage queries and defaults to the moment
     * onCreate runs. lastExitTime starts at 0, so the first finishStudy call always passes the
     * two-second check.
     */
    private long dueDateForCards, lastExitTime = 0;
    /**
     * A single thread, so the initial load and every meaning lookup run one after another in the
     * order they were submitted.
     */
    private ExecutorService executor;
    protected TtsService ttsService;
    /**
     * Read from preference key P19 in onCreate. It chooses between hiding views with GONE plus
     * animated transitions and keeping their space with INVISIBLE.
     */
    private boolean compactMode;
    /**
     * -1 means no random subset; 0 lets loadCardsInBackground pick a size between 10 and 20; a
     * positive value from the intent is used as the subset size.
     */
    private int randomCount = -1;

    /**
     * Set while showCard is building a card and cleared on the UI thread when its lookup ends; a
     * showCard call that arrives meanwhile keeps re-posting itself until the flag is cleared.
     */
    boolean isShowingCard = false;

    /**
     * Inflated in onCreate; a subclass may override it to supply another layout, but every view id
     * looked up below must still exist.
     */
    protected int getLayoutResId() {
        return R.layout.anki_study_activity;
    }

    /**
     * Counts a TextView up to endValue on the thread it runs on, posting each new value to the UI
     * thread, and stops early once the activity is finishing.
     */
    private class CounterTextAnimator implements Runnable {
        private final TextView counterView;
        private final int startValue;
        private final int endValue;
        private long delayMillis;

        public CounterTextAnimator(TextView counterView, int startValue, int endValue, long delayMillis) {
            this.counterView = counterView;
            this.startValue = startValue;
            this.endValue = endValue;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            // The duration is split into 10 ms steps: for 600 ms and endValue 30 there are 60
            // steps of 0.5 each.
            long delayQuanta = 10;
            long cycles = delayMillis / delayQuanta;
            float integralPerCycle = ((float) (endValue - startValue)) / ((float) cycles);
            // Runs cycles + 1 times, one step more than the duration, so the last values reach
            // endValue even after float rounding.
            for (int counter = 0; counter < 1 + cycles; counter++) {
                try {
                    Thread.sleep(delayQuanta);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after every sleep so the thread does not keep posting text updates to a
                // finishing activity.
                if (isFinishing()) {
                    return;
                }
                // A final copy of the loop counter is needed because the anonymous Runnable can
                // only capture final locals.
                final int newCountValue = counter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows step times (counter + 1), capped at endValue: with a 0.5 step,
                        // counter 59 gives 30, and later passes stay at 30.
                        counterView.setText(String.valueOf(Math.min(endValue, (int) (integralPerCycle * (newCountValue + 1)))));
                    }
                });
            }
        }
    }

    /**
     * Reads the intent before super.onCreate, builds the views and listeners, then starts the
     * background load that shows the first card.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Compact mode is fixed for the whole session; changing the preference takes effect only
        // in a new study screen.
        compactMode = UserPrefs.getBoolPrefRaw("P19");
        dueDateForCards = System.currentTimeMillis();

        if (getIntent().getExtras() != null) {
            // A due-date extra takes precedence: when present, any initialCards extra is ignored
            // and the box is studied with that cut-off instead of the current time.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("dueDateForCards")) {
                // getting back to a recent fresh set
                dueDateForCards = getIntent().getExtras().getLong("dueDateForCards");
            } else if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("initialCards")) {
                // getting cards that selected for review
                @SuppressWarnings("unchecked")
                List<AnkiCard> sentCards = (ArrayList<AnkiCard>) getIntent().getExtras().getSerializable(
                        "initialCards");
                // Each sent card is reloaded by id from the store that AnkiCardRouter selects for
                // it, so the session works on the stored state rather than the serialized copy;
                // cards no longer found are dropped.
                if (sentCards != null) {
                    initialCards = new ArrayList<AnkiCard>();
                    for (AnkiCard currentcard : sentCards) {
                        AnkiCard loadedCard = AnkiCardRouter.selectStore(AnkiCardRouter.isOwnCard(currentcard))
                                .getCardById(currentcard.getId());
                        if (loadedCard != null) {
                            initialCards.add(loadedCard);
                        }
                    }
                }
                // Nothing usable was sent, so the screen is closed at once instead of showing an
                // empty session.
                if (initialCards == null || initialCards.size() == 0) {
                    AppLogger.logInfo("No card sent.");
                    finishStudy();
                }
            }
            // Read whenever extras exist, in every branch; -1 when the extra is absent.
            randomCount = getIntent().getExtras().getInt("randomCount", -1);
        }

        handler = new Handler();
        // The restored index is set before loading so loadCardsInBackground keeps it instead of
        // choosing the list with the earliest due card.
        if (savedInstanceState != null) {
            currentListIndex = savedInstanceState.getInt("currentPackIndex");
        }

        super.onCreate(savedInstanceState);
        cardViewBuilder = WordViewBuilder.create(this);
        setContentView(getLayoutResId());

        tapToViewAnswerView = (TextView) findViewById(R.id.btnTapToViewAnswer);
        tapToViewAnswerNonAnimatedView = (TextView) findViewById(R.id.btnTapToViewAnswerNonAnimated);

        findViewById(R.id.linWords).setVisibility(View.GONE);
        findViewById(R.id.linEmptyCard).setVisibility(View.GONE);

        // One worker thread serialises the card load and all later meaning lookups.
        executor = Executors.newFixedThreadPool(1);

        // Uses the accent from preferences; showAnswer speaks the word through it unless
        // auto-pronounce is set to "0".
        ttsService = TtsService.getInstance(AnkiStudyActivity.this, UserPrefs.getAutoPronounceAccent());
        sampleView = (TextView) findViewById(R.id.textSample);
        sampleMetaView = (TextView) findViewById(R.id.textSampleMeta);
        toggleSampleButton = findViewById(R.id.btnToggleSample);
        findViewById(R.id.textHintSpecifyNextTimeForReview).setOnClickListener(this);
        findViewById(R.id.btnEditCard).setOnClickListener(this);
        placeHolder = (ViewGroup) findViewById(R.id.linPlaceHolder);
        meaningSection = (ViewGroup) findViewById(R.id.linMeaningSectionInCenter);
        wordView = (TextView) findViewById(R.id.textWord);
        TextView reviewCountView = (TextView) findViewById(R.id.textReviewCardsCount);
        TextView newCountView = (TextView) findViewById(R.id.textNewCardsCount);
        TextView learnedCountView = (TextView) findViewById(R.id.textLeanredCardsCount);

        againButton = (Button) findViewById(R.id.btnAgain);
        resetButton = (Button) findViewById(R.id.btnReset);
        hardButton = (Button) findViewById(R.id.btnHard);
        goodButton = (Button) findViewById(R.id.btnGood);
        easyButton = (Button) findViewById(R.id.btnEasy);
        finishButton = (Button) findViewById(R.id.btnFinishCard);

        againButton.setOnClickListener(this);
        hardButton.setOnClickListener(this);
        goodButton.setOnClickListener(this);
        easyButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        wordView.setOnClickListener(this);
        // A long press on the word copies its text instead of revealing the answer.
        wordView.setOnLongClickListener(new CopyTextOnLongClick(this, wordView));

        findViewById(R.id.linNewCards).setOnClickListener(this);
        findViewById(R.id.linLearnedCards).setOnClickListener(this);
        findViewById(R.id.linReviewCards).setOnClickListener(this);

        // Only box study postpones the enter transition. It is started once the first card has
        // been loaded, so the shared transition runs against a filled screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasInitialCards()) {
                postponeEnterTransition();
            }
        }

        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bgActivityTitle));

        // Cards are read off the main thread; the first card appears once the load finishes.
        loadCardsInBackground();

    }

    @Override
    protected void onDestroy() {
        // Closes any dictionary popup first so no window stays attached to the destroyed activity.
        DictionaryLookupListener.dismissPopup();

        if (executor != null) {
            // shutdownNow interrupts a running lookup and discards queued ones; the isFinishing
            // checks inside those tasks stop their UI posts.
            executor.shutdownNow();
        }
        if (cardViewBuilder != null) {
            cardViewBuilder.release();
        }
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening or returning to the study screen removes any pending Anki notification.
        AnkiCardHelper.cancelAnkiNotification(this);
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the current list index is kept; the lists themselves are rebuilt by
        // loadCardsInBackground after recreation.
        outState.putInt("currentPackIndex", currentListIndex);
    }

    private void refreshUi(final boolean fadein) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Resets the screen to the question side for the card, then fills the answer side: either the
     * user's note, followed by optional Oxford entries, or the dictionary entries found for the
     * word, built on the executor.
     */
    private synchronized void showCard(final AnkiCard card) {

        // Stops any pronunciation download started for the previous card.
        OxfordPronounceAudio.cancelDownload();

        hideNextTimeHint();
        // A previous card's lookup is still running; retry every 25 ms on the main looper until it
        // finishes, or give up once the activity is finishing.
        if (isShowingCard) {
            if (!isFinishing()) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCard(card);
                    }
                }, 25);
            }
            return;
        }
        isShowingCard = true;

        if (findViewById(R.id.linTextSample).getVisibility() == View.VISIBLE) {
            // need to close the sample
            openWordSample();
        }
        // In compact mode the options row collapses with an animated transition, and the centre
        // background is expanded to match.
        if (compactMode) {
            AppUtils.beginAnimatedTransition(((ViewGroup) findViewById(R.id.linOptions)));
        }
        AppUtils.setVisibilityAnimated(findViewById(R.id.linOptions), View.GONE, compactMode);
        ((BgBottomHalfOvalRelativeLayout) findViewById(R.id.linCenter)).setExpanded(compactMode, compactMode);

        // The word is cleared and hidden while the views are rebuilt, then shown again once the
        // new text is set.
        wordView.setText("");
        AppUtils.setVisibilityAnimated(findViewById(R.id.textWord), View.INVISIBLE, false);
        placeHolder.setVisibility(compactMode ? View.GONE : View.INVISIBLE);
        meaningSection.setVisibility(compactMode ? View.GONE : View.INVISIBLE);

        // Preference P18 chooses the alternative tap label for one card only; it is then stored as
        // false, so every later card gets the other label.
        if (UserPrefs.getBoolPrefRaw("P18")) {
            tapToViewAnswerView.setText(R.string.anki_tap_to_view_response_fa);
            UserPrefs.setPref("P18", "false");
        } else {
            tapToViewAnswerView.setText(R.string.anki_tap_to_view_response_en);
        }

        AppUtils.setVisibilityAnimated(tapToViewAnswerView, View.VISIBLE, compactMode);
        if (!compactMode) {
            AppUtils.setVisibilityAnimated(tapToViewAnswerNonAnimatedView, View.VISIBLE, true);
        } else {
            tapToViewAnswerNonAnimatedView.setVisibility(View.GONE);
        }

        // The answer buttons are prepared before the answer is revealed, so they are ready when
        // the options row appears.
        showEasingButtons(card);
        wordView.setText(card.getWord());
        // Must run after setText, because the size depends on the length of the new word.
        fitTextSize(wordView);
        // Removes the previous card's note and dictionary views before new ones are added.
        placeHolder.removeAllViews();
        System.gc();

        AppUtils.setVisibilityAnimated(findViewById(R.id.btnShowAnswer), View.VISIBLE, false);
        AppUtils.setVisibilityAnimated(findViewById(R.id.textWord), View.VISIBLE, false);
        if (compactMode) {
            // the initial state is gone, so if we should animate
            AppUtils.beginAnimatedTransition(((ViewGroup) findViewById(R.id.btnShowAnswer)));
        }
        meaningSection.setVisibility(compactMode ? View.GONE : View.INVISIBLE);
        // A non-blank sample is split into the sentence and its meta text; otherwise a fixed "no
        // sample" text is shown. The toggle stays visible either way.
        if (card.getSample() != null && card.getSample().trim().length() > 0) {
            String[] insample = AnkiCardHelper.splitSample(card.getSample());
            sampleView.setText(insample[0]);
            sampleMetaView.setText(insample[1]);
            toggleSampleButton.setVisibility(View.VISIBLE);
        } else {
            sampleView.setText(R.string.no_sample_for_word);
            sampleMetaView.setText("");
            toggleSampleButton.setVisibility(View.VISIBLE);
        }
        // A user note replaces the dictionary lookup as the answer; Oxford entries may be appended
        // below it.
        String meaning = card.getUserNote();
        if (meaning != null && meaning.trim().length() > 0) {
            // note is present
            refreshUi(true);
            final TextView meaningView = new TextViewFa(this);
            meaningView.setTextSize(UserPrefs.getAdjustedTextSize(true));
            meaningView.setTextColor(WordViewBuilder.getPrimaryTextColor(this));
            // Density-scaled padding: at density 2.0 this gives 8 px on the sides and bottom and
            // 16 px on top.
            int padding = (int) ((4 * getResources().getDisplayMetrics().density));
            int paddingTop = (int) ((8 * getResources().getDisplayMetrics().density));
            meaningView.setPadding(padding, paddingTop, padding, padding);
            meaningView.setText(meaning);
            meaningView.setGravity(Gravity.TOP);
            // add pronounce
            cardViewBuilder.addPronounceView(this, card.getWord(),
                    (LinearLayout) placeHolder, true);
            placeHolder.addView(meaningView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // The Oxford entries are loaded in the background only when this preference is on;
            // otherwise the note alone is the answer.
            if (UserPrefs.getBoolPrefRaw("PREFS_SHOW_OXFORD_FOR_ANKI_CUSTOM_MEANING")) {

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        final List<Word> oxfordWords = DicServiceFacade.getInstance()
                                .findOxfordWords(card.getWord());
                        // An empty result skips building views but still clears isShowingCard.
                        if (oxfordWords.size() > 0) {
                            try {
                                for (final Word word : oxfordWords) {
                                    // Stops building views as soon as the activity is finishing,
                                    // so no further views are built or posted.
                                    if (isFinishing()) {
                                        break;
                                    }
                                    final LinearLayout layout = cardViewBuilder.buildWordView(
                                            AnkiStudyActivity.this, word, null, false, false);

                                    // Views are built on the worker thread but added to
                                    // placeHolder on the UI thread, one post per word.
                                    if (!isFinishing()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                placeHolder.addView(layout, new LinearLayout.LayoutParams(
                                                        LayoutParams.FILL_PARENT,
                                                        LayoutParams.WRAP_CONTENT));
                                            }
                                        });

                                    }
                                }
                                // Once all views have been posted, the layout is refreshed and the
                                // scroll view reset to the top so the new card starts at its
                                // beginning.
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            placeHolder.requestLayout();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    findViewById(R.id.scrollview).scrollTo(0, 0);
                                                }
                                            });
                                        }
                                    });
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Clears isShowingCard on the UI thread whether or not building
                                // failed, releasing any showCard call that is waiting to retry.
                                if (!isFinishing()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            isShowingCard = false;
                                        }
                                    });
                                    refreshUi(false);
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isShowingCard = false;
                                }
                            });
                            refreshUi(false);
                        }
                    }
                });

            } else {
                // Nothing was queued, so the card is complete and the flag can be cleared at once.
                isShowingCard = false;
            }
        } else {
            // no note present, let's load data
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    refreshUi(true);
                    // Runs before the try block, so an exception thrown here skips the finally and
                    // leaves isShowingCard set.
                    final List<Word> wordList = DicServiceFacade.getInstance().lookup(card.getWord());
                    try {
                        int i = 0;
                        for (final Word word : wordList) {
                            if (isFinishing()) {
                                break;
                            }
                            // The fourth argument is true only for the first entry in the result
                            // list, tracked by the counter i.
                            final LinearLayout layout = cardViewBuilder.buildWordView(AnkiStudyActivity.this, word, null,
                                    i == 0, false);
                            i++;
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        placeHolder.addView(layout, new LinearLayout.LayoutParams(
                                                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                                    }
                                });

                            }
                        }
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    placeHolder.requestLayout();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            findViewById(R.id.scrollview).scrollTo(0, 0);
                                        }
                                    });
                                }
                            });
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();

                    } finally {
                        // Same release as in the Oxford branch: the flag is cleared on the UI
                        // thread after the last view has been posted.
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isShowingCard = false;
                                }
                            });
                            refreshUi(false);

                        }
                    }
                }
            });
        }

    }

    /**
     * Picks one of three text sizes for the word from its character count and the screen width in
     * pixels.
     */
    private void fitTextSize(TextView view) {

        // calculate text size
        int wordLength = view.getText().length();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A screen at least 100 dp wider than it is tall, on a phone, counts as landscape and
        // always gets the xxlarge size.
        if (screenWidth >= getResources().getDisplayMetrics().heightPixels + AppUtils.dpToPx(100)
                && !AppUtils.isTabletScreen()) {
            // landscape mode
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.fa_xxlarge));
        } else if (wordLength < 10 || (wordLength < 15 && screenWidth >= AppUtils.dpToPx(320)) ||
                (wordLength < 20 && screenWidth >= AppUtils.dpToPx(380)) || (wordLength < 30 && screenWidth >= AppUtils.dpToPx(500))) {
            // short word for the screen width
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.fa_huge));
        } else {
            // Second tier with slightly narrower limits, for the xxxlarge size: a 17-character
            // word on a 350 dp screen fails every huge test but passes the under-20-at-340-dp one.
            // A 25-character word on 360 dp fails both tiers and gets xxlarge.
            if (wordLength < 15 && screenWidth >= AppUtils.dpToPx(300) ||
                    (wordLength < 20 && screenWidth >= AppUtils.dpToPx(340)) || (wordLength < 30 && screenWidth >= AppUtils.dpToPx(480))) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.fa_xxxlarge));
            } else {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.fa_xxlarge));
            }

        }
    }

    /**
     * Hides the again, hard, good, easy and finish buttons, then shows and labels one for each
     * easing AnkiCardHelper.getEasings returns for the card; an easing outside these six cases
     * changes nothing.
     */
    private void showEasingButtons(AnkiCard card) {
        againButton.setVisibility(View.GONE);
        hardButton.setVisibility(View.GONE);
        goodButton.setVisibility(View.GONE);
        easyButton.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        for (Easing easing : AnkiCardHelper.getEasings(card)) {
            if (easing.equals(Easing.RESET)) {
                resetButton.setVisibility(View.VISIBLE);
                resetButton.setText(AnkiCardHelper.describeEasing(card, Easing.RESET));
            }
            else
            if (easing.equals(Easing.AGAIN)) {
                againButton.setVisibility(View.VISIBLE);
                againButton.setText(AnkiCardHelper.describeEasing(card, Easing.AGAIN));
            } else if (easing.equals(Easing.HARD)) {
                hardButton.setText(AnkiCardHelper.describeEasing(card, Easing.HARD));
                hardButton.setVisibility(View.VISIBLE);
            } else if (easing.equals(Easing.GOOD)) {
                goodButton.setText(AnkiCardHelper.describeEasing(card, Easing.GOOD));
                goodButton.setVisibility(View.VISIBLE);
            } else if (easing.equals(Easing.EASY)) {
                easyButton.setText(AnkiCardHelper.describeEasing(card, Easing.EASY));
                easyButton.setVisibility(View.VISIBLE);
            } else if (easing.equals(Easing.FINISH)) {
                finishButton.setText(AnkiCardHelper.describeEasing(card, Easing.FINISH));
                finishButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Read from the intent on every call; getSerializableExtra returns null when no "box" extra
     * was sent.
     */
    public AnkiCardBox getCardBox() {
        return (AnkiCardBox) getIntent().getSerializableExtra("box");
    }


    /**
     * Show empty visual status for finished study actions
     */
    private void showEmptyState() {
        ((BgBottomHalfOvalRelativeLayout) findViewById(R.id.linCenter)).setExpanded(true, compactMode);

        // The transition is started before the visibility changes below so they animate together.
        AppUtils.beginAnimatedTransition(((ViewGroup) findViewById(R.id.linWords)));

        findViewById(R.id.btnShowAnswer).setVisibility(View.GONE);
        findViewById(R.id.linWords).setVisibility(View.VISIBLE);
        // In fixed-set mode the top counters stay hidden, as updateCardPackBackground keeps them.
        if (!hasInitialCards()) {
            findViewById(R.id.linTop).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.linOptions).setVisibility(View.GONE);
        AppUtils.slideInView(this, findViewById(R.id.linEmptyCard), false);
        AppUtils.setVisibilityAnimated(findViewById(R.id.linEmptyCard), View.VISIBLE, true);
        TextView summaryCountView = (TextView) findViewById(R.id.linEmptyCard).findViewById(
                R.id.textSummaryReviewedCount);
        TextView summaryDescView = (TextView) findViewById(R.id.linEmptyCard).findViewById(
                R.id.textSummaryReviewedDesc);
        // After at least one answer the summary counts up from 0 over 600 ms on its own thread;
        // otherwise a "no cards" text and a fixed face are shown.
        if (reviewedCount > 0) {
            // build finished view
            summaryDescView.setText(R.string._cards_reviewed);
            new Thread(new CounterTextAnimator(summaryCountView, 0, reviewedCount, 600)).start();
        } else {
            summaryDescView.setText(R.string.no_cards_to_study);
            summaryCountView.setText("(:");
            TextView textExtraHintEmptyList = (TextView) findViewById(R.id.textExtraHintEmptyList);
            // The extra hint under an empty list is shown only during the first three days after
            // first launch.
            if (AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS * 3) {
                textExtraHintEmptyList.setVisibility(View.GONE);
            } else {
                textExtraHintEmptyList.setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.linEmptyCard).findViewById(R.id.cardSelector).setOnClickListener(this);
        // A fixed set has nothing more to offer, so the screen closes by itself 1.1 s after the
        // summary appears.
        if (hasInitialCards()) {
            // close the activity
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishStudy();
                }
            }, 1100);
        }

    }

    /**
     * Pushes the three list sizes and the progress percent to the top counters; does nothing
     * before loading has assigned cardLists.
     */
    public void updateProgressBar() {
        if (cardLists != null) {
            View topView = findViewById(R.id.linTop);
            long newCount = cardLists[0] != null ? cardLists[0].size() : 0;
            long learnedCount = cardLists[1] != null ? cardLists[1].size() : 0;
            long reviewCount = cardLists[2] != null ? cardLists[2].size() : 0;

            AnkiCardHelper.bindCardCounts(topView, newCount, learnedCount, reviewCount, true,
                    calculateProgressPercent(), false);
        }
    }

    /**
     * Percent of the loaded cards that have left the lists, with integer division: 20 loaded and 7
     * remaining gives 100 - 700 / 20 = 65. It returns -1 when nothing was loaded.
     */
    private Integer calculateProgressPercent() {
        int remainingCardCount = 0;
        for (List<AnkiCard> cardList : cardLists) {
            remainingCardCount += cardList.size();
        }
        if (totalCardCount > 0) {
            return 100 - (remainingCardCount * 100 / totalCardCount);
        }

        return -1;
    }

    /**
     * Returns a fresh copy of the head of the current list from its store. When that list is empty
     * it moves the index on and returns the first non-empty list's head, or null when all lists
     * are empty.
     */
    private AnkiCard pickNextCard() {
        try {
            if (cardLists[currentListIndex].size() > 0) {
                return AnkiCardRouter.getCard(cardLists[currentListIndex].get(0).getId(),
                        AnkiCardRouter.isOwnCard(cardLists[currentListIndex].get(0)));
            } else {
                // Tries at most cardLists.length lists, starting with the next one and ending back
                // at the current index; for example, with list 2 empty and list 0 holding cards,
                // the index becomes 0 on the first pass.
                int counter = cardLists.length;
                while (--counter >= 0) {
                    currentListIndex = (currentListIndex + 1) % cardLists.length;
                    // Called on every move so the highlighted tile and background follow the list
                    // actually in use.
                    updateCardPackBackground();
                    if (cardLists[currentListIndex].size() > 0) {
                        return AnkiCardRouter.getCard(cardLists[currentListIndex].get(0)
                                .getId(), AnkiCardRouter.isOwnCard(cardLists[currentListIndex].get(0)));
                    }
                }
            }
        } finally {
            // The counters are refreshed on every pick, including the final one that finds
            // nothing.
            updateProgressBar();
        }
        return null;
    }

    /**
     * Drops the answered card from its list and shows the next one, or the summary when none is
     * left; everything runs on the UI thread because pickNextCard changes views.
     */
    public void loadNextCard() {
        hideNextTimeHint();
        // load next card
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal needs a shown card and loaded lists; on the first call currentCard is
                // still null, so nothing is removed.
                if (currentCard != null && cardLists != null && cardLists.length >= 3) {
                    // remove the old card
                    cardLists[currentListIndex].remove(currentCard);
                }
                currentCard = pickNextCard();
                if (currentCard == null) {
                    // no more cards
                    showEmptyState();
                } else {
                    // These listeners are set only once a card exists, so delete, sample and
                    // show-answer clicks cannot act on a null card before the first pick.
                    findViewById(R.id.btnDelete).setOnClickListener(AnkiStudyActivity.this);
                    findViewById(R.id.btnToggleSample).setOnClickListener(AnkiStudyActivity.this);
                    findViewById(R.id.btnShowAnswer).setOnClickListener(AnkiStudyActivity.this);
                    findViewById(R.id.linOptions).setOnClickListener(AnkiStudyActivity.this);
                    AppUtils.setVisibilityAnimated(findViewById(R.id.linWords), View.VISIBLE, false);
                    AppUtils.setVisibilityAnimated(findViewById(R.id.linEmptyCard), View.GONE, false);
                    showCard(currentCard);
                    // Hides the loading spinner shown by loadCardsInBackground once a card is on
                    // screen.
                    setProgressVisible(false);
                }
            }
        });
    }

    /**
     * Closes the study screen: fixed sets slide out downward; box study on Lollipop and later
     * plays the return transition when the top counters are visible.
     */
    public void finishStudy() {
        // Repeated calls within two seconds of the last accepted one are ignored, so a double tap
        // or the auto-finish after a manual exit does not finish twice.
        if (AppUtils.millisSince(lastExitTime) < DateUtils.SECOND_IN_MILLIS * 2) {
            // avoid multi touch
            return;
        }
        lastExitTime = System.currentTimeMillis();
        if (hasInitialCards()) {
            finish();
            overridePendingTransition(0, R.anim.slide_out_down);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The shared-element return runs only when the counters are on screen;
                // resetCardBackgrounds first restores their normal look.
                if (findViewById(R.id.linTop).getVisibility() == View.VISIBLE) {
                    resetCardBackgrounds();
                    finishAfterTransition();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * After 20 ms, restores the rounded backgrounds of the three tiles and binds -1 counts to the
     * top view, undoing the per-list highlighting before the return transition.
     */
    private void resetCardBackgrounds() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.linNewCards).setBackgroundResource(R.drawable.selector_cardview_rounded);
                findViewById(R.id.linLearnedCards).setBackgroundResource(R.drawable.selector_cardview_rounded);
                findViewById(R.id.linReviewCards).setBackgroundResource(R.drawable.selector_cardview_rounded);
                AnkiCardHelper.bindCardCounts(findViewById(R.id.linTop), -1, -1, -1, false, -1, true);
            }
        }, 20);

    }

    /**
     * Highlights the tile of the current list and tints the screen background with that list's
     * colour; with no cards loaded, only the neutral tile backgrounds are set.
     */
    private void updateCardPackBackground() {
        hideNextTimeHint();
        if (hasInitialCards()) {
            findViewById(R.id.linTop).setVisibility(View.GONE);
        }
        BgBottomHalfOvalRelativeLayout linCenter = (BgBottomHalfOvalRelativeLayout) findViewById(R.id.linCenter);
        findViewById(R.id.linNewCards).setBackgroundResource(R.drawable.selector_cardview_bubble_corner_less);
        findViewById(R.id.linLearnedCards).setBackgroundResource(R.drawable.selector_cardview_bubble_corner_less);
        findViewById(R.id.linReviewCards).setBackgroundResource(R.drawable.selector_cardview_bubble_corner_less);
        int bgColor = 0;
        // Also guards against cardLists still being null when this runs before loading has
        // finished.
        boolean cardsExistInList = cardLists != null
                && cardLists[0].size() + cardLists[1].size() + cardLists[2].size() > 0;

        if (cardsExistInList) {
            if (currentListIndex == 0) {
                findViewById(R.id.linNewCards).setBackgroundResource(R.drawable.bg_light_rounded);
            } else if (currentListIndex == 1) {
                findViewById(R.id.linLearnedCards).setBackgroundResource(R.drawable.bg_light_rounded);
            } else if (currentListIndex == 2) {
                findViewById(R.id.linReviewCards).setBackgroundResource(R.drawable.bg_light_rounded);
            }
        }

        if (cardsExistInList) {
            if (currentListIndex == 0) {
                bgColor = getResources().getColor(R.color.anki_bg_theme_new_cards_paler);
            } else if (currentListIndex == 1) {
                bgColor = getResources().getColor(R.color.anki_bg_theme_restudy_paler);
            } else if (currentListIndex == 2) {
                bgColor = getResources().getColor(R.color.anki_bg_theme_review_paler);
            }
        }

        // The root fades to the new colour when it already has a plain colour background; any
        // other background is replaced without fading after 500 ms.
        if (cardsExistInList) {
            linCenter.setColor(getResources().getColor(R.color.bgActivityTitle));
            View linAnkiStudyCommonRootWithBg = findViewById(R.id.linAnkiStudyCommonRootWithBg);
            AppUtils.fadeInViewDefault(linAnkiStudyCommonRootWithBg, bgColor);
            final ViewGroup root = ((ViewGroup) findViewById(R.id.myRoot));
            final int rootColor = bgColor;
            if (root.getBackground() instanceof ColorDrawable) {
                AppUtils.fadeInViewDefault(root, bgColor);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        root.setBackgroundColor(rootColor);
                    }
                }, 500);
            }

        }
    }

    /**
     * Each answer button increments reviewedCount, records its easing for the current card through
     * AnkiCardRouter in that card's own store, then loads the next card. Tiles switch lists, and
     * the word toggles between question and answer.
     */
    @Override
    public void onClick(final View v) {
        // Exceptions thrown in any branch are caught and printed here instead of propagating out
        // of the click handler.
        try {
            if (v.getId() == R.id.btnEditCard) {
                editCard();

            } else if (v.getId() == R.id.btnDelete) {
                confirmDeleteCard();

            } else if (v.getId() == R.id.textHintSpecifyNextTimeForReview) {
                hideNextTimeHint();

            } else if (v.getId() == R.id.btnToggleSample) {
                openWordSample();

            } else if (v.getId() == R.id.btnShowAnswer) {
                showAnswer();

            } else if (v.getId() == R.id.btnReset) {
                // The first reset asks for confirmation once and clears the preference; here the
                // reset is applied only in the dialog's dismiss callback, and later resets are
                // applied at once.
                if (UserPrefs.getBoolPrefRaw("ASK_RESET_CARD")) {
                    UserPrefs.setPref("ASK_RESET_CARD", "false");
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.card_will_be_reset),
                            getString(R.string.ok), getString(R.string.cancel),
                            new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reviewedCount += 1;
                                    AnkiCardRouter.reviewCard(currentCard, Easing.RESET, AnkiCardRouter.isOwnCard(currentCard));
                                    loadNextCard();
                                }
                            }, null);
                } else {
                    reviewedCount += 1;
                    AnkiCardRouter.reviewCard(currentCard, Easing.RESET, AnkiCardRouter.isOwnCard(currentCard));
                    loadNextCard();
                }

            } else if (v.getId() == R.id.btnAgain) {
                reviewedCount += 1;
                AnkiCardRouter.reviewCard(currentCard, Easing.AGAIN, AnkiCardRouter.isOwnCard(currentCard));
                loadNextCard();

            } else if (v.getId() == R.id.btnHard) {
                reviewedCount += 1;
                AnkiCardRouter.reviewCard(currentCard, Easing.HARD, AnkiCardRouter.isOwnCard(currentCard));
                loadNextCard();

            } else if (v.getId() == R.id.btnGood) {
                reviewedCount += 1;
                AnkiCardRouter.reviewCard(currentCard, Easing.GOOD, AnkiCardRouter.isOwnCard(currentCard));
                loadNextCard();

            } else if (v.getId() == R.id.btnEasy) {
                reviewedCount += 1;
                AnkiCardRouter.reviewCard(currentCard, Easing.EASY, AnkiCardRouter.isOwnCard(currentCard));
                loadNextCard();

            } else if (v.getId() == R.id.btnFinishCard) {
                reviewedCount += 1;
                AnkiCardRouter.reviewCard(currentCard, Easing.FINISH, AnkiCardRouter.isOwnCard(currentCard));
                loadNextCard();

            } else if (v.getId() == R.id.linNewCards) {
                // A tile switches lists only when it is not already current and its list has
                // cards; the card on screen is then removed from the newly chosen list by
                // loadNextCard.
                if (currentListIndex != 0) {
                    if (cardLists[0].size() > 0) {
                        currentListIndex = 0;
                        updateCardPackBackground();
                        loadNextCard();
                    }
                }

            } else if (v.getId() == R.id.linLearnedCards) {
                if (currentListIndex != 1) {
                    if (cardLists[1].size() > 0) {
                        currentListIndex = 1;
                        updateCardPackBackground();
                        loadNextCard();
                    }
                }

            } else if (v.getId() == R.id.linReviewCards) {
                if (currentListIndex != 2) {
                    if (cardLists[2].size() > 0) {
                        currentListIndex = 2;
                        updateCardPackBackground();
                        loadNextCard();
                    }
                }

            } else if (v.getId() == R.id.linEmptyCard || v.getId() == R.id.cardSelector) {
                finishStudy();

            } else if (v.getId() == R.id.textWord) {
                // While the options are shown, tapping the word redraws the question side;
                // otherwise it reveals the answer.
                if (isOptionsVisible()) {
                    showCard(currentCard);
                } else {
                    showAnswer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the answer side and, after 100 ms, shows the options in compact mode plus at most
     * one first-use hint; the word is spoken when auto-pronounce is on.
     */
    private void showAnswer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.setVisibilityAnimated(placeHolder, View.VISIBLE, false);
                AppUtils.setVisibilityAnimated(tapToViewAnswerView, View.INVISIBLE, false);
                AppUtils.setVisibilityAnimated(tapToViewAnswerNonAnimatedView, View.INVISIBLE, false);
                BgBottomHalfOvalRelativeLayout linCenter = (BgBottomHalfOvalRelativeLayout) findViewById(R.id.linCenter);
                // The centre background collapses when the answer is shown.
                linCenter.setExpanded(false, compactMode);
                AppUtils.setVisibilityAnimated(findViewById(R.id.btnShowAnswer), View.VISIBLE, false);
                if (compactMode) {
                    AppUtils.beginAnimatedTransition(((ViewGroup) findViewById(R.id.btnShowAnswer)));
                }
                meaningSection.setVisibility(View.VISIBLE);
                if (!compactMode) {
                    AppUtils.setVisibilityAnimated(findViewById(R.id.linOptions), View.VISIBLE, compactMode);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (compactMode) {
                            AppUtils.beginAnimatedTransition((ViewGroup) findViewById(R.id.linOptions));
                            AppUtils.setVisibilityAnimated(findViewById(R.id.linOptions), View.VISIBLE, compactMode);
                        }
                        // show a hint to allow user to specifiy next time
                        if (UserPrefs.getBoolPrefRaw("P14")) {
                            // The next-time hint appears only once, while preference P14 is still
                            // true, and slides out by itself after six seconds unless hidden
                            // earlier.
                            UserPrefs.setPref("P14", "false");
                            AppUtils.slideInView(AnkiStudyActivity.this, findViewById(R.id.textHintSpecifyNextTimeForReview),
                                    false);
                            handler.postDelayed(hideHintRunnable, DateUtils.SECOND_IN_MILLIS * 6);
                        } else if (UserPrefs
                                .getBoolPrefRaw("PREFS_HINT_AUTO_PRONOUNCE_IS_ACTIVE")
                                && !UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                            // show hint
                            UserPrefs.setPref("PREFS_HINT_AUTO_PRONOUNCE_IS_ACTIVE",
                                    "false");
                            // Shown once while auto-pronounce is on; the dialog's cancel callback
                            // opens the Anki settings dialog, and its dismiss callback does
                            // nothing.
                            DialogHelper.showConfirmDialog(AnkiStudyActivity.this, null,
                                    getString(R.string.hint_auto_pronounce_is_active),
                                    getString(R.string.ok),
                                    getString(R.string.settings), new OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                        }
                                    }, new OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface Dialog) {
                                            AnkiCardHelper.showAnkiSettingsDialog(AnkiStudyActivity.this, null);
                                        }
                                    });
                        }
                    }
                }, 100);
                // The word is read when the answer is shown, so speech matches the card on screen.
                final String word = currentCard.getWord();
                if (!UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ttsService.speak(word, word, false);
                        }
                    });

                }

            }
        });

    }

    /**
     * Slides the hint out only if it is still visible and the activity is not finishing, so
     * running it twice is harmless.
     */
    Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && findViewById(R.id.textHintSpecifyNextTimeForReview).getVisibility() == View.VISIBLE) {
                AppUtils.slideOutView(AnkiStudyActivity.this, findViewById(R.id.textHintSpecifyNextTimeForReview),
                        true, View.GONE);
            }
        }
    };

    /**
     * Called when a card changes so the hint does not stay over the next card: the pending delayed
     * hide is cancelled and run at once.
     */
    private void hideNextTimeHint() {
        if (findViewById(R.id.textHintSpecifyNextTimeForReview).getVisibility() == View.VISIBLE) {
            // hide at once instead of waiting for the delayed hide
            handler.removeCallbacks(hideHintRunnable);
            hideHintRunnable.run();
        }
    }

    /**
     * The options row being visible is what marks the answer side as showing.
     */
    private boolean isOptionsVisible() {
        return findViewById(R.id.linOptions).getVisibility() == View.VISIBLE;
    }

    /**
     * Deletes the current card after confirmation, clears its sync cache by word and moves on to
     * the next card.
     */
    private void confirmDeleteCard() {
            DialogHelper.showConfirmDialog(this, getString(R.string.delete),
                    getString(R.string.ask_delete_leitner_word), getString(R.string.delete),
                    getString(R.string.cancel), new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (currentCard == null) {
                                // clicked delete more than once
                                return;
                            }
                            // The card is deleted from the store AnkiCardRouter picks for it;
                            // loadNextCard then removes it from the session list as well.
                            AnkiCardRouter.deleteCard(currentCard.getId(), AnkiCardRouter.isOwnCard(currentCard));
                            SyncClient.deleteAnkiCache(currentCard.getWord());
                            loadNextCard();
                        }
                    }, null);
    }

    /**
     * Opens the edit dialog for the card on screen and redraws it after the edit is saved, so a
     * changed note or sample shows at once.
     */
    private void editCard() {
        if (currentCard != null) {
            AnkiCardHelper.showEditCardDialog(this, currentCard, null, new DialogHelper.ReportCallback() {

                @Override
                public void onSent() {
                    showCard(currentCard);
                }

                @Override
                public void onCancelled() {

                }
            });
        }
    }

    /**
     * Safe to call from the worker thread, since the visibility change is posted to the UI thread;
     * nothing happens once the activity is finishing.
     */
    private void setProgressVisible(final boolean visible) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(
                            visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Closes the overlay and any dictionary popup when the configuration changes, so they are not
     * left sized for the old one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DictionaryLookupListener.dismissPopup();
        if (OverlayHelper.isRunning()) {
            OverlayHelper.dismissNow();
        }
        if (DictionaryLookupListener.isPopupShowing()) {
            DictionaryLookupListener.dismissPopup();
        }
    }

    /**
     * Back first closes the overlay, then the dictionary popup, then the sample, then returns from
     * answer to question; only when none apply does it leave the session.
     */
    @Override
    public void onBackPressed() {
        if (OverlayHelper.isRunning()) {
            OverlayHelper.dismissNow();
            return;
        }

        if (DictionaryLookupListener.isPopupShowing()) {
            DictionaryLookupListener.dismissPopup();
            return;
        }

        if (findViewById(R.id.linTextSample).getVisibility() == View.VISIBLE) {
            openWordSample();
            return;
        }

        if (isOptionsVisible()) {
            if (currentCard != null) {
                showCard(currentCard);
                return;
            }
        }
        OxfordPronounceAudio.cancelDownload();
        finishStudy();
    }

    /**
     * Shows the current card's sample in its own activity, sliding it in from the bottom.
     */
    private void openWordSample() {
        Intent intent = new Intent(this, AnkiWordSampleActivity.class);
        intent.putExtra("ankiCard", currentCard);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, 0);
    }

    /**
     * True only in fixed-set mode, where initialCards was built from the intent, even if that list
     * is empty.
     */
    protected boolean hasInitialCards() {
        return initialCards != null;
    }

    /**
     * On the worker thread: builds the three lists, picks the starting list and counts the total,
     * then shows the first card on the UI thread.
     */
    private void loadCardsInBackground() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The earliest due date seen so far; the list whose head is due first becomes
                // current.
                long earliestDueDate = Long.MAX_VALUE;
                setProgressVisible(true);

                List<AnkiCard>[] tempAllCards = null;

                // A fixed set is sorted by card type: 0 goes to list 0, 1 to list 1, and 2 or 3 to
                // list 2; any other type is left out of the session.
                if (hasInitialCards()) {
                    // sort the given cards by their stage
                    tempAllCards = new List[]{new ArrayList<AnkiCard>(), new ArrayList<AnkiCard>(), new ArrayList<AnkiCard>()};
                    cardLists = new List[3];
                    cardLists[0] = new ArrayList<AnkiCard>();
                    cardLists[1] = new ArrayList<AnkiCard>();
                    cardLists[2] = new ArrayList<AnkiCard>();

                    for (AnkiCard card : initialCards) {
                        if (card.getType().shortValue() == 0) {
                            tempAllCards[0].add(card);
                            cardLists[0].add(card);
                        } else if (card.getType().shortValue() == 1) {
                            tempAllCards[1].add(card);
                            cardLists[1].add(card);
                        } else if (card.getType().shortValue() == 2 || card.getType().shortValue() == 3) {
                            tempAllCards[2].add(card);
                            cardLists[2].add(card);
                        }
                    }
                } else {
                    // Without randomisation the box is read twice: the legacy stage query only
                    // decides the starting list, while getCardsByStage fills the lists that are
                    // studied.
                    if (randomCount < 0) {
                        tempAllCards = AnkiCardHelper.getCardsByStageLegacy(getCardBox(), dueDateForCards);
                        cardLists = AnkiCardHelper.getCardsByStage(getCardBox(), dueDateForCards);
                    } else {
                        // randomize is activated, let's minimize our range to as
                        // little as possible
                        cardLists = AnkiCardHelper.getCardsByStage(getCardBox(), Long.MAX_VALUE);

                        // In random mode all cards of the box are loaded regardless of due date,
                        // then trimmed at random down to randomCount.
                        int totalCount = cardLists[0].size() + cardLists[1].size()
                                + cardLists[2].size();
                        // Automatic size is a third of the box, kept between 10 and 20: 45 cards
                        // give 15, 90 give 20, 12 give 10.
                        if (randomCount == 0) {
                            randomCount = Math.max(10, totalCount / 3);
                            randomCount = Math.min(20, randomCount);
                        }
                        // When randomCount is at least the total, this is zero or negative and
                        // nothing is removed.
                        int removeCount = totalCount - randomCount;
                        Random random = new Random(System.currentTimeMillis());

                        // Each pass removes one random card from a random list. At most totalCount
                        // removals are made, so a non-empty list always remains for the while loop
                        // to reach.
                        for (int i = 0; i < removeCount; i++) {
                            int listnumber = random.nextInt(3);
                            // An empty list is skipped by moving to the next index modulo 3.
                            while (cardLists[listnumber].size() == 0) {
                                listnumber += 1;
                                listnumber %= 3;
                            }
                            int randomIndex = random.nextInt(cardLists[listnumber].size());
                            cardLists[listnumber].remove(randomIndex);
                        }
                        // Each list is shuffled so the kept cards come in random order.
                        Collections.shuffle(cardLists[0]);
                        Collections.shuffle(cardLists[1]);
                        Collections.shuffle(cardLists[2]);
                        // The starting list is random and may be empty; pickNextCard then moves on
                        // to the next non-empty one.
                        currentListIndex = random.nextInt(3);

                    }
                }
                // Starts at list 0 and moves only on a strictly earlier head: new due at 100 and
                // learned due at 50 selects list 1; on a tie the lower index wins.
                if (currentListIndex == -1) {
                    currentListIndex = 0;
                    for (int i = 0; i < tempAllCards.length; i++) {
                        if (tempAllCards[i].size() > 0
                                && tempAllCards[i].get(0).getDueDate() < earliestDueDate) {
                            currentListIndex = i;
                            earliestDueDate = tempAllCards[i].get(0).getDueDate();
                        }
                    }
                }

                // Counted after any random trimming, so the progress covers only cards that are
                // actually in the session.
                totalCardCount = 0;
                for (int i = 0; i < cardLists.length; i++) {
                    totalCardCount += cardLists[i].size();
                }

                // Tile and background updates are posted to the UI thread because this code runs
                // on the executor.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCardPackBackground();
                    }
                });

                System.gc();
                // The first card is loaded only if the activity is still alive after the slow
                // load.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadNextCard();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (!hasInitialCards()) {
                                    startPostponedEnterTransition();
                                }
                            }
                            // The tutorial hints are shown only in box study and only when there
                            // is at least one card.
                            int totalListSize = cardLists[0].size() + cardLists[1].size()
                                    + cardLists[2].size();
                            if (totalListSize > 0 && !hasInitialCards()) {
                                showShowcaseHints();
                            }
                        }
                    });
                }
                // Runs before the posted loadNextCard executes, hiding the spinner even if no card
                // is shown.
                setProgressVisible(false);
            }
        });

    }

    /**
     * show introduction hints for the user
     */
    private void showShowcaseHints() {
        // Waits 700 ms so the counters are laid out before the tutorial points at them, and skips
        // if the activity is finishing; the helper gets the preference key under which it records
        // the showcase.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                ShowcaseHelper.showShowcase(AnkiStudyActivity.this,
                        new int[]{R.id.textNewCardsCount, R.id.textLeanredCardsCount,
                                R.id.textReviewCardsCount},
                        new int[]{R.string.empty_string, R.string.empty_string,
                                R.string.empty_string},
                        new int[]{R.string.st_anki_digit_new_cards, R.string.st_anki_digit_learn_cards,
                                R.string.st_anki_digit_review_cards},
                        "MShowcaseHelper.p2");
            }
        }, 700);
    }
}
