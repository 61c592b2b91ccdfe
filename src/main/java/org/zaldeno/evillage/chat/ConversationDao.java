/*
 * Stores and looks up Conversation rows through an ORMLite Dao that getDao() builds on every call,
 * scoped to one account by the gmail given to of(). findConversations, findByTranscript and
 * findPendingSync add that account as a userGmail filter, while findById, deleteByConversationIds,
 * the batch update and deleteAll work on conversationId or the whole table without it. Each public
 * method catches its own exceptions and returns a neutral value (false, -1, null or an empty list)
 * instead. updateConversations and insertAll apply whole lists at once.
 */
package org.zaldeno.evillage.chat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

public class ConversationDao {

	/**
	 * Account whose rows the filtered finders return; set once in the constructor and never
	 * changed.
	 */
	private String userGmail;

	public static ConversationDao of(String gmail) {
		return new ConversationDao(gmail);
	}

	private ConversationDao(String gmail) {
		userGmail = gmail;
	}

	/**
	 * Deletes the conversations of every account, not only userGmail's.
	 */
	public static void deleteAll() {
		try {
			getDao().deleteBuilder().delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean insert(Conversation conversation) {
		try {
			return getDao().create(conversation) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean updateConversation(Conversation t) {
		try {
			return getDao().update(t) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<Conversation> findConversations(final Integer[] status, boolean asc) {
		try {
			// Sorted by created, ascending when asc is true; only this account's rows whose status
			// is in the given array.
			Where<Conversation, Long> where = getDao().queryBuilder().orderBy("created", asc).where();
			where.eq("userGmail", userGmail).and().in("status", (Object[]) status);
			return where.query();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ArrayList<Conversation>();
	}

	/**
	 * Writes only created and status, matched by conversationId, inside one callBatchTasks call.
	 * Unknown ids change nothing and still count as success, and a null or empty list returns true
	 * without touching the database.
	 */
	public boolean updateConversations(final List<Conversation> conversations) {
		try {
			if (conversations == null || conversations.size() == 0) {
				return true;
			}
			final Dao<Conversation, Long> dao = getDao();

			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					long wl = System.currentTimeMillis();
					for (Conversation model : conversations) {
						dao.executeRaw("update Conversation set created=? ,status=?  WHERE conversationId=?",
								AppUtils.toSqlArg(model.getCreated()),
								AppUtils.toSqlArg(model.getStatus()),
								AppUtils.toSqlArg(model.getConversationId()));
					}
					AppLogger.logInfo("updateByConversationId manual update over in "
							+ (System.currentTimeMillis() - wl));
					return null;
				}

			});
			return true;
		} catch (Throwable e) {
			AppLogger.log("failed updating chats received from server!", e);
		}
		return false;
	}

	public int deleteConversation(final Conversation t) {
		try {
			// Returns the number of rows removed, or -1 on an SQLException, so a miss (0) and a
			// failure stay distinct.
			return getDao().delete(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public Conversation findByTranscript(Long transcriptId, Long subTranscriptId) {
		try {
			// Sorted newest first, so when several of this account's conversations share the
			// transcript pair, the most recently created one is returned.
			List<Conversation> list = ConversationDao.getDao().queryBuilder().orderBy("created", false)
					.where().eq("userGmail", userGmail).and().eq("subTranscriptId", subTranscriptId).and()
					.eq("transcriptId", transcriptId).query();
			return list.size() > 0 ? list.get(0) : null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public Conversation findById(String conversationId) {
		try {
			// Looks the id up across all accounts, without the userGmail filter.
			List<Conversation> list = ConversationDao.getDao().queryBuilder().where()
					.eq("conversationId", conversationId).query();
			return list.size() > 0 ? list.get(0) : null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public int deleteByConversationIds(final List<String> list) {
		try {
			// A null or empty list returns 0 without building a query.
			if (list == null || list.size() == 0) {
				return 0;
			}
			DeleteBuilder<Conversation, Long> builder = ConversationDao.getDao().deleteBuilder();
			builder.where().in("conversationId", list);
			return builder.delete();
		} catch (Throwable e) {
			AppLogger.log("failed deleteByConversationId conversations received from server!", e);
		}
		return -1;
	}

	public List<Conversation> findPendingSync() {
		// Gives null when syncing is off but an empty list after a query error.
		if (!ChatSyncManager.isEnabled()) {
			return null;
		}
		try {
			// statuses of conversations that still have to be synced
			return getDao().queryBuilder().where().eq("userGmail", userGmail).and()
					.in("status", new Integer[] { Conversation.STATUS_CREATED, Conversation.STATUS_ERROR }).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<Conversation>();
	}

	private static Dao<Conversation, Long> getDao() throws SQLException {
		Dao<Conversation, Long> dao = DaoManager
				.createDao(OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class)
						.getConnectionSource(), Conversation.class);
		return dao;
	}

	public synchronized boolean insertAll(final List<Conversation> conversations) {
		try {
			if (conversations == null || conversations.size() == 0) {
				return true;
			}
			final Dao<Conversation, Long> dao = getDao();

			for (Conversation model : conversations) {
				// Nulling the id changes the caller's objects; a row that fails to insert is
				// logged and skipped, and the method still returns true.
				model.setId(null);
				try {
					dao.create(model);
				} catch (SQLException e) {
					e.printStackTrace();
					AppLogger.log("duplicate conversationId maybe", e);
				}
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

}
