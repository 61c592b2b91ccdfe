/*
 * Turns a tapped piece of text into dictionary candidates and shows the results in the activity's
 * translation panel. It runs on the activity's lookup executor. It trims the text to one word and
 * builds spelling variants for hyphenated words, and it puts an irregular verb's present form
 * first. The candidates go to DicServiceFacade.lookupAll. Every UI change is posted with
 * runOnUiThread. When nothing is found, the panel is hidden and, on some misses, the user is asked
 * to install a dictionary.
 */
package org.zaldeno.grammar;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicLookup;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TextWordMatcher;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.DialogHelper;

/**
 * Holds the inputs for one lookup; a new task is made for each tap.
 */
class WordLookupTask implements Runnable {
    final GrammarHtmlViewActivity activity;
    final String text;
    final String selectedWord;

    WordLookupTask(final GrammarHtmlViewActivity activity, String text, String selectedWord){
        this.activity = activity;
        this.text = text;
        this.selectedWord = selectedWord;
    }

    @Override
    public void run() {
        try {
            // Text from the first "(" on is dropped. For example, "run (verb)" becomes "run ".
            String lookupText = text;
            if (lookupText != null && lookupText.contains("(")) {
                lookupText = lookupText.substring(0, lookupText.indexOf("("));
            }
            // The best match from the extras string array is passed to lookupAll together with the
            // candidates.
            String matchedWord = TextWordMatcher.getInstance().findMatchingWord(
                    activity.getResources().getStringArray(R.array.extras), lookupText, 0);
            // Matches a run of word characters or hyphens followed by one delimiter such as
            // punctuation, a quote, a space, a line break or ")".
            Matcher m = Pattern.compile(
                    "[\\w-]+[.|,|?|!|\"|”|“|'|’|‘|;|:| |\r\n|\n|)|—]").matcher(lookupText);
            final String word;
            // The match includes its delimiter, so the last character is cut off. For example,
            // "books, and" gives "books". Text with no delimiter is trimmed and used whole.
            if (m.find()) {
                word = lookupText.substring(m.start(), m.end() - 1);
            } else {
                word = lookupText.trim();
            }

            IregularVerb irregularVerb = DicLookup.findIrregularVerb(word);
            // The pref must be non-null. Any exception here is caught at the bottom, and no lookup
            // takes place.
            if (UserPrefs.getPref("PREFS_COPY_ON_SELECTION").equals("true")) {
                activity.runOnUiThread(new Runnable() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        ((ClipboardManager) activity.getSystemService(DicListActivity.CLIPBOARD_SERVICE))
                                .setText(word);
                    }
                });
            }
            List<String> tests = new ArrayList<String>();
            DicServiceFacade facade = DicServiceFacade.getInstance();
            // An empty word stops here, after the clipboard copy has already been posted.
            if (word.length() == 0) {
                return;
            }
            // Candidates are tried in list order, and each new form is added only when it is not
            // already in the list.
            tests.add(word);
            // For "well-known" the list becomes "well-known", "wellknown", "well known", "well"
            // and "known".
            if (word.contains("-")) {
                String joinedForm = word.replaceAll("-", "".trim());
                String spacedForm = word.replaceAll("-", " ").trim();
                if (!tests.contains(joinedForm)) {
                    tests.add(joinedForm);
                }
                if (!tests.contains(spacedForm)) {
                    tests.add(spacedForm);
                }
                for (String part : word.split("-")) {
                    if (!tests.contains(part.trim())) {
                        tests.add(part.trim());
                    }
                }
            }
            // When the word is an irregular verb form, its present form is inserted at index 0 so
            // it is looked up first.
            if (irregularVerb != null) {
                if (!tests.contains(irregularVerb)) {
                    tests.remove(irregularVerb.getPresent());
                }
                tests.add(0, irregularVerb.getPresent());
            }
            final List<Word> words = facade.lookupAll(tests.toArray(new String[0]), matchedWord, false);

            // Results are dropped if the activity closed while the lookup ran.
            if (activity.isFinishing())
                return;
            if (words.size() > 0) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The selected word from the broadcast, which may be null, is passed to
                        // the panel with the results.
                        activity.translationPanel.show(selectedWord, words, activity.getSupportFragmentManager());
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.hideTranslationPanel();
                    }
                });
                // The prompt is offered only while the dictionary from getGoogleDic is not
                // installed.
                if (!DicServiceFacade.getInstance().getGoogleDic().installed) {
                    int counter = CounterPrefs.getCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                    // The counter is read before it is incremented, so misses 0, 5, … 35 prompt,
                    // eight times at most. From 40 on, it stops counting.
                    if (counter < 40) {
                        CounterPrefs.incrementCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                        if (counter % 5 == 0) {
                            DialogHelper.showConfirmDialog(activity,
                                    activity.getString(R.string.dics),
                                    activity.getString(R.string.word_not_found_install_dic),
                                    activity.getString(R.string.dics),
                                    activity.getString(R.string.cancel),
                                    new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            activity.startActivity(new Intent(
                                                    activity, DicListActivity.class));
                                        }
                                    }, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashLogger.logCrash(e);
            AppLogger.log("failed look up, ", e);
        }
    }
}
