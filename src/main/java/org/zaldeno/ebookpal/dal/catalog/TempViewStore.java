/*
 * Records that a content item was viewed and finds those records again, keyed by the item's class
 * simple name followed by its id. Both public methods take seven optional items and use the first
 * non-null one, in a fixed order from transcript to video series. findExistingView also prunes
 * duplicates, keeping the first matching row and deleting the rest once more than three exist.
 * saveView inserts a new row on every call that gets an item.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.TempView;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.json.model.WordOfDay;

/**
 * Repository for temporary view records of content items
 * 
 *
 */
public class TempViewStore {

	private static Dao<TempView, Long> tempViewDao() throws SQLException {

		CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
				App.me, CatalogDatabaseHelper.class);
		return DaoManager.createDao(catalogHelper.getConnectionSource(),
				TempView.class);
	}

	/**
	 * Null input yields an empty list; ids keep the input order.
	 */
	private static List<Long> extractIds(List<TempView> list) {
		List<Long> ids = new ArrayList<Long>();
		if (list != null) {
			for (TempView tempView : list) {
				ids.add(tempView.getId());
			}
		}

		return ids;

	}

	public static Object findExistingView(Transcript transcript, Quiz quiz,
			WordOfDay wordOfDay, TranscriptSeries series, Grammar grammar,
			VideoTranscript videoTranscript, VideoSeries videoSeries) {
		try {
			Dao<TempView, Long> dao = tempViewDao();

			TempView tempView = new TempView();

			// Example key: a Quiz with id 42 gives "Quiz42". getSimpleName uses the runtime class,
			// so a subclass instance produces a different key than its declared type.
			if (transcript != null) {
				tempView.setItemId(transcript.getClass().getSimpleName()
						+ transcript.getId());
			} else if (quiz != null) {
				tempView.setItemId(quiz.getClass().getSimpleName()
						+ quiz.getId());
			} else if (wordOfDay != null) {
				tempView.setItemId(wordOfDay.getClass().getSimpleName()
						+ wordOfDay.getId());
			} else if (series != null) {
				tempView.setItemId(series.getClass().getSimpleName()
						+ series.getId());
			} else if (grammar != null) {
				tempView.setItemId(grammar.getClass().getSimpleName()
						+ grammar.getId());
			} else if (videoTranscript != null) {
				tempView.setItemId(videoTranscript.getClass().getSimpleName()
						+ videoTranscript.getId());
			} else if (videoSeries != null) {
				tempView.setItemId(videoSeries.getClass().getSimpleName()
						+ videoSeries.getId());
			}

			List<TempView> resultList = dao.queryBuilder().where()
					.eq("itemId", tempView.getItemId()).query();

			if (resultList != null) {
				// Two or three matches are left alone; from four on, every row after the first is
				// deleted, and the first is still returned.
				if (resultList.size() > 3) {
					List<Long> ids = extractIds(resultList);
					// retaining the first, remove others
					ids.remove(0);
					deleteViews(ids);
				}

				if (resultList.size() > 0) {
					return resultList.get(0);
				}
			}
		} catch (Throwable e) {
			// Errors are logged and reported as null, the same as no match.
			AppLogger.log("failed saving session", e);
		}
		return null;
	}

	public static void saveView(Transcript transcript, Quiz quiz,
			WordOfDay wordOfDay, TranscriptSeries series, Grammar grammar,
			VideoTranscript videoTranscript, VideoSeries videoSeries) {
		try {
			Dao<TempView, Long> dao = tempViewDao();

			TempView tempView = new TempView();

			if (transcript != null) {
				tempView.setItemId(transcript.getClass().getSimpleName()
						+ transcript.getId());
			} else if (quiz != null) {
				tempView.setItemId(quiz.getClass().getSimpleName()
						+ quiz.getId());
			} else if (wordOfDay != null) {
				tempView.setItemId(wordOfDay.getClass().getSimpleName()
						+ wordOfDay.getId());
			} else if (series != null) {
				tempView.setItemId(series.getClass().getSimpleName()
						+ series.getId());
			} else if (grammar != null) {
				tempView.setItemId(grammar.getClass().getSimpleName()
						+ grammar.getId());
			} else if (videoTranscript != null) {
				tempView.setItemId(videoTranscript.getClass().getSimpleName()
						+ videoTranscript.getId());
			} else if (videoSeries != null) {
				tempView.setItemId(videoSeries.getClass().getSimpleName()
						+ videoSeries.getId());
			} else {
				// no data? return!
				return;
			}

			// Each call adds a row even if one exists for the key; findExistingView later trims
			// these duplicates.
			dao.create(tempView);

		} catch (Throwable e) {
			AppLogger.log("failed saving session", e);
		}

	}

	/**
	 * Deletes every row whose id is in the list with a single IN clause; failures are printed, not
	 * thrown.
	 */
	private static void deleteViews(List<Long> ids) {
		try {
			DeleteBuilder<TempView, Long> deleteBuilder = tempViewDao()
					.deleteBuilder();

			Where<TempView, Long> where = deleteBuilder.where();
			where.in("id", ids);

			int rowsAffected = deleteBuilder.delete();

			AppLogger.logInfo("deleted temp view items " + rowsAffected);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
