/*
 * Gives its content-provider subclasses a writable catalog database that is opened lazily and
 * cached per provider instance. Two checks run on every call: the catalog schema must be current,
 * and the installed companion package's versionCode must be at least the configured schema
 * version. Subclasses call getDatabase() before each operation and treat null as unavailable.
 */
package org.zaldeno.anki.providers;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import org.zaldeno.anki.AnkiProviderInfo;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;

public abstract class AnkiBaseProvider extends ContentProvider {

    /**
     * Cached handle: set on the first call that passes both checks, and closed and cleared when
     * the version check later fails.
     */
    private SQLiteDatabase database;
    protected SQLiteDatabase getDatabase() {

        if(!CatalogDatabaseHelper.isSchemaCurrent(getContext()))
        {
            AppLogger.logInfo("anki provider has no db yet.");
            return null;
        }

        String comPackage = AnkiProviderInfo.getCompanionPackage(getContext());
        int schemaVersion = AnkiProviderInfo.getSchemaVersion(getContext());
        PackageManager pm = getContext().getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(comPackage, 0);
            // Example: a versionCode of 40 against a schema version of 42 fails, so any open
            // handle is closed and callers get null.
            if(pi.versionCode < schemaVersion)
            {
                AppLogger.logInfo("min version check for provider failed.");
                if (database != null) {
                    database.close();
                }
                database = null;
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        try {
            if (null ==database) {
                AppLogger.logInfo("init db in contentprovider");
                database = new CatalogDatabaseHelper(getContext()).getWritableDatabase();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return database;
    }

}
