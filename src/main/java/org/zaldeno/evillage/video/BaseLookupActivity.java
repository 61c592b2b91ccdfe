/*
 * Turns word-lookup broadcasts into dictionary results that appear in one of two translation panel
 * styles, for activities that also play media. initViews builds a local BroadcastReceiver, which
 * onResume registers and onPause unregisters. Each broadcast either prompts the user to install a
 * dictionary or calls lookupWord, which shows progress and queues a WordLookupTask on a
 * single-thread executor. The task derives a lookup key from the sentence, queries
 * DicServiceFacade, and posts small Runnables back to the UI thread to copy, speak, show or close
 * the panel. The panel kind is read from the PREFS_TRANSLATION_PANEL_STYLE2 preference on every
 * check, and rebuildPanel keeps only the panel of that kind.
 */
package org.zaldeno.evillage.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.comp.PanelCallback;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.TView;
import org.zaldeno.ebookpal.comp.TranslationPanel;
import org.zaldeno.ebookpal.comp.TranslationPanelManager;
import org.zaldeno.ebookpal.dal.catalog.EmptyCatalogStubA;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicLookup;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TextWordMatcher;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.OverlayHelper;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.talroro.play.PlaybackService;

/**
 * Abstract base class for dictionary lookup-related activities.
 * Contains common functionality for word lookup handling and translation panel management.
 */
public abstract class BaseLookupActivity extends AppBaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, PanelCallback {

    /** Single worker thread for word lookups. */
    protected ExecutorService executor;

    /**
     * Created in initViews and registered only between onResume and onPause, so broadcasts arrive
     * only while the activity is in the foreground.
     */
    protected BroadcastReceiver lookupReceiver;
    /**
     * Set in onCreate; SpeakWordTask uses it, and WordLookupTask only schedules speech when it is
     * non-null.
     */
    protected TtsService ttsService;

    /**
     * Parent view that rebuildPanel adds each new panel view to and removes it from.
     */
    protected ViewGroup rootView;
    /**
     * Points at the same view as progressCenter; showProgress toggles this reference.
     */
    protected View progressView;

    protected View progressCenter;
    /**
     * After rebuildPanel, at most one of pagerPanel and classicPanel is non-null, depending on the
     * panel style at the time of the rebuild.
     */
    protected TranslationPanel pagerPanel;
    /**
     * Inflated bottom container that holds pagerPanel; rebuildPanel removes it from rootView
     * before building a new one.
     */
    protected View panelContainer;
    /**
     * Manager of the classic panel that wraps translationView; it is null while the pager style is
     * active.
     */
    protected TranslationPanelManager classicPanel;

    // Classic panel
    protected TView translationView;

    /** If a pause was initiated by word lookup */
    boolean resumePlayback   = false;

    /**
     * Checked by onRefresh and ShowResultsTask to decide whether to pause playback or resume it
     * after a lookup.
     */
    protected abstract boolean isPlaying();

    /**
     * Called from onRefresh only after a lookup paused playback that has not restarted since.
     */
    protected abstract void resumePlayback();

    /** Returns true if a subview handles the Back key, so the activity is not closed. */
    protected abstract boolean isSubViewOpen();

    /** Hook fired after translation panel content is shown. */
    protected abstract void onWordShown();


    /**
     * The lookup executor is created here rather than in onCreate, and onDestroy shuts it down, so
     * each instance has exactly one worker for its lifetime.
     */
    public BaseLookupActivity(){
        super();
        new EmptyCatalogStubA();
        executor = Executors.newFixedThreadPool(1); // <-- one single worker thread
        System.currentTimeMillis();
    }

    /**
     * Runs last in initViews, after the receiver exists and the panel has been built.
     */
    protected abstract void setupContent();

    @Override
    public void onClick(View v) {
    }

    /**
     * Uses the "PARAM_PAGE" action, so only local broadcasts with that action reach the lookup
     * logic.
     */
    private void registerLookupReceiver() {
        AppUtils.registerLocalReceiver(this, lookupReceiver, new IntentFilter("PARAM_PAGE"));
    }

    private void unregisterLookupReceiver() {
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{lookupReceiver});
    }

    // ── Translation panel ──────────────────────────────────────────────────────

    /** Rebuilds the translation panel after a short delay. */
    protected void refreshPanelsDelayed() {
        // The no-argument Handler posts to the calling thread's Looper; after 400 ms the subclass
        // hook runs first and then the panel is rebuilt.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onPanelReady();
                rebuildPanel();
            }
        }, 400);
    }

    /**
     * Returns true if the current panel style is CLASSIC_PAGER (bottom panel).
     */
    protected boolean isClassicPagerStyle() {
        // The preference is read on every call, so a style change takes effect at the next check,
        // even before rebuildPanel runs.
        String style = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_STYLE2");
        return style.equals("TRANSLATION_PANEL_STYLE_CLASSIC_PAGER");
    }

    public void closeActivity(){
        finish();
    }

    /** Returns true if a panel was visible and has been dismissed. */
    public boolean dismissPanel() {
        // In pager style, a hidden pager panel falls through to the classic check, which returns
        // false when rebuildPanel has left classicPanel null.
        if (isClassicPagerStyle()){
            if (pagerPanel != null && pagerPanel.isVisible()) {
                pagerPanel.hide(true);
                return true;
            }
        }
        if (classicPanel != null && classicPanel.isShowing()) {
            classicPanel.hide(true);
            return true;
        }
        return false;
    }

    protected void initViews() {
        rootView       = (ViewGroup) findViewById(R.id.root);
        progressCenter = findViewById(R.id.progress_center);
        progressView   = progressCenter;

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        progressCenter  = findViewById(R.id.progress_center);
        progressView    = progressCenter;

        // Broadcast receiver
        lookupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Check if dictionaries are installed
                DicServiceFacade service = DicServiceFacade.getInstance();
                if (!service.hasAnyDic(false)) {
                    // The counter starts at 0, so the first touch without dictionaries shows the
                    // dialog, and later ones show it at counts 5, 10, 15 and so on; once it
                    // reaches 100000, counting and prompting stop.
                    long count = UserPrefs.getLongPrefOrZero("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH");
                    if (count < 100000) {
                        if (count % 5 == 0) {
                            DialogHelper.showConfirmDialog(
                                    BaseLookupActivity.this,
                                    getString(R.string.dics),
                                    getString(R.string.ask_to_install_some_dic),
                                    getString(R.string.dics),
                                    getString(R.string.cancel),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface arg0) {
                                            // Runs whenever the confirm dialog is dismissed, and
                                            // opens the dictionary list.
                                            Intent dicIntent = new Intent(BaseLookupActivity.this, DicListActivity.class);
                                            startActivity(dicIntent);
                                        }
                                    },
                                    null);
                        }
                        UserPrefs.setLongPref("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH", count + 1);
                    }
                } else {
                    // The sentence is required by the lookup task; the selected word is optional
                    // and stays null when the extra is missing.
                    String sentence = intent.getStringExtra("PARAM_STRING");

                    String selectedWord = null;
                    if (intent.hasExtra("PARAM_SELECTED_WORD")) {
                        selectedWord = intent.getStringExtra("PARAM_SELECTED_WORD");
                    }

                    // Optional TTS is done by the lookup task.

                    lookupWord(selectedWord, sentence);

                    // Hides the notification attached to the window's root view once a lookup has
                    // been queued.
                    NotificationUtils.hideNotification(
                            getWindow().getDecorView().getRootView()
                    );
                }
            }
        };


        // The hook runs before the panel is built, which matches the order used in
        // refreshPanelsDelayed.
        onPanelReady();
        rebuildPanel();
        setupContent();
    }


    /**
     * Tears down whatever panel exists and builds a fresh one for the current style; it is called
     * from initViews, onConfigurationChanged and the delayed refresh.
     */
    protected void rebuildPanel() {
        // Hide and remove existing panels
        if (pagerPanel != null){
            // hide(false) is used so that any panel being discarded is hidden before its view is
            // removed.
            pagerPanel.hide(false);
        }
        if (panelContainer != null){
            rootView.removeView(panelContainer);
        }
        if (classicPanel != null) {
            classicPanel.hide(false);
        }
        if (translationView != null){
            rootView.removeView(translationView);
        }

        pagerPanel = null;
        classicPanel = null;
        panelContainer = null;
        translationView = null;

        // Only one branch runs, so after this method either pagerPanel with panelContainer, or
        // classicPanel with translationView, is set.
        if (isClassicPagerStyle()) {
            panelContainer = getLayoutInflater()
                    .inflate(R.layout.merge_translation_panel_container_bottom, rootView, false);
            rootView.addView(panelContainer);

            // Style the panel based on theme
            boolean isDarkTheme = UserPrefs.isNightModeActive();
            // Styling happens before TranslationPanel.create receives the container.
            styleTranslationPanel(panelContainer, isDarkTheme);

            pagerPanel = TranslationPanel.create(this, panelContainer, true);
            // This activity is the PanelCallback for both panel kinds, so onRefresh runs for
            // either style.
            pagerPanel.setListener(this);
        } else {
            translationView = new TView(this);
            rootView.addView(translationView);

            classicPanel = TranslationPanelManager.create(translationView);
            classicPanel.setListener(this);
        }

    }

    @Override
    public void onBackPressed() {
        // Intentionally empty: Back is handled in onKeyDown/onKeyUp.
    }

    /**
     * Called on both Back key down and Back key up; the down pass only returns early and changes
     * nothing, and the up pass acts. The priority order is lookup popup, then the visible panel,
     * then a subclass subview, and finally closing the activity.
     */
    protected void handleBack(boolean isKeyDown) {
        if (DictionaryLookupListener.isPopupShowing()) {
            if (!isKeyDown) {
                DictionaryLookupListener.dismissPopup();
            }
            return;
        }

        if (isClassicPagerStyle()) {
            // Only a visible panel swallows Back; a hidden one lets handling continue to the
            // subview check.
            if (pagerPanel.isVisible()) {
                if (!isKeyDown) {
                    pagerPanel.hide(true);
                }
                return;
            }
        } else if (classicPanel.isShowing()) {
            if (!isKeyDown) {
                classicPanel.hide(true);
            }
            return;
        }

        // Delegate to subclass for subview handling
        if (isSubViewOpen()) return;

        // Reached only when no popup, panel or subview took the key, and only on key up.
        if (!isKeyDown) closeActivity();
    }
    public void showProgress(final boolean show) {
        // Can be called from the lookup worker thread, so the view change is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // bringToFront keeps the progress view above panels that rebuildPanel added to
                // rootView later.
                progressView.bringToFront();
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 60 the panel is rebuilt after the 400 ms delay; other results go
        // straight to the superclass.
        if (requestCode == 60) {
            refreshPanelsDelayed();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Hook called before the translation panel is rebuilt; subclasses may override. */
    protected void onPanelReady() {
        // intentionally empty — subclass hook
    }

    /** Resumes playback paused by a word lookup and clears the tap highlight. */
    @Override
    public void onRefresh() {
        // The flag is cleared only when playback actually resumes here; if media is already
        // playing again, the flag stays set.
        if (resumePlayback && !isPlaying()){
            resumePlayback = false;
            resumePlayback();
        }
        // The tap highlight is cleared on every refresh, whether or not playback resumes.
        STextView.clearTapHighlight();
    }

    /** Rebuild panel on configuration change. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding discards any panel that is showing, so a lookup result does not survive a
        // configuration change.
        rebuildPanel();

        // Dismiss the popup if it's open
        DictionaryLookupListener.dismissPopup();
    }

    private boolean menuStyle = true;

    /**
     * Style the translation panel based on theme.
     *
     * @param container The panel container view
     * @param isDarkTheme True if dark theme, false if light theme
     */
    private void styleTranslationPanel(View container, boolean isDarkTheme) {
        TabLayout tabLayout = container.findViewById(R.id.sliding_tabs);
        ImageButton btnSearch = container.findViewById(R.id.btnSearch);
        ImageButton btnLeitner = container.findViewById(R.id.btnLeitner);
        ImageButton btnSave = container.findViewById(R.id.btnKeepInBookHistory);
        ImageButton btnSlide = container.findViewById(R.id.btnSlide);
        ImageButton btnClose = container.findViewById(R.id.btnClose);

        // The dark theme takes priority; otherwise menuStyle chooses the menu-colored header over
        // the plain light one.
        if (isDarkTheme) {
            // Dark theme - extra panels background
            container.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
            container.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));

            // The fully transparent ARGB value lets the header background show behind the tabs.
            tabLayout.setBackgroundColor(Color.parseColor("#00000000"));

            // White icons
            btnSearch.setImageResource(R.drawable.ic_search_white);
            btnLeitner.setImageResource(R.drawable.ic_send_leitner_white);
            btnSave.setImageResource(R.drawable.ic_save_white);
            btnSlide.setImageResource(R.drawable.ic_maximize_white);
            btnClose.setImageResource(R.drawable.ic_close_white);
        } else if (menuStyle) {
            // Light theme with menu style - menu-colored header
            container.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_menu));
            container.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
            tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_menu));

            // White icons for the menu-colored header
            btnSearch.setImageResource(R.drawable.ic_search_white);
            btnLeitner.setImageResource(R.drawable.ic_send_leitner_white);
            btnSave.setImageResource(R.drawable.ic_save_white);
            btnSlide.setImageResource(R.drawable.ic_maximize_white);
            btnClose.setImageResource(R.drawable.ic_close_white);
        } else {
            // Light theme - extra panels background
            container.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
            container.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
            container.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
            tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));

            // Set tab text colors
            tabLayout.setTabTextColors(
                    getResources().getColor(R.color.text_color_grey),     // unselected
                    getResources().getColor(R.color.text_color)            // selected
            );

            // Grey icons
            btnSearch.setImageResource(R.drawable.ic_search_grey);
            btnLeitner.setImageResource(R.drawable.ic_send_leitner_grey);
            btnSave.setImageResource(R.drawable.ic_save_grey);
            btnSlide.setImageResource(R.drawable.ic_maximize_grey);
            btnClose.setImageResource(R.drawable.ic_close_grey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getStringArray(R.array.extras);
        // The TTS service is created with the user's auto-pronounce accent preference.
        this.ttsService = TtsService.getInstance(this, UserPrefs.getAutoPronounceAccent());

    }

    @Override
    protected void onDestroy() {
        DictionaryLookupListener.dismissPopup();
        // The static init is called on the class that matches the current style.
        if (isClassicPagerStyle()) {
            TranslationPanel.init();
        } else {
            TranslationPanelManager.init();
        }
        // shutdown stops new submissions but lets queued lookups finish; those tasks check
        // isFinishing before they post UI work.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack(true); // Handle back logic on down
        }
        // The key event always continues to the superclass after the Back handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // A running overlay consumes any key-up event, including Back, before the panel logic
        // runs.
        if (OverlayHelper.isRunning()) {
            OverlayHelper.dismissNow();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack(false); // Handle back logic on up (closes panels)
        }
        // Because onBackPressed does nothing, the superclass Back handling here does not close the
        // activity a second time.
        return super.onKeyUp(keyCode, e);
    }

    @Override
    protected void onPause() {
        // Unregistering in onPause keeps broadcasts from queuing lookups while the activity is in
        // the background.
        unregisterLookupReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Relies on lookupReceiver having been created by initViews before the first onResume.
        registerLookupReceiver();
        System.currentTimeMillis();
        super.onResume();
        // Applied after super.onResume on every resume, so the keep-screen-on setting follows the
        // current preference.
        applyKeepScreenOn();

        Boolean.parseBoolean(UserPrefs.getPref("PREFS_COPY_ON_SELECTION"));
    }

    /**
     * Runs on the single executor thread, so lookups run one at a time in the order they were
     * submitted; every UI change is posted through runOnUiThread.
     */
    class WordLookupTask implements Runnable {

        /**
         * The activity is held explicitly, and the nested Runnables reach it through their task
         * field.
         */
        final BaseLookupActivity activity;
        final String sentence;
        /**
         * This is the word from the broadcast, which may be null; it goes to the panel as given,
         * while the dictionary key is derived from the sentence.
         */
        final String word;

        WordLookupTask(BaseLookupActivity activity, String sentence, String word) {
            this.activity = activity;
            this.sentence = sentence;
            this.word = word;
        }

        @Override
        public void run() {

            // Any exception raised during the lookup is logged by the catch block, and the finally
            // block always hides the progress indicator that lookupWord showed.
            try {
                String text = sentence;

                 // Text from the first parenthesis onward is dropped; for example, "run (verb)"
                 // becomes "run ".
                 if (text != null && text.contains("(")) {
                    text = text.substring(0, text.indexOf("("));
                }

                // The filter comes from matching the extras string array against the trimmed text
                // and is passed to lookupAll with the keys.
                String filter = TextWordMatcher.getInstance()
                        .findMatchingWord(activity.getResources().getStringArray(R.array.extras), text, 0);

                // Take the first word (hyphens allowed) that is followed by punctuation or whitespace
                String wordPattern = "[\\w-]+[.|,|?|!|\"|”|“|'|’|‘|;|:| |\r\n|\n|)|—]";
                java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(wordPattern).matcher(text);
                String key;
                if (matcher.find()) {
                    // The trailing delimiter is cut from the match; for "well-known fact" the
                    // match is "well-known " and the key is "well-known". For "Hello, world" the
                    // key is "Hello".
                    key = text.substring(matcher.start(), matcher.end() - 1);
                } else {
                    // With no delimiter after a word, as in "word", the whole trimmed text becomes
                    // the key.
                    key = text.trim();
                }

                IregularVerb iVerb = DicLookup.findIrregularVerb(key);

                String copiedText = null;

                if (UserPrefs.getPref("PREFS_COPY_ON_SELECTION").equals("true")) {
                    copiedText = key;
                    // The clipboard write is posted to the UI thread, and it uses the extracted
                    // key rather than the full sentence.
                    activity.runOnUiThread(new CopyToClipboardTask(this,copiedText));
                }

                List<Word> words;

                DicServiceFacade dicService = DicServiceFacade.getInstance();

                List<String> keys = new ArrayList<>();
                // For an empty key no dictionary query, speech or panel change happens; only the
                // finally block runs.
                if (key.length() != 0) {

                    keys.add(key);

                    // For "well-known" the keys become "well-known", "wellknown", "well known",
                    // "well" and "known", and the contains checks skip duplicates.
                    if (key.contains("-")) {
                        String keyWithoutHiphon = key.replaceAll("-", "".trim());
                        String keyWithSpace = key.replaceAll("-", " ").trim();

                        if (!keys.contains(keyWithoutHiphon)) {
                            keys.add(keyWithoutHiphon);
                        }

                        if (!keys.contains(keyWithSpace)) {
                            keys.add(keyWithSpace);
                        }

                        String[] matches = key.split("-");

                        for (String match : matches) {
                            if (!keys.contains(match.trim())) {
                                keys.add(match.trim());
                            }
                        }
                    }

                    if (iVerb != null) {
                        if (!keys.contains(iVerb)) {
                            keys.remove(iVerb.getPresent());
                        }
                        // The verb's present form is placed at index 0, so lookupAll receives it
                        // ahead of the other keys.
                        keys.add(0,iVerb.getPresent());
                    }

                    words = dicService.lookupAll(keys.toArray(new String[]{}), filter, false);
                    // Pronounce
                    if (!activity.isFinishing() && !UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                        if (activity.ttsService != null) {
                            // The first token of the sentence is spoken, not the key; for "The
                            // cat." the tokens start with "The", so "The" is spoken.
                            String[] texts = text.split(" |\n|,|[.]|'|\"");

                            if (texts != null && texts.length > 0) {
                                 activity.runOnUiThread(new SpeakWordTask(this,texts));
                            }
                        }
                    }

                    // Show panel / popup
                    if (!activity.isFinishing()) {
                        // Show results, or dismiss the panel
                        if (words.size() > 0) {
                            // Results replace the panel's content; with no results the panel is
                            // dismissed.
                            activity.runOnUiThread(new ShowResultsTask(this,words));
                        } else {
                            activity.runOnUiThread(new ClosePanelTask(this));

                            // Suggest installing a dictionary if not installed
                            if (!DicServiceFacade.getInstance().getGoogleDic().installed) {
                                // The counter is read before it is incremented, so the dialog
                                // appears at counts 0, 10, 20 and 30, at most four times, and
                                // counting stops at 40.
                                int counter = CounterPrefs.getCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                                if (counter < 40) {
                                    CounterPrefs.incrementCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                                    if (counter % 10 == 0) {
                                        DialogHelper.showConfirmDialog(
                                                activity,
                                                activity.getString(R.string.dics),
                                                activity.getString(R.string.word_not_found_install_dic),
                                                activity.getString(R.string.dics),
                                                activity.getString(R.string.cancel),
                                                new OpenDicListListener(this), null);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                CrashLogger.logCrash(e);
                AppLogger.log("failed look up, ", e);
            } finally {
                activity.showProgress(false);
            }

        }

        class ShowResultsTask implements Runnable {

            final WordLookupTask task;

            final List<Word> words;

            ShowResultsTask(WordLookupTask task, List<Word> words) {
                this.task = task;
                this.words = words;
            }

            @Override
            public void run() {
                // pause audio if playing
                BaseLookupActivity act = task.activity;
                // Playback is paused only while media is playing and the p51 boolean preference is
                // set; the flag lets onRefresh resume it later.
                if (act.isPlaying() && UserPrefs.getBoolPrefRaw("p51")) {
                    act.resumePlayback = true;
                    PlaybackService.requestPause(act);
                }

                // Now show the panel
                if (act.isClassicPagerStyle()) {
                    // The panel kind is chosen from the style preference at the time these results
                    // are shown.
                    act.pagerPanel.show(task.word, words, act.getSupportFragmentManager());
                } else {
                    act.classicPanel.show(task.word, words, act.getSupportFragmentManager());
                }

                // Notify subclass
                act.onWordShown();

            }
        }

        class SpeakWordTask implements Runnable {

            final WordLookupTask task;

            final String[] texts;

            SpeakWordTask(WordLookupTask task, String[] texts) {
                this.task = task;
                this.texts = texts;
            }

            @Override
            public void run() {
                // The first token is passed as both speak arguments.
                task.activity.ttsService.speak(texts[0], texts[0], false);
            }
        }

        class CopyToClipboardTask implements Runnable {

            final WordLookupTask task;
            final String  text;

            CopyToClipboardTask(WordLookupTask task, String text) {
                this.task = task;
                this.text = text;
            }

            @Override
            public void run() {
                // Uses the android.text ClipboardManager, and setText replaces the current
                // clipboard text.
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) task.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        }

        class ClosePanelTask implements Runnable {

            final WordLookupTask task;

            ClosePanelTask(WordLookupTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // The return value of dismissPanel is ignored; nothing happens if no panel is
                // showing.
                task.activity.dismissPanel();
            }
        }

        class OpenDicListListener implements DialogInterface.OnDismissListener {

            final WordLookupTask task;

            OpenDicListListener(WordLookupTask task) {
                this.task = task;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Opens the dictionary list when the dialog is dismissed.
                task.activity.startActivity(new Intent(task.activity, DicListActivity.class));
            }
        }
    }

    public void lookupWord(String word, String sentence) {
        // Progress is shown first, and the task's finally block hides it again after the lookup.
        showProgress(true);
        executor.submit(new BaseLookupActivity.WordLookupTask(this, sentence, word));
    }

}
