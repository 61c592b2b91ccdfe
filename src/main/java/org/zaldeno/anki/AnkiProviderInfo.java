package org.zaldeno.anki;

import android.content.Context;
import android.net.Uri;

public class AnkiProviderInfo {

    /**
     * Card and box rows live behind separate provider authorities. Every query in
     * RemoteAnkiCatalog goes to one of these two URIs; their paths are the ones the providers'
     * UriMatchers register.
     */
    public static final Uri CARD_URI = Uri.parse("content://org.zaldeno.hermes.providers.AnkiProvider/ankis");
    public static final Uri BOX_URI = Uri.parse("content://org.zaldeno.hermes.providers.AnkiBoxProvider/boxes");

    public static int getSchemaVersion(Context context) {
        // The provider app's versionCode must reach this for isVersionCompatible to pass.
        return 130;
    }

    public static String getCompanionPackage(Context context) {
        // Returns the other of the two apps. Any package other than bookworm maps to bookworm.
        return context.getPackageName().equals("org.zaldeno.bookworm") ? "org.zaldeno.evillage" : "org.zaldeno.bookworm";
    }
}
