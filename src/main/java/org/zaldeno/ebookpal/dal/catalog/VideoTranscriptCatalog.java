/*
 * Reads and writes VideoTranscript rows through an ORMLite DAO on the shared
 * CatalogDatabaseHelper. userFlags is handled arithmetically: scaleUserFlags multiplies or divides
 * it by a given number, and findForSeries and findByFlagFilter select rows by whether userFlags is
 * divisible by such a number. Bulk saving runs inside DAO batch tasks, either as a raw UPDATE of
 * listed columns that leaves userFlags as stored or as createOrUpdate of whole objects.
 */
package org.zaldeno.ebookpal.dal.catalog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.firebase.MyException;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;

public class VideoTranscriptCatalog
{
	/**
	 * Toggles one multiple in userFlags and saves the row: a value not divisible by multiple is
	 * multiplied, otherwise it is divided. For example, with multiple 3, flags 2 become 6 and then
	 * go back to 2. Flags of 0 are divisible by any multiple and stay 0. Errors, including a zero
	 * multiple, are printed and the row is not saved.
	 */
	public static void scaleUserFlags(VideoTranscript vt, int multiple)
	{

		try
		{
			if (vt.getUserFlags() % multiple != 0)//to multiply, check that it's not aleady multiplied!
			 {
				vt.setUserFlags(vt.getUserFlags() * multiple);
			} else //to divide, first check that it actually has this bit on
				vt.setUserFlags(vt.getUserFlags() / (multiple));
			getDao().update(vt);
		} catch (Exception e)
		{
			
			e.printStackTrace();
		}

		
	}
	/**
	 * Updates each transcript by id with a raw UPDATE inside callBatchTasks; an id with no row
	 * inserts nothing. Returns true on success, or false after logging.
	 */
	public static boolean updateAll(final List<VideoTranscript> transcripts)
	{
		try
		{
			final Dao<VideoTranscript, Long> dao = getDao();
			
			dao.callBatchTasks(new Callable<Object>()
			{
				@Override
				public Object call() throws SQLException
				{
					AppLogger.logInfo("updating VideoTranscript...");

					long start = System.currentTimeMillis();
					for (VideoTranscript tr : transcripts)
					{
						// Placeholders and arguments must stay in the same order: 28 columns, then
						// the id. userFlags is not in the SET list, so the stored value is kept,
						// and updateTimeStamp is always set to the current time.
						dao.executeRaw("update VideoTranscript set " +
						"title=? ," +
						"titleFa=? ," +
						"subtitle=? ," +
						"subtitleFa=? ," +
						"categoryFa=? ," +
						"multiLang=? ," +
						"videoName=? ," +
						"imageName=? ," +
						"faInfo=? ," +
						"timeStamp=? ," +
						"hasVocab=? ," +
						"subsVersionTimestamp=? ," +
						"vocabVersionTimestamp=? ," +
						"durationSeconds=? ," +
						"resX=? ," +
						"resY=? ," +
						"locked=? ," +
						"published=? ," +
						"subTranscriptsCount=? ," +
						"views=? ," +
						"rate=? ," +
						"rateCount=? ," +
						"imageW=? ," +
						"imageH=? ," +
						"orderIndex=? ," +
						"videoSize=? ," +
						"videoSeriesId=? ," +
						"updateTimeStamp=?  WHERE id=?",
						tr.getTitle()
						,tr.getTitleFa()
						,tr.getSubtitle()
						,tr.getSubtitleFa()
						,tr.getCategoryFa()
						,AppUtils.toSqlArg(tr.getMultiLang())
						,tr.getVideoName()
						,tr.getImageName()
						,tr.getFaInfo()
						,AppUtils.toSqlArg(tr.getTimeStamp())
						,AppUtils.toSqlArg(tr.getHasVocab())
						,AppUtils.toSqlArg(tr.getSubsVersionTimestamp())
						,AppUtils.toSqlArg(tr.getVocabVersionTimestamp())
						,AppUtils.toSqlArg(tr.getDurationSeconds())
						,AppUtils.toSqlArg(tr.getResX())
						,AppUtils.toSqlArg(tr.getResY())
						,AppUtils.toSqlArg(tr.getLocked())
						,AppUtils.toSqlArg(tr.getPublished())
						,AppUtils.toSqlArg(tr.getSubTranscriptsCount())
						,AppUtils.toSqlArg(tr.getViews())
						,AppUtils.toSqlArg(tr.getRate())
						,AppUtils.toSqlArg(tr.getRateCount())
						,AppUtils.toSqlArg(tr.getImageW())
						,AppUtils.toSqlArg(tr.getImageH())
						,AppUtils.toSqlArg(tr.getOrderIndex())
						,AppUtils.toSqlArg(tr.getVideoSize())
						,AppUtils.toSqlArg(tr.getVideoSeriesId())
						,AppUtils.toSqlArg(Long.valueOf(System.currentTimeMillis()))
						,AppUtils.toSqlArg(tr.getId())
						);
					}
					AppLogger.logInfo("-Ok updated videotranscripts in " +(System.currentTimeMillis() - start));
					return null;
				}
			});
			return true;
		} catch (Exception e)
		{
			AppLogger.log("failed saving installed book!", e);
		}
		return false;
	}
	
	/**
	 * Stamps every transcript with the current time and inserts or updates the whole object,
	 * userFlags included. A failure is reported through SyncClient and rethrown unchecked, so this
	 * never returns false.
	 */
	public static boolean createOrUpdateAll(final List<VideoTranscript> transcripts)
	{
		try
		{
			final Dao<VideoTranscript, Long> dao = getDao();
			
			dao.callBatchTasks(new Callable<Object>()
			{
				@Override
				public Object call() throws SQLException
				{
					for (VideoTranscript tr : transcripts)
					{
						tr.setUpdateTimeStamp(System.currentTimeMillis());
						dao.createOrUpdate(tr);
					}
					return null;
				}
			});
			AppLogger.logInfo("Transcripts createOrUpdate " + transcripts.size());
			return true;
		} catch (Exception e)
		{
			SyncClient.reportException(new MyException("videotranscriptcatalog.createOrUpdate", e));
			// sneakyThrow never returns normally; the throw here only tells the compiler that the
			// method ends at this point.
			throw VideoTranscriptCatalog.<RuntimeException>sneakyThrow(e);
		}
		
		
	}
	

	/**
	 * Returns one series' transcripts ordered by orderIndex ascending. A non-null includeMod keeps
	 * rows whose userFlags is divisible by it, and a non-null excludeMod keeps rows whose
	 * userFlags is not; both filters may apply. vs must be non-null, and SQL errors give null.
	 */
	public static List<VideoTranscript> findForSeries(VideoSeries vs, Integer includeMod, Integer excludeMod)
	{
		try
		{
			QueryBuilder<VideoTranscript, Long> qbo = getDao().queryBuilder();
			qbo.orderBy("orderIndex", true);
			
			Where<VideoTranscript, Long> where = qbo.where();
            where.eq("videoSeriesId", vs.getId());
			if (includeMod != null)
			{
				where.and();
				where.raw("userFlags % "+includeMod+" = 0");
			}
			
			if (excludeMod != null)
			{
				where.and();
				where.raw("userFlags % "+excludeMod+" <> 0");
			}
			
			return qbo.query();
		} catch (SQLException e) {
			AppLogger.log("findForSeries", e);
		}
		return null;
	}
	
	/**
	 * Applies the same flag filters across all series, newest timeStamp first; needAnd adds AND
	 * only when both filters are present, so no clause starts with it.
	 */
	public static List<VideoTranscript> findByFlagFilter(Integer includeMod, Integer excludeMod)
	{
		try
		{
			QueryBuilder<VideoTranscript, Long> qbo = getDao().queryBuilder();
			qbo.orderBy("timeStamp", false);
			
			Where<VideoTranscript, Long> where = qbo.where();
            
			boolean needAnd = false;
			if (includeMod != null)
			{
				where.raw("userFlags % "+includeMod+" = 0");
				needAnd = true;
			}
			
			if (excludeMod != null)
			{
				if (needAnd)
					where.and();
				where.raw("userFlags % "+excludeMod+" <> 0");
			}
			
			return qbo.query();
		} catch (SQLException e) {
			AppLogger.log("findForSeries", e);
		}
		return null;
	}
	/**
	 * Returns null for a missing id or after a logged SQL error.
	 */
	public static VideoTranscript findById(Long id)
	{
		try
		{
			return getDao().queryForId(id);
		} catch (SQLException e) {
			AppLogger.log("find!", e);
		}
		return null;
	}
	
	private static Dao<VideoTranscript, Long> getDao() throws SQLException {
		
		return DaoManager.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
				VideoTranscript.class);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased at runtime, so the original exception is thrown
		// unchanged, whether checked or not.
		throw (T) thrown;
	}
}
