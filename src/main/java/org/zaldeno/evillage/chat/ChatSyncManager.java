/*
 * Keeps the locally stored conversations and chats of the current account in step with a chat
 * server, without any user interaction. New items are stored through the DAOs with a created
 * status. sendConversation or sendChat then queues them on a five-thread executor, where a send
 * task uploads one item, stores its open or error status and notifies the holders showing it. The
 * pendingSends map is shared by callers and tasks and records when each item was queued, so a
 * repeat request within ten seconds is dropped. The bulk sync methods post the open, create and
 * delete lists in one request, apply the server's create, update and delete lists locally, and
 * move unsent items to error on failure. Every network path first checks isSyncEnabled.
 */
package org.zaldeno.evillage.chat;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.hermes.json.model.SonChatWrapper;
import org.zaldeno.hermes.json.model.SonConversationWrapper;
import org.zaldeno.hermes.json.model.SonResponse;
import org.zaldeno.hermes.json.model.SonSendChatResponse;
import org.zaldeno.hermes.json.model.StringPair;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

/**
 * DOES NOT DO USER INTERACTION
 * just syncs with server
 *
 */
public class ChatSyncManager {
    /**
     * Cached singleton; getInstance replaces it when the account changes, so each instance's DAOs
     * belong to a single account.
     */
    private static ChatSyncManager instance;
    /**
     * Runs the upload tasks, up to five at once, so uploads of different items can finish in any
     * order.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(5);
    /**
     * Copy-on-write lists let send tasks iterate holders on executor threads while other threads
     * add or remove holders, without a ConcurrentModificationException.
     */
    private final List<ConversationHolder> conversationListeners;
    private final List<ChatHolder> chatListeners;
    /**
     * Maps a queued Conversation or Chat to the millis at which it was queued, and the send tasks
     * remove the entry when done. Lookups use the items' equals and hashCode, so a different
     * object equal to a queued item counts as queued.
     */
    Map<Serializable, Long> pendingSends = Collections.synchronizedMap(new HashMap<Serializable, Long>());
    private String userGmail="";
    private final ConversationDao conversationDao;
    private final ChatDao chatDao;
    /**
     * Seeded with the construction time; supplies the random part of generated ids.
     */
    Random random;

    /**
     * Private, so instances come only from getInstance; both DAOs are bound to the account passed
     * here.
     */
    private ChatSyncManager(String userGmail) {
        this.userGmail = userGmail;
        random = new Random(System.currentTimeMillis());
        conversationListeners = new CopyOnWriteArrayList<ConversationHolder>();
        chatListeners = new CopyOnWriteArrayList<ChatHolder>();
        conversationDao = ConversationDao.of(this.userGmail);
        chatDao = ChatDao.of(this.userGmail);
    }


    /**
     * True only for a created or error conversation that is not queued, or whose queue time is at
     * least 10 s old. Example: queued at t=0, a call at t=4000 returns false and one at t=10000
     * returns true, so a task that never finishes does not block a retry for good.
     */
    private boolean shouldSendConversation(Conversation conversation) {
        if (!(conversation.getStatus() == Conversation.STATUS_CREATED || conversation.getStatus() == Conversation.STATUS_ERROR)) return false;
        Long time = pendingSends.get(conversation);
        if (time == null || AppUtils.millisSince(time) >= 10000L) {
            return true;
        }
        return false;
    }


    /**
     * Builds a new instance when none exists, when the cached one has a null account, or when its
     * account differs from getCurrentGmail. A null current account therefore yields a fresh
     * instance, with its own executor, on every call.
     */
    public static ChatSyncManager getInstance() {
        if (instance == null || instance.userGmail == null || !instance.userGmail.equals(getCurrentGmail())) {
            instance = new ChatSyncManager(getCurrentGmail());
        }
        return instance;
    }

    /**
     * Uploads one conversation on an executor thread and records the outcome; sendConversation
     * puts the item in pendingSends before submitting, and run removes it at the end.
     */
    class ConversationSendTask implements Runnable {
        Conversation conversation;

        public ConversationSendTask(Conversation conversation) {
            this.conversation = conversation;

        }

        @Override
        public void run() {
            // Status is checked again because it may change between queueing and running. Other
            // statuses are only logged, and the pendingSends entry then stays until its 10 s
            // window lapses.
            if (conversation.getStatus().equals(Conversation.STATUS_CREATED) || conversation.getStatus().equals(Conversation.STATUS_ERROR)) {
                ServiceError result = syncConversationToServer(conversation);
                if (result.equals(ServiceError.OK)) {
                    // Any result other than OK, including NO_GMAIL_ACCOUNT, stores the error
                    // status, which shouldSendConversation accepts on a later retry.
                    conversation.setStatus(Conversation.STATUS_OPEN);
                } else {
                    conversation.setStatus(Conversation.STATUS_ERROR);
                }
                // Saved here even though syncConversationToServer already saves on success, so
                // that the error status also reaches the database.
                conversationDao.updateConversation(conversation);

                // Only holders whose current conversation equals this one are told.
                for (ConversationHolder holder : conversationListeners) {
                    if (holder.getConversation() != null && holder.getConversation().equals(conversation)) {
                        holder.onConversationUpdated(conversation);
                    }
                }

                // Removed last, so a resend request that arrives during the upload is still
                // skipped.
                pendingSends.remove(conversation);
                AppLogger.logInfo("listeners size is " + conversationListeners.size() + ", sending is " + pendingSends.size());
            } else {
                AppLogger.logInfo("ConversationTaskSend wrong status for conversation task: " + conversation.getStatus());
            }

        }
    }


    /**
     * Same flow as ConversationSendTask for one chat: upload, store open or error, notify the
     * holders showing an equal chat, then drop the pendingSends entry.
     */
    class ChatSendTask implements Runnable {
        Chat chat;

        public ChatSendTask(Chat chat) {
            this.chat = chat;

        }

        @Override
        public void run() {
            // A chat whose status left created and error before the task ran is not uploaded, only
            // logged.
            if (chat.getStatus().equals(Chat.STATUS_CREATED) || chat.getStatus().equals(Chat.STATUS_ERROR)) {
                ServiceError result = syncChatToServer(chat);
                if (result.equals(ServiceError.OK)) {
                    chat.setStatus(Chat.STATUS_OPEN);
                } else {
                    chat.setStatus(Chat.STATUS_ERROR);
                }
                // Persists the error status as well; on success syncChatToServer has already saved
                // the open chat.
                chatDao.updateChat(chat);

                for (ChatHolder holder : chatListeners) {
                    if (holder.getChat() != null && holder.getChat().equals(chat)) {
                        holder.onChatUpdated(chat);
                    }
                }

                pendingSends.remove(chat);
                AppLogger.logInfo("listeners size is " + chatListeners.size() + ", sending is " + pendingSends.size());
            } else {
                AppLogger.logInfo("ChatTaskSend wrong status for chat task: " + chat.getStatus());
            }

        }
    }


    /**
     * True only when an account name exists and isEnabled returns true; every sync entry point
     * returns early otherwise.
     */
    public static boolean isSyncEnabled(){
        return getAccountName() != null && isEnabled();
    }

    /**
     * Returns early unless sync is enabled and at least a day has passed since the tried time
     * stored in preferences.
     */
    public static void sendGmailToken(){
        if (! isSyncEnabled()) {
            return;
        }
        
        // DAY_IN_MILLIS is 24 h, so at most one attempt is made per day.
        if (AppUtils.millisSince(UserPrefs.getLongPrefOrZero("PREFS_FIREBASE_FOR_GMAIL_TRIED_TIME")) < DateUtils.DAY_IN_MILLIS) {
            return;
        }

        if (!TextUtils.isEmpty(null) && !TextUtils.isEmpty(null)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream in = null;
                    try {
                        final List<StringPair> params = SyncClient.buildBaseParams();
                        params.add(new StringPair("dispatch", "firebaseForGmail"));
                        params.add(new StringPair("token", (String) null));
                        params.add(new StringPair("gmail", AppUtils.md5Hex(((String) null).toLowerCase())));
                        HttpURLConnection conn = SyncClient.openPostConnection(ServerUrls.getChatUrl(), params, 5000, 20000, false);
                        conn.connect();
                        in = conn.getInputStream();


                        String result = SyncClient.readStream(in);


                        final SonResponse response = SyncClient.parseResponse(result);
                        if (response.getErrorCode() == 0) {
                            AppLogger.logInfo("sent token." + response.getErrorMessage());
                        } else {
                            AppLogger.logInfo("reg token sending failed:" + response.getErrorMessage());
                        }
                    } catch (final Exception e) {
                        AppLogger.log("exception:" + e.getMessage(), e);
                        return;
                    } finally {
                        try {
                            // Written in finally, so a failed or thrown attempt also starts the
                            // one-day wait; the return in the catch block still runs this block.
                            UserPrefs.setPref("PREFS_FIREBASE_FOR_GMAIL_TRIED_TIME", String.valueOf(System.currentTimeMillis()));
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            t.start();
        }
    }


    /**
     * Writes the conversation's current fields through the DAO and does not queue an upload.
     */
    public void saveConversation(Conversation conv) {
        conversationDao.updateConversation(conv);
    }


    /**
     * Same 10 s queue rule as shouldSendConversation, applied to chats, and logs each skip of a
     * chat that is still queued.
     */
    private boolean shouldSendChat(Chat c) {
        if (!(c.getStatus() == Chat.STATUS_CREATED || c.getStatus() == Chat.STATUS_ERROR)) return false;
        
        Long time = pendingSends.get(c);
        if (time == null || AppUtils.millisSince(time) >= 10000L) {
            return true;

        }
        AppLogger.logInfo("skipped sending chat for already in q");
        return false;
    }


    /**
     * Static, so it works without an instance and does not go through the per-account DAO fields.
     */
    public static void resetStores(){
        ConversationDao.deleteAll();
        ChatDao.deleteAll();
    }


    /**
     * A holder without a conversation at registration is ignored, because
     * updateConversationListeners reads the holder's conversation status without a null check.
     */
    public void addConversationListener(ConversationHolder conversationHolder) {
        if (conversationHolder != null && conversationHolder.getConversation() != null) {
            conversationListeners.add(conversationHolder);
        }
    }


    /**
     * Removal matches by the list's equals, so the same holder object that was added should be
     * passed.
     */
    public void removeConversationListener(ConversationHolder conversationHolder) {
        if (conversationHolder != null) {
            conversationListeners.remove(conversationHolder);
        }
    }

    /**
     * Queues an upload unless sync is off or shouldSendConversation rejects it. The queue time is
     * stored before submitting, so the task's removal cannot come before the put.
     */
    public void sendConversation(final Conversation conversation) {
        if (! isSyncEnabled()) {
            return;
        }

        if (shouldSendConversation(conversation)) {
            AppLogger.logInfo("sending conversation " + conversation.getConversationId());
            pendingSends.put(conversation, System.currentTimeMillis());
            Runnable task = new ConversationSendTask(conversation);
            executor.submit(task);
        }
    }

    /**
     * A null holder is ignored; otherwise the holder is dropped from the chat list.
     */
    public void removeChatListener(ChatHolder chatHolder) {
        if (chatHolder != null) {
            chatListeners.remove(chatHolder);
        }
    }


    /**
     * As addConversationListener: only holders that already have a chat are kept, since
     * updateChatListeners reads the chat status without a null check.
     */
    public void addChatListener(ChatHolder chatHolder) {
        if (chatHolder != null && chatHolder.getChat() != null) {
            chatListeners.add(chatHolder);
        }
    }


    /**
     * The id joins "ct", the account, a random int and the current millis; a negative random int
     * adds a minus sign.
     */
    public String generateChatId(Conversation conversation) {
        return "ct" + getCurrentGmail() + random.nextInt() + System.currentTimeMillis();

    }


    /**
     * Returns at once and works on a new thread. After a 1 s pause it queues each conversation and
     * then each chat that the DAOs report as pending. Each item still passes the 10 s check, so
     * items that are already queued are skipped.
     */
    public void sendPendingItems() {
        if (! isSyncEnabled()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Interruption is only logged, and the pass goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final List<Conversation> items = conversationDao.findPendingSync();
                if (items != null) {
                    AppLogger.logInfo("sending pending conversations " + items.size());
                    for (Conversation c : items) {
                        sendConversation(c);
                    }
                }

                final List<Chat> cItems = chatDao.findPendingSync();
                if (cItems != null) {
                    AppLogger.logInfo("sending pending chats " + cItems.size());
                    for (Chat c : cItems) {
                        sendChat(c);
                    }
                }
            }
        }).start();

    }

    /**
     * Built like generateChatId with a "cv" prefix, plus the subtranscript id at the end.
     */
    public String generateConversationId(SubTranscript st) {
        return "cv" + getCurrentGmail() + random.nextInt() + System.currentTimeMillis() + st.getId();
    }

    /**
     * sync conversations
     */
    public boolean syncConversations() {
        // Posts all open, unsent and deleted conversations in one request, applies the server's
        // create, update and delete lists, then removes the locally deleted rows. Returns true
        // only if all three DAO steps report success.
        if (! isSyncEnabled()) {
            return false;
        }
        // Declared outside the try so the catch can mark the unsent items as error.
        List<Conversation> toCreate = null;
        List<Conversation> toDelete=null;
        InputStream in = null;

        try {
            final List<StringPair> params = SyncClient.buildBaseParams();
            params.add(new StringPair("dispatch", "syncConversations"));

            // get items to open
            List<Conversation> output = conversationDao.findConversations(new Integer[]{Conversation.STATUS_OPEN}, true);
            //if open, we send them without the subtranscript text.
            output = clearTranscriptIds(output);
            // clearTranscriptIds nulls fields on the objects in memory before serializing; this
            // method does not save those objects back.
            params.add(new StringPair("open", new Gson().toJson(output)));


            // get items to send
            toCreate = conversationDao.findConversations(new Integer[]{Conversation.STATUS_CREATED, Conversation.STATUS_ERROR}, true);
            // Created and error conversations go up with all their fields, since the server has no
            // copy of them yet.
            params.add(new StringPair("create", new Gson().toJson(toCreate)));

            // get items to delete
            toDelete = conversationDao.findConversations(new Integer[]{Conversation.STATUS_DELETED}, true);
            //if deleting, we send them without the subtranscript text.
            toDelete = clearTranscriptIds(toDelete);
            params.add(new StringPair("delete", new Gson().toJson(toDelete)));
            params.add(new StringPair("userGmail", getCurrentGmail()));


            HttpURLConnection conn = SyncClient.openPostConnection(ServerUrls.getChatUrl(), params, 10000, 60000, false);
            conn.connect();
            in = conn.getInputStream();

            // The body is read in full and trimmed before parsing.
            String jsonStr = SyncClient.readStream(in);
            final SonConversationWrapper wrapper = SyncClient.parseConversation(jsonStr.trim());


            boolean createSuccess = true;
            if (wrapper.getToCreate() != null) {
                AppLogger.logInfo("creating " + wrapper.getToCreate().size() + " conversations");
                createSuccess = conversationDao.insertAll(wrapper.getToCreate());
            }


            boolean updateSuccess = true;
            if (wrapper.getToUpdate() != null) {
                AppLogger.logInfo("updating " + wrapper.getToUpdate().size() + " conversations");
                updateSuccess = conversationDao.updateConversations(wrapper.getToUpdate());
                // Listeners are told after the DAO update, whatever success it reported.
                updateConversationListeners(wrapper.getToUpdate());
            }
            boolean deleteSuccess = true;
            if (wrapper.getToDelete() != null) {
                AppLogger.logInfo("deleting " + wrapper.getToDelete().size() + " conversations");
                int count = conversationDao.deleteByConversationIds(wrapper.getToDelete());
                AppLogger.logInfo("deleted conversations " + count);
                // Only a negative count counts as failure; zero deleted rows is still success.
                if (count < 0) deleteSuccess = false;
            }

            //remove deleted from local storage
            for (Conversation cv: toDelete) {
                // Runs only after the server call returned a parsed response. A failure earlier
                // jumps to the catch, so the deleted-marked rows stay for the next sync.
                conversationDao.deleteConversation(cv);
            }

            return createSuccess && updateSuccess && deleteSuccess;
        } catch (Exception e) {

            AppLogger.log("exception:", e);
            // Only items still in created move to error, since error items are already there. All
            // holders of the create list are then notified.
            if (toCreate != null && toCreate.size() > 0) {
                for (Conversation conv : toCreate) {
                    if (conv.getStatus() == Conversation.STATUS_CREATED) {
                        conv.setStatus(Conversation.STATUS_ERROR);
                        conversationDao.updateConversation(conv);
                    }
                }
                updateConversationListeners(toCreate);
            }
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Stores a new user-side, unviewed chat with the next order for its conversation and its
     * message encrypted by PhpStringCipher, then queues its upload. Returns null when sync is off
     * or the insert fails, and then nothing is queued.
     */
    public Chat createChat(Conversation c, String message) {
        if (! isSyncEnabled()) {
            return null;
        }

        Chat chat = new Chat();
        chat.setConversationId(c.getConversationId());
        chat.setCreated(System.currentTimeMillis());
        chat.setStatus(Chat.STATUS_CREATED);
        chat.setUserSide(true);
        chat.setViewed(false);
        chat.setChatId(generateChatId(c));
        // Local order only; syncChatToServer replaces it with the server's order when the response
        // carries one.
        chat.setChatOrder(chatDao.nextChatOrder(c.getConversationId()));
        chat.setMessage(PhpStringCipher.encrypt(message));

        boolean success = chatDao.insert(chat);
        if (!success) {
            return null;
        }

        sendChat(chat);

        return chat;
    }

    /**
     * create a conversation and store it locally.
     *
     * @param element
     */
    public Conversation createConversation(Long transcriptId, SubTranscript element) {
        // Stores the conversation locally in created status only, and nothing is sent until
        // sendConversation or sendPendingItems takes it up. Returns null when sync is off or the
        // insert fails.
        if (! isSyncEnabled()) {
            return null;
        }
        Conversation conv = new Conversation();
        conv.setConversationId(generateConversationId(element));
        conv.setCreated(System.currentTimeMillis());
        conv.setStatus(Conversation.STATUS_CREATED);
        conv.setTranscriptId(transcriptId);
        conv.setSubTranscriptId(element.getId());
        conv.setUserGmail(getCurrentGmail());
        conv.setSubTranscriptText(element.getEnCleanedUp());

        //persist locally
        boolean result = conversationDao.insert(conv);
        if (result) {
            return conv;
        } else {
            return null;
        }
    }


    /**
     * Send a chat to server, wait, and return the result
     *
     * @param chat
     */
    public ServiceError syncChatToServer(Chat chat) {
        // Blocks on the network, so it belongs off the main thread. It returns NO_GMAIL_ACCOUNT
        // when sync is off, NET_ERROR when connecting or reading throws, SERVER_ERROR when parsing
        // fails or the error code is nonzero, and OK otherwise.
        if (! isSyncEnabled()) {
            return ServiceError.NO_GMAIL_ACCOUNT;
        }

        AppLogger.logInfo("syncing conversation...");
        InputStream in = null;
        try {

            final List<StringPair> params = SyncClient.buildBaseParams();

            params.add(new StringPair("dispatch", "syncUpChat"));
            params.add(new StringPair("chat", new Gson().toJson(chat)));


            HttpURLConnection conn = SyncClient.openPostConnection(ServerUrls.getChatUrl(), params, 10000, 15000, false);
            conn.connect();

            in = conn.getInputStream();

            String jsonStr = SyncClient.readStream(in);

            // The inner try keeps parse failures apart from network failures, so they map to
            // SERVER_ERROR rather than NET_ERROR.
            SonSendChatResponse result = null;
            try {
                result = SyncClient.parseChatResponse(jsonStr);

                AppLogger.logInfo("syncSingleChat result: " + result.getErrorMessage());
                if (result.getErrorCode() == 0) {
                    // A deleted chat that the server accepted is removed from the local store
                    // instead of being saved as open.
                    if (chat.getStatus() == Chat.STATUS_DELETED) {
                        int deleteCount = chatDao.deleteChat(chat);
                        AppLogger.logInfo("delete chat count: " + deleteCount);
                    } else {
                        // The server's created time and order replace the local values only when
                        // present.
                        if (result.getCreated() != null) {
                            chat.setCreated(result.getCreated());
                        }
                        if (result.getChatOrder() != null) {
                            chat.setChatOrder(result.getChatOrder());
                        }
                        chat.setStatus(Chat.STATUS_OPEN);
                        saveChat(chat);
                        AppLogger.logInfo("registered chat with server. updated database. chat order is " + chat.getChatOrder() + ", created at " + chat.getCreated());
                    }

                    return ServiceError.OK;
                } else {
                    AppLogger.logInfo("error " + result.getErrorMessage());
                    return ServiceError.SERVER_ERROR;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ServiceError.SERVER_ERROR;
            }

        } catch (final Throwable e) {
            // Catches Throwable, so errors as well as exceptions raised before parsing map to
            // NET_ERROR.
            AppLogger.log("exception:" + e.getMessage(), e);
            return ServiceError.NET_ERROR;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Same gating as sendConversation: the queue time is recorded first, then a ChatSendTask is
     * submitted.
     */
    public void sendChat(final Chat chat) {
        if (! isSyncEnabled()) {
            return;
        }

        if (shouldSendChat(chat)) {
            AppLogger.logInfo("sending chat " + chat.getConversationId());
            pendingSends.put(chat, System.currentTimeMillis());
            Runnable task = new ChatSendTask(chat);
            executor.submit(task);
        }
    }


    /**
     * Clears only the conversation holder list.
     */
    public void clearListeners() {
        conversationListeners.clear();
    }

    /**
     * Passes the status filter and sort direction to the DAO unchanged.
     */
    public List<Conversation> getConversations(Integer[] status, boolean asc) {
        return conversationDao.findConversations(status, asc);
    }

    /**
     * Looks up by transcript and subtranscript ids through the DAO.
     */
    public Conversation getConversationByTranscript(long transcriptId, Long subTranscriptId) {
        return conversationDao.findByTranscript(transcriptId, subTranscriptId);
    }

    /**
     * Marks the conversation and its chats deleted and saves them, then returns true at once while
     * a new thread asks the server to delete it. On server success syncConversationToServer
     * removes the row; otherwise it stays marked deleted for the delete list of syncConversations.
     * There is no isSyncEnabled check here, so local marking happens even with sync off.
     */
    public boolean deleteConversation(final Conversation conversation) {
        if (conversation == null) {
            return false;
        }
        conversation.setStatus(Conversation.STATUS_DELETED);

        //delete attached chats
        chatDao.markConversationDeleted(conversation.getConversationId());
        saveConversation(conversation);


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                syncConversationToServer(conversation);
            }
        });
        t.start();


        return true;

    }

    /**
     * Strips message and order in place from open and deleted chats, so the server gets only their
     * other fields, while created and error chats keep full content. Returns the same list, and
     * null stays null.
     */
    private List<Chat> clearChatFields(List<Chat> list) {
        if (list != null) {
            for (Chat c : list) {
                if (c.getStatus() == Chat.STATUS_OPEN || c.getStatus() == Chat.STATUS_DELETED) {
                    c.setMessage(null);
                    c.setChatOrder(null);
                }
            }
        }
        return list;
    }



    /**
     * Builds one request for all given conversations, with keys numbered by position. Example: for
     * ids A,B the keys are open0, create0, delete0 and an optional minChatOrder0 for A, then the
     * same with 1 for B, and conversationIds is "A,B" in the same order. A null or empty id array
     * returns true with no request.
     */
    public boolean syncChatsForConversations(String... conversationIds) {
        if (! isSyncEnabled()) {
            return false;
        }
        if (conversationIds == null || conversationIds.length == 0) {
            return true;
        }
        List<Chat> toCreate = new ArrayList<Chat>();
        InputStream in = null;
        final List<Chat> toDelete = new ArrayList<Chat>();
        try {
            final List<StringPair> params = SyncClient.buildBaseParams();


            int counter = 0;
            for (String convId : conversationIds) {
                // The last received chat bounds the open list and, when present, supplies
                // minChatOrder.
                Chat lastReceived = chatDao.findLastReceived(convId);
                List<Chat> output = chatDao.findChatsAfter(convId, new Integer[]{Chat.STATUS_OPEN}, true, null, lastReceived);
                output = clearChatFields(output);
                // Unsent chats are gathered across all conversations so the catch can mark them as
                // error.
                List<Chat> convCreate = chatDao.findChats(convId, new Integer[]{Chat.STATUS_CREATED, Chat.STATUS_ERROR}, true, true);
                if (convCreate != null) {
                    toCreate.addAll(convCreate);
                }
                List<Chat> markedForDel = chatDao.findChats(convId, new Integer[]{Chat.STATUS_DELETED}, true, null);
                markedForDel = clearChatFields(markedForDel);

                // Collected for local removal, which happens only after a parsed server response.
                toDelete.addAll(markedForDel);


                params.add(new StringPair("open" + counter, new Gson().toJson(output)));
                params.add(new StringPair("create" + counter, new Gson().toJson(convCreate)));
                params.add(new StringPair("delete" + counter, new Gson().toJson(markedForDel)));

                if (lastReceived != null) {
                    // send the order of the last received chat
                    params.add(new StringPair("minChatOrder" + counter, String.valueOf(lastReceived.getChatOrder())));
                }

                counter++;
            }
            params.add(new StringPair("dispatch", "syncChatsFor"));
            params.add(new StringPair("conversationIds", joinIds(conversationIds)));
            params.add(new StringPair("userGmail", getCurrentGmail()));


            HttpURLConnection conn = SyncClient.openPostConnection(ServerUrls.getChatUrl(), params, 10000, 60000, false);
            conn.connect();

            in = conn.getInputStream();

            String jsonStr = SyncClient.readStream(in);

            // The body is trimmed before parsing, as in syncConversations.
            final SonChatWrapper wrapper = SyncClient.parseChat(jsonStr.trim());

            boolean createSuccess = true;
            if (wrapper.getToCreate() != null) {
                AppLogger.logInfo("will create " + wrapper.getToCreate().size());
                createSuccess = chatDao.insertAll(wrapper.getToCreate());
            }
            boolean updateSuccess = true;
            if (wrapper.getToUpdate() != null) {
                AppLogger.logInfo("will update " + wrapper.getToUpdate().size());
                updateSuccess = chatDao.updateChats(wrapper.getToUpdate());
                updateChatListeners(wrapper.getToUpdate());
            }

            boolean deleteSuccess = true;
            if (wrapper.getToDelete() != null) {
                AppLogger.logInfo("will delete " + wrapper.getToDelete().size());
                int count = chatDao.deleteByChatIds(wrapper.getToDelete());
                AppLogger.logInfo("deleted items " + count);
                // Only a negative count counts as failure, as in syncConversations.
                if (count < 0) deleteSuccess = false;
            }

            //remove deleted from local storage
            for (Chat ch : toDelete) {
                // Reached only after a parsed response, so on failure the deleted-marked chats
                // stay for the next sync.
                chatDao.deleteChat(ch);
            }

            return createSuccess && updateSuccess && deleteSuccess;
        } catch (Exception e) {

            AppLogger.log("exception:", e);
            if (toCreate != null && toCreate.size() > 0) {
                for (Chat ch : toCreate) {
                    // Only created chats move to error; holders for the whole create list are then
                    // notified.
                    if (ch.getStatus() == Chat.STATUS_CREATED) {
                        ch.setStatus(Chat.STATUS_ERROR);
                        chatDao.updateChat(ch);
                    }
                }
                updateChatListeners(toCreate);
            }
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Joins ids with commas and drops the trailing one: {"a","b"} builds "a,b," and returns "a,b".
     * A null or empty array gives an empty string.
     */
    private String joinIds(String[] conversationIds) {
        StringBuffer buf = new StringBuffer();
        if (conversationIds != null) {


            for (String idy : conversationIds) {
                buf.append(idy + ",");
            }
        }
        String out = buf.toString();
        if (out.length() > 0) {
            out = out.substring(0, out.length() - 1);
        }

        return out;
    }

    /**
     * Update the chat for any listeners
     *
     * @param list
     */
    private void updateChatListeners(List<Chat> list) {

        // Only holders whose chat is created, open or error get updates, and each gets the first
        // equal item in the list.
        for (ChatHolder ch : chatListeners) {
            if (ch.getChat().getStatus() == Chat.STATUS_CREATED || ch.getChat().getStatus() == Chat.STATUS_OPEN || ch.getChat().getStatus() == Chat.STATUS_ERROR) {
                for (Chat chat : list) {
                    if (chat.equals(ch.getChat())) {
                        ch.onChatUpdated(chat);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same rule as updateChatListeners, for conversation holders and their conversations.
     */
    private void updateConversationListeners(List<Conversation> list) {
        for (ConversationHolder cv : conversationListeners) {
            if (cv.getConversation().getStatus() == Conversation.STATUS_CREATED || cv.getConversation().getStatus() == Conversation.STATUS_OPEN || cv.getConversation().getStatus() == Conversation.STATUS_ERROR) {
                for (Conversation conv : list) {
                    if (conv.equals(cv.getConversation())) {
                        cv.onConversationUpdated(conv);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Works like syncChatToServer, but any server error or thrown failure returns GENERAL. On
     * success a deleted conversation is removed locally, and any other is saved as open with the
     * server's created time when one is sent.
     */
    public ServiceError syncConversationToServer(Conversation conversation) {
        if (! isSyncEnabled()) {
            return ServiceError.NO_GMAIL_ACCOUNT;
        }

        AppLogger.logInfo("syncing conversation...");
        InputStream in = null;
        try {
            final List<StringPair> params = SyncClient.buildBaseParams();


            params.add(new StringPair("dispatch", "syncUpConversation"));
            params.add(new StringPair("conversation", new Gson().toJson(conversation)));


            HttpURLConnection conn = SyncClient.openPostConnection(ServerUrls.getChatUrl(),
                    params, 5000, 10000, false);
            conn.connect();

            in = conn.getInputStream();

            String jsonStr = SyncClient.readStream(in);

            final SonSendChatResponse response = SyncClient.parseChatResponse(jsonStr);
            if (response.getErrorCode() == 0) {
                if (conversation.getStatus() == Conversation.STATUS_DELETED) {
                    int deleteCount = conversationDao.deleteConversation(conversation);
                    AppLogger.logInfo("delete count: " + deleteCount);
                } else {
                    if (response.getCreated() != null)
                        conversation.setCreated(response.getCreated());
                    conversation.setStatus(Conversation.STATUS_OPEN);
                    saveConversation(conversation);
                    AppLogger.logInfo("registered conversation with server. updated database.");
                }

                return ServiceError.OK;
            } else {
                AppLogger.logInfo("error " + response.getErrorMessage());
                return ServiceError.GENERAL;
            }

        } catch (final Throwable e) {
            AppLogger.log("exception:" + e.getMessage(), e);
            return ServiceError.GENERAL;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Syncs the chats of every conversation in open, deleted, created or error status in a single
     * syncChatsForConversations call, then logs the elapsed millis. The boolean result is not
     * passed on.
     */
    public void syncChatsLight() {
        if (! isSyncEnabled()) {
            return;
        }

        long start = System.currentTimeMillis();
        List<Conversation> result = getConversations(new Integer[]{Conversation.STATUS_OPEN, Conversation.STATUS_DELETED, Conversation.STATUS_CREATED, Conversation.STATUS_ERROR}, true);
        List<String> ids = new ArrayList<String>();
        for (Conversation conv : result) {
            ids.add(conv.getConversationId());
        }
        // An empty id list makes syncChatsForConversations return true without a request.
        syncChatsForConversations(ids.toArray(new String[0]));
        AppLogger.logInfo("syncChatsForConversationsLight done in " + AppUtils.millisSince(start));
    }

    /**
     * Nulls the transcript and subtranscript fields of open and deleted conversations in place,
     * and leaves created and error ones whole. Returns the same list, and null stays null.
     */
    private List<Conversation> clearTranscriptIds(List<Conversation> list) {
        if (list != null) {
            for (Conversation conv : list) {
                if (conv.getStatus() == Conversation.STATUS_OPEN || conv.getStatus() == Conversation.STATUS_DELETED) {
                    conv.setSubTranscriptId(null);
                    conv.setSubTranscriptText(null);
                    conv.setTranscriptId(null);
                    conv.setTranscriptId(null);
                }
            }
        }
        return list;
    }

    /**
     * Looks up one conversation by id through the DAO.
     */
    public Conversation findConversationById(String conversationId) {
        return conversationDao.findById(conversationId);
    }

    public Chat getChatById(String chatId) {
        return chatDao.findByChatId(chatId);
    }

    /**
     * The count comes from the DAO for one conversation.
     */
    public long countUnreadChats(String conversationId) {
        return chatDao.countUnread(conversationId);
    }

    /**
     * Same DAO update call that the send tasks use.
     */
    public void saveChat(Chat chat) {
        chatDao.updateChat(chat);
    }
    
    
    /**
     * Returns false, so isSyncEnabled is false and every guarded method stops at its first check.
     */
    public static boolean isEnabled(){
        return false;
    }


    /**
     * Returns null; isSyncEnabled requires a non-null value here.
     */
    public static String getAccountName() {
        return null;
    }

    /**
     * Returns null; this value serves as the account for the singleton check, generated ids and
     * request parameters.
     */
    private static String getCurrentGmail() {
        return null;
    }

}
