/*
 * Shows a list of messages fetched on a worker thread. It asks SyncClient for server messages and
 * falls back to local status messages only when the server call returns null. The result is handed
 * to a single-view-type RecyclerView adapter on the UI thread. Leaving the screen after the first
 * day since first launch also starts another background server-message fetch, with a span chosen
 * by PremiumSkus.valueForPremium from 30 minutes and 2 hours. Its result is not used here.
 */
package org.zaldeno.evillage;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.hermes.json.model.SonServerMessage;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class ServerMessagesActivity extends AppBaseActivity {
    private RecyclerView messageList;

    @Override
    public void onBackPressed() {
        // No refresh is started on back within the first day after first launch.
        if (AppUtils.millisSinceFirstLaunch()> DateUtils.DAY_IN_MILLIS)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SyncClient.getServerMessages(PremiumSkus.valueForPremium(DateUtils.MINUTE_IN_MILLIS * 30, DateUtils.HOUR_IN_MILLIS * 2));
                }
            }).start();
        super.onBackPressed();
    }

    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds the array as given. Each row binds its title and message text to text0 and text1.
         */
        protected SonServerMessage[] messages;

        public MessagesAdapter(SonServerMessage[] messages) {
            this.messages = messages;
        }

        @Override
        public int getItemCount() {
            return messages.length;
        }

        private class MessageViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView bodyView;

            private MessageViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text0);
                bodyView = (TextView) itemView.findViewById(R.id.text1);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder vh = (MessageViewHolder) holder;
                SonServerMessage message = messages[position];
                vh.titleView.setText(message.getTitle());
                vh.bodyView.setText(message.getMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType always returns 1, so every row is inflated here. The layout is
            // inflated against the list without attaching, so the list supplies its layout params.
            if (viewType == 1) {
                View v = LayoutInflater.from(ServerMessagesActivity.this).inflate(R.layout.row_server_message, messageList, false);
                return new MessageViewHolder(v);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_messages_activity);
        messageList = (RecyclerView) findViewById(R.id.recycler_view);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.server_messages);

        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SonServerMessage[] server = SyncClient.getServerMessages(DateUtils.DAY_IN_MILLIS);
                SonServerMessage[] local = null;
                // The local fallback runs only when the server result is null. A non-null empty
                // server array leaves the list empty.
                if (server == null)
                    local = SyncClient.getStatusMessages(DateUtils.DAY_IN_MILLIS);
                List<SonServerMessage> all = new ArrayList<SonServerMessage>();
                if (server != null && server.length > 0)
                    all.addAll(Arrays.asList(server));
                if (local != null && local.length > 0)
                    all.addAll(Arrays.asList(local));
                // Skips the UI update when the activity is closing. A closing activity keeps its
                // spinner and gets no adapter.
                if (!isFinishing())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageList.setAdapter(new MessagesAdapter(all.toArray(new SonServerMessage[0])));
                            setProgressVisible(false);
                        }
                    });
            }
        }).start();
    }
}
