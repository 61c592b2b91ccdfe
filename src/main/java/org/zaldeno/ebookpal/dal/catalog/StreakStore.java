/*
 * Keeps Streak rows keyed by local day index, each marking a day that was either earned or frozen.
 * A row's streak index is the previous day's index plus one, or 0 when the previous day has no
 * row, so consecutive days count up. getCurrentStreak reads this chain back and subtracts recent
 * frozen days. canFreezeDay and autoFreezeYesterday decide when a missing day may be frozen.
 * autoEarnStreak and refreshStreak write an earned row once the time HistoryRepo reports for a day
 * reaches the delay from getStreakDelay.
 */
package org.zaldeno.ebookpal.dal.catalog;

import android.content.Context;
import android.os.Handler;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Streak;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.utils.AppUtils;

public class StreakStore {

	// finding
	public static long getStreakDelay(long dayId) {
		// The required time grows five minutes per streak day, capped by level: VALUE_THREE gives
		// 30 minutes plus 5 per index up to 90, VALUE_TWO gives 20 plus 5 up to 60, and any other
		// value gives 10 plus 5 up to 20. Example: at VALUE_TWO with yesterday's index 3, index
		// becomes 4 and the delay is 20+20 = 40 minutes.
		int level = UserPrefs.getIntPref("p78");
		
		Streak lastStreak = StreakStore.findStreakByDayId(dayId - 1);

		// With no row for the previous day the streak restarts, so index stays 0 and the base
		// delay applies.
		Integer index = 0;
		if (lastStreak != null) {
			index = lastStreak.getStreakIndex() + 1;
		}

		if (level == UserPrefs.VALUE_THREE) {
			return Math.min(1000L * 60 * 90, index * 1000L * 60 * 5 + 1000 * 60 * 30);
		
		}
		
		if (level == UserPrefs.VALUE_TWO) {
			return Math.min(1000L * 60 * 60, index * 1000L * 60 * 5 + 1000 * 60 * 20);
		
		}
		return Math.min(1000L * 60 * 20, index * 1000L * 60 * 5 + 1000 * 60 * 10);
	}

	/**
	 * Uses the same chaining rule as getStreakDelay, but finds the previous day from a timestamp
	 * instead of a day index.
	 */
	private static Integer computeStreakIndex(Long timestamp) {
		Integer index = 0;
		Streak lastStreak = StreakStore.findStreakByDayId(AppUtils
				.toLocalDayIndex(timestamp) - 1);
		if (lastStreak == null) {
			// it's a start up
			return index;
		}
		index = lastStreak.getStreakIndex() + 1;
		return index;
	}

	private static Dao<Streak, Long> streakDao() throws SQLException {
		CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
				App.me, CatalogDatabaseHelper.class);
		return DaoManager.createDao(catalogHelper.getConnectionSource(),
				Streak.class);
	}

	public static int getCurrentStreak(long currentTimestamp) {
		
		long todayDayNum = AppUtils.toLocalDayIndex(currentTimestamp);
		int streakIndex = 0;
		
		// A row for today means today is already counted, so the streak is its index plus one.
		// Without one, yesterday's row keeps the streak alive, and a missing row for both days
		// gives 0.
		Streak todayStreak = findStreakByDayId(todayDayNum);
		if (todayStreak != null) {
			// today's point is there, return it!
			streakIndex = todayStreak.getStreakIndex();
			streakIndex++;
			
		} else {
			Streak yesterdayStreak = StreakStore.findStreakByDayId(todayDayNum - 1);
			if(yesterdayStreak == null) {
				return streakIndex;
			} else {
				streakIndex = yesterdayStreak.getStreakIndex();
				streakIndex++;
			}
		}
		
		// Frozen rows with a day index of at least today minus the streak are subtracted, so
		// frozen days keep the chain going but add nothing to the count. Example: today's index 6
		// gives 7, and one frozen day in range makes it 6.
		return streakIndex - (streakIndex > 0 ? countFrozenDays(currentTimestamp, streakIndex) : 0);
		
	}
	
	public static Streak findStreakForTime(long timestamp) {

		try {
			CatalogDatabaseHelper catalogHelper = OpenHelperManager.getHelper(
					App.me, CatalogDatabaseHelper.class);

			Dao<Streak, Long> dao = DaoManager.createDao(
					catalogHelper.getConnectionSource(), Streak.class);

			List<Streak> resultList = dao.queryBuilder().where()
					.eq("dayId", AppUtils.toLocalDayIndex(timestamp))
					.query();

			if (resultList != null && resultList.size() > 0) {
				return resultList.get(0);
			}
			return null;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;

	}

	public static Streak findStreakByDayId(long dayId) {
		try {
			// limit(1) returns at most one row; the result is null when there is no match or after
			// a SQLException.
			List<Streak> resultList = streakDao().queryBuilder().limit(1L)
					.where().eq("dayId", dayId).query();

			if (resultList != null && resultList.size() != 0) {
				return resultList.get(0);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static boolean isDayEarned(Context context, long timestamp) {
		long timeSpentOnDay = HistoryRepo.timeSpentOnDay(timestamp);
		long freezeDelay = getStreakDelay(AppUtils.toLocalDayIndex(timestamp));
		return timeSpentOnDay >= freezeDelay;
	}

	/**
	 * A day can be frozen only if it has no row yet, the current streak counted from that
	 * timestamp is at least 10, and no frozen row has a day index at or above that day minus 6.
	 */
	public static boolean canFreezeDay(long timestamp) {

		// already has a streak for this day?
		if (findStreakForTime(timestamp) != null) {
			return false;
		}

		if(getCurrentStreak(timestamp) < 10) {
			return false;
		}
		
		int frozenDaysOnWeek = countFrozenDays(timestamp, 6);
		
		return frozenDaysOnWeek < 1;
	}

	public static Streak saveStreak(Long timestamp, boolean freeze) {
		
		// Deleting first leaves one row per day from this path, so saving a day again replaces its
		// earlier frozen or earned row.
		deleteStreakByDayId(AppUtils.toLocalDayIndex(timestamp));
		
		Streak streak = new Streak();
		streak.setDayId(AppUtils.toLocalDayIndex(timestamp));
		streak.setStreakIndex(computeStreakIndex(timestamp));

		if(freeze) {
			streak.setFrozenAt(timestamp);
		}

		try {
			AppLogger.logInfo("saved streak for " + timestamp);
			streakDao().create(streak);
			return streak;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null when the insert fails; the delete above has already run by then.
		return null;

	}


	public static void freezeToday() {
		saveStreak(System.currentTimeMillis(), true);
	}
	
	
	public static void refreshStreak(Context context) {
		try {
			// deleting today's streak, to refresh its info
			deleteStreakByDayId(AppUtils.toLocalDayIndex(System
					.currentTimeMillis()));
			autoEarnStreak(context, System.currentTimeMillis());
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	

	public static void autoEarnStreak(Context context, long timestamp) {
		
		if(context == null) {
			return;
		}
		
		
		Streak streak = findStreakByDayId(AppUtils
				.toLocalDayIndex(timestamp));

		// A frozen row is replaced by an earned one once enough time is recorded, while an
		// existing earned row is left as it is.
		if (streak == null || streak.getFrozenAt() != null) {
			// no point for this day or only a frozen one: save an earned point
			if (isDayEarned(context, timestamp)) {
				saveStreak(timestamp, false);

			}

		}
	}

	public static void deleteStreakByDayId(Long dayId) {
		try {

			DeleteBuilder<Streak, Long> deleteBuilder = streakDao()
					.deleteBuilder();

			deleteBuilder.where().eq("dayId", dayId);

			int rowsAffected = deleteBuilder.delete();

			if (rowsAffected > 0) {
				AppLogger.logInfo("deleted streak by dayid: " + rowsAffected);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	public static void deleteAllStreaks() {
		try {
			streakDao().deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Counts rows with frozenAt set whose day index is at least the timestamp's day minus days.
	 * There is no upper bound, so later days are included too. Any error gives 0.
	 */
	private static int countFrozenDays(long timestamp, int days) {
		int frozenDays = 0;

		try {
			Dao<Streak, Long> dao = streakDao();
			QueryBuilder<Streak, Long> pqb = dao.queryBuilder().setCountOf(true);
			
			Where<Streak, Long> where = pqb.where();
			where.isNotNull("frozenAt").and().ge("dayId", AppUtils.toLocalDayIndex(timestamp) - days );
			PreparedQuery<Streak> weekCloses = where.prepare();
			long count = dao.countOf(weekCloses);
			
			// formatting the result to int
			frozenDays = (int) count;
			
		} catch (Throwable th) {
			th.printStackTrace();
		}

		return frozenDays;
	}

	public static void autoFreezeYesterday(final Handler handler) {
		
		try {
			Calendar calendar = Calendar.getInstance();
			// Yesterday is taken from the device calendar at the moment of the call.
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			
			
			
			if(StreakStore.findStreakByDayId(AppUtils.toLocalDayIndex(calendar.getTimeInMillis())) != null) {
				
				// already has streak
				return;
				
			}
			
			if(canFreezeDay(calendar.getTimeInMillis())) {
				AppLogger.logInfo("Auto Frozen for yesterday streak.");
				StreakStore.saveStreak(calendar.getTimeInMillis(), true);
				 
				 
				 // The flag notice goes through the given Handler, so it runs on that handler's
				 // thread, not the caller's.
				 handler.post(new Runnable() {
					 
					 @Override
					public void run() {
				
						 try {
							FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.REFRESH_USER_MAIN_LEVEL);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					 
				 });
				 
			}
			
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	
	

}
