/*
 * Stores and queries the catalog's TranscriptSeries rows through ORMLite DAOs built from the
 * CatalogDatabaseHelper of App.me, and each static method gets its own DAO. Writes come in bulk
 * (insert falling back to upsert, raw column-by-column updates, a restore of per-user flags) or as
 * single-row updates and deletes. Reads join History to list recently read or played series, count
 * or list new series the user has not opened, and filter by type, language, level and flags.
 * Per-user state lives in userFlags as a product of primes: a flag with modulo p is set when
 * userFlags % p == 0, and 1 means no flags. Most failures are logged and become an empty list,
 * zero, null or nothing.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.PodcastModeActivity;
import org.zaldeno.evillage.SeriesesFragment;
import org.zaldeno.evillage.receiver.SyncAlarmReceiver;
import org.zaldeno.hermes.json.model.SonCampaign;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.UserTranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class TranscriptSeriesRepository {


    /**
     * Ids of series whose seriesType is "stream", filled by getStreamIds and reset to null by
     * clearStreamIdCache or by a failed stream query.
     */
    private static Long[] streamIdCache;
    /**
     * Wall-clock millis of the last toggle of the library flag (modulo 5) in toggleUserFlag; it is
     * set when a series is added to and when it is removed from the library.
     */
    public static long lastLibAddTime;

    /**
     * Synchronized, so two bulk inserts don't run at once; every item gets updateTimeStamp set to
     * now before it is created.
     */
    public synchronized static void batchCreate(final List<TranscriptSeries> items) throws Exception {
        try {
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            Callable<Object> callable = new Callable<Object>() {
                public Object call() throws SQLException {
                    for (TranscriptSeries serial : items) {
                        serial.setUpdateTimeStamp(System.currentTimeMillis());
                        dao.create(serial);
                    }
                    return null;
                }
            };
            // callBatchTasks runs the whole loop as one batch, so one failing create stops the
            // rest of the loop.
            dao.callBatchTasks(callable);
            AppLogger.logInfo("Batch TranscriptSeries create over");
        } catch (Exception e) {
            if (e instanceof SQLException) {
                // Any SQLException, such as a row whose id already exists, retries the whole list
                // with createOrUpdate; other exceptions go to the caller unchanged.
                batchCreateOrUpdate(items);
            } else {
                throw e;
            }
        }
    }

    /**
     * Inserts new rows and updates existing ones by id, stamping each with the current time;
     * errors are rethrown, not swallowed.
     */
    public static void batchCreateOrUpdate(final List<TranscriptSeries> items) throws Exception {
        try {
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            Callable<Object> callable = new Callable<Object>() {
                public Object call() throws SQLException {
                    for (TranscriptSeries serial : items) {
                        serial.setUpdateTimeStamp(System.currentTimeMillis());
                        dao.createOrUpdate(serial);
                    }
                    return null;
                }
            };
            dao.callBatchTasks(callable);
            AppLogger.logInfo("TranscriptSeries createOrUpdate over");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Updates existing rows by id with raw SQL, so ids with no matching row are skipped and
     * nothing is inserted; userFlags, markedReadDate and addedToLibDate are not in the statement,
     * so per-user state survives a catalog refresh.
     */
    public static void batchUpdate(final List<TranscriptSeries> items) {
        try {
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            Callable<Object> callable = new Callable<Object>() {
                public Object call() throws SQLException {
                    AppLogger.logInfo("updating serieses..." + items.size());
                    long start = System.currentTimeMillis();

                    for (TranscriptSeries serial : items) {
                        // The 20 SET placeholders plus the id must line up one for one with the 21
                        // arguments below; adding a column means adding it to both in the same
                        // position.
                        String q = "update TranscriptSeries set title=? ,author=? ,titleFa=? ,authorFa=? ,coverName=? ,imageName=? ,level=? ,timeStamp=? ,locked=? ,published=? ,multiLang=? ,seriesType=? ,views=? ,transcriptsCount=? ,imageW=? ,imageH=? ,british=? ,updateTimeStamp=? ,minAppVersionRequired=? ,facadeFaInfo=?  WHERE id=?";
                        dao.executeRaw(q,
                                AppUtils.toSqlArg(serial.getTitle()),
                                AppUtils.toSqlArg(serial.getAuthor()),
                                AppUtils.toSqlArg(serial.getTitleFa()),
                                AppUtils.toSqlArg(serial.getAuthorFa()),
                                AppUtils.toSqlArg(serial.getCoverName()),
                                AppUtils.toSqlArg(serial.getImageName()),
                                AppUtils.toSqlArg(serial.getLevel()),
                                AppUtils.toSqlArg(serial.getTimeStamp()),
                                AppUtils.toSqlArg(serial.getLocked()),
                                AppUtils.toSqlArg(serial.getPublished()),
                                AppUtils.toSqlArg(serial.getMultiLang()),
                                AppUtils.toSqlArg(serial.getSeriesType()),
                                AppUtils.toSqlArg(serial.getViews()),
                                AppUtils.toSqlArg(serial.getTranscriptsCount()),
                                AppUtils.toSqlArg(serial.getImageW()),
                                AppUtils.toSqlArg(serial.getImageH()),
                                AppUtils.toSqlArg(serial.getBritish()),
                                AppUtils.toSqlArg(Long.valueOf(System.currentTimeMillis())),
                                AppUtils.toSqlArg(serial.getMinAppVersionRequired()),
                                AppUtils.toSqlArg(serial.getFacadeFaInfo()),
                                AppUtils.toSqlArg(serial.getId())
                        );
                    }

                    AppLogger.logInfo("TranscriptSeries manual update over in " + (System.currentTimeMillis() - start));
                    return null;
                }
            };
            dao.callBatchTasks(callable);
        } catch (Throwable e) {
            // Failures are reported to Crashlytics and logged but not rethrown, so the caller sees
            // no error.
            FirebaseCrashlytics.getInstance().recordException(e);
            AppLogger.log("failed saving installed book!", e);
        }
    }

    public static List<TranscriptSeries> findLatestSeries(long limit) {
        try {
            Dao<TranscriptSeries, Long> dao = getDao();
            // Newest series first by timeStamp, skipping series with a transcriptsCount of 0.
            return dao.queryBuilder().orderBy("timeStamp", false).limit(limit).where().ne("transcriptsCount", 0).query();
        } catch (Throwable ex) {
            AppLogger.log("failed finding all serieses", ex);
        }
        return new ArrayList<TranscriptSeries>();
    }

    public static List<TranscriptSeries> findAllOrdered() {
        try {
            Dao<TranscriptSeries, Long> dao = getDao();
            // Multi-language series sort before the others, and within each group the newest
            // timeStamp comes first.
            return dao.queryBuilder().orderBy("multiLang", false).orderBy("timeStamp", false).where().ne("transcriptsCount", 0).query();
        } catch (Throwable ex) {
            AppLogger.log("failed finding all serieses", ex);
        }
        return new ArrayList<TranscriptSeries>();
    }


    /**
     * Counts rows whose published column is true; any error prints a stack trace and yields 0.
     */
    public static long countPublished() {
        try {
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            QueryBuilder<TranscriptSeries, Long> qb = dao.queryBuilder().setCountOf(true);
            qb.where().eq("published", true);
            return dao.countOf(qb.prepare());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return  0;
    }

    // counts the not-yet-read transcripts among those without the read flag
    public static int countUnreadUnflagged(List<Transcript> trList) {
        // Only transcripts whose userFlags is odd, that is without flag 2, go into idList.
        try {
            List<Long> idList = new ArrayList<>();
            for (Transcript t: trList) {
                if (t.getUserFlags() % 2 != 0) {
                    idList.add(t.getId());
                }
            }

            // Looks up which of the collected ids have READING history for the Transcript class;
            // the result is their count minus that number, e.g. 5 collected and 2 read gives 3.
            List<Long> readIds = HistoryRepo.findAvailableIds(History.WHAT.READING, idList.toArray(new Long[0]), Transcript.class.getSimpleName());
            return idList.size() - readIds.size();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return  0;
    }

    /**
     * Reads the comma-separated hideSerieses value from the synced config; it returns null when
     * the value is absent, gives no ids, or reading it throws.
     */
    private static Long[] getHiddenIds() {

        try {
            String hideSeries = SyncClient.ConfigHolder.getConfig().getHideSerieses();
            if (hideSeries != null) {
                Long[] ids = AppUtils.splitToLongs(hideSeries, ",");

                if (ids.length > 0) {
                    return ids;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the full rows of stream series; on a database error it also drops streamIdCache so
     * the next getStreamIds queries again.
     */
    public static List<TranscriptSeries> findStreamSeries() {
        try {
            QueryBuilder<TranscriptSeries, Long> qb = getDao().queryBuilder();
            qb.where().eq("seriesType", "stream");
            return qb.query();
        } catch (SQLException ex) {
            streamIdCache = null;
            AppLogger.log("find!", ex);
        }
        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Lists distinct non-stream series with PLAYING_PODCAST history under the podcast history
     * class, most recently created history first; history created after now is left out.
     */
    public static List<TranscriptSeries> findRecentPodcasts(long limit) {
        try {
            Dao dao = getDao();
            // The class name, the action, the current time and limit are written straight into the
            // SQL text rather than bound as arguments.
            String q = "SELECT DISTINCT series.* FROM TranscriptSeries series inner join History h on series.id = h.itemId and h.className = '" + PodcastModeActivity.getPodcastHistoryType() + "' where  series.seriesType <> 'stream' AND h" +
                    ".what='" + History.WHAT.PLAYING_PODCAST + "' " +
                    " and h.created <= " + System.currentTimeMillis() + " order by h.created desc limit " + limit;
            GenericRawResults<TranscriptSeries> rawResults = dao.queryRaw(q, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Like findRecentPodcasts but for open PLAYING history under the TranscriptSeries class,
     * keeping only series whose userFlags is odd, that is without flag 2.
     */
    public static List<TranscriptSeries> findRecentPlayingSeries(long limit) {
        try {
            Dao dao = getDao();
            String q = "SELECT DISTINCT series.* FROM TranscriptSeries series inner join History h on series.id = h.itemId and h.className = '" + TranscriptSeries.class.getSimpleName() + "' where  " +
                    "series.seriesType <> 'stream' and h.status='open' AND h" +
                    ".what='PLAYING' " +
                    " and h.created <= " + System.currentTimeMillis() + " and series.userFlags % 2 <> 0 order by h.created desc limit " + limit;
            GenericRawResults<TranscriptSeries> rawResults = dao.queryRaw(q, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Open READING history of non-stream series that have no flag 2, also excluding the
     * 'podcast_hoge' series type, newest history first.
     */
    public static List<TranscriptSeries> findRecentReadNonPodcast(long limit) {
        try {
            Dao dao = getDao();
            String q = "SELECT DISTINCT series.* FROM TranscriptSeries series inner join History h on series.id = h.itemId and h.className = '" + TranscriptSeries.class.getSimpleName() + "' where series.seriesType <> 'stream' AND series.seriesType <> 'podcast_hoge' and h" +
                    ".status='open' AND h" +
                    ".what='READING'" +
                    " and h.created <= " + System.currentTimeMillis() + "  and series.userFlags % 2 <> 0 order by h.created desc limit " + limit;
            GenericRawResults<TranscriptSeries> rawResults = dao.queryRaw(q, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Throwable ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Same query as findRecentReadNonPodcast without the 'podcast_hoge' exclusion.
     */
    public static List<TranscriptSeries> findRecentReadSeries(long limit) {
        try {
            Dao dao = getDao();
            String q = "SELECT DISTINCT series.* FROM TranscriptSeries series inner join History h on series.id = h.itemId and h.className = '" + TranscriptSeries.class.getSimpleName() + "' where series.seriesType <> 'stream' and h" +
                    ".status='open' AND h" +
                    ".what='READING'" +
                    " and h.created <= " + System.currentTimeMillis() + "  and series.userFlags % 2 <> 0 order by h.created desc limit " + limit;
            GenericRawResults<TranscriptSeries> rawResults = dao.queryRaw(q, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Returns up to limit series that carry the flag with the given modulo, e.g. modulo 5 matches
     * userFlags 5 and 10 but not 2; no order is set.
     */
    public static List<TranscriptSeries> findByUserFlagModulo(int modulo, long limit) {

        try {
            Dao dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            GenericRawResults<TranscriptSeries> rawResults =
                    dao.queryRaw("SELECT series.* FROM TranscriptSeries series  where series.userFlags % " + modulo + " = 0 limit " + limit, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    public static int countNewItems(Long streamId) {

        try {
            // The window starts 80 hours ago (288,000,000 ms) or at first launch, whichever is
            // later, so a fresh install doesn't count older items as new.
            long start = Math.max(System.currentTimeMillis() - (80*60*60*1000), UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP"));

            // findInStream is given the start in seconds, with no upper bound.
            List<Transcript> trList = TranscriptCatalog.findInStream(streamId, start/1000L, Long.MAX_VALUE, false);
            // Of the stream's transcripts in the window, counts those without flag 2 that have no
            // READING history.
            return countUnreadUnflagged(trList);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Counts series that have no History row under the TranscriptSeries class and whose timeStamp
     * (seconds) is after the first launch; a null multiLang or seriesTypes leaves that filter out.
     */
    public static long countNewItemsWithoutHistory(Boolean multiLang, SeriesesFragment.SeriesType[] seriesTypes) {

        try {
            // Gets the ids of series with history, with no action or id filter, for the notIn
            // clause.
            List<Long> seriesIdsWithHistory = HistoryRepo.findAvailableIds(null, null, TranscriptSeries.class.getSimpleName());
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            QueryBuilder<TranscriptSeries, Long> qb = dao.queryBuilder().setCountOf(true);
            Where<TranscriptSeries, Long> where = qb.where();
            where.notIn("id", seriesIdsWithHistory).and().gt("timeStamp", UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000L);
            if (multiLang != null) {
                where = where.and().eq("multiLang", multiLang);
            }
            // The types are matched by their enum names against the seriesType column.
            if (seriesTypes != null) {
                List<String> typeNames = new ArrayList<>();
                for (SeriesesFragment.SeriesType type : seriesTypes) {
                    typeNames.add(type.name());
                }
                where.and().in("seriesType", typeNames);
            }

            return dao.countOf(qb.prepare());
        } catch (Exception ex) {
            AppLogger.log("failed findNewItemsWithNoHistory all serieses", ex);
        }

        return  0;
    }

    /**
     * Same filters as countNewItemsWithoutHistory but returns the rows, newest timeStamp first, up
     * to limit.
     */
    public static List<TranscriptSeries> findNewItemsWithoutHistory(Boolean multiLang, SeriesesFragment.SeriesType[] seriesTypes, long limit) {
        try {
            List<Long> seriesIdsWithHistory = HistoryRepo.findAvailableIds(null, null, TranscriptSeries.class.getSimpleName());
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);
            QueryBuilder<TranscriptSeries, Long> qb = dao.queryBuilder().limit(limit);
            qb = qb.orderBy("timeStamp", false);
            Where<TranscriptSeries, Long> where = qb.where();
            where.notIn("id", seriesIdsWithHistory)
                    .and().gt("timeStamp", UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000L);
            if (multiLang != null) {
                where = where.and().eq("multiLang", multiLang);
            }
            if (seriesTypes != null) {
                List<String> typeNames = new ArrayList<>();
                for (SeriesesFragment.SeriesType type : seriesTypes) {
                    typeNames.add(type.name());
                }
                where.and().in("seriesType", typeNames);
            }
            return qb.query();
        } catch (Exception ex) {
            AppLogger.log("failed findNewItemsWithNoHistory all serieses", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }


    /**
     * Writes every mapped column of the item by its id; errors only print a stack trace.
     */
    public static void update(TranscriptSeries item) {
        try {
            getDao().update(item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void deleteAll() {
        try {
            // A DeleteBuilder with no where clause removes every TranscriptSeries row.
            getDao().deleteBuilder().delete();
            AppLogger.logInfo("deleted all serieses");
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

    }

    public static void deleteById(long id) {
        try {
            getDao().deleteById(id);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes each id on its own; as deleteById swallows errors, one failed id doesn't stop the
     * others.
     */
    public static void deleteByIds(Long[] ids) {
        for (Long id : ids) {
            deleteById(id);
        }
    }

    /**
     * Returns null both when no row has the id and when the query fails.
     */
    public static TranscriptSeries findById(Long id) {

        try {
            Dao<TranscriptSeries, Long> dao = getDao();
            return dao.queryForId(id);
        } catch (Throwable ex) {
            AppLogger.log("find!", ex);
        }
        return null;
    }

    public static List<TranscriptSeries> findByIds(Long[] seriesIds) {
        try {
            Dao<TranscriptSeries, Long> dao = getDao();
            // The cast to Object[] passes the ids as the varargs list itself rather than as one
            // element.
            return dao.queryBuilder().where().in("id", (Object[]) seriesIds).query();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * True only when s and its flags are non-null and the flag is set, e.g. userFlags 10 with
     * modulo 5 gives true, with 3 false.
     */
    public static boolean hasFlag(TranscriptSeries s, int flagModulo) {
        if (s != null && s.userFlags != null && s.userFlags % flagModulo == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets or clears a flag by multiplying or dividing userFlags by its prime, e.g. 1 toggled with
     * 5 gives 5, then with 2 gives 10, then with 5 again gives 2.
     */
    public static void toggleUserFlag(TranscriptSeries s, int flagModulo) {
        try {
            if (s.getUserFlags() % flagModulo != 0) {
                s.setUserFlags(s.getUserFlags() * flagModulo);
                // Flag 2 keeps markedReadDate and flag 5 keeps addedToLibDate in step with the
                // flag; other moduli change only userFlags.
                if (flagModulo == 2) {
                    s.setMarkedReadDate(System.currentTimeMillis());
                } else if (flagModulo == 5) {
                    s.setAddedToLibDate(System.currentTimeMillis());
                }
            } else {
                s.setUserFlags(s.getUserFlags() / flagModulo);
                if (flagModulo == 2) {
                    s.setMarkedReadDate(null);
                } else if (flagModulo == 5) {
                    s.setAddedToLibDate(null);
                }
            }

            // The row is saved before a sync is requested, so the sync sees the new flags.
            DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class).update(s);

            SyncAlarmReceiver.requestSync();

            if (flagModulo == 5) {
                lastLibAddTime = System.currentTimeMillis();
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces all per-user flags with the server's list in one batch; a null or empty list leaves
     * the table untouched, without the reset.
     */
    public static void restoreUserFlags(final List<UserTranscriptSeries> serialsFlags) {

        try {
            if (serialsFlags != null && serialsFlags.size() != 0) {
                AppLogger.logInfo("restoring user series flags... " + serialsFlags.size());

                try {
                    final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
                            TranscriptSeries.class);

                    Callable<Object> callable = new Callable<Object>() {
                        public Object call() throws SQLException {

                            AppLogger.logInfo("reseting all first...");
                            // Every row is reset to 1 (no flags) before the server values are
                            // applied, so flags missing from the list are cleared rather than left
                            // in place.
                            String resetQuery = "update TranscriptSeries set userFlags = 1";
                            dao.executeRaw(resetQuery);
                            AppLogger.logInfo("done. updating serieses flags from server...");
                            long start = System.currentTimeMillis();

                            for (UserTranscriptSeries s : serialsFlags) {

                                // Only userFlags and the two dates are written, matched by series
                                // id; ids with no local row are skipped.
                                String q = "update TranscriptSeries set userFlags=?, markedReadDate=? ,addedToLibDate=?  WHERE id=?";
                                dao.executeRaw(q,
                                        AppUtils.toSqlArg(s.getUserFlags()),
                                        AppUtils.toSqlArg(s.getMarkedReadDate()),
                                        AppUtils.toSqlArg(s.getAddedToLibDate()),
                                        AppUtils.toSqlArg(s.getSeriesId())

                                );
                            }

                            AppLogger.logInfo("updated in " + (System.currentTimeMillis() - start));
                            return null;
                        }
                    };

                    dao.callBatchTasks(callable);
                } catch (Exception ex) {
                    AppLogger.log("failed saving installed book!", ex);
                }

            }
        } catch (Exception ex) {
            AppLogger.log("failed saving installed book!", ex);
        }
    }

    /**
     * Builds the list for syncing: only rows with some flag (userFlags not 1) and only the four
     * columns that describe the flags; it returns null on failure, not an empty list.
     */
    public static List<UserTranscriptSeries> findUserFlags() {
        try {
            List<TranscriptSeries> seriesList = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
                    TranscriptSeries.class).queryBuilder().selectColumns("id", "userFlags", "markedReadDate", "addedToLibDate").where().ne("userFlags", 1).query();
            List<UserTranscriptSeries> result = new ArrayList<>();
            for (TranscriptSeries s : seriesList) {
                result.add(new UserTranscriptSeries(s.getId(), s.getUserFlags(), s.getMarkedReadDate(), s.getAddedToLibDate()));
            }
            return result;
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
            return null;
        }
    }

    private static Dao<TranscriptSeries, Long> getDao() throws SQLException {
        return DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
                TranscriptSeries.class);
    }


    /**
     * Loads just the id column of up to limit rows, optionally only rows updated at or before
     * maxUpdateTimestamp; a null bound means no filter, and a failure returns null.
     */
    public static List<TranscriptSeries> findAvailableIds(long limit, Long maxUpdateTimestamp) {
        try {
            final Dao<TranscriptSeries, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
                    TranscriptSeries.class);
            QueryBuilder<TranscriptSeries, Long> qb = dao.queryBuilder().limit(limit).selectColumns("id");
            if (maxUpdateTimestamp != null) {
                qb.where().le("updateTimeStamp", maxUpdateTimestamp);
            }
            return qb.query();
        } catch (SQLException e) {
            AppLogger.log("findAvailableIds", e);
            return null;
        }
    }

    public static void clearStreamIdCache() {
        streamIdCache = null;
    }

    public static Long[] getStreamIds() {

        // An empty cached array is not used, so a catalog with no stream series is queried again
        // on each call.
        if (streamIdCache != null && streamIdCache.length > 0) {
            return streamIdCache;
        }

        try {
            QueryBuilder<TranscriptSeries, Long> qb = DaoManager.<Dao<TranscriptSeries, Long>, TranscriptSeries>createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
                    TranscriptSeries.class).queryBuilder().selectColumns("id");
            qb.where().eq("seriesType", "stream");
            List<TranscriptSeries> stations = qb.query();

            // The cache is rebuilt from the query, one id per stream series in the order returned.
            streamIdCache = new Long[stations.size()];
            for (int i = 0; i < stations.size(); i++) {
                streamIdCache[i] = stations.get(i).getId();
            }

            return streamIdCache;
        } catch (SQLException ex) {
            // On failure the cache is dropped and an empty array is returned, never null.
            streamIdCache = null;
            AppLogger.log("find!", ex);
            return new Long[0];
        }
    }


    /**
     * Returns series with flag filter set and flag deactivateFilter not set, e.g. filter 5 with
     * deactivateFilter 2 matches userFlags 5 but not 10.
     */
    public static List<TranscriptSeries> findByFlagsAndSort(final int filter, final int deactivateFilter, long limit) {

        try {

            // Only the library filter (5) is sorted, newest addition first; other filters return
            // rows in no set order.
            final String orderByClause = filter == 5 ? "order by series.addedToLibDate DESC" : " ";

            Dao dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), TranscriptSeries.class);

            GenericRawResults<TranscriptSeries> rawResults =
                    dao.queryRaw("SELECT series.* FROM TranscriptSeries series  where series.userFlags % " + filter + " = 0 AND series.userFlags %" + deactivateFilter + " <> 0 " + orderByClause +
                            " limit " + limit, dao.getRawRowMapper());
            return rawResults.getResults();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * Synchronized; the bound on timeStamp is strict, so Long.MAX_VALUE includes every published
     * row.
     */
    public synchronized static List<TranscriptSeries> findFiltered(long beforeTimeStamp, long limit, Boolean multiLang, String
            level, final SeriesesFragment.SeriesType[] seriesTypes, final Integer userFlagMod) {

        try {

            final Dao<TranscriptSeries, Long> dao = getDao();

            String orderBy;

            // Rows are sorted descending by timeStamp, or by addedToLibDate for filter 5 or by
            // markedReadDate for filter 2.
            orderBy = "timeStamp";
            if (userFlagMod != null) {
                if (userFlagMod == 5) {
                    orderBy = "addedToLibDate";
                } else if (userFlagMod == 2) {
                    orderBy = "markedReadDate";
                }
            }

            QueryBuilder<TranscriptSeries, Long> qb = dao.queryBuilder().orderBy(orderBy, false).limit(limit);
            Where<TranscriptSeries, Long> where = qb.where();
            where.lt("timeStamp", beforeTimeStamp);
            where.and().eq("published", true);

            // Hidden ids from the config are removed; if reading them fails, the query runs
            // without that filter.
            excludeHiddenIds(where, true);

            if (seriesTypes != null) {
                List<String> typeNames = new ArrayList<>();
                for (SeriesesFragment.SeriesType type : seriesTypes) {
                    typeNames.add(type.name());
                }
                where.and().in("seriesType", typeNames.toArray(new String[0]));
            }

            if (multiLang != null) {
                where = where.and().eq("multiLang", multiLang);
            }

            // A null level or "all" in any letter case leaves the level filter out.
            if (level != null && !level.equalsIgnoreCase("all")) {
                where = where.and().eq("level", level);
            }

            // A null or 1 means no flag filter; the library filter 5 also leaves out series with
            // flag 2, e.g. userFlags 5 matches but 10 doesn't.
            if (userFlagMod != null && userFlagMod != 1) {
                if (userFlagMod == 5) {
                    where.and().raw("userFlags % " + userFlagMod + " = 0 AND userFlags % 2 <> 0");
                } else {
                    where.and().raw("userFlags % " + userFlagMod + " = 0");
                }
            }

            return where.query();
        } catch (Exception ex) {
            AppLogger.log("failed finding all installed books!", ex);
        }

        return new ArrayList<TranscriptSeries>();
    }

    /**
     * With and set to false the notIn clause has no leading and(), so it must then be the first
     * clause of the where.
     */
    private static void excludeHiddenIds(Where<TranscriptSeries, Long> where, boolean and) {
        try {
            Long[] hiddenIds = getHiddenIds();

            if (hiddenIds == null) {
                return;
            } else {
                if (hiddenIds.length <= 0) {
                    return;
                }
            }
            if (and) {
                where.and().notIn("id", hiddenIds);
            } else {
                where.notIn("id", hiddenIds);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // true when the newest published multi-language series is recent, not in the future and not read yet
    public static boolean isEligibleForNotification(Context activity, long thresholdDays, SeriesesFragment.SeriesType[] seriesTypes) {

        // A threshold of 0 turns the notification off before any query runs.
        if (thresholdDays == 0) {
            return false;
        }

        try {
            // Asks for the single newest published, non-hidden, multi-language series of the given
            // types.
            List<TranscriptSeries> seriesList = findFiltered(Long.MAX_VALUE, 1, true, null, seriesTypes, null);
            if (seriesList == null || seriesList.size() == 0) {
                return false;
            } else {
                TranscriptSeries series = seriesList.get(0);
                // timeStamp is in seconds, so it is multiplied by 1000 to compare with millis.
                long publishMillis = series.getTimeStamp() * 1000L;
                if (publishMillis > System.currentTimeMillis()) {
                    return false;
                }

                // A series published before the first launch is not treated as new.
                if (publishMillis < UserPrefs.getFirstLaunchTime(activity)) {
                    return false;
                }

                long millis = AppUtils.millisSince(series.getTimeStamp() * 1000L);

                // A series more than 2 days old (172,800,000 ms) is skipped.
                if (millis > 2 * 24 * 60 * 60 * 1000L) {
                    return false;
                }

                // Eligible only when the series has no reading history.
                return !HistoryRepo.hasReading(series.getId(), TranscriptSeries.class.getSimpleName());
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Returns the config's free campaign only when it covers this series and the user has no
     * premium access to it; otherwise, or for a null series, it returns null.
     */
    public static SonCampaign getFreeCampaign(TranscriptSeries series) {

        if (series == null) {
            return null;
        }

        SonCampaign c = SyncClient.ConfigHolder.getConfig().getFreeSerieses();
        if (c != null && c.isActiveForSeries(series.getId()) && !PremiumSkus.hasAccessToTranscript(series)) {
            return c;
        } else {
            return null;
        }
    }
}
