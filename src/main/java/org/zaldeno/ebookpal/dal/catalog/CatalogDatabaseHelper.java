/*
 * Creates and migrates the local SQLite database "EVillage.db" at schema version 21 through
 * OrmLite, records the version it reached in user preferences, and bulk-loads reference data from
 * binary raw resources on first creation. Callers open the database through openWithListener or
 * forceRecreate, which first store a progress listener in a static field so that onCreate can pass
 * it to the install methods. onCreate creates every table, streams rows into several of them, then
 * builds word indexes. onUpgrade applies schema steps by falling through from the old version to
 * the newest. Both set a static busy timestamp while they run, which isBusyRecently reads, and on
 * failure they set DB_UPGRADE_FAILED instead of letting most errors escape.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardBox;
import org.zaldeno.anki.AnkiScheduleItem;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.BookMeta;
import org.zaldeno.ebookpal.dal.model.BookWord;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.dal.model.IBook;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.PlaybackSpeed;
import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.dal.model.Quote;
import org.zaldeno.ebookpal.dal.model.Session;
import org.zaldeno.ebookpal.dal.model.Streak;
import org.zaldeno.ebookpal.dal.model.TempView;
import org.zaldeno.ebookpal.dal.model.TranscriptWord;
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.ebookpal.dal.model.WordFaLightMeta;
import org.zaldeno.ebookpal.dal.model.WordMeta;
import org.zaldeno.ebookpal.dal.model.WordOxfordMeta;
import org.zaldeno.ebookpal.dal.model.WordOxfordMetaLight;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.chat.Chat;
import org.zaldeno.evillage.chat.Conversation;
import org.zaldeno.firebase.MyException;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.json.model.WordOfDay;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.AppUtils;

public class CatalogDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Start time of the create or upgrade that is running, or -1 once it has finished; it is
     * static so isBusyRecently can read it without a helper instance.
     */
    private static long busySince;
    /**
     * onCreate has no parameter for the listener, so it is shared here; openWithListener and
     * forceRecreate set it before opening the database, and it stays set afterwards. When it is
     * null, the install methods skip progress reports.
     */
    private static Switchable progressListener;

    private void setBusy(boolean b) {
        busySince = b ? System.currentTimeMillis() : -1;
    }

    public CatalogDatabaseHelper(Context context) {
        // Version 21 here must match the value written to PREFS_DATABASE_VERSION and checked by
        // isSchemaCurrent; raising it makes the framework call onUpgrade with the stored version
        // as from.
        super(context, "EVillage.db" , null , 21 );
    }

    /**
     * Replaces any History.timeSpent above the upper bound with a fixed value. It runs once for
     * upgrades starting at version 2 or below, and errors are only printed so the upgrade
     * continues.
     */
    private void clampTimeSpent(SQLiteDatabase dbase) {
        try {
            String sql = "update History set timeSpent = 107711750 where timeSpent > 52932498330";
            dbase.execSQL(sql);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }

    }

    public static boolean hasDatabaseVersion() {
        // True when the stored version is anything but "0", including the "-1" that dropDatabase
        // writes.
        return !UserPrefs.getPref("PREFS_DATABASE_VERSION").equals("0");
    }

    public static boolean isBusyRecently() {
        // True within one minute of the last setBusy(true) while busySince still holds that time;
        // after setBusy(false) the stored -1 lies far from the current time, so the result turns
        // false.
        return AppUtils.absoluteDifference(System.currentTimeMillis(), busySince) < DateUtils.MINUTE_IN_MILLIS;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {

            setBusy(true);
            long now = System.currentTimeMillis();
            // Marks a fresh install; onUpgrade writes false to the same key.
            UserPrefs.setPref("PREFS_CLEAN_INSTALL", "true");
            // Every entity gets its table before any import, because the install methods below
            // insert by raw SQL into WordOxfordMeta, WordFaLightMeta, WordMeta, Pronounce and
            // IregularVerb.
            TableUtils.createTable(connectionSource, IBook.class);
            TableUtils.createTable(connectionSource, Session.class);
            TableUtils.createTable(connectionSource, Quote.class);
            TableUtils.createTable(connectionSource, BookWord.class);
            TableUtils.createTable(connectionSource, WordOxfordMetaLight.class);
            TableUtils.createTable(connectionSource, WordOxfordMeta.class);
            TableUtils.createTable(connectionSource, WordMeta.class);
            TableUtils.createTable(connectionSource, WordFaLightMeta.class);
            TableUtils.createTable(connectionSource, Pronounce.class);
            TableUtils.createTable(connectionSource, BookMeta.class);
            TableUtils.createTable(connectionSource, IregularVerb.class);
            TableUtils.createTable(connectionSource, AnkiCard.class);
            TableUtils.createTable(connectionSource, Transcript.class);
            TableUtils.createTable(connectionSource, Quiz.class);
            TableUtils.createTable(connectionSource, WordOfDay.class);
            TableUtils.createTable(connectionSource, TranscriptSeries.class);
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, TranscriptWord.class);
            TableUtils.createTable(connectionSource, TempView.class);
            TableUtils.createTable(connectionSource, UserSubTranscriptNote.class);
            TableUtils.createTable(connectionSource, AnkiCardBox.class);
            TableUtils.createTable(connectionSource, Grammar.class);
            TableUtils.createTable(connectionSource, PlaybackSpeed.class);
            TableUtils.createTable(connectionSource, AnkiScheduleItem.class);
            TableUtils.createTable(connectionSource, Streak.class);
            TableUtils.createTable(connectionSource, Conversation.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, VideoSeries.class);
            TableUtils.createTable(connectionSource, VideoTranscript.class);
            AppLogger.logInfo("tables created.");

            // Each import reads one bundled raw resource and reports 0 to 100 percent to the
            // static listener, so the listener sees five such passes in this order.
            installIndexes(sqLiteDatabase, "WordOxfordMeta", App.me.getResources().openRawResource(R.raw.oxford_index), progressListener);
            installIndexes(sqLiteDatabase, "WordFaLightMeta", App.me.getResources().openRawResource(R.raw.kfa_light_index), progressListener);
            installIndexes(sqLiteDatabase, "WordMeta", App.me.getResources().openRawResource(R.raw.kfa_index), progressListener);
            installPronounces(sqLiteDatabase, App.me.getResources().openRawResource(R.raw.pronounces), progressListener);
            installIrregularVerbs(sqLiteDatabase, App.me.getResources().openRawResource(R.raw.iregular_verbs), progressListener);
            // Indexes are built after the bulk inserts, so the rows are indexed once rather than
            // on each insert; errors here are only printed.
            createIndexes(sqLiteDatabase);
            AppLogger.logInfo("db created and import took " + (System.currentTimeMillis() - now));

            // Written only when every step above succeeded, so isSchemaCurrent stays false after a
            // failed creation.
            UserPrefs.setPref("PREFS_DATABASE_VERSION", String.valueOf(21));
        } catch(Exception e) {
            UserPrefs.setPref("DB_UPGRADE_FAILED" ,"true");
            e.printStackTrace();
            AppLogger.log("failed creating tables: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // A missing IregularVerb table is the only failure rethrown, as
            // IllegalLocaleForDBException; it leaves onCreate and skips the report below. All
            // other exceptions are swallowed after logging.
            if (e instanceof SQLiteException) {
                if (e.getMessage() != null) {
                    if (e.getMessage().toLowerCase().contains("no such table: IregularVerb".toLowerCase())) {
                        throw new IllegalLocaleForDBException("Turkish Locale not supported yet.");
                    }
                }
            }
            SyncClient.reportException(e);
        } finally {
            // Runs even when the exception above is thrown, so the busy window never stays open.
            setBusy(false);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int from, int to) {
        try {
            setBusy(true);
            UserPrefs.setPref("PREFS_CLEAN_INSTALL", "false");
            AppLogger.logInfo("db upgrade from " + from + " to " + to);
            // cases fall through so every later upgrade step runs as well
            switch (from) {
                case 1: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN userFlags default 1;");
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN markedReadDate;");
                }
                case 2: {
                    TableUtils.createTableIfNotExists(connectionSource, UserSubTranscriptNote.class);
                    // Runs for any start at version 2 or below, after the note table exists.
                    clampTimeSpent(sqLiteDatabase);
                }
                case 3: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN british;");
                }
                case 4: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN addedToLibDate;");
                }
                case 5: {
                    AppUtils.updateBadgeCount(App.me, 0);
                }
                case 6: {
                    TableUtils.createTable(connectionSource, AnkiCardBox.class);
                }
                case 7: {
                    try {
                        // Removes a separate database file; a failure is printed and the upgrade
                        // goes on.
                        App.me.deleteDatabase("BOOKS.DB");
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }
                }

                case 8: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN facadeFaInfo;");
                }
                case 9: {
                    sqLiteDatabase.execSQL("ALTER TABLE History ADD COLUMN dayId;");
                }
                case 10: {
                    // For from 1 or 2, case 2 created the note table in this same pass, so the
                    // column additions run only for a table from an older install. Each ALTER has
                    // its own catch, so an existing column does not stop the other ALTER or the
                    // upgrade.
                    if (from > 2) {
                        try {
                            sqLiteDatabase.execSQL("ALTER TABLE UserSubTranscriptNote ADD COLUMN transcriptId;");
                        } catch(SQLException e) {
                            e.printStackTrace();
                        }
                        try {
                            sqLiteDatabase.execSQL("ALTER TABLE UserSubTranscriptNote ADD COLUMN paragraphExcerpt;");
                        } catch(SQLException e) {
                            e.printStackTrace();
                        }

                    }
                    // This step is not guarded: an error here, as in any unguarded step, jumps to
                    // the outer catch and skips every later case.
                    sqLiteDatabase.execSQL("ALTER TABLE History ADD COLUMN status default 'open';");
                }
                case 11: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptWord ADD COLUMN sampleSection;");

                }
                case 12: {
                    sqLiteDatabase.execSQL("ALTER TABLE TranscriptSeries ADD COLUMN minAppVersionRequired;");
                }
                case 13: {
                    sqLiteDatabase.execSQL("ALTER TABLE Transcript ADD COLUMN userFlags default 1;");
                    sqLiteDatabase.execSQL("ALTER TABLE Quiz ADD COLUMN userFlags default 1;");
                    sqLiteDatabase.execSQL("ALTER TABLE WordOfDay ADD COLUMN userFlags default 1;");
                }
                case 14: {
                    TableUtils.createTable(connectionSource, Grammar.class);
                }
                case 15: {
                    // True only when starting at 15; for from 14 or lower, case 14 created Grammar
                    // in this pass.
                    if (from > 14) {
                        sqLiteDatabase.execSQL("ALTER TABLE Grammar ADD COLUMN contentType default 0;");
                    }
                }
                case 16: {
                    sqLiteDatabase.execSQL("ALTER TABLE Transcript ADD COLUMN hierarchy;");
                }
                case 17: {
                    TableUtils.createTable(connectionSource, PlaybackSpeed.class);
                }
                case 18: {
                    TableUtils.createTable(connectionSource, AnkiScheduleItem.class);
                }
                case 19: {
                    TableUtils.createTable(connectionSource, Streak.class);
                }
                case 20: {
                    // onUpgrade runs only for from below 21, so this holds only for from 20;
                    // earlier starts created Streak in case 19. A failure here is reported
                    // silently and ignored.
                    if (from >= 20) {
                        try {
                            sqLiteDatabase.execSQL("ALTER TABLE Streak ADD COLUMN frozenAt INTEGER;");
                        } catch(SQLException e) {
                            e.printStackTrace();
                            SyncClient.reportSilently("Ignored error upgrading database from " + from + " -> " + to + "," + e.getMessage());
                        }
                    }
                }
                case 21: {
                    break;
                }
            }
            // Reached only when no step threw, so a failed upgrade leaves the older version text
            // in preferences.
            UserPrefs.setPref("PREFS_DATABASE_VERSION", String.valueOf(21));
            AppLogger.logInfo("DONE db upgrade from " + from + " to " + to);
        } catch (Exception e) {
            // The exception is not rethrown, so onUpgrade returns normally and the framework still
            // records version 21. The skipped steps are not retried on the next open, and
            // DB_UPGRADE_FAILED is what marks the failure.
            UserPrefs.setPref("DB_UPGRADE_FAILED", "true");
            SyncClient.reportException(new MyException("error upgrading database from " + from + " -> " + to, e));
            SyncClient.reportSilently("Error upgrading database from " + from + " -> " + to  + "," + e.getMessage());
            e.printStackTrace();
        } finally {
            setBusy(false);
        }
    }

    /**
     * Indexes the word column of the three tables named. If one statement fails, the rest are
     * skipped and the error is only printed.
     */
    private void createIndexes(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE INDEX IDX_WORD_OXFORD_META_WORD ON WordOxfordMeta (word ASC)");
            sqLiteDatabase.execSQL("CREATE INDEX IDX_WORD_OXFORD_META_LIGHT_WORD ON WordOxfordMetaLight (word ASC)");
            sqLiteDatabase.execSQL("CREATE INDEX IDX_WORD_META_WORD ON WordMeta (word ASC)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an int version (read and not used), an int record count, then for each record a UTF
     * word and two optional fields. Each optional field is a flag byte, followed by a UTF string
     * only when the flag is 1; any other flag binds NULL for that column.
     */
    public void installPronounces(SQLiteDatabase storage, InputStream is, Switchable progressListener) throws IOException {
        long now = System.currentTimeMillis();
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
        // All rows go in one transaction. If a read or insert throws, endTransaction runs without
        // the success mark, the rows are rolled back, and the exception passes to the caller.
        storage.beginTransaction();
        try {
        SQLiteStatement st = storage.compileStatement("INSERT INTO Pronounce (word, us, uk) VALUES (?, ?, ?)");
        storage.setLockingEnabled(false);
        int version = dis.readInt();
        int count = dis.readInt();
        int j = 0;
        // Reports about every 1 percent. Count 25000 gives interval 250 and states 1, 2 and so on;
        // count 50 gives interval 1, reporting 2, 4 and so on. The max keeps the interval at least
        // 1, so the modulo never divides by zero when count is under 100.
        int interval = Math.max(count / 100, 1);
        AppLogger.logInfo("installing pronounces, count is " + count);
        for (int i = 0; i < count; ++i) {
            String word = dis.readUTF();
            byte hasUs = dis.readByte();
            String us = null;
            if (hasUs == 1) {
                us = dis.readUTF();
            }
            byte hasUk = dis.readByte();
            String uk = null;
            if (hasUk == 1) {
                uk = dis.readUTF();
            }
            // Clears the previous record's values before binding, so no column keeps them.
            st.clearBindings();
            st.bindString(1, word);
            if (us != null) {
                st.bindString(2, us);
            } else {
                st.bindNull(2);
            }
            if (uk != null) {
                st.bindString(3, uk);
            } else {
                st.bindNull(3);
            }
            long id = st.executeInsert();
            ++j;
            if ((j % interval == 0) && (progressListener != null)) {
                progressListener.setState(100 * j / count);
            }
        }
        storage.setTransactionSuccessful();
        } finally {
        // Closing here releases the raw resource on both success and failure; a close error is
        // only printed.
        storage.endTransaction();
        try {
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        }
        // After a successful load this always sends 100, even for count 0, where the loop sends
        // nothing.
        if (progressListener != null) {
            progressListener.setState(100);
        }
        AppLogger.logInfo("Faster pronouncs installed took " + (System.currentTimeMillis() - now));
    }

    /**
     * Reads an int version (logged only), an int count, then for each record a UTF word, a long
     * start and an int length. These are inserted into the word, start and length columns of the
     * given table.
     */
    public void installIndexes(SQLiteDatabase storage, String tableName, InputStream is, Switchable progressListener) throws IOException {
        AppLogger.logInfo("indexes install for " + tableName);
        long now = System.currentTimeMillis();
        // Uses a 1 MiB buffer, so the many small reads below seldom reach the underlying resource
        // stream.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is, 1024 * 1024));
        storage.setLockingEnabled(false);
        storage.beginTransaction();
        try {
        // The table name is concatenated because SQL placeholders can bind only values; onCreate
        // passes it from fixed strings.
        SQLiteStatement st = storage.compileStatement("INSERT INTO " + tableName + " (word, start, length) VALUES (?, ?, ?)");
        int version = dis.readInt();
        AppLogger.logInfo("version of index file is " + version);
        int count = dis.readInt();
        int j = 0;
        // Same progress scheme as installPronounces: one report per interval, with 100 sent after
        // the loop.
        int interval = Math.max(count / 100, 1);
        for (int i = 0; i < count; ++i) {
            String word = dis.readUTF();
            long start = dis.readLong();
            int length = dis.readInt();
            st.clearBindings();
            st.bindString(1, word);
            st.bindLong(2, start);
            st.bindLong(3, length);
            st.executeInsert();
            ++j;
            if ((j % interval == 0) && (progressListener != null)) {
                progressListener.setState(100 * j / count);
            }
        }
        storage.setTransactionSuccessful();
        } finally {
        storage.endTransaction();
        try {
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        }
        if (progressListener != null) {
            progressListener.setState(100);
        }
        AppLogger.logInfo("Install for " + tableName + " took " + (System.currentTimeMillis() - now));
    }

    /**
     * The listener is stored first because getWritableDatabase runs onCreate or onUpgrade as
     * needed before it returns, and those read the static field.
     */
    public static void forceRecreate(Context context, Switchable progressListener) {
        CatalogDatabaseHelper.progressListener = progressListener;
        CatalogDatabaseHelper helper = new CatalogDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        CrashLogger.logMessage("created dbhelper instance emergency");
        try {
            CrashLogger.logMessage("now running custom table creator to force...");
            // A failure of this extra statement is only logged to the crash logger, and the
            // database is still closed.
            db.execSQL("create table IF NOT EXISTS _emergX (id2 Integer)", new String[]{});
            CrashLogger.logMessage("OK.");
        } catch(Throwable e) {
            e.printStackTrace();
            CrashLogger.logMessage("failed raw query: " + e.getMessage());
        }

        db.close();
        CrashLogger.logMessage("closed it emergency mode.");
    }

    /**
     * Unlike the other imports, this stream has no version header. It starts with the int count,
     * then three UTF strings per record for present, past and past participle.
     */
    public void installIrregularVerbs(SQLiteDatabase storage, InputStream is, Switchable progressListener) throws IOException {
        AppLogger.logInfo("installing Irregular verbs...");
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is, 1024 * 1024));
        storage.setLockingEnabled(false);
        storage.beginTransaction();
        try {
        // Requires the IregularVerb table from onCreate; if it is missing, compiling this
        // statement fails and onCreate turns that into IllegalLocaleForDBException.
        SQLiteStatement st = storage.compileStatement("INSERT INTO IregularVerb  (present, past, pastParticiple) VALUES (?, ?, ?)");
        int count = dis.readInt();
        int j = 0;
        int interval = Math.max(count / 100, 1);
        for (int i = 0; i < count; ++i) {
            String present = dis.readUTF();
            String past = dis.readUTF();
            String pastPart = dis.readUTF();
            st.clearBindings();
            st.bindString(1, present);
            st.bindString(2, past);
            st.bindString(3, pastPart);
            st.executeInsert();
            ++j;
            if ((j % interval == 0) && (progressListener != null)) {
                progressListener.setState(100 * j / count);
            }
        }
        storage.setTransactionSuccessful();
        } finally {
        storage.endTransaction();
        try {
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        }
        if (progressListener != null) {
            progressListener.setState(100);
        }
    }

    public static boolean isSchemaCurrent(Context context) {
        // Falls back to the application instance when no context is given.
        context = (context == null) ? App.me : context;
        // Parses the stored text as an integer, so "-1" from dropDatabase or "0" gives false and
        // "21" gives true; a value that is not a number throws NumberFormatException.
        return 21 <= Integer.valueOf(UserPrefs.getPrefWithContext(context, "PREFS_DATABASE_VERSION"));
    }

    /**
     * Opens and closes the database only to trigger creation or upgrade, with progress reported to
     * the listener.
     */
    public static void openWithListener(Context context, Switchable progressListener) {
        CatalogDatabaseHelper.progressListener = progressListener;
        CatalogDatabaseHelper helper = new CatalogDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.close();
    }

    public static boolean dropDatabase(Context context) {
        try {
            // deleteDatabase returns false when there was no file to remove, and then the
            // preferences stay unchanged.
            boolean dropped = context.deleteDatabase("EVillage.db");
            if (dropped) {
                // Resetting the version to -1 makes isSchemaCurrent false until onCreate or
                // onUpgrade writes 21 again.
                UserPrefs.setPref("PREFS_DATABASE_VERSION", "-1");
                UserPrefs.setPref("PREFS_INITIAL_SYNC_DONE", "false");
                AppLogger.logInfo("dropped database ok.");
                return true;
            }
            return false;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
