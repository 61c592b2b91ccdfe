package org.zaldeno.evillage.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;

/**
 * List cell for one conversation. While it is attached and has a conversation, it listens to
 * ChatSyncManager.
 */
public class ConversationCell extends BaseCardLayout implements ConversationHolder, View.OnClickListener {
    private TextView titleView;
    private TextView subtitleView;
    private TextView unreadCountView;
    private ImageView coverView;
    Conversation conversation;
    private TextView otherInfoView;
    private View btnRetrySendChat;
    private Handler handler;
    private View optionsView;
    private ImageView actionIndicator;

    public ConversationCell(Context context) {
        super(context);
        initViews(null);
    }

    @Override
    public Conversation getConversation() {
        return this.conversation;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is removed on detach, so it is added back here and the cell is refreshed.
        if(this.conversation != null) {
            ChatSyncManager.getInstance().addConversationListener(this);
            onConversationUpdated(conversation);
        }
    }

    @Override
    public void onClick(View v) {
        // Retry works only from the error state. The status is saved as CREATED before sending, so
        // the cell shows "Saving..." during the send.
        if(v.getId() == R.id.btnRetrySendChat && conversation != null && conversation.getStatus() == Conversation.STATUS_ERROR){
            conversation.setStatus(Conversation.STATUS_CREATED);
            ChatSyncManager.getInstance().saveConversation(conversation);
            onConversationUpdated(conversation);
            ChatSyncManager.getInstance().sendConversation(conversation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ChatSyncManager.getInstance().removeConversationListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * entry must not be null, because it is used directly below.
     */
    public void setConversation(Conversation entry) {
        ChatSyncManager.getInstance().removeConversationListener(this);
        this.conversation = entry;
        ChatSyncManager.getInstance().addConversationListener(this);
        subtitleView.setText(conversation.getSubTranscriptText());
        onConversationUpdated(conversation);
        final Transcript transcript = TranscriptCatalog.findById(conversation.getTranscriptId());
        // Without the transcript or its series stored locally, the title is hidden and the
        // transcript is fetched in the background.
        if(transcript != null && transcript.getTranscriptSeries() != null){

            GlideImages.loadImage(getContext(), ServerUrls.getThemeImageUrl(transcript.getTranscriptSeries().getCoverName()), coverView);

            titleView.setText(transcript.getTitle() + " (" + transcript.getTranscriptSeries().getTitle() + ")");
            titleView.setVisibility(VISIBLE);
        }else {
            titleView.setText("");
            titleView.setVisibility(GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // tid is taken before the sync. Afterwards it is compared with the cell's
                    // current conversation, because the cell may have been bound to another one in
                    // the meantime.
                    long tid = conversation.getTranscriptId();
                    boolean res = SyncClient.syncTranscripts(new Long[]{conversation.getTranscriptId()});
                    if(res && tid == conversation.getTranscriptId()){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rebinding runs on the handler's thread and looks the transcript
                                // up again in the local catalog.
                                setConversation(conversation);
                            }
                        });
                    }
                }
            }).start();
        }

        // The unread chat count is shown as a badge. Zero hides the badge, and values above
        // 100 show as "99+".
        long unread = ChatSyncManager.getInstance().countUnreadChats(conversation.getConversationId());
        String unreadStr = String.valueOf(unread>100?"99+":unread);
        if(unread == 0){
            unreadCountView.setVisibility(GONE);
        }else {
            unreadCountView.setVisibility(VISIBLE);
            unreadCountView.setText(unreadStr);
        }
    }

    protected void initViews(AttributeSet attrs) {
        handler = new Handler();
        RelativeLayout.inflate(getContext(), R.layout.conversation_cell, this);
        titleView = (TextView) findViewById(R.id.textTitleEn);
        subtitleView = (TextView) findViewById(R.id.textEn);
        unreadCountView = (TextView) findViewById(R.id.textUnreadChatCount);
        coverView = (ImageView) findViewById(R.id.imgConversation);

        btnRetrySendChat = findViewById(R.id.btnRetrySendChat);
        otherInfoView = (TextView) findViewById(R.id.textOtherInfo);
        optionsView = findViewById(R.id.linOptions);
        actionIndicator = (ImageView) findViewById(R.id.imgChatActionIndicator);

        btnRetrySendChat.setOnClickListener(this);
    }



    public ConversationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ConversationCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }

    /**
     * Same matching as ChatCell. It also stops if ChatSyncManager no longer holds this
     * conversation.
     */
    @Override
    public void onConversationUpdated(Conversation entryUpdate) {
        if (entryUpdate == null || !entryUpdate.equals(conversation))
            return;
        conversation = ChatSyncManager.getInstance().findConversationById(entryUpdate.getConversationId());
        if(conversation == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cell is reused, so every optional view is hidden first. Only CREATED and
                // ERROR show them again.
                btnRetrySendChat.setVisibility(View.GONE);
                otherInfoView.setVisibility(View.GONE);
                optionsView.setVisibility(GONE);
                actionIndicator.setVisibility(GONE);
                // Unboxed here, so a null status throws.
                int status = conversation.getStatus();
                switch (status){
                    case Conversation.STATUS_CREATED:
                        actionIndicator.setVisibility(VISIBLE);
                        actionIndicator.setImageResource(R.drawable.ic_sync_white);
                        otherInfoView.setVisibility(VISIBLE);
                        otherInfoView.setText("Saving...");
                        optionsView.setVisibility(VISIBLE);
                        break;
                    case Conversation.STATUS_ERROR:
                        actionIndicator.setVisibility(VISIBLE);
                        actionIndicator.setImageResource(R.drawable.ic_warning_white);
                        btnRetrySendChat.setVisibility(VISIBLE);
                        optionsView.setVisibility(VISIBLE);
                        break;
                }
            }
        });
    }
}
