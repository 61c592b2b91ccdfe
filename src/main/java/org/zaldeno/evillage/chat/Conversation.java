/*
 * One conversation as an ORMLite row: it groups chats by conversationId and records the
 * sub-transcript it is about, with optional transcript and video transcript ids, a creation time
 * and a status. It is Serializable so ChatListActivity can receive it through an Intent extra.
 * Equality and hashCode rest only on conversationId, so two rows with different database ids but
 * the same conversationId compare equal.
 */
package org.zaldeno.evillage.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Conversation implements Serializable {
    /**
     * The same codes Chat uses: 0 open, 3 error, 4 deleted, -1 created locally.
     */
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_DELETED = 4;
    public static final int STATUS_CREATED = -1;

    @Override
    public boolean equals(Object o) {
        return o instanceof Conversation && ((Conversation) o).getConversationId().equals(this.getConversationId());
    }

    @Override
    public int hashCode() {
        return conversationId == null ? 0 : conversationId.hashCode();
    }

    /**
     * Generated by the database on insert; allowGeneratedIdInsert also lets an insert keep an id
     * that is already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Long id;
    /**
     * Unique column, so the database refuses a second row with the same value; it is the key
     * ChatListActivity passes to ChatDao and ChatSyncManager.
     */
    @DatabaseField(unique = true)
    private String conversationId;
    @DatabaseField
    private Integer status;
    @DatabaseField
    private Long subTranscriptId;
    /**
     * Shown as the title in ChatListActivity.
     */
    @DatabaseField
    private String subTranscriptText;
    @DatabaseField
    private String userGmail;
    @DatabaseField
    private Long created;
    @DatabaseField
    private String skuPurchaseToken;
    /**
     * transcriptId and videoTranscriptId are separate columns, and nothing here requires either to
     * be set.
     */
    @DatabaseField
    private Long transcriptId;
    @DatabaseField
    private Long videoTranscriptId;

    public String getConversationId() {
        return conversationId;
    }

    public Long getCreated() {
        return created;
    }

    public Long getId() {
        return id;
    }

    public String getSkuPurchaseToken() {
        return skuPurchaseToken;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getSubTranscriptId() {
        return subTranscriptId;
    }

    public String getSubTranscriptText() {
        return subTranscriptText;
    }

    public Long getTranscriptId() {
        return transcriptId;
    }

    public String getUserGmail() {
        return userGmail;
    }

    public Long getVideoTranscriptId() {
        return videoTranscriptId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSkuPurchaseToken(String skuPurchaseToken) {
        this.skuPurchaseToken = skuPurchaseToken;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubTranscriptId(Long subTranscriptId) {
        this.subTranscriptId = subTranscriptId;
    }

    public void setSubTranscriptText(String subTranscriptText) {
        this.subTranscriptText = subTranscriptText;
    }

    public void setTranscriptId(Long transcriptId) {
        this.transcriptId = transcriptId;
    }

    public void setUserGmail(String userGmail) {
        this.userGmail = userGmail;
    }

    public void setVideoTranscriptId(Long videoTranscriptId) {
        this.videoTranscriptId = videoTranscriptId;
    }
}
