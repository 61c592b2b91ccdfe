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
 * the receivers of earlier screens, Google sign-in's remembered account, FacadeManager with the
 * series cells of earlier screens, the download list and its listeners, AppCompat's list of live
 * activities) are dropped first, and so is the main thread's animation clock.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        OpenHelperManager.setHelper(null);
        Glide.tearDown();
        org.zaldeno.evillage.facade.FacadeManager.clearInstance();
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
    }
}
