/*
 * Shows one conversation's chats; it is started for a result with the Conversation serialized in
 * the "conversation" extra. onCreate binds the views, fills the list from ChatDao on the UI
 * thread, then starts a sync thread that reloads the list only when the sync reports success and
 * the activity is not finishing. The chats list is shared by reloadChats, onClick and the adapter,
 * and every change to it happens on the UI thread.
 */
package org.zaldeno.evillage.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

/**
 * The chats of one conversation, oldest first, each shown by a ChatCell, with a field to send a
 * new one. Opening syncs the conversation's chats with the server and reloads the list.
 */
public class ChatListActivity extends AppBaseActivity implements View.OnClickListener {

    private Conversation conversation;
    private RecyclerView recyclerView;
    private EditText messageEdit;
    private final List<Chat> chats = new ArrayList<Chat>();

    public static void start(Activity currentActivity, Conversation entry, int requestCode) {
        // A null conversation opens nothing.
        if(entry != null){
            Intent i = new Intent(currentActivity, ChatListActivity.class);
            i.putExtra("conversation", entry);
            currentActivity.startActivityForResult(i, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list_activity);
        conversation = (Conversation) getIntent().getSerializableExtra("conversation");
        TextView title = (TextView) findViewById(R.id.textTitle);
        // The title is the text of the sub-transcript the conversation is about.
        title.setText(conversation.getSubTranscriptText());
        AppUtils.setMenuBackgroundColor(this, R.color.bg_conversation);
        messageEdit = (EditText) findViewById(R.id.editChatMessage);
        findViewById(R.id.btnSendChat).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new ChatAdapter());
        // The local list is shown first, so the screen is filled while the network sync runs.
        reloadChats();
        syncChats();
    }

    /**
     * Deleted chats (status 4) are left out.
     */
    private void reloadChats() {
        chats.clear();
        chats.addAll(ChatDao.of(ChatSyncManager.getAccountName()).findChats(conversation.getConversationId(),
                new Integer[]{Chat.STATUS_CREATED, Chat.STATUS_OPEN, Chat.STATUS_ERROR}, true, null));
        recyclerView.getAdapter().notifyDataSetChanged();
        // Scrolling to the last index brings the newest chat into view; an empty list is skipped,
        // since index -1 is not a position.
        if (chats.size() > 0)
            recyclerView.scrollToPosition(chats.size() - 1);
    }

    private void syncChats() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean synced = ChatSyncManager.getInstance().syncChatsForConversations(conversation.getConversationId());
                // The finishing check runs on the worker thread before posting; a sync that
                // returns false leaves the list as loaded in onCreate.
                if (!isFinishing())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (synced)
                                reloadChats();
                        }
                    });
            }
        }).start();
    }

    /**
     * An empty field sends nothing. The new chat is stored and queued by ChatSyncManager, and its
     * cell shows the sending state until the server answers.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSendChat) {
            String message = messageEdit.getText().toString().trim();
            if (TextUtils.isEmpty(message))
                return;
            Chat chat = ChatSyncManager.getInstance().createChat(conversation, message);
            // A null result adds nothing and leaves the typed text in the field.
            if (chat != null) {
                messageEdit.setText("");
                chats.add(chat);
                // Only the inserted row is announced, so cells already bound keep their chats.
                recyclerView.getAdapter().notifyItemInserted(chats.size() - 1);
                recyclerView.scrollToPosition(chats.size() - 1);
            }
        }
    }

    class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return chats.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are built in code rather than inflated, filling the width and taking their
            // height from the content.
            ChatCell cell = new ChatCell(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ChatCell) holder.itemView).setChat(chats.get(position));
        }
    }
}
