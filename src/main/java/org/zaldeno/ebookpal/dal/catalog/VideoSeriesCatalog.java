/*
 * Reads video series through an ORMLite DAO on the shared CatalogDatabaseHelper and derives a
 * series rating from its transcripts. Both rate methods fetch the series' transcripts from
 * VideoTranscriptCatalog.findForSeries with no flag filters and return their rateCount-weighted
 * mean rate.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;

public class VideoSeriesCatalog
{
	/**
	 * Returns series newest first by timeStamp, or an empty list on failure.
	 */
	public static List<VideoSeries> findAllSeries()
	{
		try
		{
			return getDao().queryBuilder().orderBy("timeStamp", false).query();
		} catch (Exception e)
		{
			AppLogger.log("failed finding all serieses", e);
		}
		return new ArrayList<VideoSeries>();
	}
	
	private static Dao<VideoSeries, Long> getDao() throws SQLException {
		
		return DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
				VideoSeries.class);
	}

	/**
	 * Sums rate × rateCount and rateCount over transcripts that have both values; for example,
	 * rates 4 with 10 votes and 2 with 30 votes give (40 + 60) / 40 = 2.5. Returns 0 when the
	 * lookup fails or no transcript has votes.
	 */
	public static Double calcSeriesRate(VideoSeries series)
	{
		long start = System.currentTimeMillis();
		List<VideoTranscript> traList = VideoTranscriptCatalog.findForSeries(series, null, null);
		if (traList == null)
			return (double)0;
		
		Double newRate = (double)0;
		long rateCount = 0;
		for (VideoTranscript tr : traList)
		{
			//calc series rate
			if (tr.getRate() != null && tr.getRateCount() != null)
			{
				rateCount += tr.getRateCount();
				newRate += (tr.getRate() * tr.getRateCount());
			}
		}
		AppLogger.logInfo("series rate calc took " + (System.currentTimeMillis() - start));
		
		if (rateCount != 0)
			return newRate / rateCount;
		else
			return (double)0;
	}
	
	/**
	 * Returns null for a missing id or after logging a SQL error.
	 */
	public static VideoSeries findSeriesById(Long id)
	{
		try
		{
			return getDao().queryForId(id);
		} catch (SQLException e) {
			AppLogger.log("find!", e);
		}
		return null;
	}

	/**
	 * Computes the same weighted mean as calcSeriesRate; only the logged message differs.
	 */
	public static Double calcVideoSeriesRate(VideoSeries series)
	{
		long start = System.currentTimeMillis();
		List<VideoTranscript> traList = VideoTranscriptCatalog.findForSeries(series, null, null);
		if (traList == null)
			return (double)0;
		
		Double newRate = (double)0;
		long rateCount = 0;
		for (VideoTranscript tr : traList)
		{
			//calc series rate
			if (tr.getRate() != null && tr.getRateCount() != null)
			{
				rateCount += tr.getRateCount();
				newRate += (tr.getRate() * tr.getRateCount());
			}
		}
		AppLogger.logInfo("video series rate calc took " + (System.currentTimeMillis() - start));
		
		if (rateCount != 0)
			return newRate / rateCount;
		else
			return (double)0;
		
	}
	
	
}
