/*
 * Stores and queries History rows, keyed by item id, class name and activity kind, through ORMLite
 * DAOs that each method builds afresh from the catalog database helper. startSession records a new
 * session in steps: it clears the item's rows for the day, folds series and grammar rows older
 * than 45 days into one summary row, closes what remains and inserts a new open row. Daily totals
 * come from raw SUM(timeSpent) queries over series and grammar rows. Running totals per activity
 * live in separate rows with class name MASTER, which addTimeSpent increments. Most methods catch
 * their own exceptions, log or print them, and return a fallback such as -1, null, 0, false or an
 * empty list rather than throwing.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.dal.model.History.WHAT;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.PodcastModeActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class HistoryRepo {
	
	/**
	 * Steps run in this order: delete the item's rows for the day (every day when dayId is null),
	 * fold or drop stale rows, close what is left, then insert the fresh open row. After a success
	 * the new row is the only open one for that item, class and activity. The method is
	 * synchronized so concurrent startSession calls can't interleave these steps. It returns the
	 * row count from Dao.create, 1 on success. It returns -1 only when getting the DAO or the
	 * insert throws, since the helper steps swallow their own failures.
	 */
	public synchronized static int startSession(Long itemId, String className, WHAT what , long initialProgress, long initialTimeSpent , Long dayId){
		try {
			Dao<History,Long> historyDao = historyDao();
			deleteHistoryByDay(itemId, className, what, dayId);
			deleteStaleHistory(itemId, className, what);
			closeHistories(itemId, className, what);
			History h = new History();
			h.setItemId(itemId);
			h.setWhat(what);
			h.setClassName(className);
			h.setCreated(System.currentTimeMillis());
			h.setProgress(initialProgress);
			h.setTimeSpent(initialTimeSpent);
			h.setDayId(dayId);
			h.setStatus("open");
			return historyDao.create(h);
			
		} catch (Throwable e) {
			AppLogger.log("failed saving session", e);
		}
		return -1;
	}
	
	public static History findLatestHistory(Long itemId, String className, WHAT what , Long dayId){
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			// Ordering by created descending with limit 1 picks the newest row. The bound created
			// < now + 1, that is created <= now, skips rows dated in the future.
			Where<History, Long> where = dao.queryBuilder().orderBy("created", false).limit(1l).where().lt("created", System.currentTimeMillis() + 1);
			where = where.and().eq("itemId", itemId).and().eq("what", what).and().eq("className", className);
			// Without a dayId the newest row across all days is returned.
			if(dayId != null){
				where.and().eq("dayId", dayId);
			}
			List<History> lst = where.query();
			if(lst != null && lst.size() > 0 ){
				return lst.get(0);
			}
					
		} catch (Throwable e) {
			AppLogger.log("failed saving session", e);
		}
		return null;
	}
	
	
	/**
	 * The delete builder has no where clause, so every History row goes, MASTER totals included.
	 */
	public static void deleteAll(){
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			DeleteBuilder<History, Long> builder = dao.deleteBuilder();
			builder.delete();
		} catch (Throwable e) {
			AppLogger.log("deleteAll", e);
		}
	}
	
	/**
	 * Builds a History DAO on the catalog helper's connection source; callers ask for it on each
	 * call rather than keeping one.
	 */
	private static Dao<History, Long> historyDao() throws java.sql.SQLException {
		return DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
				getConnectionSource(), History.class);
	}
	
	/**
	 * Zeroes timeSpent on every MASTER row but keeps the rows, so later addTimeSpent calls count
	 * up again from 0.
	 */
	public static void resetMasterTimeSpent(){
		try {
			UpdateBuilder<History, Long> b = historyDao().updateBuilder();
			b.where().eq("className", "MASTER");
			b.updateColumnValue("timeSpent", 0);
			b.update();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(e.getMessage(),e);
		}
	}
	
	/**
	 * delete history related to series  (history for that series) including transcripts 
	 * @param s
	 */
	public static void deleteSeriesHistory(TranscriptSeries s){
		try {
			// The series' own rows are matched by the runtime class name of s and its id. Its
			// transcripts' rows are matched by the ids gathered here. Both groups are removed in
			// one OR delete.
			List<Transcript> lst = TranscriptCatalog.findForSeries(s.getId());
			List<Long> ids = new ArrayList();
			for (Transcript transcript : lst) {
				ids.add(transcript.getId());
			}
			Dao<History, Long> dao = historyDao();
			DeleteBuilder<History, Long> b = dao.deleteBuilder();
			Where<History, Long> w = b.where();
			w.or(w.eq("className", s.getClass().getSimpleName()).and().eq("itemId", s.getId()),
					w.eq("className", Transcript.class.getSimpleName()).and().in("itemId", ids.toArray(new Long[]{})));
			int x = b.delete();
			AppLogger.logInfo("histories deleted "+x);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Id of the last series whose stale rows were folded. It is held in memory only and starts at
	 * 0, so folding runs once per change of series within a process and again after a restart.
	 */
	private static long lastSeriesId= 0;
	/**
	 * Grammar counterpart of lastSeriesId, tracked apart so switching to a series doesn't reset
	 * it.
	 */
	private static long lastGrammarId= 0;
	
	/**
	 * Chooses by className. Series are folded for both READING and PLAYING whatever the passed
	 * activity is. Grammar is folded for READING only. Transcripts lose every row for the item and
	 * activity on all days. Any other class is left alone. Errors are printed and swallowed, so
	 * startSession carries on.
	 */
	private static void deleteStaleHistory(Long itemId, String className, WHAT what){
		try {
			Dao<History, Long> dao = historyDao();
			DeleteBuilder<History, Long> builder = dao.deleteBuilder();
			if(className.equals(TranscriptSeries.class.getSimpleName())){
				// Opening the same series twice in a row skips the fold; the sequence A, B, A
				// folds on each switch.
				if(lastSeriesId != itemId){
					lastSeriesId = itemId;
					convertSeriesHistory(itemId, WHAT.READING);
					convertSeriesHistory(itemId, WHAT.PLAYING);
				}
			}else if(className.equals(Grammar.class.getSimpleName())){
				if(lastGrammarId != itemId){
					lastGrammarId = itemId;
					convertGrammarHistory(itemId);
				}
			}else if(className.equals(Transcript.class.getSimpleName())){
				builder.where().eq("itemId", itemId).and().eq("className", className).and().eq("what", what);
				builder.delete();
			}
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks closed every row for the item, class and activity, on any day, and returns the number
	 * of rows changed, or -1 on failure.
	 */
	private static int closeHistories(Long itemId, String className, WHAT what){
		try {
			UpdateBuilder<History, Long> builder = historyDao().updateBuilder();
			builder.where().eq("itemId", itemId).and().eq("className", className).and().eq("what", what);
			builder.updateColumnValue("status", "closed");
			return builder.update();
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(e.getMessage(),e);
		}
		return -1;
	}
	
	
	
	/**
	 * Sums READING and PLAYING time on series and grammar rows for one day index, with no lower
	 * bound on created.
	 */
	public static long totalTimeSpent(long dayId){
		return timeSpentSince(dayId, null);
	}


	/**
	 * Folds grammar READING time older than 45 days into one closed summary row. Example: rows of
	 * 3000 and 4000 ms before the cutoff sum to 7000, which exceeds 5000, so a 7000 ms row is
	 * inserted and both old rows are deleted. With only 4000 ms the old rows are deleted and their
	 * time is dropped.
	 */
	private static void convertGrammarHistory(long itemId) {
		long now = System.currentTimeMillis();
		try {
			// 45 days is 3,888,000,000 ms; the L suffix keeps the product in long arithmetic.
			long cutoffMillis = now - (45 * 24 * 60 * 60 * 1000L);
			long spent = classTimeSpent(itemId, WHAT.READING, cutoffMillis, Grammar.class.getSimpleName());
			Dao<History,Long> dao = historyDao();
			if(spent > 5000){
				History h = new History();
				h.setItemId(itemId);
				h.setWhat(WHAT.READING);
				h.setClassName(Grammar.class.getSimpleName());
				// The summary is dated 4 days after the cutoff, 41 days ago, so the delete below,
				// which takes only rows before the cutoff, keeps it. Once it ages past 45 days, a
				// later fold adds it into the next summary.
				h.setCreated(cutoffMillis + (4 * 24*60*60*1000));
				
				h.setProgress(0l);
				h.setTimeSpent(spent);
				h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
				h.setStatus("closed");
				dao.create(h);
				AppLogger.logInfo("created single history with: "+spent);
			}
			DeleteBuilder<History,Long> b = historyDao().deleteBuilder();
			b.where().eq("itemId", itemId).and().eq("className", Grammar.class.getSimpleName())
			.and().eq("what", WHAT.READING).and().lt("created", cutoffMillis);
			int deleted = b.delete();
			if(deleted > 0){
				AppLogger.logInfo("H Converted and deleted count is: "+deleted);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * 
	* @Title: hasReading 
	* @Description: check if user has reading for this item
	* @param itemId
	* @param className
	* @return boolean
	 */
	public static boolean hasReading(Long itemId,String className) {
		try {
			Dao<History,Long> dao = historyDao();
			// Counts matching rows rather than loading them. Any count above zero, even a
			// zero-time row from addSeriesHistory, means true. False is also returned on error.
			QueryBuilder<History, Long> builder = dao.queryBuilder().setCountOf(true);
			builder.where().eq("itemId", itemId).and().eq("what", WHAT.READING).and().eq("className", className );
			long histporyCount = dao.countOf(builder.prepare());
			return (histporyCount > 0 );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes every row in the table with no filter, MASTER rows included.
	 */
	public static void closeAllHistory(){
		try {
			final Dao<History,Long> histDao = historyDao();
			UpdateBuilder<History, Long> b = histDao.updateBuilder();
			b.updateColumnValue("status", "closed");
			long count = b.update();
			AppLogger.logInfo("closed all history count: "+count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Create a closed READING history entry for the series with no progress and no time spent
	 */
	public static void addSeriesHistory(TranscriptSeries s){
		// Its zero time leaves every sum unchanged, yet it makes hasReading true and puts the
		// series among findAvailableIds results.
		History h = new History();
		h.setItemId(s.getId());
		h.setWhat(WHAT.READING);
		h.setClassName(TranscriptSeries.class.getSimpleName());
		h.setCreated(System.currentTimeMillis());
		h.setProgress(0l);
		h.setTimeSpent(0l);
		h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
		h.setStatus("closed");
		Dao<History, Long> dao = null;
		try {
			dao = historyDao();
			dao.create(h);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Same folding as convertGrammarHistory, but for series rows of the given activity, with the
	 * sum taken through seriesTimeSpent.
	 */
	private static void convertSeriesHistory(long itemId, WHAT what) {
		long now = System.currentTimeMillis();
		try {
			long cutoffMillis = now - (45 * 24 * 60 * 60 * 1000L);
			long spent = seriesTimeSpent(itemId, what, cutoffMillis);
			Dao<History,Long> dao = historyDao();
			if(spent > 5000){
				History h = new History();
				h.setItemId(itemId);
				h.setWhat(what);
				h.setClassName(TranscriptSeries.class.getSimpleName());
				h.setCreated(cutoffMillis + (4 * 24*60*60*1000));
				h.setProgress(0l);
				h.setTimeSpent(spent);
				h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
				h.setStatus("closed");
				dao.create(h);
				AppLogger.logInfo("created single history with: "+spent);
			}
			DeleteBuilder<History,Long> b = historyDao().deleteBuilder();
			b.where().eq("itemId", itemId).and().eq("className", TranscriptSeries.class.getSimpleName())
			.and().eq("what", what).and().lt("created", cutoffMillis);
			int deleted = b.delete();
			if(deleted > 0){
				AppLogger.logInfo("H Converted and deleted count is: "+deleted);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a timestamp in millis, maps it to the local day index and sums that day.
	 */
	public static long timeSpentOnDay(long now){
		return totalTimeSpent(AppUtils.toLocalDayIndex(now));
	}
	
	/**
	 * delete any history for the filter 
	 * @param itemId
	 * @param className
	 * @param what
	 * @param dayId
	 */
	public static void deleteHistoryByDay(Long itemId, String className, WHAT what, Long dayId){
		// A null dayId drops the day filter, so every row for the item, activity and class is
		// deleted. Failures are only logged.
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			DeleteBuilder<History, Long> builder = dao.deleteBuilder();
			Where<History, Long> where = builder.where();
			where.eq("itemId", itemId).and().eq("what", what).and().eq("className", className);
			if(dayId != null){
				where = where.and().eq("dayId", dayId);
			}
			builder.delete();
		} catch (Throwable e) {
			AppLogger.log("failed saving session", e);
		}
	}
	
	public static boolean hasPlayingPodcast(Long itemId) {
		try {
			Dao<History,Long> dao = historyDao();
			QueryBuilder<History, Long> builder = dao.queryBuilder().setCountOf(true);
			// The class name to match comes from PodcastModeActivity.getPodcastHistoryType(), and
			// only PLAYING_PODCAST rows are counted.
			builder.where().eq("itemId", itemId).and().eq("what", WHAT.PLAYING_PODCAST).and().eq("className", PodcastModeActivity.getPodcastHistoryType() );
			long histporyCount = dao.countOf(builder.prepare());
			return (histporyCount > 0 );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * return the most recent READING history stored for the item, or null if there is none
	 * @param itemId
	 * @param className
	 * @return
	 */
	public static History findLatestReading(Long itemId,String className){
		List<History> lst = null;
		Dao<History,Long> dao = null;
		try {
			dao = historyDao();
			// No limit is set, so every matching row is loaded and the first one, the newest by
			// created, is returned.
			QueryBuilder<History, Long> builder = dao.queryBuilder().orderBy("created", false);
			builder.where().eq("itemId", itemId).and().eq("what", WHAT.READING).and().eq("className", className );
			lst = builder.query();
			return (lst.size() > 0 ? lst.get(0) : null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * find items that have any history 
	* @param what filter on what field, can be null to get available IDs for any
	* @param itemIds , what item ids to check if history is available for those 
	 * @return
	 */
	public static List<Long> findAvailableIds(WHAT what, Long[] itemIds, String className) {
		List<History> lst = null;
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			// DISTINCT over itemId yields one History per item with only itemId filled, which is
			// all the loop reads. A null what or null itemIds drops that filter, so
			// findAvailableIds(null, null, c) lists every item of class c that has any history.
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder().distinct().selectColumns("itemId");
			Where<History, Long> where = queryBuilder.where();
			where = where.eq("className", className);
			if(what != null){
				where = where.and().eq("what", what);
			}
			if(itemIds != null){
				where = where.and().in("itemId", (Object[])itemIds);
			}
			lst = queryBuilder.query();
			List<Long> ids = new ArrayList<Long>();
			for (History history : lst) {
				ids.add(history.getItemId());
			}
			return ids;
		} catch (Exception e) {
			AppLogger.log("findAvailableIds", e);
		}
		return new ArrayList<Long>();
	}
	
	/**
	 * sums time spent on series entries created before the cutoff
	 * @param what
	 * @return
	 */
	public static long seriesTimeSpent(Long itemId,WHAT what , long cutoff){
		// Delegates with the series class name; a null itemId sums over every series.
		return classTimeSpent(itemId, what, cutoff, TranscriptSeries.class.getSimpleName());
	}

	private static long classTimeSpent(Long itemId,WHAT what , long cutoff, String className){
		long timeSpent = 0;
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.selectRaw("SUM (timeSpent)");
			Where<History, Long> where = queryBuilder.where();
			where = where.eq("className", className).and().eq("what", what).and().lt("created", cutoff);
			// Rows created exactly at the cutoff are not counted. A null itemId sums over every
			// item of the class.
			if(itemId != null){
				where = where.and().eq("itemId", itemId);
			}
			// The raw SUM comes back as text in the first column of the first row. SUM over no
			// rows gives NULL, which leaves timeSpent at 0.
			GenericRawResults<String[]> results = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> res = results.getResults();
			if(res.size() > 0 ){
				String[] strAry = res.get(0);
				if(strAry.length > 0){
					if(strAry[0] != null)
						timeSpent = Long.parseLong(strAry[0]);
				}
			}
		} catch (Exception e) {
			AppLogger.log("timeSpent", e);
		}
		return timeSpent;
	}
	
	/**
	 * Returns summed milliseconds, or 0 when nothing matches or the query fails.
	 */
	public static long timeSpentSince(Long dayId,Long afterDate){
		try {	
			Dao<History, Long> dao = historyDao();
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.selectRaw("SUM (timeSpent)");
			// Builds (what is READING or PLAYING) AND (class is series or grammar), so MASTER
			// totals and transcript rows never enter the sum. The optional filters are appended
			// with AND, and afterDate is exclusive.
			Where<History, Long> where = queryBuilder.where();				
			where.and(where.or(where.eq("what", WHAT.READING),
					where.eq("what", WHAT.PLAYING)), where.or(where.eq("className", TranscriptSeries.class.getSimpleName()),
							where.eq("className", Grammar.class.getSimpleName()) ));
			if(dayId != null){
				where.and().eq("dayId", dayId);
			}
			if(afterDate != null){
				where.and().gt("created", afterDate);
			}
			GenericRawResults<String[]> results = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> res = results.getResults();
			if(res.size() > 0 ){
				String[] strAry = res.get(0);
				if(strAry.length > 0){
					if(strAry[0] != null)
						return Long.parseLong(strAry[0]);
				}
			}
		} catch (Exception e) {
			AppLogger.log("timeSpent failed", e);
		}
		return 0;
	}
	
	/**
	 * sums time spent for the given activity on series and grammar entries
	 */
	@Deprecated
	public static long sumTimeSpent(Long dayId, WHAT what, Long afterDate){
		// Like timeSpentSince but limited to a single activity kind.
		try {	
			Dao<History, Long> dao = historyDao();
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.selectRaw("SUM (timeSpent)");
			Where<History, Long> where = queryBuilder.where();				
			where.and(where.eq("what", what),
					where.or(where.eq("className", TranscriptSeries.class.getSimpleName()),
							where.eq("className", Grammar.class.getSimpleName()) ));
			if(dayId != null){
				where.and().eq("dayId", dayId);
			}
			if(afterDate != null){
				where.and().gt("created", afterDate);
			}
			GenericRawResults<String[]> results = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> res = results.getResults();
			if(res.size() > 0 ){
				String[] strAry = res.get(0);
				if(strAry.length > 0){
					if(strAry[0] != null)
						return Long.parseLong(strAry[0]);
				}
			}
		} catch (Exception e) {
			AppLogger.log("timeSpent failed", e);
		}
		return 0;
	}
	
	@Deprecated
	public static long seriesTimeSpentFiltered(TranscriptSeries s,Long dayId, WHAT what , Long afterDate){
		// Sums one activity's time on series rows. A null s, dayId or afterDate removes that
		// filter, and afterDate is exclusive.
		try {
			Dao<History, Long> dao = historyDao();
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder();
			queryBuilder.selectRaw("SUM (timeSpent)");
			Where<History, Long> where = queryBuilder.where();
			where.eq("className", TranscriptSeries.class.getSimpleName()).and().eq("what", what);
			if(s != null){
				where.and().eq("itemId", s.getId());
			}
			if(dayId != null){
				where.and().eq("dayId", dayId);
			}
			if(afterDate != null){
				where.and().gt("created", afterDate);
			}
			GenericRawResults<String[]> results = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> res = results.getResults();
			if(res.size() > 0 ){
				String[] strAry = res.get(0);
				if(strAry.length > 0){
					if(strAry[0] != null)
						return Long.parseLong(strAry[0]);
				}
			}
		} catch (Exception e) {
			AppLogger.log("timeSpent failed", e);
		}
		return 0;
	}
	
	/**
	 * find all history for a given class, group it and add the timespent return top number of items, NOTE: this does not save to db only list
	 * @param className
	 * @param number
	 * @return
	 */
	public static List<History> topItems(String className, long number){
		try {
			Dao<History, Long> dao = DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).
					getConnectionSource(), History.class);
			QueryBuilder<History, Long> queryBuilder = dao.queryBuilder();
			// Groups the class's READING and PLAYING rows by itemId, sums timeSpent as mx and
			// sorts descending. The loop keeps the first min(number, groups) results. Example:
			// item 7 with 300 and 200 ms and item 9 with 400 ms give 7:500 then 9:400, and number
			// 1 returns only item 7.
			queryBuilder.selectRaw("itemId, SUM (timeSpent) mx");
			queryBuilder.groupBy("itemId").orderByRaw("mx desc");
			queryBuilder.where().eq("className", className)
			.and().in("what", WHAT.READING, WHAT.PLAYING);
			GenericRawResults<String[]> results = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> res = results.getResults();
			if(res.size() > 0 ){
				List<History> finals = new ArrayList<History>();
				for(int i = 0; i < Math.min(number, res.size()); i++){
					String[] strAry = res.get(i);
					if(strAry.length > 0 && strAry[0] != null){
						History h = new History();
						h.setItemId(Long.parseLong(strAry[0]));
						h.setTimeSpent(Long.parseLong(strAry[1]));
						h.setClassName(className);
						h.setCreated(System.currentTimeMillis());
						h.setProgress(0l);
						// Every built entry is marked READING even when its total includes PLAYING
						// time, and created is set to now rather than taken from the data.
						h.setWhat(WHAT.READING);
						finals.add(h);
					}
				}
				return finals;
			}
		} catch (Exception e) {
			AppLogger.log("timeSpent", e);
		}
		return new ArrayList<History>();
	}

	/**
	 * delete histories of this item in this class
	 * @param itemId
	 * @param className
	 */
	public static void deleteHistoriesFor(long itemId, String className) {
		try {
			// Removes rows of every activity and day for the item, unlike deleteHistoryByDay,
			// which also filters by activity.
			Dao<History,Long> dao = historyDao();
			DeleteBuilder<History, Long> b = dao.deleteBuilder();
			b.where().eq("className", className).and().eq("itemId", itemId);
			int x = b.delete();
			AppLogger.logInfo("histories deleted "+x+" for "+className);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * delete transcript entries older than 30 days,
	 * this will also delete those dated more than 15 days ahead
	 */
	public static void cleanupOldTranscripts() {
		try {
			Dao<History,Long> dao = historyDao();
			DeleteBuilder<History, Long> b = dao.deleteBuilder();
			// 30 days is 2,592,000,000 ms and 15 days is 1,296,000,000 ms. Only Transcript rows
			// are affected.
			Where<History, Long> where = b.where();
			where.and(where.eq("className", Transcript.class.getSimpleName()), 
				where.or(
						where.lt("created", System.currentTimeMillis() - (30 * 24*60*60*1000l)),
						where.gt("created", System.currentTimeMillis() + (15 * 24*60*60*1000)))
					);
			int x = b.delete();
			AppLogger.logInfo("cleanup: deleted old history transcripts count: "+x);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void closeSeriesHistory(TranscriptSeries s) {
		try {
			// Closes every row of the series across activities and days, matched by the runtime
			// class name of s. Unlike deleteSeriesHistory, it leaves its transcripts' rows
			// untouched.
			Dao<History,Long> dao = historyDao();
			UpdateBuilder<History, Long> b = dao.updateBuilder();
			b.where().eq("className", s.getClass().getSimpleName()).and().eq("itemId", s.getId());
			b.updateColumnValue("status", "closed");
			int x = b.update();
			AppLogger.logInfo("closed history for "+s.getTitle()+" count of closed is "+x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveHistory(History history) {
		try {
			// Inserts the row as given without closing or removing other rows; failures are
			// printed, not returned.
			historyDao().create(history);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addGrammarHistory(Grammar g){
		if(g == null)
			return;
		// The existence check uses the runtime class name of g, while the stored row uses
		// Grammar's name. The row carries progress 1 and 1 ms of time, and it is written at most
		// once per grammar.
		if(HistoryRepo.hasReading(g.getId(), g.getClass().getSimpleName())){
			//it has been added and need not adding again
			return;
		}
		History h = new History();
		h.setItemId(g.getId());
		h.setWhat(WHAT.READING);
		h.setClassName(Grammar.class.getSimpleName());
		h.setCreated(System.currentTimeMillis());
		h.setProgress(1l);
		h.setTimeSpent(1l);
		h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
		h.setStatus("open");
		try {
			HistoryRepo.saveHistory(h);//only one time for grammar 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Deprecated
	public static void saveGrammarProgress(GrammarsByLevelWrapper g,long progress){
		Long id  = g.getId();
		// Reuses the newest READING row of the wrapper's class when there is one, so
		// createOrUpdate updates it in place; otherwise a new row is inserted. Either way created
		// moves to now and timeSpent is reset to 1.
		History h = findLatestReading(id, g.getClass().getSimpleName());
		if(h == null){
			h = new History();
		}
		h.setItemId(id);
		h.setWhat(WHAT.READING);
		h.setClassName(g.getClass().getSimpleName());
		h.setCreated(System.currentTimeMillis());
		h.setProgress(progress);
		h.setTimeSpent(1l);
		h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
		h.setStatus("open");
		Dao<History, Long> dao = null;
		try {
			dao = historyDao();
			dao.createOrUpdate(h);
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	public static void addTimeSpent(long timeSpent, WHAT w, long sessionStartMillis){
		// Durations under 500 ms return before both the database update and the streak check.
		if(timeSpent < 500L)//speedup and do not poke db by ignoring insignificant fast minimizes
			return;
		Dao<History,Long> dao;
		try {
			dao = historyDao();
			// Adds the duration to the running MASTER total for the activity and stamps it with
			// now. A failed update is printed, and the streak check below still runs with the
			// session's start time.
			History h = getMasterHistory(w);
			h.setTimeSpent((h.getTimeSpent() + timeSpent));
			h.setCreated(System.currentTimeMillis());
			dao.update(h);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		StreakStore.autoEarnStreak(App.me, sessionStartMillis);
	}
	
	/**
	 * Master history is kept for total time spent so we don't calculate it practically always from history and keep track
	 * of recently only 
	 * @return
	 */
	public static History getMasterHistory(WHAT w){
		Dao<History,Long> dao;
		try {
			dao = historyDao();
			// Looks up the single MASTER row for the activity. When it is absent, one is inserted
			// with itemId -1 and zero time, so the first call per activity creates it. Returns
			// null if the database fails.
			QueryBuilder<History, Long> builder = dao.queryBuilder();
			builder.limit(1l).where().eq("className", "MASTER").and().eq("what", w);
			List<History> lst = builder.query();
			if(lst.size() > 0){
				return lst.get(0);
			}else{
				History h = new History();
				h.setItemId(-1l);
				h.setWhat(w);
				h.setClassName("MASTER");
				h.setCreated(System.currentTimeMillis());
				h.setProgress(0l);
				h.setTimeSpent(0l);
				h.setDayId(AppUtils.toLocalDayIndex(h.getCreated()));
				h.setStatus("open");
				dao.create(h);
				return h;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
