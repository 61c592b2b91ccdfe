/*
 * Shows the signed-in user's chat conversations in a RecyclerView and sends the user to
 * GoogleAccountActivity whenever there is no client id or chat sync is not enabled. Conversation
 * rows come from ChatSyncManager. They are refreshed in three ways: a local broadcast for one row,
 * a background server sync that reloads the list only when something changed, and an activity
 * result after a row's ChatListActivity closes. When the launching intent carries a sub-transcript
 * and transcript id, it either resumes an existing conversation for that pair or creates one, then
 * opens it. The request code 12 links openConversation and row clicks to onActivityResult through
 * pendingConversationId.
 */
package org.zaldeno.evillage.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.GoogleSignInActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class ConversationListActivity extends GoogleSignInActivity implements View.OnClickListener {

    protected RecyclerView recyclerView;

    private String pendingConversationId; // conversation awaiting ChatListActivity result

    /**
     * Refreshes a single row when a conversation-updated broadcast arrives. It is registered in
     * onResume and unregistered in onPause, so it only fires while the screen is in the
     * foreground. The adapter null check covers the window before reloadConversationList installs
     * an adapter; an id not found in the list changes nothing.
     */
    BroadcastReceiver conversationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String conversationId = intent.getStringExtra("conversationId");
            if (recyclerView.getAdapter() != null) {
                ((ConversationAdapter) recyclerView.getAdapter()).refreshItem(conversationId);
            }
        }
    };

    /**
     * finish() only marks this activity to close, so startActivity still runs and the account
     * screen replaces this one on the back stack.
     */
    private void openGoogleAccountScreen() {
        finish();
        startActivity(new Intent(this, GoogleAccountActivity.class));
    }

    /**
     * Wires the buttons and the list, then chooses the initial state. With no client id, sign-in
     * state is reset and the user is redirected; otherwise onSignedIn(true) is run directly, as if
     * sign-in had just completed.
     */
    private void initViews() {
        findViewById(R.id.btnActivateApp).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        // turn off change animations for updated rows
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null && itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        if (getClientId() == null) {
            showSignInRequired();
        } else {
            onSignedIn(true);
        }
    }

    /**
     * Toggles between two mutually exclusive prompts. If chat sync is disabled, the purchase
     * button and purchase text are shown. If it is enabled, the Google sign-in button is shown
     * with the sign-in and auto-backup hint. It runs on every onResume, so the prompt follows
     * changes made on other screens.
     */
    private void updateSignInState() {
        if (!ChatSyncManager.isEnabled()) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.btnActivateApp).setVisibility(View.VISIBLE);
            TextView text = (TextView) findViewById(R.id.textExtraNotiBeforeSigningIn);
            text.setText(R.string.sku_ask_question_purchase_required);
        } else {
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.btnActivateApp).setVisibility(View.GONE);
            TextView text = (TextView) findViewById(R.id.textExtraNotiBeforeSigningIn);
            text.setText(getString(R.string.gmail_signin_requried) + "\n\n" + getString(R.string.hint_backup_to_server_is_auto_5));
        }
    }

    private boolean hasConversationAccess() {
        return false;
    }

    /**
     * Builds or refreshes the list when hasConversationAccess allows it; otherwise it drops sync
     * listeners, detaches the adapter and hides the warning.
     */
    private void reloadConversationList() {
        if (hasConversationAccess()) {
            // Only open, errored and newly created conversations are listed; any other status is
            // left out of this screen.
            List<Conversation> convs = ChatSyncManager.getInstance().getConversations(new Integer[]{Conversation.STATUS_OPEN, Conversation.STATUS_ERROR, Conversation.STATUS_CREATED}, false);
            // On the first load the layout manager and adapter are created and a server sync is
            // started. Later loads only swap the data, so a reload triggered by that sync does not
            // start another sync.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recyclerView.setAdapter(new ConversationAdapter(convs));
                syncConversations();
            } else {
                ((ConversationAdapter) recyclerView.getAdapter()).setConversations(convs);
            }

            // The warning icon appears strictly above 20 rows: 21 conversations show it, 20 do
            // not.
            if (convs.size() > 20) {
                findViewById(R.id.btnTitleWarning).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnTitleWarning).setVisibility(View.GONE);
            }

            if (convs.size() == 0) {
                findViewById(R.id.linEmptyConversations).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.linEmptyConversations).setVisibility(View.GONE);
            }
        } else {
            ChatSyncManager.getInstance().clearListeners();
            recyclerView.setAdapter(null);
            findViewById(R.id.btnTitleWarning).setVisibility(View.GONE);
        }
    }

    /**
     * Runs the network sync off the UI thread and shows an updating title in the meantime.
     */
    private void syncConversations() {
        setTitleText(getString(R.string.updating));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned flag reports whether the conversation set changed; the light chat
                // sync runs regardless of it.
                boolean changed = ChatSyncManager.getInstance().syncConversations();
                ChatSyncManager.getInstance().syncChatsLight();

                // Skips posting UI work once the activity is finishing, because its views would no
                // longer be shown.
                if (!isFinishing())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTitleText(getString(R.string.conversation));
                            // The list is reloaded only when the sync reported a change; otherwise
                            // only the title is restored.
                            if (changed)
                                reloadConversationList();
                        }
                    });
            }
        }).start();
    }

    /**
     * Clears the local chat stores and the stored Gmail attempt time, switches the layout to the
     * forced sign-in panel, and refreshes the list and prompts. It then hands off to
     * GoogleAccountActivity and closes this screen.
     */
    protected void showSignInRequired() {
        ChatSyncManager.resetStores();
        UserPrefs.setPref("PREFS_FIREBASE_FOR_GMAIL_TRIED_TIME", String.valueOf(0));
        TextView title = (TextView) findViewById(R.id.textTitleLeft);
        title.setVisibility(View.GONE);
        findViewById(R.id.linForceSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.linListAndContent).setVisibility(View.GONE);
        findViewById(R.id.btnSignoutGoogle).setVisibility(View.GONE);
        reloadConversationList();
        updateSignInState();
        openGoogleAccountScreen();
    }

    /**
     * Called when sign-in has completed, and also directly from initViews. If chat sync is not
     * enabled it redirects to the account screen. Otherwise it shows the account name, sends the
     * Gmail token and reveals the list and sign-out controls before handling any sub-transcript
     * request in the intent. Every Throwable is caught and printed, so a failure part-way leaves
     * the panels as far as they got.
     */
    @Override
    protected void onSignedIn(boolean signedIn) {
        if (!ChatSyncManager.isEnabled()) {
            openGoogleAccountScreen();
            return;
        }
        try {
            TextView title = (TextView) findViewById(R.id.textTitleLeft);
            title.setText(ChatSyncManager.getAccountName());
            title.setVisibility(View.VISIBLE);
            ChatSyncManager.sendGmailToken();
            findViewById(R.id.linForceSignIn).setVisibility(View.GONE);
            findViewById(R.id.linListAndContent).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignoutGoogle).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSignoutGoogle).setOnClickListener(this);
            // A sub-transcript extra means the caller wants a conversation for it. The transcript
            // id is also required for a conversation to be resumed or created.
            if (getIntent().hasExtra("subTranscript")) {
                SubTranscript subTranscript = (SubTranscript) getIntent().getSerializableExtra("subTranscript");
                if (getIntent().hasExtra("transcriptId")) {
                    // Defaults to -1 when the extra is present but holds no long value.
                    long transId = getIntent().getLongExtra("transcriptId", -1L);
                    Conversation c = ChatSyncManager.getInstance().getConversationByTranscript(transId, subTranscript.getId());
                    if (c != null) {
                        // The dismiss callback reuses the found conversation: it stamps a new
                        // created time, pushes it to the server on a worker thread, saves it
                        // locally and opens it without creating a new chat. The cancel callback
                        // creates a fresh conversation for the same transcript and opens it with a
                        // new chat.
                        DialogHelper.showConfirmDialog(this, "", getString(R.string.another_conversation_for_this_sub_exist_do_you_want_to_resume), getString(R.string.reuse_conversation), getString(R.string.create_new_conversation),
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        c.setCreated(System.currentTimeMillis());
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatSyncManager.getInstance().syncConversationToServer(c);
                                            }
                                        }).start();
                                        ChatSyncManager.getInstance().saveConversation(c);
                                        reloadConversationList();
                                        openConversation(c, false);
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Conversation c = ChatSyncManager.getInstance().createConversation(transId, subTranscript);
                                        reloadConversationList();
                                        openConversation(c, true);
                                    }
                                });
                    } else {
                        Conversation newConversation = ChatSyncManager.getInstance().createConversation(transId, subTranscript);
                        reloadConversationList();
                        openConversation(newConversation, true);
                    }
                }
                // Removing the extras means a later onSignedIn call on the same intent just
                // reloads the list instead of repeating the resume-or-create prompt.
                getIntent().removeExtra("subTranscript");
                getIntent().removeExtra("transcriptId");
            } else {
                reloadConversationList();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 12 marks a return from ChatListActivity. The row recorded in
     * pendingConversationId is refreshed once, then the id is cleared so a later result does not
     * refresh a stale row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (recyclerView.getAdapter() != null && pendingConversationId != null) {
                ((ConversationAdapter) recyclerView.getAdapter()).refreshItem(pendingConversationId);
                pendingConversationId = null;
            }
        }
    }

    /**
     * Stops sync listeners and flushes pending items before the normal back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        ChatSyncManager.getInstance().clearListeners();
        ChatSyncManager.getInstance().sendPendingItems();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnActivateApp:
                InAppActivity.start2(this, 0, null);
                break;
            case R.id.btnTitleWarning:
                DialogHelper.showAlert(this, "", getString(R.string.too_many_conversations_will_slow_down_update));
                break;
            // Signing out only happens from the dismiss callback of the confirmation dialog; no
            // cancel callback is passed.
            case R.id.btnSignoutGoogle: {
                DialogHelper.showConfirmDialog(this,
                        getString(R.string.disconnect_google),
                        getString(R.string.notify_disconnect_goolge),
                        getString(R.string.exit),
                        getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                signOut();
                            }
                        }, null);
                break;
            }
            case R.id.sign_in_button: {
                startSignIn();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list_activity);
        setTitleText(getString(R.string.conversation));
        findViewById(R.id.btnTitleWarning).setOnClickListener(this);
        initViews();
        
        // Check app update requirement
        if (AppUtils.getAppVersionCode() < SyncClient.ConfigHolder.getConfig().getMinVersionRequiredForChat()) {
            // Shown only when the installed version code is below the configured minimum for chat.
            // The dismiss path opens the store page for this package and closes the screen; the
            // cancel path just closes it.
            DialogHelper.showConfirmDialog(this, null, getString(R.string.app_update_required_for_this_service), getString(R.string.update), getString(R.string.exit), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppUtils.openMarketPage(ConversationListActivity.this, getPackageName());
                    finish();
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        ChatSyncManager.getInstance().clearListeners();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{conversationUpdateReceiver});
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.registerLocalReceiver(this, conversationUpdateReceiver,
                new IntentFilter("org.zaldeno.chat.ACTION_CONVERSATION_UPDATED"));
        updateSignInState();
    }

    /**
     * Every title change also reapplies the conversation background colour to the menu.
     */
    protected void setTitleText(String text) {
        TextView title = findViewById(R.id.textTitle);
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        AppUtils.setMenuBackgroundColor(this, R.color.bg_conversation);
    }

    /**
     * Keeps its own copy of the conversation list. Every mutation and scan synchronizes on that
     * list so that removals, refreshes, replacements and openConversation's lookup do not
     * interleave.
     */
    class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected List<Conversation> conversations = new ArrayList<>();

        public ConversationAdapter(List<Conversation> conversations) {
            this.conversations.addAll(conversations);
        }

        /**
         * Out-of-range positions are ignored. After the removal, the rows from that position to
         * the end are marked changed so their holders rebind and store their new positions. For
         * example, removing position 2 from 5 rows leaves 4 rows and rebinds positions 2 and 3. If
         * the range notification throws, a full refresh is used instead.
         */
        public void removeItem(int position) {
            synchronized (conversations) {
                if (position >= 0 && position < getItemCount()) {
                    conversations.remove(position);
                    notifyItemRemoved(position);

                    try {
                        notifyItemRangeChanged(position, getItemCount() - position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Linear scan that notifies only the first row whose conversation id matches. The counter
         * grows in step with the loop, so it equals the row index when the match is found.
         */
        public void refreshItem(String conversationId) {
            synchronized (conversations) {
                int position = 0;
                for (Conversation conv : conversations) {
                    if (conv.getConversationId().equals(conversationId)) {
                        notifyItemChanged(position);
                        break;
                    }
                    position++;
                }
            }
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ConversationViewHolder) {
                ConversationViewHolder holder1 = (ConversationViewHolder) holder;
                Conversation conversation = conversations.get(position);
                if (conversation != null) {
                    try {
                        holder1.bindConversation(conversation, position);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new ConversationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_conversation, parent, false));
            }
            return null;
        }

        /**
         * Replaces the contents in place rather than the list object, so the same lock object
         * stays valid, then redraws every row.
         */
        public void setConversations(List<Conversation> conversations) {
            synchronized (this.conversations) {
                this.conversations.clear();
                this.conversations.addAll(conversations);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds a single row cell. The stored position is the one from the last bind, and the delete
     * action uses it to tell the adapter which row to remove.
     */
    private class ConversationViewHolder extends RecyclerView.ViewHolder {
        private final ConversationCell cell;
        private int position;

        private ConversationViewHolder(View itemView) {
            super(itemView);
            cell = itemView.findViewById(R.id.cell);
            CardView cardView = itemView.findViewById(R.id.cardView);
        }

        /**
         * Rebinding replaces both listeners, so they always act on the cell's current conversation
         * and this holder's latest position.
         */
        public void bindConversation(Conversation conversation, int position) {
            this.position = position;
            cell.setConversation(conversation);
            View selector = itemView.findViewById(R.id.cardSelector);
            selector.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogHelper.showConfirmDialog(ConversationListActivity.this, getString(R.string.delete),
                            getString(R.string.ask_delete_conversattion), getString(R.string.delete), getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The row is removed from the adapter only if ChatSyncManager
                                    // reports the delete succeeded.
                                    if (ChatSyncManager.getInstance().deleteConversation(cell.getConversation())) {
                                        ((ConversationAdapter) recyclerView.getAdapter()).removeItem(ConversationViewHolder.this.position);
                                    }
                                }
                            }, null);
                    return true;
                }
            });
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers which conversation was opened so that onActivityResult can refresh
                    // that row when ChatListActivity returns with code 12.
                    ConversationListActivity.this.pendingConversationId = cell.getConversation().getConversationId();
                    ChatListActivity.start(getOuter(), cell.getConversation(), 12);
                }
            });
        }

        final ConversationListActivity getOuter() {
            return ConversationListActivity.this;
        }

    }

    // handy to open a conversation
    private void openConversation(Conversation c, boolean createChatIfNew) {
        // When asked, a chat is first created from the conversation's sub-transcript text. The
        // conversation is then looked up by id in the adapter's list, and the adapter's instance
        // is what ChatListActivity receives. If no entry matches, nothing opens. This expects
        // reloadConversationList to have installed the adapter beforehand.
        if (createChatIfNew) {
            ChatSyncManager.getInstance().createChat(c, c.getSubTranscriptText());
        }

        synchronized (((ConversationAdapter) recyclerView.getAdapter()).conversations) {
            for (Conversation conv : ((ConversationAdapter) recyclerView.getAdapter()).conversations) {
                if (conv.getId().equals(c.getId())) {
                    pendingConversationId = conv.getConversationId();
                    ChatListActivity.start(this, conv, 12);
                    break;
                }
            }
        }
    }
}
