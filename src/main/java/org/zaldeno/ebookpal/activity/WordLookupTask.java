/*
 * Runs on BasePlayerActivity2's lookup executor and turns a tapped sentence into dictionary
 * results. It cuts the text at the first "(", takes the first word-like token, builds alternative
 * spellings, and queries DicServiceFacade.lookupAll with them. The outcome goes back to the UI
 * thread: results open the activity's current translation panel, and an empty result closes it and
 * may suggest installing a dictionary. Along the way it may copy the word to the clipboard, speak
 * the first word and pause playback. The finally block always hides the progress overlay.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.talroro.play.PlaybackService;

class WordLookupTask implements Runnable {
    final BasePlayerActivity2 activity;

    final String sentence;
    final String selectedWord;

    WordLookupTask(BasePlayerActivity2 activity, String sentence, String word) {
        this.activity = activity;

        this.sentence = sentence;
        this.selectedWord = word;
    }
    @Override
    public void run() {
        try{

            // Drops everything from the first "(" on; for example, "run (verb) away" becomes "run
            // ".
            String wordToOperateOn=sentence;
            if(wordToOperateOn!=null &&
                    wordToOperateOn.contains("("))
                wordToOperateOn=wordToOperateOn.substring(0, wordToOperateOn.indexOf("("));

            // Passed to lookupAll as its second argument along with the candidates.
            String nextWord= TextWordMatcher.getInstance().findMatchingWord(activity.getResources().getStringArray(R.array.extras), wordToOperateOn,0);
            final String lookupWord;
            // Matches a run of word characters or hyphens followed by one punctuation, space or
            // line-break character, and end()-1 drops that trailing character. For example,
            // "well-known, indeed" gives "well-known". When nothing matches, such as a bare word
            // with nothing after it, the whole text is trimmed and used.
            Pattern pattern = Pattern.compile("[\\w-]+[.|,|?|!|\"|\u201d|\u201c|'|\u2019|\u2018|;|:| |\r\n|\n|)|\u2014]");
            Matcher matcher = pattern.matcher(wordToOperateOn);

            if (matcher.find())
                lookupWord=wordToOperateOn.substring(matcher.start(), matcher.end()-1);
            else
                lookupWord=wordToOperateOn.trim();
            IregularVerb irregular = DicLookup.findIrregularVerb(lookupWord);

            // The clipboard is written on the UI thread; the final local lookupWord lets the
            // runnable capture it.
            if(UserPrefs.getPref("PREFS_COPY_ON_SELECTION").equals("true"))
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(lookupWord);
                    }
                });

            // An empty token stops here, before any lookup. The finally block still hides the
            // overlay.
            if(lookupWord.length()==0)
                return;
            List<String> candidates=new ArrayList<String>();
            DicServiceFacade dicService = DicServiceFacade.getInstance();
            candidates.add(lookupWord);
            // Hyphenated words add variants, and duplicates are skipped. For example, "e-mail"
            // gives "e-mail", "email", "e mail", "e" and "mail".
            if(lookupWord.contains("-")){
                String withoutHyphens = lookupWord.replaceAll("-", "");
                String hyphensAsSpaces = lookupWord.replaceAll("-", " ").trim();
                if(!candidates.contains(withoutHyphens))
                    candidates.add(withoutHyphens);
                if(!candidates.contains(hyphensAsSpaces))
                    candidates.add(hyphensAsSpaces);
                String[] parts = lookupWord.split("-");
                for(String s:parts){
                    if(!candidates.contains(s.trim()))
                        candidates.add(s.trim());
                }
            }
            // When the token is an irregular verb form, its present form is inserted at the head
            // of the candidate list.
            if(irregular!=null){
                if(!candidates.contains(irregular))
                    candidates.remove(irregular.getPresent());
                candidates.add(0, irregular.getPresent());
            }


            // Blocking dictionary query; it runs here on the worker thread rather than on the UI
            // thread.
            final List<Word> results = dicService.lookupAll(candidates.toArray(new String[]{}), nextWord, false);

            // Speaks unless the auto-pronounce preference is "0". The text is split on spaces,
            // newlines, commas, periods and quotes, and only the first piece is spoken, on the UI
            // thread.
            if(!activity.isFinishing() && !UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0") && activity.ttsService!=null){
                String[] wordsList = wordToOperateOn.split(" |\n|,|[.]|'|\"");
                if(wordsList!=null && wordsList.length>0){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            activity.ttsService.speak(wordsList[0], wordsList[0],false);
                        }
                    });
                }
            }




            if(!activity.isFinishing()){

                if(results.size()>0) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // When p51 is set and audio is playing, playback pauses for the panel,
                            // and resumePending lets onRefresh resume it later.
                            if (PlaybackService.isPlaying() && UserPrefs.getBoolPrefRaw("p51")) {
                                activity.resumePending = true;
                                PlaybackService.requestPause(activity);
                            }

                            // Uses the same style check that built the panels. The selected word
                            // may be null.
                            if (activity.usesPagerPanel()) {
                                activity.pagerPanelController.show(selectedWord, results, activity.getSupportFragmentManager());
                            } else {
                                activity.classicPanelController.show(selectedWord, results, activity.getSupportFragmentManager());
                            }

                            activity.onLookupFinished();
                        }
                    });

                }else {
                    // No results: any open panel is closed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.dismissPanelIfOpen();
                        }
                    });

                    if (!DicServiceFacade.getInstance().getGoogleDic().installed) {
                        final int counter = CounterPrefs.getCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                        // While that dictionary is not installed, every miss is counted up to 40,
                        // and a prompt shows at counts 0, 5, 10 up to 35, eight times at most.
                        if (counter < 40) {
                            CounterPrefs.incrementCounter("COUNTER_WORD_NOT_FOUND_HITS_ON_LOCAL_DIC");
                            if(counter%5==0)
                                DialogHelper.showConfirmDialog(
                                        activity,
                                        activity.getString(R.string.dics),
                                        activity.getString(R.string.word_not_found_install_dic),
                                        activity.getString(R.string.dics),
                                        activity.getString(R.string.cancel),
                                        new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {

                                                Intent i = new Intent(activity, DicListActivity.class);
                                                activity.startActivity(i);
                                            }
                                        }, null);
                        }

                    }
                }
            }


        }catch (Exception e) {

            CrashLogger.logCrash(e);
            AppLogger.log("failed look up, ", e);
        }finally{
            // Runs on success, early return or failure, so the overlay never stays visible after a
            // lookup.
            activity.setProgressOverlayVisible(false);
        }


    }
}
