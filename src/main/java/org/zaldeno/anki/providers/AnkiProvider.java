/*
 * Exposes the AnkiCard table through "ankis" and "ankis/#" URIs, following the same pattern as the
 * box provider. Each operation returns null or -1 when the base class has no database. Unlike
 * boxes, cards are inserted and updated without checking their content. A successful insert
 * notifies observers of CARD_URI with the new id appended, and query cursors watch the requested
 * URI.
 */
package org.zaldeno.anki.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.zaldeno.anki.AnkiProviderInfo;
import org.zaldeno.ebookpal.util.AppLogger;

public class AnkiProvider extends AnkiBaseProvider {

    /**
     * Code 1 is all cards and code 2 one card by numeric id; anything else is NO_MATCH.
     */
    static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.zaldeno.hermes.providers.AnkiProvider", "ankis", 1);
        uriMatcher.addURI("org.zaldeno.hermes.providers.AnkiProvider", "ankis/#", 2);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            //either delete-all method should be implemented or this use this method!
            if(null == getDatabase()) return -1;

            // Only the selection chooses rows; the URI is not used, and a null selection removes
            // all cards.
            return getDatabase().delete("AnkiCard", selection, selectionArgs);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)){
            case 1:   return "vnd.android.cursor.dir/vnd.hermes.ankis";
            case 2: return "vnd.android.cursor.item/vnd.hermes.ankis";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(null == getDatabase()) return null;

        // Columns come straight from values, so their validity is left to the table's constraints.
        long rowID = getDatabase().insert("AnkiCard", "", values);

        /**
         * If record is added successfully
         */
        if (rowID > 0)
        {
            // For example, row id 15 becomes CARD_URI with "/15" appended, and observers of that
            // URI are told it changed.
            Uri _uri = ContentUris.withAppendedId(AnkiProviderInfo.CARD_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        // Reached when insert returns -1, so a failed insert throws instead of returning null.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        AppLogger.logInfo("ankiprovider oncreate called");

        // Opens the database at creation; false means the schema or companion version was not
        // acceptable then.
        return getDatabase() != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            if(null == getDatabase()) return null;

            SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
            sqlBuilder.setTables("AnkiCard");

            // For "ankis/5", segment 1 is "5", which gives the condition id=5 alongside any caller
            // selection.
            if (uriMatcher.match(uri) == 2)
                //If getting a particular card
                sqlBuilder.appendWhere(
                        "id=" + uri.getPathSegments().get(1));

            if (sortOrder==null || sortOrder.equals(""))
                sortOrder = "id";

            Cursor c = sqlBuilder.query(
                    getDatabase(),
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
            //---register to watch a content URI for changes---
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            if(null == getDatabase()) return -1;
            // Any selection is passed through as given, and a missing database is reported with
            // -1.
            return getDatabase().update("AnkiCard",
                    values, selection, selectionArgs);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }
}
