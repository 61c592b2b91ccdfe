package org.zaldeno.ebookpal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.Robolectric;

/**
 * The application Robolectric runs in place of {@link App} (its "Test" prefix convention).
 * A device installs the content providers of the manifest before Application.onCreate
 * (Firebase's and WorkManager's initialisers among them); Robolectric does not, so this does
 * it, highest initOrder first, and then starts the app as usual.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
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
