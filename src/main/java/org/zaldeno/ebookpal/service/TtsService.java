/*
 * Wraps an Android TextToSpeech engine per accent, with one US and one UK instance kept on the
 * application object. Construction starts asynchronous engine setup whose callback checks language
 * data and moves state from INITING to OK, NO_TTS or TTS_OK_NO_LANG_DATA. speak acts on that state
 * after trying cached Oxford audio: only OK speaks, failure states show an error, and the rest
 * drop the request.
 */
package org.zaldeno.ebookpal.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;

public class TtsService {
    /**
     * Reads App.me when the class loads, so the application object must exist first.
     */
    private static final String TAG = App.me.getPackageName() +".TtsService";
    private TextToSpeech tts;
    private Context context;
    //accent code, "us" or "uk"
    private final String langCode;
    /**
     * Stays INITING until the engine's init callback runs, and speak ignores requests until then.
     */
    private TTS_STATE state = TTS_STATE.INITING;
    /**
     * Set when init succeeds; checkLanguage measures elapsed time from here.
     */
    private long initTimeMillis;

    public enum TTS_STATE {
        INITING, OK, NO_TTS, TTS_OK_NO_LANG_DATA, RESTART_NEEDED;
    }

    protected TtsService(Context ctx, String langCode) {
        this.context = ctx;
        this.langCode = langCode;
        initTts();
    }

    /** Reuse an existing TTS instance for the given regional/accented language. */
    public static TtsService getInstance(Context ctx, String langCode) {
        // Only "uk", in any case, selects the UK engine; every other code gets the US one. A null
        // code throws, and ctx is ignored in favour of App.me.
        if ("uk".equals(langCode.toLowerCase())) {
            if (App.me.secondaryTtsService == null) {
                App.me.secondaryTtsService = new TtsService(App.me, "uk");
            }
            return App.me.secondaryTtsService;
        }
        if (App.me.ttsService == null) {
            App.me.ttsService = new TtsService(App.me, "us");
        }
        return App.me.ttsService;
    }

    /**
     * Shuts down both shared TTS engines and clears them; getInstance creates new ones on next use.
     */
    public static void shutdownAll() {
        try {
            if (App.me.secondaryTtsService != null) {
                App.me.secondaryTtsService.shutdown();
            }
            if (App.me.ttsService != null) {
                App.me.ttsService.shutdown();
            }
            App.me.secondaryTtsService = null;
            App.me.ttsService = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setState(TTS_STATE state) {
        this.state = state;
    }

    protected void shutdown(){
        try {
            if (tts != null) {
                tts.shutdown();
                // Nulling the engine makes a later speak in OK state start a new one.
                tts = null;
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }


    private void initTts() {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Recorded before checkLanguage so the slow-setup check measures the time
                    // taken by language setup.
                    initTimeMillis = System.currentTimeMillis();
                    checkLanguage("en", langCode);
                }else {
                    AppLogger.logInfo("tts init failed, no tts");
                    setState(TTS_STATE.NO_TTS);
                }
            }
        });
    }

    public synchronized void speak(String text, String trackingLabel, boolean bl_silence) {
        try {
            if(TextUtils.isEmpty(text)){
                return;
            }
            // Cuts at the first parenthesis: "read (past)" is spoken as "read".
            if (text.contains("(")){
                text = text.substring(0, text.indexOf("(")).trim();
            }

            if(!bl_silence) {
                // Unless silenced, cached Oxford audio for this accent plays instead of synthesis
                // when available.
                if (OxfordPronounceAudio.playCachedIfAvailable(text, OxfordPronounceAudio.normalizeAccent(langCode))) {
                    return;
                }
            }

            switch (state) {

                case OK:
                    if (tts != null) {
                        float speed = UserPrefs.getFloatPref("PREFS_TTS_SPEED");
                        tts.setSpeechRate(speed);
                        // QUEUE_FLUSH drops any utterance still queued or playing.
                        int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        if(r!=TextToSpeech.SUCCESS){
                            AppLogger.logInfo("tts result: "+r);
                        }
                    } else {
                        AppLogger.logInfo("tts is null, reiniting instance...");
                        // This request is not spoken; a new engine is started while the state
                        // stays OK.
                        initTts();
                    }
                    break;
                case NO_TTS:
                    showError(context, text);
                    break;
                case TTS_OK_NO_LANG_DATA:
                    showError(context, text);
                    break;
                // Requests arriving before init finishes, or after RESTART_NEEDED is set, are
                // dropped silently.
                case RESTART_NEEDED:
                    break;
                case INITING:
                    break;

            }
        }catch (Throwable t){
            // Any failure is printed and reported to Crashlytics instead of reaching the caller.
            t.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public void showError(final Context context, final String word) {
        // Posts to the main looper because a Toast must be shown on the UI thread, so speak can
        // run from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The toast appears only when the auto-pronounce preference equals "0"; the log
                // entry is always written.
                if (UserPrefs.getPref("PREFS_AUTO_PRONOUNCE2").equals("0")) {
                    Toast.makeText(context, "TTS Service failed! Disable auto pronounce from settings", Toast.LENGTH_SHORT).show();
                }
                AppLogger.logInfo("tts error "+ word);
            }
        });
    }

    //language is only checked for being empty; the accent code picks the locale
    public void checkLanguage(String language, String locale) {
        try {
            if (language == null || language.trim().length() == 0) {
                setState(TTS_STATE.TTS_OK_NO_LANG_DATA);
                return;
            }
            Locale lang;
            // Any code other than "us", ignoring case, maps to the UK locale.
            if(locale.equalsIgnoreCase("us")){
                lang = Locale.US;
            }else{
                lang = Locale.UK;
            }
            int r = tts.isLanguageAvailable(lang);
            // Missing or unsupported data leaves the engine unusable for speech, so speak shows an
            // error.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                setState(TTS_STATE.TTS_OK_NO_LANG_DATA);
                AppLogger.logInfo("no data for language found for " + language);
            } else {
                // Slow-setup guard: each run where setLanguage finishes more than 3000 ms after
                // init increments a stored counter, and once it reaches 2 setLanguage is skipped
                // on later runs while the state still becomes OK. Example: setups of 4 s then 5 s
                // give counter 2, so the third run skips it.
                int counter = UserPrefs.getIntPref("TTS_TIME_TO_INIT_TOOK_LONG_TIME_COUNTER");
                if(counter<2){
                    tts.setLanguage(lang);
                    if((System.currentTimeMillis() - initTimeMillis) > 3000){
                        counter++;
                        UserPrefs.setIntPref("TTS_TIME_TO_INIT_TOOK_LONG_TIME_COUNTER", counter);
                    }
                }else{
                    AppLogger.logInfo("skipped setting tts locale for taking more than 3 sec already!");
                }
                setState(TTS_STATE.OK);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }
}
