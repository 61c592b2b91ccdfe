/*
 * Wraps a TView dictionary view. create() stores the new manager in the static instance and loads
 * the shared slide animations. show() groups the words by text and hands them, with the selected
 * paragraph, to the view. hide() closes the dictionary only while it is showing and then refreshes
 * the static listener. The hide animation listener acts on whichever instance create() made last.
 */
package org.zaldeno.ebookpal.comp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class TranslationPanelManager {
    static TranslationPanelManager instance;
    private static Animation slideInAnim;
    private static Animation slideOutAnim;
    public static PanelCallback listener;
    TView view;

    /**
     * Panel height in pixels, read once from the app resources when the class loads.
     */
    private static final float translationHeight = App.me.getResources().getDimension(
            R.dimen.translation_height);

    /**
     * The smaller of 500 dp in pixels and the screen width in pixels.
     */
    private static final float translationWidth = Math.min(
            App.me.getResources().getDisplayMetrics().density * 500,
            App.me.getResources().getDisplayMetrics().widthPixels);

    private ExecutorService es = Executors.newFixedThreadPool(1);

    /**
     * 150 dp converted to pixels once, when the class loads.
     */
    private static final int panelHeight = AppUtils.dpToPx(150.0F);

    private TranslationPanelManager(TView view) {
        this.view = view;
    }

    public static TranslationPanelManager create(TView view) {
        instance = new TranslationPanelManager(view);

        slideInAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_bottom);
        slideOutAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_down);

        Animation.AnimationListener showListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Counts slide-ins while the value is below 10, but skips when it is 1: from 0 it
                // rises to 1 and then stays there, while a value from 2 to 9 climbs until it
                // reaches 10.
                if (CounterPrefs.getCounter("COUNTER_TRANSLATION_PANEL_ITEMS") < 10
                        && CounterPrefs
                        .getCounter("COUNTER_TRANSLATION_PANEL_ITEMS") != 1) {
                    CounterPrefs.incrementCounter("COUNTER_TRANSLATION_PANEL_ITEMS");
                }
            }
        };
        Animation.AnimationListener hideListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Uses the static instance, so it hides the view of the most recently created
                // manager.
                instance.view.setVisibility(View.GONE);
            }
        };

        slideOutAnim.setAnimationListener(hideListener);
        slideInAnim.setAnimationListener(showListener);

        return instance;
    }

    ArrayList<ArrayList<Word>> wordGroups;

    public void show(String paragraph, List<Word> words, FragmentManager fm) {
        // The paragraph argument is passed through ParagraphFinder before it reaches the view.
        String selectedParagraph = ParagraphFinder.getInstance().getSelectedParagraph(paragraph);
        wordGroups = groupWords(words);

        // With no words, the manager hides instead of showing an empty panel.
        if (wordGroups == null || wordGroups.size() == 0) {
            hide(true);
            return;
        }
        boolean animatePanel = UserPrefs.getPref("PREFS_ANIMATE_T_PANEL").equals(
                "true");

        view.show(selectedParagraph, wordGroups, fm);

    }

    /**
     * Merges words with equal getWord() text regardless of placement, in first-seen order: run,
     * ran, run gives [[run, run], [ran]].
     */
    private ArrayList<ArrayList<Word>> groupWords(List<Word> words) {
        String panelPosition = UserPrefs.getPref("PREFS_TRANSLATION_PANEL_POSTION_IN_LANDSCAPE");

        ArrayList<ArrayList<Word>> wordGroups = new ArrayList<ArrayList<Word>>();
        for (Word word : words) {
            boolean added = false;
            for (ArrayList<Word> wordList : wordGroups) {
                boolean found = false;
                for (Word wordInList : wordList) {
                    if (wordInList.getWord().equals(word.getWord())) {
                        wordList.add(word);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                ArrayList<Word> wordList = new ArrayList<Word>();
                wordList.add(word);
                wordGroups.add(wordList);
            }

        }

        return wordGroups;
    }

    public boolean isShowing() {
        // Counts as showing only when a view exists, is visible and holds a dictionary fragment.
        return view != null && view.getVisibility() == View.VISIBLE && view.dictionaryFragment != null;
    }

    public void hide(boolean withAnimation) {
        // Only a showing dictionary is closed, and the listener is refreshed only in that case.
        if (isShowing()) {
            view.closeDictionary();
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    public void setListener(PanelCallback listener) {
        this.listener = listener;
    }

    public static void init() {

    }
}
