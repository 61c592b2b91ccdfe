/*
 * Draws one chat as a balloon row and keeps it current while it is attached. setChat binds a Chat,
 * registers the cell with ChatSyncManager, styles the balloon by side, and for an unviewed
 * incoming chat marks it viewed and sends that to the server on a new thread. onChatUpdated drops
 * updates for other chats, reloads the bound chat from ChatSyncManager by chatId and posts the
 * view changes to the handler. The retry button resets an errored chat to created, saves it and
 * sends it again.
 */
package org.zaldeno.evillage.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.BaseCardLayout;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ServiceError;

public class ChatCell extends BaseCardLayout implements ChatHolder, View.OnClickListener {
    private TextView messageView;
    private TextView detailsView;
    private ImageView doneIndicator;
    private ViewGroup linChatBalloon;
    private ImageView actionIndicator;
    /**
     * Replaced in onChatUpdated by the copy ChatSyncManager holds, so it may not be the instance
     * passed to setChat.
     */
    Chat chat;
    private TextView otherInfoView;
    private View btnRetrySendChat;
    private Handler handler;
    private View optionsView;
    private LinearLayout cardSelector;

    public ChatCell(Context context) {
        super(context);
        initViews(null);
    }

    @Override
    public Chat getChat() {
        return this.chat;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cell attached before setChat has nothing to listen for; once bound, reattaching
        // registers it again and refreshes the views, because onDetachedFromWindow removed the
        // listener.
        if(this.chat != null) {
            ChatSyncManager.getInstance().addChatListener(this);
            onChatUpdated(chat);
        }
    }

    @Override
    public void onClick(View v) {
        // Only a chat in the error state can be retried; a click on any other status does nothing.
        if(v.getId() == R.id.btnRetrySendChat && chat != null && chat.getStatus() == Chat.STATUS_ERROR){
            // Status is set and saved before sendChat, so the cell and the store already show the
            // sending state while the send runs.
            chat.setStatus(Chat.STATUS_CREATED);
            ChatSyncManager.getInstance().saveChat(chat);
            onChatUpdated(chat);
            ChatSyncManager.getInstance().sendChat(chat);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ChatSyncManager.getInstance().removeChatListener(this);
        super.onDetachedFromWindow();
    }

    public void setChat(Chat entry) {
        // Recycled cells arrive here still bound to an old chat, so the old registration is
        // removed before the new chat is stored.
        ChatSyncManager.getInstance().removeChatListener(this);
        this.chat = entry;
        ChatSyncManager.getInstance().addChatListener(this);
        messageView.setText("");
        onChatUpdated(chat);

        int maxPadding;
        // Padding on the far side keeps the balloon from spanning the row: 60dp on a tablet, 30dp
        // otherwise, on the right for incoming chats and on the left for the user's own.
        if(AppUtils.isTabletScreen()){
            maxPadding = AppUtils.dpToPx(60f);
        }else{
            maxPadding = AppUtils.dpToPx(30f);
        }
        if(!chat.getUserSide()){
            cardSelector.setPadding(AppUtils.dpToPx(5f), AppUtils.dpToPx(7f), maxPadding, AppUtils.dpToPx(4f));
            cardSelector.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            linChatBalloon.setBackgroundResource(R.drawable.bg_balloon_left_shadowed_yellow);
            messageView.setTextColor(Color.WHITE);
        }else {
            cardSelector.setPadding(maxPadding, AppUtils.dpToPx(7f), AppUtils.dpToPx(5f), AppUtils.dpToPx(4f));
            cardSelector.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            linChatBalloon.setBackgroundResource(R.drawable.bg_balloon_right);
            messageView.setTextColor(Color.BLACK);
        }

        messageView.setText(chat.getMessageDecrypted());

        // Bold only for an unviewed incoming chat; the flag is read before the block below sets
        // it, so the first bind of such a chat still shows bold.
        if(!chat.getViewed() && !chat.getUserSide()){
            messageView.setTypeface(UserPrefs.getTypefaceForWeight(true));
        }else {
            messageView.setTypeface(UserPrefs.getTypefaceForWeight(false));
        }

        if(!chat.getViewed() && !chat.getUserSide()){
            // Set in memory at once, so a later bind shows normal weight and does not start a
            // second sync; only an OK result from the server is logged.
            chat.setViewed(true);
            final Chat viewedChat = chat;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServiceError res = ChatSyncManager.getInstance().syncChatToServer(viewedChat);
                    if(res.equals(ServiceError.OK)){
                        AppLogger.logInfo("marked chat as read on server");
                    }
                }
            }).start();
        }

        updateDetails();
    }

    protected void initViews(AttributeSet attrs) {
        // The handler posts to the looper of the thread that builds the view. onChatUpdated
        // relies on it to update views from other threads.
        handler = new Handler();
        RelativeLayout.inflate(getContext(), R.layout.chat_cell, this);
        messageView = (TextView) findViewById(R.id.textEn);
        detailsView = (TextView) findViewById(R.id.textChatDetails);
        doneIndicator = (ImageView) findViewById(R.id.imgChatDoneIndicator);
        actionIndicator = (ImageView) findViewById(R.id.imgChatActionIndicator);
        linChatBalloon = (ViewGroup) findViewById(R.id.linChatBalloon);
        cardSelector = (LinearLayout) findViewById(R.id.cardSelector);
        btnRetrySendChat = findViewById(R.id.btnRetrySendChat);
        otherInfoView = (TextView) findViewById(R.id.textOtherInfo);
        optionsView = findViewById(R.id.linOptions);

        btnRetrySendChat.setOnClickListener(this);
    }

    public ChatCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChatCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }
    /**
     * Shows the created time, then the done mark: visible only for the user's own open chats,
     * while incoming open chats get light text instead. Other statuses hide the mark and leave the
     * text colour as it was.
     */
    private void updateDetails() {
        detailsView.setText(AppUtils.formatDateTime(chat.getCreated(), false));
        detailsView.setVisibility(View.VISIBLE);
        if(chat.getStatus() == Chat.STATUS_OPEN){
            if(chat.getUserSide()){
                detailsView.setTextColor(getResources().getColor(R.color.text_color_grey));
                doneIndicator.setVisibility(View.VISIBLE);
            }else{
                detailsView.setTextColor(Color.parseColor("#efefef"));
                doneIndicator.setVisibility(View.INVISIBLE);
            }
        }else{
            doneIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onChatUpdated(Chat entryUpdate) {
        // Listeners get updates for every chat, so anything not equal by chatId to the bound chat
        // is dropped, as is null.
        if (entryUpdate == null || !entryUpdate.equals(chat))
            return;
        chat = ChatSyncManager.getInstance().getChatById(entryUpdate.getChatId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every optional part is hidden first, so only the branch for the current status
                // shows its parts; open and other statuses show none.
                actionIndicator.setVisibility(View.GONE);
                btnRetrySendChat.setVisibility(View.GONE);
                otherInfoView.setVisibility(View.GONE);
                optionsView.setVisibility(GONE);
                updateDetails();
                int status = chat.getStatus();
                switch (status){
                    case Chat.STATUS_CREATED:
                        actionIndicator.setVisibility(VISIBLE);
                        actionIndicator.setImageResource(R.drawable.ic_sync_white);
                        otherInfoView.setVisibility(VISIBLE);
                        otherInfoView.setText("Sending...");
                        optionsView.setVisibility(VISIBLE);
                        break;
                    case Chat.STATUS_ERROR:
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
