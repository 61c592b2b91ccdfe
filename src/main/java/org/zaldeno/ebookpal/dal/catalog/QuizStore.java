/*
 * Writes, reads and clears Quiz rows in the catalog database. Each method builds its own DAO from
 * the catalog helper, so calls share no state. saveAll stamps rows with the current time, and
 * findAvailableIds can filter on that stamp.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.Quiz;

/**
 * Save and fetching of quiz items
 * 
 *
 */
public class QuizStore {

	/**
	 * Null or empty input does nothing, and a SQLException from the batch is not caught, so it
	 * reaches the caller.
	 */
	public static void saveAll(final List<Quiz> quizzes) throws Exception {
		if (quizzes == null || quizzes.size() == 0) {
			return;
		}

		CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
				App.me, CatalogDatabaseHelper.class);

		final Dao<Quiz, Long> dao = DaoManager.createDao(
				catalogHelper.getConnectionSource(), Quiz.class);

		dao.callBatchTasks(new Callable<Object>() {

			@Override
			public Object call() throws SQLException {
				for (Quiz quiz : quizzes) {
					// Each quiz reads the clock itself, so stamps within one batch can differ by a
					// few milliseconds.
					quiz.setUpdateTimeStamp(System.currentTimeMillis());
					dao.createOrUpdate(quiz);
				}
				return null;
			}
		});

	}

	public static Quiz findById(Long id) {
		try {
			CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
					App.me, CatalogDatabaseHelper.class);

			Dao<Quiz, Long> dao = DaoManager.createDao(
					catalogHelper.getConnectionSource(), Quiz.class);

			return dao.queryForId(id);
		} catch (SQLException e) {
			AppLogger.log("find!", e);
			return null;

		}

	}

	public static void deleteAll() {
		try {
			CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
					App.me, CatalogDatabaseHelper.class);

			Dao<Quiz, Long> dao = DaoManager.createDao(
					catalogHelper.getConnectionSource(), Quiz.class);

			DeleteBuilder<Quiz, Long> deleteBuilder = dao.deleteBuilder();
			// There is no where clause, so every quiz row is removed; a failure is only logged.
			deleteBuilder.delete();

		} catch (SQLException e) {
			AppLogger.log("failed clearing session", e);

		}

	}

	public static List<Quiz> findAvailableIds(long limit, Long updatedBefore) {
		List<Quiz> resultList = null;
		try {
			CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
					App.me, CatalogDatabaseHelper.class);

			Dao<Quiz, Long> dao = DaoManager.createDao(
					catalogHelper.getConnectionSource(), Quiz.class);

			// Only the id column is selected, so the returned Quiz objects carry their ids and
			// little else. With no ordering, the database picks which rows fall within the limit.
			QueryBuilder<Quiz, Long> qb = dao.queryBuilder().limit(limit)
					.selectColumns("id");
			if (updatedBefore != null) {
				// The bound is inclusive: with updatedBefore 1000, a row stamped exactly 1000 is
				// returned. A null value skips the filter.
				qb.where().le("updateTimeStamp", updatedBefore);
			}

			resultList = qb.query();
		} catch (SQLException e) {
			AppLogger.log("findAvailableIds", e);
		}
		// Null after a SQLException, and an empty list when nothing matches.
		return resultList;

	}

}
