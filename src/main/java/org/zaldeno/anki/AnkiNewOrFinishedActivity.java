/*
 * Shows one box's Anki cards of a single list kind as swipeable pages, with a header above them
 * for the word, its position and the controls to step through, delete, reset, edit, sample and
 * auto-play the cards. The "box" and "type" intent extras feed queryCards on a worker thread, and
 * the result is stored in the shared cards list. The pager adapter reads that list live for its
 * count and pages. Every page change runs showCard and scheduleAutoPlay. Code that removes or
 * clears cards must then call refreshView and initPager, or notify the adapter, so that the pager
 * matches the list.
 */
package org.zaldeno.anki;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.fragment.AnkiCardFragment;
import org.zaldeno.ebookpal.fragment.LazyWordListFragment;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.OverlayHelper;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.WordViewBuilder;

public class AnkiNewOrFinishedActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Posts and cancels autoAdvanceRunnable; it is created before super.onCreate so it exists
     * before any view work.
     */
    private Handler handler;
    /**
     * scheduleAutoPlay only cancels this animator when it is non-null.
     */
    private ObjectAnimator pageAnimator;
    /**
     * Flipped only by toggleAutoPlay; most click handlers call toggleAutoPlay first when it is
     * true, so a manual action stops auto-play.
     */
    private boolean autoPlaying = false;
    private ViewPager cardPager;
    private TextView pageProgressView;
    private TextView nextReviewView;
    private TextView wordView;
    /**
     * Time of the last accepted finishWithReveal call; another call within 2000 ms of it is
     * ignored.
     */
    private long lastClickTime;
    /**
     * Backing list for the pager adapter, assigned on a worker thread in loadCards and then read
     * and mutated on the UI thread.
     */
    private List<AnkiCard> cards;
    /**
     * Single worker thread used by deleteCurrentCard; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Read from the "type" extra (default 0); selects the query in queryCards, and the value 3
     * also shows the more-actions button.
     */
    private short listType;
    /**
     * Same view as btnToggleSample; showCard makes it visible for each shown card.
     */
    private View toggleSampleButton;
    private WordViewBuilder lifecycleHelper;
    /**
     * Speaks the current card's word in showCard unless the auto-pronounce preference is "0".
     */
    protected TtsService ttsService;

    /**
     * The dismiss listener passed for the positive reset button removes the current card from this
     * list, reloads its stored copy, sets type 1 and saves it. For example, resetting item 2 of 5
     * leaves 4 cards, and the pager reopens at position 2, which now holds the following card.
     */
    private void showResetDialog() {
        DialogHelper.showConfirmDialog(this, null, getString(R.string.card_will_be_reset), getString(R.string.reset_card), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int pos = cardPager.getCurrentItem();
                try {
                    // The card leaves the list before the store calls, so it stays removed even if
                    // the reload or update throws; the catch still lets the view refresh below
                    // run.
                    AnkiCard card = cards.remove(pos);
                    boolean own = AnkiCardRouter.isOwnCard(card);
                    // Reloading by id makes the update write over the stored state rather than
                    // over the list's possibly older copy.
                    card = AnkiCardRouter.getCard(card.getId(), own);
                    card.setType((short) 1);
                    AnkiCardRouter.updateCard(card, AnkiCardRouter.isOwnCard(card));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // refreshView runs first so that an emptied list hides the pager and controls;
                // initPager runs only with cards left, since showCard indexes into the list.
                refreshView();
                // When the last item was removed, pos equals the new size, and ViewPager clamps
                // setCurrentItem to the last page.
                if (cards.size() > 0)
                    initPager(pos);
            }
        }, null);

    }

    /**
     * Submits to the executor only to post straight back to the UI thread, so the removal, the
     * store delete and the sync cache removal for the word all run on the UI thread.
     */
    private void deleteCurrentCard() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The position is read when the UI runnable runs, not when the dialog
                        // closed.
                        int cur = cardPager.getCurrentItem();
                        try {
                            AnkiCard card = cards.remove(cur);
                            AnkiCardRouter.deleteCard(card.getId(), AnkiCardRouter.isOwnCard(card));
                            SyncClient.deleteAnkiCache(card.getWord());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Same refresh-then-reinit order as in showResetDialog, for the same
                        // reason.
                        refreshView();
                        if (cards.size() > 0)
                            initPager(cur);

                    }
                });

            }
        });
    }

    /**
     * Uses listCards rather than findCards, so the picker dialog can hold a different list than
     * the pager; selections are mapped back by indexOfCard.
     */
    private List<AnkiCard> getCurrentCards() {
        return queryCards(true);
    }

    /**
     * Confirming runs deleteCurrentCard.
     */
    private void showDeleteDialog() {
        DialogHelper.showConfirmDialog(this, getString(R.string.delete), getString(R.string.ask_delete_leitner_word), getString(R.string.delete), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deleteCurrentCard();
            }
        }, null);
    }

    /**
     * Queries on a new thread and then, on the UI thread, fills the view, opens page 0 and hides
     * the progress spinner. The isFinishing check skips the UI work if the activity is already
     * closing. A "selectedCard" extra is removed after it is read, so the jump to that card
     * happens once.
     */
    private void loadCards() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cards = queryCards(false);
                if (isFinishing()) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                        initPager(0);
                        setProgressVisible(false);

                        if (getIntent().hasExtra("selectedCard")) {
                            final AnkiCard selectedCard = (AnkiCard) getIntent().getSerializableExtra("selectedCard");

                            getIntent().removeExtra("selectedCard");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // indexOfCard returns -1 when the card is not in this list,
                                    // and the pager then stays on page 0.
                                    int i = AnkiCardHelper.indexOfCard(selectedCard, cards);
                                    if (i == -1) return;
                                    cardPager.setCurrentItem(i);
                                }
                            }, 20);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Switches the screen between the empty state and the card state. An empty list clears the
     * header, hides every control and the pager, drops the pager's bottom padding and slides in
     * the empty-card panel. A non-empty list re-shows and rewires the controls.
     */
    private void refreshView() {
        try {

            // With preference "P20" true, linBottomNav is shown, btnPrev and btnNext are left
            // hidden, and the pager gets 41 dp of bottom padding.
            boolean bottomNavShown = UserPrefs.getBoolPrefRaw("P20");

            if (cards.size() == 0) {
                wordView.setText("");
                nextReviewView.setText("");
                wordView.setVisibility(View.INVISIBLE);
                pageProgressView.setVisibility(View.GONE);
                findViewById(R.id.btnPrev).setVisibility(View.GONE);
                findViewById(R.id.btnNext).setVisibility(View.GONE);
                findViewById(R.id.btnDelete).setVisibility(View.GONE);
                findViewById(R.id.btnToggleSample).setVisibility(View.GONE);
                findViewById(R.id.btnResetCard).setVisibility(View.GONE);
                cardPager.setVisibility(View.GONE);
                findViewById(R.id.linBottomNav).setVisibility(View.GONE);
                cardPager.setPadding(cardPager.getPaddingLeft(), cardPager.getPaddingTop(), cardPager.getPaddingRight(), 0);

                setupEmptyCardView();
                // With list type 3 the more-actions button is tied to whether cards exist: hidden
                // here and shown with a click listener in the branch below.
                if (this.listType == 3)
                    findViewById(R.id.btnMore).setVisibility(View.GONE);

            } else {

                if (!bottomNavShown) {
                    findViewById(R.id.btnPrev).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                findViewById(R.id.btnToggleSample).setVisibility(View.VISIBLE);
                pageProgressView.setVisibility(View.VISIBLE);
                findViewById(R.id.btnPrev).setOnClickListener(this);
                findViewById(R.id.btnNext).setOnClickListener(this);
                findViewById(R.id.btnDelete).setOnClickListener(this);
                findViewById(R.id.btnToggleSample).setOnClickListener(this);
                findViewById(R.id.linWords).setVisibility(View.VISIBLE);
                findViewById(R.id.linEmptyCard).setVisibility(View.GONE);
                findViewById(R.id.linBottomNav).setVisibility(bottomNavShown ? View.VISIBLE : View.GONE);
                cardPager.setPadding(cardPager.getPaddingLeft(), cardPager.getPaddingTop(), cardPager.getPaddingRight(), bottomNavShown ? AppUtils.dpToPx(41.0f) : 0);
                if (this.listType == 3) {
                    findViewById(R.id.btnMore).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnMore).setOnClickListener(this);
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Any Throwable is logged and reported wrapped in ImpException3 instead of crashing
            // the screen.
            SyncClient.reportException(new ImpException3("refresh() anki neworfinished ", e));
        }
    }

    /**
     * Runs on every page change and on each toggle. Removing the pending advance first keeps at
     * most one queued, so a manual page change restarts the countdown. For example, with "P21" set
     * to 5, the next advance fires 5000 ms after the page was shown. The screen is kept on only
     * while playing.
     */
    private void scheduleAutoPlay() {
        handler.removeCallbacks(autoAdvanceRunnable);
        if (pageAnimator != null) pageAnimator.cancel();
        findViewById(R.id.progressNavBottom).setVisibility(View.GONE);
        if (autoPlaying) {

            // Keep the screen on while auto-playing
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // "P21" is read as seconds and converted to milliseconds.
            int play_interval_adjusted = UserPrefs.getIntPref("P21") * 1000;
            handler.postDelayed(autoAdvanceRunnable, play_interval_adjusted);

            long co = System.currentTimeMillis();

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    private void setupEmptyCardView() {
        AppUtils.slideInView(this, findViewById(R.id.linEmptyCard), false);
        // Tapping the empty panel's card selector reaches onClick, which leaves the activity
        // through finishWithReveal.
        findViewById(R.id.linEmptyCard).findViewById(R.id.cardSelector).setOnClickListener(this);

    }

    /**
     * Refuses to start with 0 or 1 cards and shows a toast, but stopping is always allowed.
     * Otherwise it flips the state, swaps the play and pause icon, and reschedules.
     */
    private void toggleAutoPlay() {
        if (cards.size() < 2 && !autoPlaying) {
            Toast.makeText(this, R.string.too_few_cards, Toast.LENGTH_SHORT).show();
            return;
        }
        autoPlaying = !autoPlaying;
        ((ImageButton) (findViewById(R.id.btnStartPlayAnkiCards))).setImageResource(autoPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow_white);
        scheduleAutoPlay();
    }

    /**
     * Sends a freshly loaded copy of the current card as the "ankiCard" extra and slides the
     * sample screen in from the bottom.
     */
    private void openWordSample() {
        final int pos = cardPager.getCurrentItem();
        AnkiCard card = cards.get(pos);
        boolean own = AnkiCardRouter.isOwnCard(card);
        card = AnkiCardRouter.getCard(card.getId(), own);
        Intent intent = new Intent(this, AnkiWordSampleActivity.class);
        intent.putExtra("ankiCard", card);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_down);
    }

    /**
     * queryCards uses this box's title and isOwnBox result for every query.
     */
    public AnkiCardBox getCardBox() {
        return (AnkiCardBox) getIntent().getSerializableExtra("box");
    }

    /**
     * Wraps around at the end. For example, with 3 cards, index 2 goes back to 0.
     */
    public void showNextCard() {
        if (cards.size() > 0) {
            int cur = cardPager.getCurrentItem();
            if (cur < cardPager.getAdapter().getCount() - 1) {
                cardPager.setCurrentItem(cur + 1);
            } else {
                cardPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Does not wrap: at index 0 nothing happens.
     */
    public void showPreviousCard() {
        int cur = cardPager.getCurrentItem();
        if (cur > 0) {
            cardPager.setCurrentItem(cur - 1);
        }
    }

    /**
     * Ignores calls within 2000 ms of the last accepted one. Before Lollipop, or without a
     * "revealX" extra, it just finishes. Otherwise it builds a 400 ms circular animation on
     * linTop's parent that shrinks from 1.1 times the larger side to 0 at the launch point. The
     * animation's end listener hides the view, and the activity finishes with a fade_out
     * transition.
     */
    protected void finishWithReveal() {

        if (AppUtils.millisSince(this.lastClickTime) < 2000)
            return;

        lastClickTime = System.currentTimeMillis();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                || !getIntent().hasExtra("revealX")) {
            finish();
            return;
        }

        final int x = getIntent().getIntExtra("revealX", 0);
        final int y = getIntent().getIntExtra("revealY", 0);
        getIntent().getIntExtra("revealWidthStart", 0);

        // The animated view is linTop's parent, so the circle shrinks over the whole container
        // rather than only the header.
        final View revealTarget = (View) findViewById(R.id.linTop).getParent();

        // For a 1080×1920 container the starting radius is 1.1 × 1920 = 2112 px.
        Animator anim = ViewAnimationUtils.createCircularReveal(revealTarget, x,
                y,
                (float) (1.1 * Math.max(revealTarget.getWidth(), revealTarget.getHeight())),
                0f);

        anim.setDuration(400);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                revealTarget.setVisibility(View.INVISIBLE);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Each press first closes a running overlay, then an open dictionary popup, consuming the
     * press each time. Only when neither is showing does it cancel the Oxford audio download and
     * leave.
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

        OxfordPronounceAudio.cancelDownload();
        finishWithReveal();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until initPager has set the adapter, that is, until the cards have
        // loaded once.
        if (cardPager.getAdapter() == null) return;

        if (v.getId() == R.id.btnResetCard) {
            if (autoPlaying)
                toggleAutoPlay();
            showResetDialog();
        } else if (v.getId() == R.id.btnDelete) {
            if (autoPlaying)
                toggleAutoPlay();
            showDeleteDialog();
        } else if (v.getId() == R.id.textPageProgress) {
            if (autoPlaying)
                toggleAutoPlay();

            // The picker gets the listCards result and the current index. The chosen card is
            // looked up again in cards, since the two lists can differ, and the jump is posted 20
            // ms later while the dialog is dismissed at once.
            AnkiCardHelper.showSelectCardDialog(this, null, getCurrentCards(), false, false, cardPager.getCurrentItem(), new DialogHelper.ItemSelectListener() {

                @Override
                public void onItemSelected(Object selectedItem, final Dialog dialog, int position) {
                    final AnkiCard selectedCard = (AnkiCard) selectedItem;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int i = AnkiCardHelper.indexOfCard(selectedCard, cards);
                            if (i == -1) return;
                            cardPager.setCurrentItem(i);
                        }
                    }, 20);

                    dialog.dismiss();
                }
            }, null);
        } else if (v.getId() == R.id.textWord) {
            if (autoPlaying)
                toggleAutoPlay();
            // Edits a freshly loaded copy of the card; onSent re-inits the pager at the same
            // position so the rebuilt pages show the saved changes.
            final AnkiCard card = cards.get(cardPager.getCurrentItem());
            AnkiCardHelper.showEditCardDialog(this, AnkiCardRouter.getCard(card.getId(), AnkiCardRouter.isOwnCard(card)), null, new DialogHelper.ReportCallback() {
                @Override
                public void onSent() {
                    initPager(cardPager.getCurrentItem());
                }

                @Override
                public void onCancelled() {

                }
            });
        } else if (v.getId() == R.id.btnPrev || v.getId() == R.id.btnPrevCard) {
            if (autoPlaying)
                toggleAutoPlay();
            showPreviousCard();
        } else if (v.getId() == R.id.btnNext || v.getId() == R.id.btnNextCard) {
            if (autoPlaying)
                toggleAutoPlay();
            showNextCard();
        } else if (v.getId() == R.id.btnToggleSample) {
            openWordSample();
        } else if (v.getId() == R.id.btnMore) {

            // The popup has a single entry, matched by its display text ignoring case.
            new ActionPopup(this, new ActionPopup.PopupMenuListener() {

                @Override
                public void onItemSelected(Object data, String display, int index) {
                    if (getString(R.string.revert_all_cards_initial_state).equalsIgnoreCase(display)) {
                        if (cardPager.getAdapter() == null) return;
                        if (cardPager.getAdapter().getCount() <= 0) return;

                        DialogHelper.showConfirmDialog(AnkiNewOrFinishedActivity.this, null, getString(R.string.all_cards_will_be_reset), getString(R.string.reset_card), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                // The body reloads each card, skips any that are missing, sets
                                // type 1 and saves. On success it clears the list and notifies the
                                // adapter. refreshView is then always posted, even after a
                                // failure, and after a successful clear it shows the empty state.
                                final Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            for (AnkiCard card : cards) {

                                                AnkiCard freshCard = AnkiCardRouter.getCard(card.getId(), AnkiCardRouter.isOwnCard(card));
                                                if (freshCard == null) continue;
                                                freshCard.setType((short) 1);
                                                AnkiCardRouter.updateCard(freshCard, AnkiCardRouter.isOwnCard(freshCard));

                                            }

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cards.clear();
                                                    cardPager.getAdapter().notifyDataSetChanged();
                                                }
                                            });

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshView();
                                            }
                                        });
                                    }
                                });

                                // With fewer than 10 cards, run() executes the body directly on
                                // the calling UI thread without starting a thread. With 10 or
                                // more, a progress dialog is shown and the body runs on a new
                                // thread, which then dismisses that dialog.
                                if (cards.size() < 10) {
                                    thread.run();
                                } else {

                                    DialogHelper.showProgressDialog(AnkiNewOrFinishedActivity.this, null, getString(R.string.please_wait), false, false, null, null);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            thread.run();
                                            DialogHelper.dismissCurrentDialogDelayed(AnkiNewOrFinishedActivity.this);
                                        }
                                    }).start();
                                }

                            }
                        }, null);
                    }
                }
            }).show(v, null, new String[]{getString(R.string.revert_all_cards_initial_state)}, null, null, true, false);


        } else if (v.getId() == R.id.btnStartPlayAnkiCards) {
            // "P22" is cleared before the dialog appears, so the explanation shows only the first
            // time. Continue starts auto-play, and the settings button opens the settings dialog
            // without starting.
            if (!autoPlaying && UserPrefs.getBoolPrefRaw("P22")) {
                UserPrefs.setPref("P22", "false");

                DialogHelper.showConfirmDialog(this, null, getString(R.string.anki_auto_play_will_start), getString(R.string.continue_), getString(R.string.settings), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toggleAutoPlay();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AnkiCardHelper.showAnkiSettingsDialog(AnkiNewOrFinishedActivity.this, null);
                    }
                });

            } else
                toggleAutoPlay();
        } else if (v.getId() == R.id.cardSelector) {
            if (autoPlaying)
                toggleAutoPlay();
            finishWithReveal();
        }

    }

    /**
     * Wires the header buttons, reads the list type and starts the executor before any card loads.
     * On a fresh start on Lollipop or later with both reveal extras, the reveal runs once after
     * the first layout, because the listener removes itself, and the cards load 300 ms later. On
     * recreation or without the extras, the header shows at once and loading starts immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        handler = new Handler();

        super.onCreate(savedInstanceState);

        this.lifecycleHelper = WordViewBuilder.create(this);

        setContentView(R.layout.anki_new_or_finished_activity);
        findViewById(R.id.btnPrevCard).setOnClickListener(this);
        findViewById(R.id.btnNextCard).setOnClickListener(this);
        findViewById(R.id.btnStartPlayAnkiCards).setOnClickListener(this);
        this.toggleSampleButton = findViewById(R.id.btnToggleSample);
        findViewById(R.id.btnResetCard).setOnClickListener(this);

        ttsService = TtsService.getInstance(this, UserPrefs.getAutoPronounceAccent());

        findViewById(R.id.btnPrev).setVisibility(View.GONE);
        findViewById(R.id.btnNext).setVisibility(View.GONE);
        findViewById(R.id.btnDelete).setVisibility(View.GONE);
        findViewById(R.id.btnToggleSample).setVisibility(View.GONE);

        this.listType = getIntent().getShortExtra("type", (short) 0);
        this.executor = Executors.newFixedThreadPool(1);
        pageProgressView = (TextView) findViewById(R.id.textPageProgress);
        wordView = (TextView) findViewById(R.id.textWord);
        nextReviewView = (TextView) findViewById(R.id.textNextReviewTime);
        wordView.setOnClickListener(this);
        wordView.setOnLongClickListener(new CopyTextOnLongClick(AnkiNewOrFinishedActivity.this, wordView));
        findViewById(R.id.textPageProgress).setOnClickListener(this);

        cardPager = (ViewPager) findViewById(R.id.translationPager);
        // Keeps one page built on each side of the current one.
        cardPager.setOffscreenPageLimit(1);

        final View topView = findViewById(R.id.linTop);
        if (savedInstanceState == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getIntent().hasExtra("revealX") && getIntent().hasExtra("revealY")) {
            final int x = getIntent().getIntExtra("revealX", 0);
            final int y = getIntent().getIntExtra("revealY", 0);
            final int startRadius = getIntent().getIntExtra("revealWidthStart", 0);
            ViewTreeObserver viewtreeObserver = topView.getViewTreeObserver();
            if (viewtreeObserver.isAlive()) {
                viewtreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        playRevealAnimation(x, y, startRadius);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // removeOnGlobalLayoutListener needs API 16, hence the guard.
                            topView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

            // load the cards after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCards();
                }
            }, 300);
        } else {
            topView.setVisibility(View.VISIBLE);

            loadCards();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy; the helper was created right after super.onCreate.
        this.lifecycleHelper.release();
        this.executor.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, not only on the first start.
        AnkiCardHelper.cancelAnkiNotification(this);
    }

    /**
     * Passing false calls findCards, and passing true calls listCards, each with the box title, an
     * upper time bound, a type filter and the own-box flag. List types 0 to 3 filter by that type
     * with no bound (Long.MAX_VALUE). Type 30 drops the type filter and uses a bound 30 days from
     * now, and type 300 drops both. Any other value yields an empty list.
     */
    private List<AnkiCard> queryCards(boolean all) {

        AnkiCardBox box = getCardBox();

        if (!all) {
            if (listType == 0) {
                return AnkiCardRouter.findCards(box.getTitle(), Long.MAX_VALUE, (short) 0, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 1) {
                return AnkiCardRouter.findCards(box.getTitle(), Long.MAX_VALUE, (short) 1, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 2) {
                return AnkiCardRouter.findCards(box.getTitle(), Long.MAX_VALUE, (short) 2, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 3) {
                return AnkiCardRouter.findCards(box.getTitle(), Long.MAX_VALUE, (short) 3, AnkiCardRouter.isOwnBox(box));

            } else if (listType == 30) {
                // 1000*60*60*24 is 86,400,000, which fits in an int; multiplying by the long
                // literal 30l gives 2,592,000,000 ms. That exceeds the int maximum of
                // 2,147,483,647, so the long literal is needed.
                return AnkiCardRouter.findCards(box.getTitle(), System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 30l, null, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 300) {
                return AnkiCardRouter.findCards(box.getTitle(), Long.MAX_VALUE, null, AnkiCardRouter.isOwnBox(box));

            }
        } else {
            if (listType == 0) {
                return AnkiCardRouter.listCards(box.getTitle(), Long.MAX_VALUE, (short) 0, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 1) {
                return AnkiCardRouter.listCards(box.getTitle(), Long.MAX_VALUE, (short) 1, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 2) {
                return AnkiCardRouter.listCards(box.getTitle(), Long.MAX_VALUE, (short) 2, AnkiCardRouter.isOwnBox(box));
            } else if (listType == 3) {
                return AnkiCardRouter.listCards(box.getTitle(), Long.MAX_VALUE, (short) 3, AnkiCardRouter.isOwnBox(box));

            } else if (listType == 30) {
                return AnkiCardRouter.listCards(box.getTitle(), System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 30l, null, AnkiCardRouter.isOwnBox(box));

            } else if (listType == 300) {
                return AnkiCardRouter.listCards(box.getTitle(), Long.MAX_VALUE, null, AnkiCardRouter.isOwnBox(box));

            }
        }

        return new ArrayList<>();
    }

    /**
     * Updates the header for a page. The reset button shows only for stored type 3, and the
     * counter reads i+1 over the size, so page 0 of 7 shows "1/7". The word is then spoken when
     * auto-pronounce is not "0". Exceptions are only logged, so a failed reload leaves the header
     * unchanged.
     */
    private void showCard(int i) {
        try {

            if (i > cards.size()) {
                i--;
            }

            // The card data comes from the pager's current item, not from i, and is reloaded from
            // the store by id.
            final AnkiCard card = AnkiCardRouter.getCard(cards.get(cardPager.getCurrentItem()).getId(), AnkiCardRouter.isOwnCard(cards.get(cardPager.getCurrentItem())));
            if (card.getType() == 3)
                findViewById(R.id.btnResetCard).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.btnResetCard).setVisibility(View.GONE);

            AppUtils.beginAnimatedTransition((ViewGroup) findViewById(R.id.linTop));

            pageProgressView.setText("" + (i + 1) + "/" + cards.size());
            wordView.setText(card.getWord());
            nextReviewView.setVisibility(View.GONE);
            toggleSampleButton.setVisibility(View.VISIBLE);

            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            findViewById(R.id.btnToggleSample).setVisibility(View.VISIBLE);

            final String word = card.getWord();

            // The hint appears at most once: only while its flag is still true and auto-pronounce
            // is on, and the flag is cleared before the dialog is shown.
            if (UserPrefs.getBoolPrefRaw("PREFS_HINT_AUTO_PRONOUNCE_IS_ACTIVE")) {
                if (!UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                    UserPrefs.setPref("PREFS_HINT_AUTO_PRONOUNCE_IS_ACTIVE", "false");

                    DialogHelper.showConfirmDialog(this, null, getString(R.string.hint_auto_pronounce_is_active), getString(R.string.ok), getString(R.string.settings), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AnkiCardHelper.showAnkiSettingsDialog(AnkiNewOrFinishedActivity.this, null);
                        }
                    });

                }
            }
            if (!UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                // Speech is posted to the UI thread's queue, so it starts after the header update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ttsService.speak(word, word, false);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances one page, wrapping by modulo, so with 4 cards index 3 goes to 0. The page change
     * then fires onPageSelected, whose scheduleAutoPlay queues the next step, which keeps the loop
     * going. It stops early with no adapter, while finishing, or with no pages.
     */
    Runnable autoAdvanceRunnable = new Runnable() {

        @Override
        public void run() {

            if (cardPager.getAdapter() == null) return;

            if (isFinishing()) return;

            if (cardPager.getAdapter().getCount() == 0) return;

            cardPager.setCurrentItem((cardPager.getCurrentItem() + 1) % cardPager.getAdapter().getCount());

        }
    };

    /**
     * The first call creates the adapter and the page listener. Later calls only notify the
     * adapter, and because getItemPosition returns POSITION_NONE, every page is rebuilt from the
     * current list. showCard is called directly so the header updates even when setCurrentItem
     * does not change the page.
     */
    private void initPager(final int currentPos) {

        if (cardPager.getAdapter() == null) {
            cardPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

                @Override
                public int getCount() {
                    // The count reads the list live, so changing cards without notifying the
                    // adapter leaves the pager out of step.
                    return cards.size();
                }

                @Override
                public Fragment getItem(int position) {
                    // Each page reloads its card from the store. A card with no user note gets a
                    // word-list page from a dictionary lookup of its word, and otherwise it gets a
                    // card page.
                    final AnkiCard card = AnkiCardRouter.getCard(cards.get(position).getId(), AnkiCardRouter.isOwnCard(cards.get(position)));

                    if (card.getUserNote() == null)
                        return LazyWordListFragment.newInstance((ArrayList) lookupWords(card), false);
                    else
                        return AnkiCardFragment.newInstance(card, false);
                }

                @Override
                public int getItemPosition(Object object) {
                    // recreate the pages whenever the data set changes
                    return POSITION_NONE;
                }

            });
            cardPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    showCard(position);
                    // Every selection, manual or automatic, restarts the auto-play countdown.
                    scheduleAutoPlay();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {
            cardPager.getAdapter().notifyDataSetChanged();
        }

        cardPager.setCurrentItem(currentPos);
        // notify view
        showCard(cardPager.getCurrentItem());
    }

    @Override
    protected void setProgressVisible(boolean visible) {
        // Only the progress_center view inside lisProgressParent is toggled.
        findViewById(R.id.lisProgressParent).findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private List<Word> lookupWords(AnkiCard card) {

        // The dictionary lookup runs synchronously in the caller's thread, here the adapter's
        // getItem.
        return DicServiceFacade.getInstance().lookup(card.getWord());

    }

    /**
     * Grows a circle from startRadius to 1.1 times the larger side of linTop at (x, y) over 350 ms
     * with acceleration, making the view visible just before starting. It needs the view's
     * laid-out size, so onCreate calls it from a global layout listener.
     */
    protected void playRevealAnimation(int x, int y, int startRadius) {
        final View view = findViewById(R.id.linTop);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // Init a reveal animation
            Animator anim = ViewAnimationUtils.createCircularReveal(view, x,
                    y,
                    startRadius,
                    (float) (1.1 * Math.max(view.getWidth(), view.getHeight())));
            anim.setDuration(350);
            anim.setInterpolator(new AccelerateInterpolator());
            view.setVisibility(View.VISIBLE);
            anim.start();

        } else {
            // just show the view
            view.setVisibility(View.VISIBLE);
        }
    }

}
