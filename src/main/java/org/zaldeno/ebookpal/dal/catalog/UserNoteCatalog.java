/*
 * Stores and reads user notes tied to sub-transcripts through ORMLite DAOs built on the shared
 * CatalogDatabaseHelper, and moves the whole note table to and from a versioned binary file. Each
 * query and write method fetches the helper and DAO afresh, catches its own failures and logs
 * them, then returns a fallback (0, -1, null or an empty list) or nothing. backupToFile writes a
 * header and one record per note, with a flag byte before each optional field. restoreFromFile
 * reads that exact layout back, holds every record in memory, then clears the table and bulk
 * inserts the records in one transaction. Both methods report progress through an optional
 * Switchable.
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
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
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
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.ebookpal.service.CancelException;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.utils.ServiceError;

public class UserNoteCatalog
{

	/**
	 * Counts all note rows with a COUNT query; any failure is printed and yields 0, so callers
	 * cannot tell an error from an empty table.
	 */
	public static long count()
	{
		long ret = 0;
		Dao<UserSubTranscriptNote, Long> dao;
		try
		{
			dao = getDao();
			PreparedQuery<UserSubTranscriptNote> preparedQuery = dao.queryBuilder().setCountOf(true).prepare();
			
		    ret = dao.countOf(preparedQuery);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	/**
	 * Returns the shared CatalogDatabaseHelper for the application context App.me through
	 * OpenHelperManager; getDao builds its DAO on that helper's connection source.
	 */
	protected static OrmLiteSqliteOpenHelper getHelper()
	{
		return OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
	}
	private static Dao<UserSubTranscriptNote, Long> getDao() throws SQLException {
		
		return DaoManager.createDao(getHelper().getConnectionSource(), UserSubTranscriptNote.class);
	}
	
	/**
	 * Returns notes whose subTranscriptId is among the given ids, in no stated order. On failure
	 * it logs and returns null, unlike findByTranscriptIds and findAll, which return an empty
	 * list, so callers must check for null.
	 */
	public static List<UserSubTranscriptNote> findBySubTranscriptIds(Long ... subTrIds)
	{
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);
			QueryBuilder<UserSubTranscriptNote, Long> qb = dao.queryBuilder();
			Where<UserSubTranscriptNote, Long> w = qb.where();
			// The cast passes the Long array as the IN list itself rather than as a single varargs
			// element.
			w.in("subTranscriptId", (Object[])subTrIds);
			return qb.query();
		} catch (Throwable e){
			AppLogger.log("failed listing", e);
				return null;
		} 
		
	}
	
	
	/**
	 * Maps every column into ContentValues for DatabaseUtils.InsertHelper during restore; the keys
	 * must match the table's column names, and including id makes restored rows keep their
	 * original ids.
	 */
	private static ContentValues toContentValues(UserSubTranscriptNote note) {

		ContentValues initialValues = new ContentValues();

        initialValues.put("id", note.getId());

        initialValues.put("created", note.getCreated());

        initialValues.put("updated", note.getUpdated());

        initialValues.put("fromIndex", note.getFromIndex());

        initialValues.put("toIndex", note.getToIndex());

        initialValues.put("note", note.getNote());

        initialValues.put("paragraphExcerpt", note.getParagraphExcerpt());

        initialValues.put("transcriptId", note.getTranscriptId());

        initialValues.put("subTranscriptId", note.getSubTranscriptId());

		return initialValues;
	}
	
	/**
	 * Updates the row matching the note's id and returns ORMLite's count of changed rows, or -1
	 * after logging a failure.
	 */
	public static int update(UserSubTranscriptNote note)
	{
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);
			return dao.update(note);
		} catch (Throwable e){
			AppLogger.log("failed saving session", e);
				return -1;
		} 
	}
	
	/**
	 * Returns notes for the given transcripts sorted by subTranscriptId ascending, or an empty
	 * list on failure.
	 */
	public static List<UserSubTranscriptNote> findByTranscriptIds(Long ... transcriptIds)
	{
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);
			QueryBuilder<UserSubTranscriptNote, Long> qb = dao.queryBuilder();
			qb.orderBy("subTranscriptId", true);
			Where<UserSubTranscriptNote, Long> w = qb.where();
			w.in("transcriptId", (Object[])transcriptIds);
			return qb.query();
		} catch (Throwable e){
			AppLogger.log("failed listing", e);
				return new ArrayList<UserSubTranscriptNote>();
		} 
	}

	
	/**
	 * Loads every note in no stated order; backupToFile treats the empty list returned on failure
	 * the same as an empty table.
	 */
	public static List<UserSubTranscriptNote> findAll()
	{
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);
			QueryBuilder<UserSubTranscriptNote, Long> qb = dao.queryBuilder();
			return qb.query();
		} catch (Throwable e){
			AppLogger.log("failed findAll", e);
				return new ArrayList<UserSubTranscriptNote>();
		} 
	}
	/**
	 * Inserts the note and returns ORMLite's count of created rows, or -1 after logging.
	 */
	public static int create(UserSubTranscriptNote note)
	{
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);

			return dao.create(note);
		} catch (Throwable e){
			AppLogger.log("failed saving session", e);
				return -1;
		} 
		
	}
	/**
	 * A null id is ignored; otherwise a DELETE with WHERE id = ? runs, and errors are only logged,
	 * so the caller gets no signal of failure.
	 */
	public static void deleteById(Long id) 
	{
		
		if(id == null)
			return;
		try
		{
			CatalogDatabaseHelper helper = OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class);
			Dao<UserSubTranscriptNote, Long> dao= DaoManager.createDao(helper.getConnectionSource(), UserSubTranscriptNote.class);
			DeleteBuilder<UserSubTranscriptNote, Long> db = dao.deleteBuilder();
			
			Where<UserSubTranscriptNote, Long> w = db.where();
			w.eq("id", id);
			db.delete();
		} catch (Throwable e){
				AppLogger.log("failed saving session", e);
		} 
		
	}
	/**
	 * Reads a file written by backupToFile: an int version, an int record count and a long
	 * timestamp, then each record's fields in the order backupToFile writes them. Only version 1
	 * is accepted; any other value returns VERSION_TOO_NEW without touching the table. Errors are
	 * logged and rethrown to the caller.
	 */
	public static ServiceError restoreFromFile(final File inputFile, Switchable switcher) throws IOException, SQLException
	{
		DataInputStream is = null;
		List<UserSubTranscriptNote> notes = new ArrayList<UserSubTranscriptNote>();
		try 
		{
			AppLogger.logInfo("Restoring user notes...");
			is = new DataInputStream(new FileInputStream(inputFile));
			int count, version;

			version = is.readInt();
			count = is.readInt();
			// backup timestamp, not used
			is.readLong();
			
			AppLogger.logInfo("counts should be " + count);
			// Progress is published about every 1% of records; 250 records give every 2nd record,
			// and max keeps the step at 1 when count is below 100 so the modulo never divides by
			// zero.
			int notify_freq = Math.max(1, count/100);
			
			UserSubTranscriptNote restoredNote;
			// A separate helper instance supplies the raw SQLiteDatabase for InsertHelper and the
			// ConnectionSource for the transaction; the database is closed in the inner finally.
			CatalogDatabaseHelper dbHelper = new CatalogDatabaseHelper(App.me);
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			final ConnectionSource connectionSource = dbHelper.getConnectionSource();

			byte presentFlag = (byte)0;
			
			try
			{
				if(version == 1)
				{

					// Every record is parsed into memory before the table is cleared, so a
					// truncated or malformed file throws here while the existing notes are still
					// intact.
					for (int i = 0; i < count; i++)
					{
						restoredNote = new UserSubTranscriptNote();
		
						/** Read the info **/
		
						restoredNote.setId(is.readLong());
						restoredNote.setCreated(is.readLong());
		
						// Each optional field is preceded by a flag byte; only 1 means a value
						// follows, and any other byte leaves the field unset with nothing more
						// read.
						presentFlag = is.readByte();
						if (presentFlag == 1)//updated
							restoredNote.setUpdated(is.readLong());
						
						presentFlag = is.readByte();
						if (presentFlag == 1)//fromIndex
							restoredNote.setFromIndex(is.readInt());
						
						presentFlag = is.readByte();
						if (presentFlag == 1)//toIndex
							restoredNote.setToIndex(is.readInt());
						
						presentFlag = is.readByte();
						if (presentFlag == 1)//transcriptId
							restoredNote.setTranscriptId(is.readLong());
						
						// id, created and subTranscriptId carry no flag, because backupToFile
						// writes them unconditionally.
						restoredNote.setSubTranscriptId(is.readLong());
						
						// Empty strings become null because backupToFile writes null text as an
						// empty string; a note stored as an empty string therefore also comes back
						// as null.
						String note = is.readUTF();
						if (!TextUtils.isEmpty(note))
						{
							restoredNote.setNote(note);
						} else
							restoredNote.setNote(null);
						
						String exc = is.readUTF();
						if (!TextUtils.isEmpty(exc))
						{
							restoredNote.setParagraphExcerpt(exc);
						} else
							restoredNote.setParagraphExcerpt(null);
						
						if (switcher != null)
						{
							/* Publish percentage only every x lines */ 
							if (i % notify_freq == 0)
							{
								// Example: i = 125 of 250 records gives 125 * 100 / 250 = 50
								// percent.
								int percentage = (i  * 100 / count);
								switcher.setState(percentage);
							}
						}
						notes.add(restoredNote);
					}
					// end restore from version 1

					AppLogger.logInfo("read all cards, now deleting old data and inserting...");
					// Clearing and inserting run in one transaction, so if any insert throws,
					// ORMLite rolls back and the old rows remain.
					TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
						@Override
						public Void call() throws SQLException
						{
							DatabaseUtils.InsertHelper ih = null;
							try
							{
								TableUtils.clearTable(connectionSource, UserSubTranscriptNote.class);
								int currRec = 0;
								int size = notes.size();

								// Same 1% step as the read loop, now taken from the list size,
								// which equals count.
								int notify_freq = Math.max(1, size / 100);
								ih = new DatabaseUtils.InsertHelper(db, "UserSubTranscriptNote");
								for (UserSubTranscriptNote note : notes)
								{
									ih.prepareForInsert();

									ih.insert(toContentValues(note));

									if (switcher != null)
									{
										/* Update next only every x lines */ 
										if (currRec++ % notify_freq == 0)
										{
											// currRec++ tests the value before the increment, so
											// the first record reports, and the percentage uses
											// the incremented value: with 250 records the first
											// report is 1 * 100 / 250 = 0 and the last is at 249,
											// giving 99. currRec advances only when a switcher is
											// present.
											int percentage = (currRec  * 100 / size);
											switcher.setState(percentage);
										}
									}
								}				
							} finally{
								// The InsertHelper is closed and the in-memory list emptied
								// whether or not the inserts succeeded.
								if (ih != null)
									ih.close();
								notes.clear();
							}
							return null;
						}
					});
				} else
					return ServiceError.VERSION_TOO_NEW;
				
				return ServiceError.OK;
			} finally {
				try
				{
					// The database is closed for supported and unsupported versions alike; a close
					// error is only printed, so it does not replace the returned value.
					db.close();
				} catch (Throwable e2) {
					e2.printStackTrace();
				}
			}
		}catch (Exception e)
		{
			AppLogger.log("restore failed", e);
			throw e;
		}
		finally {
			try 
			{
				if (is != null)
					is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
	/**
	 * Writes all notes in the version 1 layout that restoreFromFile reads. With no notes, an
	 * existing file is deleted and nothing is written. When the switcher is on, the check after
	 * each record throws CancelException, and the finally block still flushes and closes the
	 * streams.
	 */
	public static void backupToFile(File outFile, Switchable switcher) throws IOException
	{
		int lower = 0;
		DataOutputStream os = null;
		FileOutputStream out = null;
		try
		{
			List<UserSubTranscriptNote> all = findAll();
			if (all.size() == 0)
			{
				//delete old if exists
				outFile.delete();
				return;
			}
			out = new FileOutputStream(outFile);
			 os = new DataOutputStream(out);

			AppLogger.logInfo("backing up " + all.size() + " user notes...");

			// count starts from lower (0) and is advanced before the progress check, so it equals
			// the number of records written so far.
			int count = lower, version = 1;

			os.writeInt(version);
			os.writeInt(all.size());
			os.writeLong(System.currentTimeMillis());

			int percentage;
			// Example: 250 notes give notifyFreq 2 and reports at counts 2, 4, ... 250, the last
			// at 100 percent; fewer than 100 notes give 0, which is raised to 1 below.
			int notifyFreq = all.size() / 100;

			if (notifyFreq == 0)
				notifyFreq = 1;

			for (UserSubTranscriptNote note : all)
			{
				count++;

				os.writeLong(note.getId());
				os.writeLong(note.getCreated());
				// Optional fields get a flag byte, 1 followed by the value or 0 alone;
				// restoreFromFile reads the same flags in the same order.
				if (note.getUpdated() != null)
				{
					os.writeByte(1);
					os.writeLong(note.getUpdated());
				} else
					os.writeByte(0);

				if (note.getFromIndex() != null)
				{
					os.writeByte(1);
					os.writeInt(note.getFromIndex());
				} else
					os.writeByte(0);
				
				if (note.getToIndex() != null)
				{
					os.writeByte(1);
					os.writeInt(note.getToIndex());
				} else
					os.writeByte(0);
				
				if (note.getTranscriptId() != null)
				{
					os.writeByte(1);
					os.writeLong(note.getTranscriptId());
				} else
					os.writeByte(0);
				
				os.writeLong(note.getSubTranscriptId());
				// Null text is written as an empty string because writeUTF needs a string; restore
				// turns it back into null.
				if (note.getNote() != null)
				{
					os.writeUTF(note.getNote());
				} else
					os.writeUTF("");

				if (note.getParagraphExcerpt() != null)
				{
					os.writeUTF(note.getParagraphExcerpt());
				} else
					os.writeUTF("");
				
				if (switcher != null && switcher.isOn())
				{
					throw new CancelException();
				} else
				{
					if (switcher != null)
					{
						if (count % notifyFreq == 0)
						{
							percentage = (count  * 100 / all.size());
							switcher.setState(percentage);
						}
					}
				}
			}
			AppLogger.logInfo("DONE backing up " + all.size() + " user notes");

		} finally {
			try 
			{
				if (os != null)
					os.flush();
				if (out != null)
					out.flush();

				if (os != null)
					os.close();
				if (out != null)
					out.close();
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
	}
}
