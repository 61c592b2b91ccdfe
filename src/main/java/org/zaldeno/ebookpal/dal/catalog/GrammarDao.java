/*
 * Static helpers read and write Grammar rows in the catalog database through an ORMLite Dao, which
 * each method gets fresh from getDao before it builds a batch, query, count or delete. userFlags
 * holds a product of flag factors: scaleUserFlags sets or clears a factor, and the query methods
 * test factors with SQL modulo clauses. Most methods catch failures and log them, returning an
 * empty list, zero, false or null. createAll falls back to createOrUpdateAll when it gets an
 * SQLException, and createOrUpdateAll reports other failures before rethrowing them unchecked
 * through rethrow.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.database.sqlite.SQLiteFullException;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.firebase.MyException;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;

import static org.zaldeno.utils.AppUtils.toSqlArg;

public class GrammarDao {

    /**
     * Synchronized on the class, so two createAll calls never overlap. Each grammar is inserted
     * inside one batch callable. Any SQLException from the batch retries the whole list through
     * createOrUpdateAll, and every other exception is rethrown unchanged.
     */
    public synchronized static void createAll(final List<Grammar> grammars) {
        try {
            final Dao<Grammar, Long> dao = getDao();
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    for (Grammar g : grammars) {
                        // Each row gets its own current time, so rows in one batch may differ by a
                        // few milliseconds.
                        g.setUpdateTimeStamp(System.currentTimeMillis());
                        dao.create(g);
                    }
                    return null;
                }
            });
            AppLogger.logInfo("Grammar create over");
        } catch (Exception e) {
            if (e instanceof SQLException) {
                // The fallback runs while this thread still holds the class lock from the
                // synchronized method.
                createOrUpdateAll(grammars);
            } else
                throw rethrow(e);
        }
    }

    /**
     * Works like createAll, but createOrUpdate updates rows whose id already exists instead of
     * failing on them.
     */
    public static void createOrUpdateAll(final List<Grammar> grammars) {
        try {
            final Dao<Grammar, Long> dao = getDao();
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws java.sql.SQLException {
                    for (Grammar g : grammars) {
                        g.setUpdateTimeStamp(System.currentTimeMillis());
                        dao.createOrUpdate(g);
                    }
                    return null;
                }
            });
            AppLogger.logInfo("Grammar createOrUpdate over");
        } catch (Exception e) {
            // A full disk is rethrown without a report; every other failure is wrapped in
            // MyException and sent to SyncClient first.
            if (!(e instanceof SQLiteFullException)) {
                SyncClient.reportException(new MyException("createOrUpdate", e));
            }
            throw rethrow(e);
        }

    }

    /**
     * Issues one raw UPDATE per grammar, matched on id, so ids with no stored row are skipped
     * rather than created. Columns left out of the statement, such as userFlags, keep their stored
     * values. Failures are only logged.
     */
    public static void updateAllManually(final List<Grammar> snapshot) {
        try {
            Dao<Grammar, Long> dao = getDao();
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    long startTime = System.currentTimeMillis();
                    for (Grammar g : snapshot) {
                        // Placeholders bind by position, so a new column must go into the SET list
                        // and into the argument list at the same place. updateTimeStamp takes the
                        // current time, not the value held on the grammar.
                        dao.executeRaw(
                                "update Grammar set " +
                                        "title=? ," +
                                        "identifier=? ," +
                                        "legacyLink=? ," +
                                        "coverName=? ," +
                                        "imageName=? ," +
                                        "level=? ," +
                                        "timeStamp=? ," +
                                        "locked=? ," +
                                        "type=? ," +
                                        "published=? ," +
                                        "htmlVersionTimestamp=? ," +
                                        "views=? ," +
                                        "imageW=? ," +
                                        "imageH=? ," +
                                        "updateTimeStamp=? ," +
                                        "minAppVersionRequired=? ," +
                                        "showAsGrammar = ? ," +
                                        "quizId = ? ," +
                                        "rate = ? ," +
                                        "rateCount = ? ," +
                                        "contentType = ? ," +
                                        "orderIndex = ? " +
                                        " WHERE id=?",
                                toSqlArg(g.getTitle()),
                                toSqlArg(g.getIdentifier()),
                                toSqlArg(g.getLegacyLink()),
                                toSqlArg(g.getCoverName()),
                                toSqlArg(g.getImageName()),
                                toSqlArg(g.getLevel()),
                                toSqlArg(g.getTimeStamp()),
                                toSqlArg(g.getLocked()),
                                toSqlArg(g.getType()),
                                toSqlArg(g.getPublished()),
                                toSqlArg(g.getHtmlVersionTimestamp()),
                                toSqlArg(g.getViews()),
                                toSqlArg(g.getImageW()),
                                toSqlArg(g.getImageH()),
                                toSqlArg(Long.valueOf(System.currentTimeMillis())),
                                toSqlArg(g.getMinAppVersionRequired()),
                                toSqlArg(g.getShowAsGrammar()),
                                toSqlArg(g.getQuizId()),
                                toSqlArg(g.getRate()),
                                toSqlArg(g.getRateCount()),
                                toSqlArg(g.getContentType()),
                                toSqlArg(g.getOrderIndex()),
                                toSqlArg(g.getId())
                        );
                    }
                    // Logs the elapsed milliseconds for the whole batch.
                    AppLogger.logInfo("Grammar manual update over in " + (System.currentTimeMillis() - startTime));
                    return null;
                }
            });
        } catch (Exception e) {
            AppLogger.log("failed update grammar!", e);
        }
    }

    public static boolean hasGrammars() {
        try {
            Dao<Grammar, Long> dao = getDao();
            // The count is capped at one row, which is enough to answer yes or no; any error
            // yields false.
            long count = dao.countOf(dao.queryBuilder().limit(Long.valueOf(1)).setCountOf(true).prepare());
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the CatalogDatabaseHelper bound to App.me and asks DaoManager for the Grammar Dao
     * on its connection source.
     */
    private static Dao<Grammar, Long> getDao() throws SQLException {
        return DaoManager.createDao(
                OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(), Grammar.class
        );
    }

    public static List<Grammar> findAllShown() {
        // Keeps rows whose userFlags has factor 3 and that are shown as grammar, newest timeStamp
        // first. Long.MAX_VALUE leaves the row count effectively unbounded.
        return queryByFlags(3, -1, Long.MAX_VALUE, "timeStamp", false, true);
    }

    public static List<Grammar> findUnflagged(long limit) {
        // Any value modulo 1 is 0, so the include clause matches every row. The real filter is
        // factor 2 being absent: userFlags 3 is kept and 6 is dropped.
        return queryByFlags(1, 2, limit, "timeStamp", false, true);
    }


    /**
     * Builds the SQL as a plain string. -1 switches off either flag clause, and null switches off
     * the showAsGrammar, order or limit clause. orderByColumn is pasted in unescaped, so it must
     * be a plain Grammar column name.
     */
    public static List<Grammar> queryByFlags(int includeModuloRemainder, int excludeModuloRemainder, Long limit, String orderByColumn, boolean ascending, Boolean showAsGrammar) {
        try {
            Dao<Grammar, Long> dao = getDao();

            String query = "SELECT series.* FROM Grammar series ";
            boolean andNeeded = false;
            // WHERE is written only when at least one clause will follow it.
            if (includeModuloRemainder != -1 || excludeModuloRemainder != -1 || showAsGrammar != null)
                query += " where ";

            if (includeModuloRemainder != -1) {
                // andNeeded records that a clause already exists. For example, include 3, exclude
                // -1 and showAsGrammar true give "where series.userFlags % 3 = 0 AND
                // series.showAsGrammar = 1".
                andNeeded = true;
                query += " series.userFlags % " + includeModuloRemainder + " = 0 ";
            }
            if (excludeModuloRemainder != -1) {
                query += (andNeeded ? " AND " : " ") + " series.userFlags % " + excludeModuloRemainder + " <> 0 ";
                andNeeded = true;
            }
            if (showAsGrammar != null) {
                // The boolean is compared as 1 or 0 in SQL.
                query += (andNeeded ? " AND " : " ") + " series.showAsGrammar = " + (showAsGrammar ? 1 : 0);
            }
            if (orderByColumn != null)
                query += " order by " + orderByColumn + (ascending ? " ASC " : " DESC ");
            if (limit != null) {
                query += " limit " + limit;
            }

            // The raw row mapper turns each result row back into a Grammar; on any failure an
            // empty list is returned.
            return dao.queryRaw(query, dao.getRawRowMapper()).getResults();
        } catch (Exception e) {
            AppLogger.log("failed finding all installed books!", e);
        }
        return new ArrayList<>();
    }


    // userFlags is a product of flag factors: multiplying sets a flag, dividing clears it
    public static void scaleUserFlags(Grammar grammar, int scale) {
        // Toggles one factor. For flags 3 and scale 2, 3 % 2 != 0 gives 6, and calling again gives
        // 6 / 2 = 3. Scale 0 throws ArithmeticException, which this method does not catch.
        try {
            if (grammar.getUserFlags() % scale != 0) {
                grammar.setUserFlags(grammar.getUserFlags() * scale);
            } else {
                grammar.setUserFlags(grammar.getUserFlags() / scale);
            }

            // The whole object is written back by id, so other unsaved field changes are stored
            // too.
            getDao().update(grammar);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Grammar> findFlaggedAsGrammar() {
        // Selects the rows findUnflagged leaves out, those whose userFlags has factor 2.
        return queryByFlags(2, -1, Long.MAX_VALUE, "timeStamp", false, true);
    }

    /**
     * Returns published rows with timeStamp strictly below updateTimeStamp, newest first, up to
     * limit. Null types means any type; null level or "all" in any case means any level; null or 1
     * for flagModulo adds no flag test.
     */
    public static synchronized List<Grammar> findPublishedBefore(long updateTimeStamp, long limit, String level, Grammar.GrammarType[] types, Integer flagModulo) {
        try {
            Dao<Grammar, Long> dao = getDao();
            Where<Grammar, Long> w = dao.queryBuilder()
                    .orderBy("timeStamp", false)
                    .limit(limit)
                    .where();

            w.lt("timeStamp", updateTimeStamp);
            w.and().eq("published", true);
            if (types != null) {
                List<String> names = new ArrayList<>();
                for (Grammar.GrammarType t : types) {
                    // Types are matched by enum name, the form in which the type column is
                    // compared here.
                    names.add(t.name());
                }
                w.and().in("type", names.toArray(new String[]{}));
            }
            if (level != null && !level.equalsIgnoreCase("all")) {
                w.and().eq("level", level);
            }
            if (flagModulo != null && flagModulo != 1) {
                w.and().raw("userFlags % " + flagModulo + " = 0");
            }
            return w.query();

        } catch (Exception e) {
            AppLogger.log("failed finding all grammars!", e);
        }
        return new ArrayList<>();

    }

    /**
     * Counts shown grammars whose ids are not in the list HistoryRepo returns for the Grammar
     * class name. timeStamp must exceed both preference values divided by 1000, so it must beat
     * the larger one. For example, a preference of 5,000,000 becomes a bound of 5,000.
     */
    public static long countNewWithNoHistory(Grammar.GrammarType[] types, String level) {
        try {
            List<Long> ids = HistoryRepo.findAvailableIds(null, null, Grammar.class.getSimpleName());


            Dao<Grammar, Long> dao = getDao();
            QueryBuilder<Grammar, Long> qb = dao.queryBuilder()
                    .setCountOf(true);
            Where<Grammar, Long> w = qb.where();
            w.notIn("id", ids)
                    .and()
                    .eq("showAsGrammar", true)
                    .and()
                    .gt("timeStamp", (UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP") / 1000))
                    .and()
                    .gt("timeStamp", (UserPrefs.getLongPrefOrZero("PREFS_UPDATED_TIMESTAMP")) / 1000);
            // Here null means any level, and "all" is not special as it is in findPublishedBefore.
            if (level != null)
                w.and().eq("level", level);
            if (types != null) {
                List<String> typeNames = new ArrayList<>();
                for (Grammar.GrammarType t: types) {
                    typeNames.add(t.name());
                }
                w.and().in("type", typeNames);

            }
            // Returns the count, or 0 after a logged failure.
            return dao.countOf(qb.prepare());
        } catch (Exception e) {
            AppLogger.log("failed findNewItemsWithNoHistory all serieses", e);

        }
        return 0l;
    }

    public static Grammar findById(Long grammarId) {
        try {
            // Null when no row has this id or the query fails.
            return getDao().queryForId(grammarId);
        } catch (SQLException e) {
            AppLogger.log("find!", e);
        }
        return null;
    }

    public static void deleteAll() {
        try {
            // A delete builder with no where clause removes every Grammar row.
            getDao()
                    .deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            AppLogger.log("failed clearing session", e);
        }
    }

    /**
     * Returns up to limit Grammar objects with only id selected, optionally only those with
     * updateTimeStamp at or before before. On failure it returns null rather than an empty list.
     */
    public static List<Grammar> findAvailableIds(long limit, Long before) {
        try {
            QueryBuilder<Grammar, Long> qb = getDao().queryBuilder()
                    .limit(limit)
                    .selectColumns("id");
            if (before != null)
                qb.where().le("updateTimeStamp", before);
            return qb.query();
        } catch (SQLException e) {
            AppLogger.log("findAvailableIds", e);
        }
        return null;
    }

    public static boolean hasUserFlag(Grammar grammar, int userFlag) {
        // False for a null grammar. userFlag 1 is always true, and 0 throws ArithmeticException.
        return grammar != null && grammar.userFlags % userFlag == 0;
    }

    public static void deleteById(long id) {
        try {
            // Catches Throwable, so no failure leaves this method.
            getDao().deleteById(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void deleteAllByIds(Long[] ids) {
        // Each id is deleted on its own, so one failure does not stop the rest. A null element
        // fails while unboxing to long, outside deleteById's try, and ends the loop.
        for (Long id : ids) {
            deleteById(id);
        }
    }

    public static long countByLevel(String level, int includeFlagModuloRemainder, int excludeFlagModuloRemainder, Boolean showAsGrammar) {
        try {
            Dao<Grammar, Long> dao = getDao();

            QueryBuilder<Grammar, Long> qb = dao.queryBuilder().setCountOf(true);
            Where<Grammar, Long> w = qb.where();
            w.eq("level", level);
            // Unlike queryByFlags, any value of 0 or below switches off a flag clause here, not
            // only -1.
            if (includeFlagModuloRemainder > 0) {
                w.and()
                        .raw("userFlags % " + includeFlagModuloRemainder + " = 0 ");
            }
            if (excludeFlagModuloRemainder > 0) {
                w.and()
                        .raw("userFlags % " + excludeFlagModuloRemainder + " <> 0 ");
            }
            if (showAsGrammar != null) {
                w.and().eq("showAsGrammar", showAsGrammar);
            }
            return dao.countOf(qb.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static List<Grammar> findByLevel(String level, boolean showAsGrammar, String orderByColumnName, boolean ascending) {
        try {
            Dao<Grammar, Long> dao = getDao();


            QueryBuilder<Grammar, Long> qb = dao.queryBuilder();


            if (orderByColumnName != null) {
                qb.orderBy(orderByColumnName, ascending);
            }
            Where<Grammar, Long> w = qb.where();
            w.eq("level", level);
            // false adds no filter, so shown and hidden rows are both returned, not only hidden
            // ones.
            if (showAsGrammar) {
                w.and().eq("showAsGrammar", true);
            }
            return qb.query();
        } catch (Exception e) {
            AppLogger.log("failed finding all grammars", e);
            return new ArrayList<>();
        }

    }

    public static Grammar findByIdentifier(String identifier) {
        try {
            Dao<Grammar, Long> dao = getDao();
            // SelectArg binds the identifier as a parameter instead of pasting it into SQL.
            SelectArg arg = new SelectArg();
            arg.setValue(identifier);
            List<Grammar> grammars = dao.queryBuilder().where().eq("identifier", arg).query();
            if (grammars != null && grammars.size() > 0) {
                // With several matches the first is returned; no order is set, so which one is up
                // to the database.
                return grammars.get(0);
            }
        } catch (SQLException e) {
            AppLogger.log("findByIdentifier!", e);
        }
        return null;
    }

    public static void updateGrammar(Grammar g) {
        try {
            // Writes every field by id; errors are only printed.
            getDao().update(g);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type is never produced; it only lets callers write "throw
        // rethrow(e)" so the compiler sees that path end.
        throw (T) thrown;
    }
}
