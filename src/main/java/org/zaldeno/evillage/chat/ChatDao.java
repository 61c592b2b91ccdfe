/*
 * Reads and writes Chat rows through an ORMLite Dao that getDao() builds on every call from the
 * catalog database helper's connection source. Queries are built with ORMLite's query, delete and
 * where builders on the columns chatId, conversationId, chatOrder, status, userSide and viewed,
 * while markConversationDeleted and updateChats send raw UPDATE statements instead. Each public
 * method catches its own exceptions and prints or logs them. Where a method returns something, it
 * falls back to a neutral value (false, -1, 0, null or an empty list), so callers see no SQL
 * errors and must check what comes back. chatOrder positions chats within a conversation:
 * nextChatOrder hands out the next value, and the finders sort and page by it.
 */
package org.zaldeno.evillage.chat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.CatalogDatabaseHelper;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

/**
 * Holds no fields, and no query here filters by account, so each method works on the whole Chat
 * table through getDao().
 */
public class ChatDao {

	private ChatDao(String gmail) {
	}

	public static ChatDao of(String gmail) {
		return new ChatDao(gmail);
	}

	/**
	 * Removes every row of the Chat table; a failure is only printed, so callers cannot tell
	 * whether the delete ran.
	 */
	public static void deleteAll() {
		try {
			getDao().deleteBuilder().delete();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean insert(Chat chat) {
		try {
			// create returns the number of rows written, so true means the row was stored; any
			// SQLException gives false.
			return getDao().create(chat) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean updateChat(Chat t) {
		try {
			// ORMLite's update matches the row by the entity's id field, so a chat that was never
			// stored gives false.
			return getDao().update(t) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int deleteChat(final Chat t) {
		try {
			// Returns the number of rows removed (0 when no row has this chat's id), or -1 on an
			// SQLException, so a miss and a failure stay distinct.
			return getDao().delete(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public Chat findByChatId(String chatId) {
		try {
			// No ordering is set, so when several rows share a chatId the database decides which
			// one comes first and is returned.
			List<Chat> list = ChatDao.getDao().queryBuilder().where().eq("chatId", chatId).query();
			return list.size() > 0 ? list.get(0) : null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public int deleteByChatIds(final List<String> list) {
		try {
			// A null or empty list returns 0 at once without building a query.
			if (list == null || list.size() == 0) {
				return 0;
			}
			DeleteBuilder<Chat, Long> builder = ChatDao.getDao().deleteBuilder();
			builder.where().in("chatId", list);
			return builder.delete();
		} catch (Throwable e) {
			AppLogger.log("failed deleteByChatIds conversations received from server!", e);
		}
		return -1;
	}

	public Integer nextChatOrder(String conversationIde) {
		try {
			// Reads only the chatOrder column of the conversation's highest-ordered chat
			// (descending, limit 1) and adds one, e.g. a top chatOrder of 7 gives 8. An empty
			// conversation, or a failed query, gives 0.
			List<Chat> list = ChatDao.getDao().queryBuilder().selectColumns("chatOrder").limit(1l)
					.orderBy("chatOrder", false).where().eq("conversationId", conversationIde).query();
			if (list.size() > 0) {
				return list.get(0).getChatOrder() + 1;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	public List<Chat> findPendingSync() {
		// Gives null rather than an empty list when syncing is off, yet an empty list after a
		// query error, so callers must handle both.
		if (!ChatSyncManager.isEnabled()) {
			return null;
		}
		try {
			// statuses of chats that still have to be synced
			return getDao().queryBuilder().where()
					.in("status", new Integer[] { Chat.STATUS_CREATED, Chat.STATUS_ERROR }).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<Chat>();
	}

	/**
	 * Sets the deleted status on every chat of the conversation with one raw UPDATE; the rows stay
	 * in the table and the count is only logged.
	 */
	public void markConversationDeleted(String conversationId) {
		try {
			// status 4 marks a chat as deleted
			int numberOfUpdatedRows = getDao().executeRaw(
					"update Chat set status = ?  WHERE conversationId = ?",
					AppUtils.toSqlArg(Chat.STATUS_DELETED), AppUtils.toSqlArg(conversationId));
			AppLogger.logInfo(numberOfUpdatedRows + " chats marked as deleted.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Chat> findChatsAfter(String conversationId, final Integer[] status, boolean asc,
			Boolean userSide, Chat after) {
		try {
			// With no anchor chat the result is the same as findChats with the same filters.
			if (after == null) {
				return findChats(conversationId, status, asc, userSide);
			}
			Where<Chat, Long> where = null;
			if (asc) {
				where = ChatDao.getDao().queryBuilder().orderBy("chatOrder", asc).where();
			} else {
				where = ChatDao.getDao().queryBuilder().orderBy("chatOrder", asc).where();
			}
			// Each optional filter ends in and(), so the status and chatOrder clauses below always
			// close the chain; a null conversationId or userSide drops that filter.
			if (conversationId != null) {
				where.eq("conversationId", conversationId).and();
			}
			if (userSide != null) {
				where.eq("userSide", userSide.booleanValue()).and();
			}
			where.in("status", (Object[]) status).and().ge("chatOrder", after.getChatOrder());
			// ge keeps the anchor itself: with after at chatOrder 5, matching rows with chatOrder
			// 5, 6 and up come back, sorted as asc asks.
			return where.query();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ArrayList<Chat>();
	}

	public Chat findLastReceived(String conversationId) {
		try {
			// The newest chat not from the user side in this conversation, by highest chatOrder;
			// null when there is none or the query fails.
			List<Chat> list = ChatDao.getDao().queryBuilder().limit(1l).orderBy("chatOrder", false)
					.where().eq("conversationId", conversationId).and().eq("userSide", false).query();
			if (list != null && list.size() == 1) {
				return list.get(0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<Chat> findChats(String conversationId, final Integer[] status, boolean asc,
			Boolean userSide) {
		try {
			Where<Chat, Long> where = null;
			if (asc) {
				where = ChatDao.getDao().queryBuilder().orderBy("chatOrder", asc).where();
			} else {
				where = ChatDao.getDao().queryBuilder().orderBy("chatOrder", asc).where();
			}
			// Passing null for both conversationId and userSide returns chats with the given
			// statuses from every conversation.
			if (conversationId != null) {
				where.eq("conversationId", conversationId).and();
			}
			if (userSide != null) {
				where.eq("userSide", userSide.booleanValue()).and();
			}
			where.in("status", (Object[]) status);
			return where.query();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ArrayList<Chat>();
	}

	/**
	 * Writes only created and status for each chat, matched by chatId rather than the row id,
	 * inside callBatchTasks so the loop runs as one batch. A chatId with no row changes nothing,
	 * and a null or empty list counts as success.
	 */
	public boolean updateChats(final List<Chat> chats) {
		try {
			if (chats == null || chats.size() == 0) {
				return true;
			}
			final Dao<Chat, Long> dao = getDao();

			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					long wl = System.currentTimeMillis();
					for (Chat model : chats) {
						dao.executeRaw("update Chat set created=? ,status=?  WHERE chatId=?",
								AppUtils.toSqlArg(model.getCreated()),
								AppUtils.toSqlArg(model.getStatus()),
								AppUtils.toSqlArg(model.getChatId()));
					}
					AppLogger.logInfo("updateByChatId manual update over in "
							+ (System.currentTimeMillis() - wl));
					return null;
				}

			});
			// True means no exception escaped the batch, not that any row matched.
			return true;
		} catch (Throwable e) {
			AppLogger.log("failed updating chats received from server!", e);
		}
		return false;
	}

	/**
	 * Built on every call from the CatalogDatabaseHelper obtained for App.me; an SQLException
	 * thrown here reaches the calling method's catch block.
	 */
	private static Dao<Chat, Long> getDao() throws SQLException {
		Dao<Chat, Long> dao = DaoManager.createDao(
				OpenHelperManager.getHelper(App.me, CatalogDatabaseHelper.class).getConnectionSource(),
				Chat.class);
		return dao;
	}

	public synchronized boolean insertAll(final List<Chat> chats) {
		try {
			if (chats == null || chats.size() == 0) {
				return true;
			}
			final Dao<Chat, Long> dao = getDao();

			for (Chat model : chats) {
				// The id is nulled on the caller's own objects before create, so they are changed
				// after the call.
				model.setId(null);
				try {
					// A row that fails is logged and skipped so the rest of the list is still
					// inserted; the method still returns true.
					dao.create(model);
				} catch (SQLException e) {
					e.printStackTrace();
					AppLogger.log("duplicate chatId maybe " + model.getChatId(), e);
				}
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public long countUnread(String conversationId) {
		try {
			Dao<Chat, Long> dao = getDao();
			QueryBuilder<Chat, Long> builder = dao.queryBuilder();
			// setCountOf makes prepare() build a count query, which countOf runs. It counts chats
			// not viewed and not from the user side, in one conversation or, for null, in all of
			// them; failures give 0.
			builder.setCountOf(true);
			Where<Chat, Long> where = builder.where();
			where.eq("viewed", false).and().eq("userSide", false);
			if (conversationId != null) {
				where.and().eq("conversationId", conversationId);
			}
			return dao.countOf(builder.prepare());
		} catch (Exception e) {
			AppLogger.log("failed finding!", e);
		}
		return 0l;
	}

}
