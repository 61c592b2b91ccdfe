/*
 * Starts the application: onCreate publishes the instance as the static field me, sets the logging
 * tags, loads counter preferences, creates directories and the image cache, applies the stored
 * mode, and may schedule Anki notifications. Static helpers such as initialize, the
 * billing-failure toast, the KFA stream and the dictionary preference checks reach the app through
 * me. They therefore depend on onCreate having run first.
 */
package org.zaldeno.ebookpal;

import android.app.Application;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.melsafen.log.LogFactory;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class App extends Application {

    public static String INSTALLATION_SOURCE = "";
    public static final boolean DEBUG = false;

    /**
     * Epoch milliseconds of the last markDebugDataSendTime call; 0 until then.
     */
    public static long debugDataSendEnabledAt = 0;

    @Deprecated
    public static class TranscriptHolder {
        @Deprecated
        public static Transcript transcript;
    }

    /**
     * Last notable action; handleBillingFailure sets it to "billingFailure".
     */
    public static String latestAction = "";

    public static long decryptFailedCounter = 0;
    public static byte[] phpKey;

    public TtsService ttsService;
    public TtsService secondaryTtsService;

    /**
     * Each check compares the stored string with "true" exactly, so any other value, such as
     * "True", counts as disabled.
     */
    public static class DictionaryPrefs{
        public static boolean isGoogleDicEnabled(){
            return UserPrefs.getPref("PREFS_ACTIVATE_GOOGLE_DIC").equals("true");
        }
        public static boolean isOxfordDicEnabled(){
            return UserPrefs.getPref("PREFS_ACTIVATE_OXFORD_DIC").equals("true");
        }
        public static boolean isDictionaryInstalled(){
            // Installation is judged only by whether the Oxford directory exists, not by what it
            // contains.
            return FileStorage.getOxfordDir().exists();
        }

        public static boolean isOxfordSamplesEnabled(){
            return UserPrefs.getPref("PREFS_OXFORD_SAMPLES").equals("true");
        }
        public static boolean isOxfordLightDicEnabled(){
            return UserPrefs.getPref("PREFS_ACTIVATE_OXFORD_LIGHT_DIC").equals("true");
        }
    }

    public static void initialize() {
        // Before onCreate assigns me, this returns without creating directories or components.
        if (me == null)
            return;
        AppUtils.getInstallId();
        UserPrefs.handleVersionUpgrade();
        FileStorage.createDirectories(me);
        me.initComponents();
        FileStorage.createNoMediaFiles();
        // Delays the deletion of old temp files by about three seconds on a background thread; an
        // interrupt only cuts the wait short, and deletion still runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FileStorage.deleteOldTempFiles();
            }
        }).start();
    }

    /**
     * The store's billing service failed (setup, inventory or purchase flow): tells the user the
     * store could not be reached. Safe from any thread.
     */
    public static void handleBillingFailure() {
        // Recorded before the me check, so the action is kept even when no toast can be shown.
        latestAction = "billingFailure";
        if (me == null)
            return;
        // Posting to the main looper puts the Toast on the UI thread whatever thread the caller is
        // on.
        new Handler(me.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(me, R.string.error_failed_to_connenct_to_found_inapp_service, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Deprecated
    public static void markDebugDataSendTime() {
        debugDataSendEnabledAt = System.currentTimeMillis();
    }

    public static App me;

    public static InputStream openDataStream() {
        try {
            // Opens the KFA path as a file; if it cannot be opened, this returns null, so callers
            // must check for null.
            return new FileInputStream(FileStorage.getKfaDir());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream openKfaLightStream() {
        // Needs me to be set, because it reads the raw resource through the application's
        // resources.
        return me.getResources().openRawResource(R.raw.kfa_light);
    }

    private void initComponents() {
        GlideImages.setupGlideCache(this);
    }

    @Override
    public void onCreate() {
        // me is assigned before anything else, so the static helpers called below, including
        // initialize, see a non-null instance.
        me = this;
        super.onCreate();

        LogFactory.init("Hermes");
        AppLogger.setTag("Hermes");

        CounterPrefs.initPreferences(this);

        initialize();

        UserPrefs.applyStoredMode();

        phpKey = AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable1);
        // Schedules notifications only after more than one hour since first launch and more than
        // five minutes since the last preference update; for example, 30 minutes after first
        // launch nothing is scheduled.
        if (AppUtils.millisSinceFirstLaunch() > DateUtils.HOUR_IN_MILLIS
                && AppUtils.millisSincePrefsUpdated() > 5 * DateUtils.MINUTE_IN_MILLIS)
            AnkiCardHelper.scheduleAnkiNotifications(this);

        phpKey = AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable2);

        AppUtils.referenceDecoders();

    }

}
