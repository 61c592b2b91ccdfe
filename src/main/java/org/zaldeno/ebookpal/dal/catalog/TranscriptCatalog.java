/*
 * Reads and writes Transcript rows in the catalog SQLite database through ORMLite. Every method is
 * static, and each call obtains a DAO from the shared CatalogDatabaseHelper. Writes come in three
 * forms: toggling a factor in userFlags, bulk create-or-update or raw column updates inside one
 * batch, and deletes by id or of the whole table. Queries filter by series, publish state, time
 * window, category and the parity of userFlags, and many restrict rows to the stream series ids
 * supplied by TranscriptSeriesRepository. Failures are mostly logged and turned into null, an
 * empty list, 0, -1 or false; saveTranscripts instead rethrows.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.database.sqlite.SQLiteFullException;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.firebase.MyException;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class TranscriptCatalog {

    // userFlags is a product of flag factors: multiplying sets a flag, dividing clears it
    public static void scaleUserFlags(Transcript t, int scale) {
        Dao<Transcript, Long> dao;
        try {
            // The remainder test makes each call a toggle. With flags 3 and scale 2, 3 % 2 is 1,
            // so the flags become 6. A second call sees 6 % 2 == 0 and divides back to 3.
            if (t.getUserFlags() % scale != 0) {
                t.setUserFlags(t.getUserFlags() * scale);
            } else {
                t.setUserFlags(t.getUserFlags() / scale);
            }
            // The update writes the whole object by its id. Any exception, from the arithmetic or
            // the DAO, is only printed, so the caller gets no signal.
            dao = getDao();
            dao.update(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates existing rows only. The raw UPDATE matches on id, so a transcript with no stored row
     * changes nothing and is not inserted. Returns true once the batch finishes, or false after
     * any exception, which is logged.
     */
    public static boolean updateTranscripts(final List<Transcript> transcripts) {
        try {
            final Dao<Transcript, Long> dao = getDao();
            // callBatchTasks groups all the per-row statements into one ORMLite batch instead of
            // running each as a separate call.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    AppLogger.logInfo("updating transcripts...");
                    long started = System.currentTimeMillis();
                    for (Transcript t : transcripts) {
                        // Placeholders bind by position. The 28 column values follow the order of
                        // the SET list, and the id comes last for the WHERE. Adding a column needs
                        // an entry at the matching position in both. updateTimeStamp is bound to
                        // the current time, not the object's own value.
                        dao.executeRaw("update Transcript set title=? ,titleFa=? ,subtitle=? ,subtitleFa=? ,categoryFa=? ,multiLang=? ,audioName=? ,imageName=? ,timeStamp=? ,hasVocab=? ,subsVersionTimestamp=? ,vocabVersionTimestamp=? ," +
                                        "locked=? ,published=? ,showInStreamToo=? ,subTranscriptsCount=? ,quizId=? ,views=? ,rate=? ,rateCount=? ,imageW=? ,imageH=? ,orderIndex=? ,audioSize=? ,audioDuration=? ,transcriptSeriesId=? ,hierarchy=? ,updateTimeStamp=?  WHERE id=?",
                                t.getTitle(),
                                t.getTitleFa(),
                                t.getSubtitle(),
                                t.getSubtitleFa(),
                                t.getCategoryFa(),
                                AppUtils.toSqlArg(t.getMultiLang()),
                                t.getAudioName(),
                                t.getImageName(),
                                AppUtils.toSqlArg(t.getTimeStamp()),
                                AppUtils.toSqlArg(t.getHasVocab()),
                                AppUtils.toSqlArg(t.getSubsVersionTimestamp()),
                                AppUtils.toSqlArg(t.getVocabVersionTimestamp()),
                                AppUtils.toSqlArg(t.getLocked()),
                                AppUtils.toSqlArg(t.getPublished()),
                                AppUtils.toSqlArg(t.getShowInStreamToo()),
                                AppUtils.toSqlArg(t.getSubTranscriptsCount()),
                                AppUtils.toSqlArg(t.getQuizId()),
                                AppUtils.toSqlArg(t.getViews()),
                                AppUtils.toSqlArg(t.getRate()),
                                AppUtils.toSqlArg(t.getRateCount()),
                                AppUtils.toSqlArg(t.getImageW()),
                                AppUtils.toSqlArg(t.getImageH()),
                                AppUtils.toSqlArg(t.getOrderIndex()),
                                AppUtils.toSqlArg(t.getAudioSize()),
                                AppUtils.toSqlArg(t.getAudioDuration()),
                                AppUtils.toSqlArg(t.getTranscriptSeriesId()),
                                AppUtils.toSqlArg(t.getHierarchy()),
                                AppUtils.toSqlArg(Long.valueOf(System.currentTimeMillis())),
                                AppUtils.toSqlArg(t.getId())
                        );
                    }
                    AppLogger.logInfo("-Ok updated transcripts in " + (System.currentTimeMillis() - started));
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            AppLogger.log("failed saving installed book!", e);
        }
        return false;
    }

    /**
     * Creates the Transcript DAO on the connection source of the helper obtained for App.me. A
     * failure reaches the caller as SQLException.
     */
    private static Dao<Transcript, Long> getDao() throws SQLException {
        CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
        ConnectionSource connectionSource = helper.getConnectionSource();
        return DaoManager.createDao(connectionSource, Transcript.class);
    }

    /**
     * Returns every transcript whose transcriptSeriesId equals seriesId, with no ordering. Unlike
     * most finders here, it returns null rather than an empty list on SQLException.
     */
    public static List<Transcript> findForSeries(long seriesId) {
        try {
            CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<Transcript, Long> dao;
            dao = DaoManager.createDao(connectionSource, Transcript.class);
            QueryBuilder<Transcript, Long> qb = dao.queryBuilder();
            Where<Transcript, Long> where = qb.where();
            where.eq("transcriptSeriesId", seriesId);
            return qb.query();
        } catch (SQLException e) {
            AppLogger.log("findForSeries", e);
            return null;
        }
    }

    /**
     * An empty list returns true without opening the database. Each transcript gets
     * updateTimeStamp set to now and is inserted or updated by id inside one batch. On failure the
     * exception is reported through SyncClient unless it is SQLiteFullException, and it is
     * rethrown either way, so callers must handle it.
     */
    public static boolean saveTranscripts(final List<Transcript> transcripts) throws Exception {
        try {
            if (transcripts != null && transcripts.size() == 0) {
                return true;
            }
            CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
            ConnectionSource connectionSource = helper.getConnectionSource();
            final Dao<Transcript, Long> dao = DaoManager.createDao(connectionSource, Transcript.class);
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    for (Transcript transcript : transcripts) {
                        transcript.setUpdateTimeStamp(System.currentTimeMillis());
                        dao.createOrUpdate(transcript);
                    }

                    return null;
                }
            });
            AppLogger.logInfo("Transcripts createOrUpdate " + transcripts.size());
            return true;
        } catch (Exception e) {
            if (!(e instanceof SQLiteFullException))
                SyncClient.reportException(new MyException("transcriptcatalog.createOrUpdate", e));
            throw e;
        }
    }


    /**
     * Deletes ids one by one. A failure on one id is printed inside deleteById, and the remaining
     * ids are still processed. Each element is unboxed to long for deleteById, so every element
     * must be non-null.
     */
    public static void deleteByIds(Long[] deletions) {
        for (Long deletion : deletions)
            deleteById(deletion);

    }

    /**
     * Returns rows newest first by timeStamp, limited to one series or, when streamId is null, to
     * all stream series. Only rows with even userFlags, that is with the factor 2 present, are
     * kept. Any Throwable yields an empty list.
     */
    public static List<Transcript> findLatestForSeries(Long streamId) {
        try {
            Dao<Transcript, Long> dao = TranscriptCatalog.getDao();
            QueryBuilder<Transcript, Long> qb = dao.queryBuilder().orderBy("timeStamp", false);
            Where where = qb.where();
            if (streamId != null)
                where.eq("transcriptSeriesId", streamId);
            else {
                where.in("transcriptSeriesId", TranscriptSeriesRepository.getStreamIds());
            }
            where.and().raw("userFlags % 2 = 0");
            return where.query();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<Transcript> findInStream(Long streamId, long fromTime, long toTime, Boolean flagged) {
        try {
            Long[] streamIds = TranscriptSeriesRepository.getStreamIds();
            // When no stream id list is available, the method skips the query and falls through to
            // an empty list.
            if (streamIds != null) {

                QueryBuilder<Transcript, Long> qb = getDao().queryBuilder().orderBy("timeStamp", false);
                Where where = qb.where();

                if (streamId != null) {
                    where.eq("transcriptSeriesId", streamId).and();
                }

                // All three branches share the window fromTime <= timeStamp < toTime, published
                // rows only, and a series in the stream ids or showInStreamToo set. flagged only
                // chooses the userFlags parity: null ignores it, true keeps even values and false
                // keeps odd ones. Results come newest first.
                if (flagged == null) {
                    return where.and(
                            where.lt("timeStamp", toTime),
                            where.ge("timeStamp", fromTime),
                            where.eq("published", true),
                            where.or(
                                    where.in("transcriptSeriesId", streamIds),
                                    where.eq("showInStreamToo", true)
                            )
                    ).query();
                } else if (flagged) {

                    return where.and(
                            where.lt("timeStamp", toTime),
                            where.ge("timeStamp", fromTime),
                            where.raw("userFlags % 2 = 0"),
                            where.eq("published", true),
                            where.or(
                                    where.in("transcriptSeriesId", streamIds),
                                    where.eq("showInStreamToo", true)
                            )
                    ).query();
                } else {

                    return where.and(
                            where.lt("timeStamp", toTime),
                            where.ge("timeStamp", fromTime),
                            where.raw("userFlags % 2 <> 0"),
                            where.eq("published", true),
                            where.or(
                                    where.in("transcriptSeriesId", streamIds),
                                    where.eq("showInStreamToo", true)
                            )
                    ).query();
                }

            }

        } catch (Exception e) {
            AppLogger.log("failed finding all installed books!", e);
        }
        return new ArrayList<>();
    }

    /**
     * Collects the distinct categoryFa values across stream series. A transcript with no category
     * contributes a null entry. Any Throwable leaves the list empty.
     */
    public static List<String> findCategories() {
        List<String> cats = new ArrayList<>();
        try {
            Long[] streamIds = TranscriptSeriesRepository.getStreamIds();

            // selectColumns loads only categoryFa into each returned Transcript, so the other
            // fields of these objects are not filled.
            QueryBuilder<Transcript, Long> qb = getDao().queryBuilder().selectColumns("categoryFa").distinct();
            Where where = qb.where();
            where.in("transcriptSeriesId", streamIds);
            List<Transcript> list = where.query();
            for (Transcript tr : list) {
                cats.add(tr.getCategoryFa());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return cats;
    }

    /**
     * Pages through published transcripts of one series whose timeStamp is strictly below the
     * given value, at most limit rows. The rows are sorted by orderIndex in the requested
     * direction, not by time.
     */
    public static List<Transcript> findPublishedPage(long seriesId, long timeStamp, long limit, boolean ascending) {
        try {
            CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<Transcript, Long> dao;
            dao = DaoManager.createDao(connectionSource, Transcript.class);
            QueryBuilder<Transcript, Long> qb = dao.queryBuilder().orderBy("orderIndex", ascending).limit(limit);
            Where where = qb.where();
            where.lt("timeStamp", timeStamp).and().eq("published", true).and().eq("transcriptSeriesId", seriesId);
            return qb.query();
        } catch (Exception e) {
            AppLogger.log("failed finding all installed books!", e);
        }
        return new ArrayList<>();
    }


    /**
     * Counts rows whose series id is any of seriesIds using a COUNT query. It returns 0 both when
     * nothing matches and on SQLException.
     */
    public static long countForSeries(Long... seriesIds) {
        try {
            CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<Transcript, Long> dao;
            dao = DaoManager.createDao(connectionSource, Transcript.class);
            QueryBuilder<Transcript, Long> qb = dao.queryBuilder().setCountOf(true);
            Where<Transcript, Long> where = qb.where();
            where.in("transcriptSeriesId", seriesIds);
            return dao.countOf(qb.prepare());
        } catch (SQLException e) {
            AppLogger.log("findForSeries", e);
            return 0;
        }
    }

    /**
     * Primary-key lookup that returns null when no row has that id or on any Throwable.
     */
    public static Transcript findById(Long tid) {
        try {
            CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
            ConnectionSource connectionSource = helper.getConnectionSource();
            Dao<Transcript, Long> dao;
            dao = DaoManager.createDao(connectionSource, Transcript.class);
            return dao.queryForId(tid);

        } catch (Throwable e) {
            AppLogger.log("find!", e);
        }
        return null;
    }


    /**
     * Gives the zero-based position of the transcript in the series by counting series members
     * with a smaller orderIndex. For order indexes 10, 20 and 30, the transcript at 30 gets 2, and
     * transcripts with equal orderIndex share a position. Returns -1 when the count cannot be read
     * or an exception occurs.
     */
    public static int indexInSeries(Transcript transcript, TranscriptSeries series) {
        try {
            Dao<Transcript, Long> dao = getDao();
            QueryBuilder<Transcript, Long> qb = dao.queryBuilder();
            qb.selectRaw("COUNT (*)");
            Where<Transcript, Long> where = qb.where();
            where.eq("transcriptSeriesId", series.getId()).and().lt("orderIndex", transcript.getOrderIndex());
            // The builder only renders the SQL here. queryRaw returns each row as strings, so the
            // count arrives as text in the first column and is parsed.
            GenericRawResults<String[]> re = dao.queryRaw(qb.prepareStatementString());

            List<String[]> rc = re.getResults();
            if (rc.size() > 0) {
                String[] row = rc.get(0);
                if (row.length > 0 && row[0] != null)
                    return Integer.parseInt(row[0]);
                else
                    return -1;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Removes the row with this primary key. Any Throwable is printed and ignored, so a missing
     * row or a failed delete is not reported to the caller.
     */
    public static void deleteById(long id) {

        try {
            Dao<Transcript, Long> dao = getDao();
            dao.deleteById(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the whole Transcript table with an unfiltered delete builder.
     */
    @Deprecated
    public static void deleteAll() {
        try {
            DeleteBuilder<Transcript, Long> db = getDao().deleteBuilder();
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most limit rows, newest first, from one series or from all stream series when
     * streamId is null. Only odd userFlags are kept, that is rows without the factor 2. Any
     * Throwable yields an empty list.
     */
    public static List<Transcript> findUnflaggedLimited(Long streamId, long limit) {
        try {
            QueryBuilder<Transcript, Long> qb = getDao().queryBuilder().limit(limit).orderBy("timeStamp", false);
            Where where = qb.where();
            if (streamId != null) {
                where.eq("transcriptSeriesId", streamId);
            } else {
                where.in("transcriptSeriesId", TranscriptSeriesRepository.getStreamIds());
            }
            where.and().raw("userFlags % 2 <> 0");
            return where.query();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Returns stream-series transcripts in one category, newest first, keeping only odd userFlags.
     * A null category matches rows whose categoryFa is null. Otherwise the argument is trimmed
     * before the equality test, so a stored value with surrounding spaces never matches.
     */
    public static List<Transcript> findByCategory(String category) {
        try {
            Long[] streamIds = TranscriptSeriesRepository.getStreamIds();

            QueryBuilder<Transcript, Long> qb = getDao().queryBuilder().orderBy("timeStamp", false);
            Where where = qb.where();
            where.in("transcriptSeriesId", streamIds);
            if (category == null) {
                where.and().isNull("categoryFa");
            } else {
                where.and().eq("categoryFa", category.trim());
            }
            where.and().raw("userFlags % 2 <> 0");
            return where.query();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
