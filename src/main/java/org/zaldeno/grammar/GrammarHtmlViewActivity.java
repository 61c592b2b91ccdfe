/*
 * Shows one grammar lesson as a scrolling list of rendered items, with a word-translation panel
 * and a floating done control. onCreate reloads the grammar from GrammarDao and sets up the
 * toolbar and panel, then calls createReceiver and loadContent. loadContent fetches the encrypted
 * HTML on a worker thread, parses it on a second thread, and fills a RecyclerView on the UI
 * thread. Taps on words arrive as "PARAM_PAGE" broadcasts, which are registered only between
 * onResume and onPause, and are passed to WordLookupTask on a one-thread executor. Reading time is
 * tracked only while the content is loaded and the activity is resumed.
 */
package org.zaldeno.grammar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.CommentsFragmentActivity;
import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.comp.TranslationPanel;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.QuizStore;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.PurchasePrompt;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.facade.StripStyler;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.hermes.util.TranscriptSessionTracker;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.hermes.views.CircleRectView;
import org.zaldeno.hermes.views.CircleRevealTransition;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

/**
 * The activity is its own click listener for the done controls and footer buttons, and its own
 * listener for the bookmark popup menu.
 */
public class GrammarHtmlViewActivity extends BaseGrammarActivity implements View.OnClickListener,
        ActionPopup.PopupMenuListener {

    protected ViewGroup rootContainer;
    /**
     * Set from outside before launch. When true on Lollipop or later, onCreate installs
     * circle-reveal transitions and onBackPressed can end with the shared-element exit.
     */
    public static boolean sharedElementEnabled;

    private Grammar grammar;
    private GrammarsByLevelWrapper grammarsByLevel;
    private Handler handler;
    /**
     * Makes the exit part of onBackPressed run at most once. It is never reset, so back presses
     * after the first are ignored.
     */
    private boolean exitRequested = false;
    protected BroadcastReceiver receiver;
    /**
     * While true, the loader thread sleeps 300 ms (350 ms before Android M) after fetching and
     * before posting to the UI. The locked-grammar path clears it.
     */
    private boolean delayedTransition = false;
    protected TranslationPanel translationPanel;
    private View translationPanelView;
    private ActionPopup popupMenu;
    /**
     * Blocks repeated quiz taps while a quiz download is running; set on the UI thread and cleared
     * by the download thread.
     */
    private boolean quizLoading = false;
    /**
     * A value of -1 means no reading session is open, so stopTracking reports only sessions that
     * startTracking opened.
     */
    private long trackingStartTime = -1;
    /**
     * Tracking needs both loaded and resumed to be true. Whichever becomes true second calls
     * startTracking, and both are written on the UI thread.
     */
    private boolean loaded = false;
    private boolean resumed = false;
    /**
     * The row to scroll back to after a restore. It is applied once after the adapter is set, then
     * reset to 0 so a later reload starts at the top.
     */
    private int scrollPosition = 0;

    /**
     * A single thread, so word lookups run one at a time in the order they were tapped.
     */
    protected ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Chooses between the two light styles in applyPanelTheme when night mode is off.
     */
    private boolean defaultTheme = true;

    /**
     * Answer values shared by every adapter row through GrammarStore, so typed answers survive row
     * recycling. onBackPressed clears it on a normal exit.
     */
    Map<String, String> answerStore = new HashMap<>();


    /**
     * Builds the tap receiver but does not register it; onResume registers it and onPause
     * unregisters it.
     */
    private void createReceiver() {
        AppUtils.clearSessionAsync(this);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context contxt, Intent intent) {
                // With no dictionary installed, a tap only counts toward an install prompt and no
                // lookup runs.
                if (!DicServiceFacade.getInstance().hasAnyDic(false)) {
                    long suggestInstallDicOnTouch = UserPrefs
                            .getLongPrefOrZero("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH");
                    // The counter is read before it is incremented. Values 0, 5, 10 and so on show
                    // the dialog, so the 1st, 6th and 11th touches prompt. Once the counter
                    // reaches 100000 it stops changing and no more prompts appear.
                    if (suggestInstallDicOnTouch < 100000) {
                        if (suggestInstallDicOnTouch % 5 == 0) {
                            DialogHelper.showConfirmDialog(GrammarHtmlViewActivity.this,
                                    getString(R.string.dics),
                                    getString(R.string.ask_to_install_some_dic),
                                    getString(R.string.dics), getString(R.string.cancel),
                                    new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // The dismiss listener opens the dictionary list.
                                            GrammarHtmlViewActivity.this.startActivity(new Intent(
                                                    GrammarHtmlViewActivity.this, DicListActivity.class));
                                        }
                                    }, null);
                        }
                        UserPrefs.setLongPref("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH",
                                suggestInstallDicOnTouch + 1);
                    }
                    // Return without a lookup, because there is nothing to search in.
                    return;
                }
                // PARAM_STRING is the tapped text. The selected word is optional and stays null
                // when the extra is missing; WordLookupTask passes it on to the panel unchanged.
                String text = intent.getStringExtra("PARAM_STRING");
                String selectedWord = null;
                if (intent.hasExtra("PARAM_SELECTED_WORD")) {
                    selectedWord = intent.getStringExtra("PARAM_SELECTED_WORD");
                }
                GrammarHtmlViewActivity.this.lookupWord(selectedWord, text);
                // Hides any notification shown over the content once a lookup has been queued.
                NotificationUtils.hideNotification(GrammarHtmlViewActivity.this.getWindow()
                        .getDecorView().getRootView());
            }
        };
    }

    /**
     * On a successful fetch, also records stats and history and refreshes the grammar if it is
     * stale. A failed fetch offers a retry that calls this method again, and onActivityResult
     * calls it too.
     */
    private void loadContent() {
        // Inline calls skip the premium check. A locked grammar without access shows the purchase
        // prompt and stops before any fetch.
        if (!isInlineCall() && grammar.getLocked() && !PremiumSkus.hasAccessToGrammar(grammar)) {
            showProgress(false);
            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
            PurchasePrompt.showPurchasePrompt(this, null, true);
            this.delayedTransition = false;
            return;
        } else {
            findViewById(R.id.cardView).setVisibility(View.INVISIBLE);
            PurchasePrompt.showPurchasePrompt(this, null, false);
        }

        // The fetch blocks, so it runs off the UI thread; showProgress posts to the UI thread by
        // itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);


                final String html = SyncClient.getGrammarHtml(grammar, false, false);


                if (delayedTransition) {
                    try {
                        Thread.sleep(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 350 : 300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Nothing is posted once the activity is finishing, so no views are touched after
                // it closes.
                if (GrammarHtmlViewActivity.this.isFinishing())
                    return;
                GrammarHtmlViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result means the fetch failed. The retry action calls loadContent
                        // again from the start, including the lock check.
                        if (html == null) {
                            showProgress(false);
                            NotificationUtils.showRetry(GrammarHtmlViewActivity.this,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            loadContent();
                                        }
                                    });
                        } else {
                            // Stats and history are recorded only after the HTML has arrived.
                            SyncClient.reportStat(GrammarHtmlViewActivity.this, null, null, null,
                                    null, grammar, null, null);
                            HistoryRepo.addGrammarHistory(grammar);
                            // Decrypting and parsing may be slow, so they run on a second worker
                            // thread rather than on the UI thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    long startTime = System.currentTimeMillis();
                                    final List<GrammarItem> items = GrammarRenderer.parseGrammar(
                                            grammar, PhpStringCipher.decrypt(html), GrammarHtmlViewActivity.this);
                                    AppLogger.logInfo("parsing html took " + (System.currentTimeMillis() - startTime));
                                    if (isFinishing())
                                        return;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // An empty item is added at the end. GrammarAdapter
                                            // treats the last position as view type 1 and binds
                                            // the footer row there.
                                            items.add(new GrammarItem()); // just for footer
                                            final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler_view_grammar);
                                            // A span count of 1 gives a single column.
                                            recycler.setLayoutManager(new GridLayoutManager(
                                                    GrammarHtmlViewActivity.this, 1));
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                recycler.setItemViewCacheSize(5);
                                            }
                                            recycler.setAdapter(new GrammarAdapter(items));
                                            // The list stays hidden until the delayed scroll has
                                            // run, so the top rows are not shown first. For
                                            // example, a saved position of 12 makes the list
                                            // appear already at row 12 after 50 ms.
                                            if (scrollPosition > 0) {
                                                recycler.setVisibility(View.INVISIBLE);
                                                handler.postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        recycler.setVisibility(View.VISIBLE);
                                                        recycler.scrollToPosition(scrollPosition);
                                                        scrollPosition = 0;
                                                    }
                                                }, 50);
                                            }
                                            showProgress(false);
                                            findViewById(R.id.cardView).setVisibility(
                                                    View.INVISIBLE);
                                            AppUtils.slideInView(GrammarHtmlViewActivity.this,
                                                    findViewById(R.id.cardView), false);
                                            // The done controls are set 400 ms after the card
                                            // starts sliding in.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateFloatingButtons();
                                                }
                                            }, 400);
                                            doneButton.setOnClickListener(GrammarHtmlViewActivity.this);
                                            doneStatusView.setOnClickListener(GrammarHtmlViewActivity.this);
                                        }
                                    });
                                    // refreshGrammarIfStale may sync over the network, so it is
                                    // called here on the worker thread after the UI work has been
                                    // posted.
                                    refreshGrammarIfStale(grammar);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Set on the UI thread, like resumed, so the two flags
                                            // are always read together consistently.
                                            loaded = true;
                                            if (resumed) {
                                                startTracking();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Marks the session as open, so stopTracking knows it has something to close.
     */
    private void startTracking() {
        trackingStartTime = System.currentTimeMillis();
        TranscriptSessionTracker.startGrammarReading(grammar);
    }

    /**
     * Safe to call more than once: after the first call the marker is -1 and later calls do
     * nothing.
     */
    private void stopTracking() {
        if (trackingStartTime != -1) {
            TranscriptSessionTracker.stopGrammarReading(grammar);
            trackingStartTime = -1;
        }
    }

    /**
     * Shows the floating container. With user flag 2 set, the done button shrinks away and the
     * status view grows in; without it, the reverse happens. Lessons not shown as grammar hide
     * both at once.
     */
    private void updateFloatingButtons() {
        findViewById(R.id.linFloatingButtons).setVisibility(View.VISIBLE);
        if (grammar.showAsGrammar) {
            if (GrammarDao.hasUserFlag(grammar, 2)) {
                // Visibility is set in the animator's end action when hiding and in its start
                // action when showing, so a view is never gone while it is still scaling.
                ViewPropertyAnimatorCompat hide = ViewCompat.animate(doneButton);
                hide.scaleX(0f).scaleY(0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        doneButton.setVisibility(View.GONE);
                    }
                });
                hide.start();
                ViewPropertyAnimatorCompat show = ViewCompat.animate(doneStatusView);
                show.scaleX(1f).scaleY(1f).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        doneStatusView.setVisibility(View.VISIBLE);
                    }
                });
                show.start();
            } else {
                ViewPropertyAnimatorCompat hide = ViewCompat.animate(doneStatusView);
                hide.scaleX(0f).scaleY(0f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        doneStatusView.setVisibility(View.GONE);
                    }
                });
                hide.start();
                ViewPropertyAnimatorCompat show = ViewCompat.animate(doneButton);
                show.scaleX(1f).scaleY(1f).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        doneButton.setVisibility(View.VISIBLE);
                    }
                });
                show.start();
            }
        } else {
            doneButton.setVisibility(View.GONE);
            doneStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean closePopupMenuIfShowing() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The hide is animated unless the activity is finishing. The return value tells the caller
     * whether a visible panel was closed.
     */
    public boolean hideTranslationPanel() {
        if (translationPanel != null && translationPanel.isVisible()) {
            translationPanel.hide(!isFinishing());
            return true;
        }
        return false;
    }

    protected boolean isInlineCall() {
        return getIntent().getBooleanExtra("inlineCall", false);
    }

    /**
     * Throws away any existing panel view, then inflates, themes and wraps a new one. Called from
     * onCreate and on every configuration change, so the panel always uses the current layout
     * resources.
     */
    protected void inflateTranslationPanel() {
        if (translationPanel != null) {
            translationPanel.hide(false);
        }
        if (translationPanelView != null) {
            rootContainer.removeView(translationPanelView);
        }
        if (translationPanel != null) {
            translationPanel.hide(false);
        }
        translationPanel = null;
        translationPanelView = null;
        // Inflated with the root as parent for its layout params but not attached, then added
        // explicitly.
        translationPanelView = getLayoutInflater().inflate(
                R.layout.merge_translation_panel_container_bottom, rootContainer, false);
        rootContainer.addView(translationPanelView);
        applyPanelTheme(translationPanelView, UserPrefs.isNightModeActive());
        translationPanel = TranslationPanel.create(this, translationPanelView, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the result for request 1334 comes back, the content is loaded again, which rechecks
        // access.
        if (requestCode == 1334) {
            loadContent();
        }
    }

    /**
     * Back presses close overlays in order: popup menu, dictionary popup, translation panel. Only
     * when none is showing does the exit part run.
     */
    @Override
    public void onBackPressed() {
        if (closePopupMenuIfShowing())
            return;
        if (DictionaryLookupListener.isPopupShowing()) {
            DictionaryLookupListener.dismissPopup();
            return;
        }
        if (translationPanel.isVisible()) {
            translationPanel.hide(true);
            return;
        }

        if (exitRequested)
            return;
        exitRequested = true;
        // Inline calls always finish with a slide-down and skip the shared-element exit.
        if (isInlineCall()) {
            finish();
            overridePendingTransition(0, R.anim.slide_out_down);
            return;
        }
        answerStore.clear();
        // Before Lollipop there are no shared-element transitions, so the default back handling is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.onBackPressed();
            return;
        }
        // With a collapsed header, the shared element is likely off screen, so the activity
        // finishes with a slide instead of the reveal. headerCollapsed is kept by the base
        // activity.
        if (headerCollapsed) {
            finish();
            overridePendingTransition(0, R.anim.slide_out_down);
            return;
        }
        if (!sharedElementEnabled) {
            finish();
            return;
        }
        // The card slides and fades out first, and the transition finish is posted 40 ms later.
        if (findViewById(R.id.cardView).getVisibility() == View.VISIBLE) {
            AppUtils.slideOutFade(GrammarHtmlViewActivity.this, findViewById(R.id.cardView),
                    View.GONE);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GrammarHtmlViewActivity.this.supportFinishAfterTransition();
            }
        }, 40);
    }

    @Override
    public void onClick(View v) {
        // The done button and the status view both call markGrammarDone and then redraw the
        // controls. With the redraw based on user flag 2, the same call serves both views.
        if (v.equals(doneButton)) {
            FacadeManager.getInstance().markGrammarDone(grammar, null);
            updateFloatingButtons();
        } else if (v.equals(doneStatusView)) {
            FacadeManager.getInstance().markGrammarDone(grammar, null);
            updateFloatingButtons();
        } else if (v.getId() == R.id.btnGrammarSamples) {
            // Both buttons send the current grammar as the "grammar" extra.
            Intent i = new Intent(this, GrammarSampleActivity.class);
            i.putExtra("grammar", grammar);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_bottom, 0);
        } else if (v.getId() == R.id.btnGotoComments) {
            Intent i = new Intent(v.getContext(), CommentsFragmentActivity.class);
            i.putExtra("grammar", grammar);
            startActivity(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the panel for the new configuration and closes any open dictionary popup.
        inflateTranslationPanel();
        DictionaryLookupListener.dismissPopup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the row saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("_scroll_to_pos", 0);
        }
        grammar = (Grammar) getIntent().getSerializableExtra("grammar");
        // The intent extra is used only for its id; the stored copy replaces it, and may be null.
        // The extra must be present, because getId is called on it.
        grammar = GrammarDao.findById(grammar.getId());
        grammarsByLevel =  (GrammarsByLevelWrapper) getIntent()
                .getSerializableExtra("grammarsByLevelWrapper");
        handler = new Handler();
        // Window transitions must be set before super.onCreate.
        if (sharedElementEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSharedElementEnterTransition(
                    new CircleRevealTransition().setDuration(360));
            getWindow().setSharedElementExitTransition(
                    new CircleRevealTransition().setDuration(360));
            delayedTransition = true;
        }
        super.onCreate(savedInstanceState);
        // This check comes after super.onCreate, so the activity is fully created before it
        // finishes.
        if (grammar == null) {
            Toast.makeText(this, "Error 404: No such a grammar. Retry please.", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.flexible_example_toolbar);
        // Lessons shown as grammar use the navigation button for the bookmark menu. Others get a
        // back arrow that goes through onBackPressed.
        if (grammar.getShowAsGrammar()) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBookmarkMenu(v);
                }
            });
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Without the extra, the image keeps its layout radius. With the extra, a missing value
        // falls back to 5 dp.
        if (getIntent().hasExtra("civ_radius")) {
            ((CircleRectView) findViewById(R.id.imgTheme)).setCircleRadius(getIntent().getIntExtra(
                    "civ_radius", AppUtils.dpToPx(5.0f)));
        }
        rootContainer = (ViewGroup) findViewById(R.id.root);
        inflateTranslationPanel();
        // The tint comes from the level in the wrapper, so a grammarsByLevelWrapper extra is
        // required.
        doneButton.setBackgroundTintList(ColorStateList.valueOf(StripStyler.colorForLevel(this,
                grammarsByLevel.getLevel())));

        // When an update is required, either answer to the dialog finishes the activity. The
        // receiver is not created and nothing is loaded.
        if (AppUtils.isGrammarUpdateRequired(grammar)) {
            AppUtils.showGrammarUpdateDialog(this, grammar, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            return;
        }
        GlideImages.loadImage(this, ServerUrls.getThemeImageUrl(grammar.getCoverName()),
                (ImageView) findViewById(R.id.imgTheme));
        // The receiver must exist before onResume registers it.
        createReceiver();
        loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets lookups already queued run to the end; WordLookupTask checks isFinishing
        // before touching the UI.
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before stopTracking, so a load that completes while paused does not start
        // tracking.
        resumed = false;
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[] { receiver });
        stopTracking();
    }

    @Override
    protected void onResume() {
        // Taps are received only while resumed.
        AppUtils.registerLocalReceiver(this, receiver, new IntentFilter("PARAM_PAGE"));
        super.onResume();
        resumed = true;
        if (loaded) {
            startTracking();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler_view_grammar);
        // Nothing is saved until the adapter is set. After a restore before loading,
        // scrollPosition stays 0.
        if (recycler != null && recycler.getAdapter() != null) {
            outState.putInt("_scroll_to_pos", AppUtils.findLastFullyVisibleItem(recycler));
        }
    }

    /**
     * Called for each footer bind. A null or -1 quiz id hides the button; any other id opens the
     * stored quiz, or downloads it when it is not stored.
     */
    public void setQuizButton(View view) {
        TextView btnQuiz = (TextView) view.findViewById(R.id.btnGrammarQuiz);
        if (grammar.getQuizId() == null) {
            btnQuiz.setVisibility(View.GONE);
        } else if (grammar.getQuizId() == -1) {
            btnQuiz.setVisibility(View.GONE);
        } else {
            btnQuiz.setText(R.string.quiz);
            btnQuiz.setVisibility(View.VISIBLE);
            btnQuiz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quizLoading)
                        return;
                    // A quiz already stored opens at once, with no download and no loading flag.
                    Quiz quiz = QuizStore.findById(grammar.getQuizId());
                    if (quiz != null) {
                        AppUtils.openQuizActivity(GrammarHtmlViewActivity.this, quiz);
                        return;
                    }
                    quizLoading = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // showProgress posts to the UI thread, so it can be called from this
                            // worker thread.
                            showProgress(true);
                            final Quiz quiz = SyncClient.downloadQuiz(grammar.getQuizId());
                            if (isFinishing())
                                return;
                            showProgress(false);
                            if (quiz != null) {
                                AppUtils.openQuizActivity(GrammarHtmlViewActivity.this, quiz);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast quickMsg = Toast.makeText(GrammarHtmlViewActivity.this,
                                                R.string.failed_download_quiz, Toast.LENGTH_SHORT);
                                        quickMsg.setGravity(Gravity.CENTER, 0, 0);
                                        quickMsg.show();
                                    }
                                });
                            }
                            quizLoading = false;
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Callable from any thread. It does nothing once the activity is finishing.
     */
    protected void showProgress(final boolean show) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Applies one of three looks to the panel: dark for night mode, then a default light or a grey
     * light look depending on defaultTheme. Only the grey look sets tab text colours.
     */
    private void applyPanelTheme(View container, boolean dark) {
        TabLayout slidingTabStrip = (TabLayout) container.findViewById(R.id.sliding_tabs);
        ImageButton btnSearch = (ImageButton) container.findViewById(R.id.btnSearch);
        ImageButton btnSendToLeitner = (ImageButton) container.findViewById(R.id.btnLeitner);
        ImageButton btnStore = (ImageButton) container.findViewById(R.id.btnKeepInBookHistory);
        ImageButton btnSlide = (ImageButton) container.findViewById(R.id.btnSlide);
        ImageButton btnClose = (ImageButton) container.findViewById(R.id.btnClose);

        if (dark) {
            container.findViewById(R.id.translationPager).setBackgroundResource(
                    R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(
                    getResources().getColor(R.color.bg_bottom_extra_panels));
            container.findViewById(R.id.linPages).setBackgroundColor(
                    getResources().getColor(R.color.bg_bottom_extra_panels));
            // Fully transparent, so the dark header colour shows through the tabs.
            slidingTabStrip.setBackgroundColor(Color.parseColor("#00000000"));
            btnSearch.setImageResource(R.drawable.ic_search_white);
            btnSendToLeitner.setImageResource(R.drawable.ic_send_leitner_white);
            btnStore.setImageResource(R.drawable.ic_save_white);
            btnSlide.setImageResource(R.drawable.ic_maximize_white);
            btnClose.setImageResource(R.drawable.ic_close_white);
        } else if (defaultTheme) {
            container.findViewById(R.id.translationPager).setBackgroundResource(
                    R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(
                    getResources().getColor(R.color.bg_menu));
            container.findViewById(R.id.linPages).setBackgroundColor(
                    getResources().getColor(R.color.bg_bottom_extra_panels));
            slidingTabStrip.setBackgroundColor(getResources().getColor(R.color.bg_menu));
            btnSearch.setImageResource(R.drawable.ic_search_white);
            btnSendToLeitner.setImageResource(R.drawable.ic_send_leitner_white);
            btnStore.setImageResource(R.drawable.ic_save_white);
            btnSlide.setImageResource(R.drawable.ic_maximize_white);
            btnClose.setImageResource(R.drawable.ic_close_white);
        } else {
            container.findViewById(R.id.translationPager).setBackgroundResource(
                    R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(
                    getResources().getColor(R.color.bg_bottom_extra_panels));
            container.findViewById(R.id.linPages).setBackgroundColor(
                    getResources().getColor(R.color.bg_bottom_extra_panels));
            slidingTabStrip.setBackgroundColor(getResources().getColor(
                    R.color.bg_bottom_extra_panels));
            slidingTabStrip.setTabTextColors(getResources().getColor(R.color.text_color_grey),
                    getResources().getColor(R.color.text_color));
            btnSearch.setImageResource(R.drawable.ic_search_grey);
            btnSendToLeitner.setImageResource(R.drawable.ic_send_leitner_grey);
            btnStore.setImageResource(R.drawable.ic_save_grey);
            btnSlide.setImageResource(R.drawable.ic_maximize_grey);
            btnClose.setImageResource(R.drawable.ic_close_grey);
        }
    }

    /**
     * The popup is created once and reused. Its single entry reads remove or add depending on user
     * flag 3.
     */
    protected void showBookmarkMenu(View anchorView) {
        if (popupMenu == null)
            popupMenu = new ActionPopup(this, this);
        popupMenu.show(anchorView, null,
                new String[] { getString(GrammarDao.hasUserFlag(grammar, 3)?R.string.remove_from_bookmarks: R.string.add_to_bookmarks) },
                null, null, false, false);
    }

    /**
     * Returns at once; the lookup and any panel update happen on the executor thread.
     */
    public void lookupWord(String word, String text) {
        executor.submit(new WordLookupTask(this, text, word));
    }

    @Override
    public void onItemSelected(final Object anchorObject, String item, int position) {
       // Matches by label text, so either label leads to the same bookmarkGrammar call.
       if(item.equals(getString(R.string.add_to_bookmarks)) || item.equals(getString(R.string.remove_from_bookmarks))){
           FacadeManager.getInstance().bookmarkGrammar(grammar, null);
       }
    }

    /**
     * Each row renders one parsed item into a fresh child view. View type 1 is the last, footer
     * position, 2 is an item with style class "q", and 3 is any other item.
     */
    private class GrammarAdapter extends RecyclerView.Adapter implements
            GrammarStore {
        private List<GrammarItem> items;

        public GrammarAdapter(List<GrammarItem> items) {
            this.items = items;
        }

        @Override
        public void setValue(String key, String value) {
            answerStore.put(key, value);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the footer added in loadContent, so it is never passed to the
            // renderer.
            if (position == getItemCount() - 1)
                return 1;
            boolean question = GrammarRenderer.hasStyleClass(items.get(position).getClassName(),
                    "q");
            return question ? 2 : 3;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are reused, so earlier children are removed before each bind. The item is
            // wrapped in a one-element list because renderItems takes a list, and the adapter is
            // passed as the answer store.
            if (getItemViewType(position) == 1) {
                ((ViewGroup) holder.itemView).removeAllViews();
                addFooterRow(((ViewGroup) holder.itemView));
            } else {
                ((ViewGroup) holder.itemView).removeAllViews();
                List<GrammarItem> grammarItems = new ArrayList<>();
                grammarItems.add(items.get(position));
                GrammarRenderer.renderItems(GrammarHtmlViewActivity.this, grammarItems,
                        ((ViewGroup) holder.itemView), null, this);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int type) {
            // Only questions use the question layout. Types 1 and 3 share the empty placeholder
            // and get their content at bind time.
            if (type == 2) {
                return new GrammarQuestionViewHolder(getLayoutInflater().inflate(
                        R.layout.grammar_item_question, container, false));
            }
            return new PlaceHolderViewHolder(getLayoutInflater().inflate(
                    R.layout.row_grammar_placeholder_empty, container, false));
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Clears the question cell's listener and empties the row, so a recycled holder keeps
            // no old views. Any error is only printed and does not stop recycling.
            try {
                if (holder instanceof GrammarQuestionViewHolder) {
                    GrammarQuestionCell cell = (GrammarQuestionCell) holder.itemView
                            .findViewById(R.id.cell);
                    if (cell != null)
                        cell.clearListener();
                }
                ((ViewGroup) holder.itemView).removeAllViews();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            super.onViewRecycled(holder);
        }

        @Override
        public String getValue(String key) {
            return answerStore.get(key);
        }

        private class PlaceHolderViewHolder extends RecyclerView.ViewHolder {
            public PlaceHolderViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class GrammarQuestionViewHolder extends RecyclerView.ViewHolder {
            public GrammarQuestionViewHolder(View itemView) {
                super(itemView);
                GrammarQuestionCell cell = (GrammarQuestionCell) itemView.findViewById(R.id.cell);
            }
        }
    }

    /**
     * The samples and comments buttons route to onClick; the quiz button is set up by
     * setQuizButton.
     */
    private void addFooterRow(ViewGroup container) {
        final View row = getLayoutInflater().inflate(R.layout.row_comment_rate_badges_for_grammar,
                container, false);
        container.addView(row);
        row.findViewById(R.id.btnGrammarSamples).setOnClickListener(this);
        row.findViewById(R.id.btnGotoComments).setOnClickListener(this);
        setQuizButton(row);

    }

    /**
     * Does nothing when the view is already in the target state. Showing makes the view visible as
     * scaling starts, and hiding makes it gone once scaling ends.
     */
    protected void setViewVisibleAnimated(final View v, boolean visible) {
        if (visible) {
            if (v.getVisibility() != View.VISIBLE) {
                ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
                animator.scaleX(1).scaleY(1).withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        } else if (v.getVisibility() == View.VISIBLE) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(v);
            animator.scaleX(0).scaleY(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

    /**
     * Blocking, so it must run off the UI thread. Nothing is done in emergency mode.
     */
    public static void refreshGrammarIfStale(final Grammar grammar) {
        if (SyncClient.ConfigHolder.getConfig().getEmergencyMode()) {
            return;
        }
        // update grammar itself

        if (AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS) {
            long freshenTime = PremiumSkus.valueForPremium(86400000L, 345600000L);
            if (AppUtils.millisSince(grammar.getUpdateTimeStamp()) > freshenTime) {
                AppLogger.logInfo("updating grammar itself....");
                SyncClient.syncGrammarsByIds(new Long[] { grammar.getId() });
            }
        }
        // update grammar sub transcripts
        if (PremiumSkus.hasPremium()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncClient.getGrammarSubTranscripts(grammar);
                }
            }).start();
        }
    }

    @Override
    protected void onCollapseChanged(boolean expanded) {
        // The floating buttons are shown while the header is expanded and hidden while it is
        // collapsed.
        setViewVisibleAnimated(findViewById(R.id.linFloatingButtons), expanded);
    }


}
