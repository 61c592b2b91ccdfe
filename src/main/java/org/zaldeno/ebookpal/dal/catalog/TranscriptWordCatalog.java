/*
 * Stores and reads words tied to a transcript through ORMLite DAOs over the CatalogDatabaseHelper
 * database, and writes or restores them as a binary backup file. Most methods get the shared
 * helper from OpenHelperManager, build a DAO for TranscriptWord and run one query or change. A
 * word's samples live in one string column joined by "||", and addWord, formatSamples and
 * splitSamples all split and join on that separator. backup writes format version 2, with a header
 * of version, count and timestamp followed by six fields per word. restoreBackup reads that layout
 * in the same order and then replaces the whole table in one transaction.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.TranscriptWord;
import org.zaldeno.ebookpal.service.CancelException;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

public class TranscriptWordCatalog {

    /**
     * Counts rows with a COUNT query. Any exception is printed and reported as 0, so a result of 0
     * can mean an empty table or a failure.
     */
    public static long count() {


        try {
            Dao<TranscriptWord, Long> dao = getDao();
            PreparedQuery<TranscriptWord> preparedQuery = dao.queryBuilder().setCountOf(true).prepare();
            return dao.countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    /**
     * Passes App.me and the helper class to OpenHelperManager. Only getDao calls this; the other
     * methods call OpenHelperManager directly.
     */
    static protected OrmLiteSqliteOpenHelper getHelper() {
        return OpenHelperManager.getHelper(App.me,
                CatalogDatabaseHelper.class);
    }

    /**
     * Builds a new DAO on each call. Only count uses it.
     */
    private static Dao<TranscriptWord, Long> getDao() throws SQLException {
        OrmLiteSqliteOpenHelper helper = getHelper();

        ConnectionSource connectionSource = helper.getConnectionSource();

        return DaoManager.createDao(connectionSource, TranscriptWord.class);
    }


    /**
     * Outcome of addWord. ADDED means a new row was created, and SAMPLE_UPDATED means an existing
     * row gained a sample. ALREADY_ADDED means nothing changed, and ERROR means a null transcript
     * or an exception.
     */
    public enum AddWordResult {
        ADDED, SAMPLE_UPDATED, ALREADY_ADDED, ERROR
    }


    /**
     * A word is matched on transcript id, word text and the userSaved flag together. The same word
     * can therefore have one row with the flag set and another without it.
     */
    public static AddWordResult addWord(Transcript tr, String word, String sample, boolean userSaved) {
        if (tr == null) {
            AppLogger.logInfo("null tr fro ading word!");
            return AddWordResult.ERROR;
        }
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);

        try {

            // keep only the first of several joined samples, truncated
            if (sample != null && sample.contains("||")) {
                // Splitting and truncation happen only for joined input; a sample without "||" is
                // kept at full length. For example, "a||b||c" becomes "a", which is then passed to
                // AppUtils.truncate with 400.
                sample = sample.split("\\|\\|")[0];
                sample = AppUtils.truncate(sample, 400);
            }

            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<TranscriptWord, Long> dao = DaoManager.createDao(connectionSource, TranscriptWord.class);

            // limit(1) is enough because only the first matching row is used.
            List<TranscriptWord> existingWords = dao.queryBuilder().limit(1l).where().eq("itemId", tr.getId()).and().eq("word", word).and().eq("userSavedWord", userSaved).query();
            if (existingWords != null && existingWords.size() > 0) {
                // An existing word with no new sample is left unchanged.
                if (TextUtils.isEmpty(sample)) {
                    return AddWordResult.ALREADY_ADDED;
                } else {
                    TranscriptWord w = existingWords.get(0);

                    List<String> samples = splitSamples(w.getSampleSection());
                    boolean dup = false;
                    for (String s : samples) {
                        // The duplicate check is a case-insensitive substring test against each
                        // trimmed stored sample. A new sample "run" counts as a duplicate of the
                        // stored "Run fast".
                        if (s.trim().toLowerCase().contains(sample.toLowerCase())) {
                            dup = true;
                            break;
                        }

                    }
                    if (dup) {
                        return AddWordResult.ALREADY_ADDED;
                    }

                    samples.add(0, sample);

                    // at most two samples are kept, newest first
                    if (samples.size() > 2) {
                        // With stored samples [b, c] and new sample a, the list becomes [a, b, c].
                        // Then c is dropped and the column is written as "a||b".
                        samples.remove(2);
                    }

                    w.setSampleSection(TextUtils.join("||", samples));
                    // updateWord throws a RuntimeException on failure, and the outer catch turns
                    // that into ERROR.
                    updateWord(w);
                    return AddWordResult.SAMPLE_UPDATED;

                }
            }


            // Reached only when no matching row exists. The sample stored here may be null or
            // empty.
            TranscriptWord newWord = new TranscriptWord(tr.getId(), word, userSaved, sample);
            dao.create(newWord);
        } catch (Exception e) {
            AppLogger.log("failed adding word", e);
            return AddWordResult.ERROR;
        }
        return AddWordResult.ADDED;
    }


    /**
     * Maps fields to column names for the raw InsertHelper in restoreBackup, so the keys must
     * match the table's columns. id is included so that restored rows keep their original ids.
     */
    private static ContentValues toContentValues(TranscriptWord w) {
        ContentValues vs = new ContentValues();
        vs.put("id", w.getId());
        vs.put("itemId", w.getItemId());
        vs.put("userSavedWord", w.getUserSavedWord());
        vs.put("date", w.getDate());
        vs.put("word", w.getWord());
        vs.put("sampleSection", w.getSampleSection());

        return vs;
    }

    /**
     * Unlike the other methods, this one wraps failures in a RuntimeException instead of returning
     * a flag or null.
     */
    private static void updateWord(TranscriptWord w) {
        try {
            ConnectionSource connectionSource = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource();
            Dao<TranscriptWord, Long> dao = DaoManager.createDao(connectionSource, TranscriptWord.class);
            dao.update(w);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Numbers each non-blank sample on its own line, so "a||b" becomes "1. a\n2. b". The trailing
     * newline is cut off. Input with no samples gives an empty string, and null input gives null.
     */
    public static String formatSamples(String s) {
        if (s == null) {
            return null;
        }
        List<String> ss = splitSamples(s);

        StringBuffer sb = new StringBuffer();
        int i = 1;
        for (String item : ss) {
            if (item != null && item.trim().length() > 0) {
                sb.append(i + ". " + item + "\n");
                i++;
            }

        }
        String res = sb.toString();
        if (res.length() > 0) {
            return res.substring(0, res.length() - 1);
        } else {
            return res;
        }

    }


    /**
     * Deletes by id only. Failures are logged and swallowed, so the caller gets no signal.
     */
    public static void deleteWord(TranscriptWord w) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
        try {
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<TranscriptWord, Long> catDao = DaoManager.createDao(connectionSource, TranscriptWord.class);
            catDao.deleteById(w.getId());
        } catch (Exception e) {
            AppLogger.log("failed deleting word to ibook", e);

        }
    }

    /**
     * Reads every row into memory before touching the table, so a short file fails with an
     * IOException before the old rows are cleared. Version 1 returns INVALID_FILE and any version
     * other than 1 or 2 returns VERSION_TOO_NEW. Exceptions are logged and rethrown.
     */
    public static ServiceError restoreBackup(File f, Switchable s) throws IOException, SQLException {

        DataInputStream in = null;
        try {
            ArrayList<TranscriptWord> words = new ArrayList<>();
            AppLogger.logInfo("Restoring tr words...");
            in = new DataInputStream(new FileInputStream(f));
            int version = in.readInt();
            int counts = in.readInt();
            // backup timestamp, not used
            in.readLong();
            AppLogger.logInfo("counts should be " + counts);
            // Progress is reported about once per 1% of rows. With 250 rows the step is 2, and
            // below 100 rows every row reports.
            int step = Math.max(1, counts / 100);
            // Creates a new helper here instead of using the shared one from OpenHelperManager,
            // and the finally below closes its database.
            CatalogDatabaseHelper dbHelper = new CatalogDatabaseHelper(App.me);
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final ConnectionSource connectionSource = dbHelper.getConnectionSource();

            try {
                switch (version) {
                    case 1:
                        return ServiceError.INVALID_FILE;

                    case 2:
                        for (int i = 0; i < counts; i++) {
                            TranscriptWord w = new TranscriptWord();
                            w.setId(in.readLong());
                            w.setItemId(in.readLong());
                            w.setWord(in.readUTF());
                            String sample = in.readUTF();
                            // A blank sample, which backup writes for a null section, leaves the
                            // sample section unset.
                            if (sample.trim().length() > 0) {
                                w.setSampleSection(sample);
                            }
                            w.setUserSavedWord(in.readBoolean());
                            w.setDate(in.readLong());
                            if (s != null && i % step == 0) {
                                s.setState(i * 100 / counts);
                            }
                            words.add(w);
                        }
                        AppLogger.logInfo("read all cards, now deleting old data and inserting...");

                        // Clearing and inserting run inside one ORMLite transaction on this
                        // helper's connection source, and it rolls back if call throws.
                        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

                            @Override
                            public Void call() throws SQLException {
                                DatabaseUtils.InsertHelper inserter = null;
                                try {
                                    //delete old records
                                    TableUtils.clearTable(connectionSource, TranscriptWord.class);
                                    int inserted = 0;
                                    int counts = words.size();
                                    int step = Math.max(1, counts / 100);

                                    inserter = new DatabaseUtils.InsertHelper(db, "TranscriptWord"); // InsertHelper requires a table name

                                    for (TranscriptWord w : words) {

                                        inserter.prepareForInsert();
                                        inserter.insert(toContentValues(w));

                                        // The post-increment tests the old count but reports the
                                        // new one. With 250 words and a step of 2, the first
                                        // report is 1*100/250, which is 0 percent.
                                        if (s != null && inserted++ % step == 0) {
                                            s.setState(inserted * 100 / counts);
                                        }

                                    }
                                } finally {
                                    if (inserter != null) {
                                        inserter.close();
                                    }
                                    db.setLockingEnabled(true);
                                    // The in-memory list is cleared whether the inserts succeed or
                                    // fail.
                                    words.clear();
                                }
                                return null;
                            }

                        });

                        return ServiceError.OK;

                    default:
                        return ServiceError.VERSION_TOO_NEW;
                }
            } finally {
                try {
                    // The database is closed whether the switch returned or threw. Errors on close
                    // are only printed.
                    db.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            AppLogger.log("restore failed", e);
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


    }

    /**
     * Drops blank pieces but keeps the rest untrimmed. Returns a new mutable list, which addWord
     * relies on when it inserts and removes entries.
     */
    private static List<String> splitSamples(String sample) {
        if (sample == null) {
            return new ArrayList<>();
        }
        String[] parts = sample.split("\\|\\|");
        List<String> dest = new ArrayList<>();
        for (String part : parts) {
            if (part != null && part.trim().length() > 0) {
                dest.add(part);
            }
        }
        return dest;
    }

    /**
     * Returns the words for one transcript and flag, newest date first, or null on an SQL error. A
     * null tr throws NullPointerException, which this catch does not handle.
     */
    public static List<TranscriptWord> findWords(Transcript tr, boolean userSaved) {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);

        try {
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<TranscriptWord, Long> catDao = DaoManager.createDao(connectionSource, TranscriptWord.class);

            return catDao.queryBuilder().distinct().orderBy("date", false).where().eq("itemId", tr.getId()).and().eq("userSavedWord", userSaved).query();

        } catch (SQLException e) {
            AppLogger.log("failed finding word of ibook", e);
        }
        return null;


    }

    /**
     * Returns every row, newest date first, or null on an SQL error.
     */
    public static List<TranscriptWord> findAllWords() {
        OrmLiteSqliteOpenHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);

        try {
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<TranscriptWord, Long> catDao = DaoManager.createDao(connectionSource, TranscriptWord.class);

            return catDao.queryBuilder().distinct().orderBy("date", false).query();

        } catch (SQLException e) {
            AppLogger.log("failed finding word of ibook", e);
        }
        return null;


    }


    /**
     * Each row is written as id, itemId, word, sample, flag and date, which is the order
     * restoreBackup reads. An empty table deletes the file instead of writing one. writeUTF throws
     * on strings longer than 65535 encoded bytes. When s.isOn() is true after a row,
     * CancelException is thrown and the rows written so far stay in the file.
     */
    public static void backup(File f, Switchable s) throws IOException {
        FileOutputStream fout = null;
        DataOutputStream out = null;
        List<TranscriptWord> words = null;

        try {
            words = findAllWords();
            if (words.size() == 0) {
                f.delete();
                return;
            }
            fout = new FileOutputStream(f);
            out = new DataOutputStream(fout);
            AppLogger.logInfo("backing up " + words.size() + " transcript words...");
            out.writeInt(2);
            out.writeInt(words.size());
            int i = 0;
            out.writeLong(System.currentTimeMillis());
            // The step is forced to at least 1 so that i % step never divides by zero. With 50
            // words, every row reports progress.
            int step = words.size() / 100;
            if (step == 0) step = 1;

            for (TranscriptWord word : words) {
                i++;
                out.writeLong(word.getId());
                out.writeLong(word.getItemId());
                out.writeUTF(word.getWord());
                // A null sample section is written as an empty string, which restore reads as
                // blank.
                out.writeUTF(word.getSampleSection() != null ? word.getSampleSection() : "");

                // A null flag is backed up as true, so that row restores as user-saved.
                out.writeBoolean(word.getUserSavedWord() != null ? word.getUserSavedWord() : true);
                out.writeLong(word.getDate());

                if (s != null) {
                    if (s.isOn())
                        throw new CancelException();
                }

                if (s != null) {
                    if (i % step == 0) {
                        s.setState(100 * i / words.size());
                    }
                }

            }
            AppLogger.logInfo("DONE backing up " + words.size() + " transcript words");

        } finally {

            // Errors from flush and close are printed and swallowed, so they do not reach the
            // caller.
            try {
                if (out != null) {
                    out.flush();
                }
                if (fout != null) {
                    fout.flush();
                }
                if (out != null) {
                    out.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
