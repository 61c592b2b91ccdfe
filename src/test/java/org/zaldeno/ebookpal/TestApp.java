package org.zaldeno.ebookpal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;
import java.util.Comparator;

import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;

/**
 * The application Robolectric runs in place of {@link App} (its "Test" prefix convention).
 * A device installs the content providers of the manifest before Application.onCreate
 * (Firebase's and WorkManager's initialisers among them); Robolectric does not, so this does
 * it, highest initOrder first, and then starts the app as usual. A device also starts each run in a
 * new process; Robolectric keeps the classes of earlier tests, so the static singletons that would
 * still hold the previous test's state (ORMLite's database helper, Glide, LocalBroadcastManager with
 * the receivers of earlier screens, Google sign-in's remembered account, the server config in memory, the catalog's busy time, DialogHelper's progress dialog, androidx.startup and WorkManager, the times the app's debounces count from, FacadeManager with the
 * series cells of earlier screens, the social dispatcher with its listeners, the download list and its listeners, AppCompat's list of live
 * activities) are dropped first, and so is the main thread's animation clock.
 */
public class TestApp extends App implements org.robolectric.TestLifecycleApplication {
    private final java.util.Set<Thread> threadsBefore = new java.util.HashSet<>();


    @Override
    public void onCreate() {
        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        OpenHelperManager.setHelper(null);
        Glide.tearDown();
        org.zaldeno.evillage.facade.FacadeManager.clearInstance();
        // the social dispatcher with the listeners of earlier screens (their reloads would add listeners mid-notify)
        org.zaldeno.evillage.social.helper.SocialDispatcher.destroy();
        // the download list: an earlier test's unfinished download of the same URL would refuse this test's
        org.zaldeno.ebookpal.download.BookDownloadService.downloads.clear();
        try {
            // the download listeners: cells of earlier screens, which would redraw their old windows
            java.lang.reflect.Field listeners = org.zaldeno.ebookpal.download.BookDownloadService.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(null)).clear();
            java.lang.reflect.Field receivers = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            receivers.setAccessible(true);
            receivers.set(null, null);
            // Google sign-in's remembered account (its cache and its storage of the old app)
            for (String[] f : new String[][]{{"com.google.android.gms.auth.api.signin.internal.zbn", "zbd"},
                    {"com.google.android.gms.auth.api.signin.internal.Storage", "zab"}}) {
                java.lang.reflect.Field cache = Class.forName(f[0]).getDeclaredField(f[1]);
                cache.setAccessible(true);
                cache.set(null, null);
            }
            // the server config held in memory: a new process reads it from its prefs
            java.lang.reflect.Field config = org.zaldeno.hermes.json.model.SyncClient.ConfigHolder.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(null, null);
            // the catalog's "busy installing" time: an earlier test's install
            java.lang.reflect.Field busy = org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper.class.getDeclaredField("busySince");
            busy.setAccessible(true);
            busy.setLong(null, 0L);
            // DialogHelper's progress dialog: an earlier screen's
            java.lang.reflect.Field dialog = org.zaldeno.utils.DialogHelper.class.getDeclaredField("currentDialog");
            dialog.setAccessible(true);
            dialog.set(null, null);
            // androidx.startup's list of done initialisers and WorkManager: both would keep the previous app, its database among it
            for (String[] f : new String[][]{{"androidx.startup.AppInitializer", "sInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}}) {
                java.lang.reflect.Field single = Class.forName(f[0]).getDeclaredField(f[1]);
                single.setAccessible(true);
                single.set(null, null);
            }
            // AppCompat's live activities: earlier tests' screens (never destroyed), which a night-mode change would recreate
            java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
            // the main thread's animation clock: it never runs back, so the last test's later time would hold scrolls and animations still
            java.lang.reflect.Field clock = android.view.animation.AnimationUtils.class.getDeclaredField("sAnimationState");
            clock.setAccessible(true);
            ((ThreadLocal<?>) clock.get(null)).remove();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = info.providers == null ? new ProviderInfo[0] : info.providers.clone();
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
            for (ProviderInfo provider : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        try {
            // the times the app's debounces count from (a second add-card dialog, lookup, pronunciation,
            // showcase, grammar request, report or sync within a short time is ignored): an earlier test's calls
            // (once the app is up, as some of these classes read it when they load)
            for (String[] f : new String[][]{{"org.zaldeno.anki.AnkiCardHelper", "lastShowTime"},
                    {"org.zaldeno.hermes.util.DictionaryLookupListener", "lastLookupTime"},
                    {"org.zaldeno.evillage.oxford.OxfordPronounceAudio", "lastStartTime"},
                    {"org.zaldeno.utils.ShowcaseHelper", "lastShownTime"},
                    {"org.zaldeno.evillage.TranscriptActivity", "lastGrammarRequestTime"},
                    {"org.zaldeno.evillage.words.Transcript504Activity", "lastGrammarRequestTime"},
                    {"org.zaldeno.hermes.json.model.SyncClient", "lastReportSentAt"},
                    {"org.zaldeno.evillage.PodcastModeActivityExtended", "lastSyncMillis"},
                    {"org.zaldeno.evillage.comp.UserMainLevelCell", "lastAccountFetchMillis"},
                    {"org.zaldeno.evillage.receiver.SyncAlarmReceiver", "lastSyncTime"},
                    {"org.zaldeno.utils.FileStorage", "lastCheckTime"}}) {
                java.lang.reflect.Field last = Class.forName(f[0]).getDeclaredField(f[1]);
                last.setAccessible(true);
                last.setLong(null, 0L);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(java.lang.reflect.Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * A device ends a run with its process; here the threads a test's screens started (downloads,
     * syncs, lookups) would go on and post to the next test's main thread, before it has an app. Those
     * still at work (not idle in a pool) are given up to 3 s to finish, so that what they post is
     * dropped with this test's main looper. The app's threads asleep (App's start-up clearing of old
     * temp files among them) would wake in the next test and work on its files: they are woken now.
     */
    @Override
    public void afterTest(java.lang.reflect.Method method) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (!threadsBefore.contains(e.getKey()) && stack.length > 0 && stack[0].getMethodName().equals("sleep")
                    && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("org.zaldeno."))) {
                e.getKey().interrupt();
            }
        }
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            boolean working = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                Thread.State state = t.getState();
                working |= !threadsBefore.contains(t) && !t.isDaemon() && t != Thread.currentThread()
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED);
            }
            if (!working) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
