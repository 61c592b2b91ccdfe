/*
 * Holds one chat message as an ORMLite table row and is Serializable so it can travel between
 * components. Two chats are equal when their chatId strings match, and hashCode uses the same
 * field, so the database id plays no part in identity. The message column holds the stored text;
 * getMessageDecrypted turns it into readable text with PhpStringCipher on its first call and keeps
 * the result.
 */
package org.zaldeno.evillage.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;

import java.io.Serializable;

@DatabaseTable
public class Chat implements Serializable {

    /**
     * Status codes: 0 open, 3 error, 4 deleted, -1 created locally; ChatCell shows a sending state
     * for -1 and a retry button for 3.
     */
    public static final int STATUS_OPEN = 0;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_DELETED = 4;
    public static final int STATUS_CREATED = -1;


    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && ((Chat) o).getChatId().equals(this.getChatId());
    }

    @Override
    public int hashCode() {
        return chatId == null ? 0 : chatId.hashCode();
    }

    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private Long id;
    @DatabaseField
    private String conversationId;
    /**
     * Unique column, and the key for equals, hashCode and the getChatById lookups that ChatCell
     * makes.
     */
    @DatabaseField(unique = true)
    private String chatId;
    @DatabaseField
    private Integer status;
    @DatabaseField
    private Long created;
    @DatabaseField
    private String message;
    /**
     * Not a database column, so every instance loaded from the table decrypts again on its first
     * getMessageDecrypted call.
     */
    private String messageDecrypted;

    @DatabaseField
    private Boolean userSide;
    /**
     * New instances start as not viewed; ChatCell sets it to true when it shows an incoming chat.
     */
    @DatabaseField
    private Boolean viewed = false;
    @DatabaseField
    private Integer chatOrder;


    public String getChatId() {
        return chatId;
    }

    public Integer getChatOrder() {
        return chatOrder;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Long getCreated() {
        return created;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageDecrypted() {
        if(messageDecrypted == null){
            messageDecrypted = PhpStringCipher.decrypt(message);
        }
        return messageDecrypted;
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean getUserSide() {
        return userSide;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setChatOrder(Integer chatOrder) {
        this.chatOrder = chatOrder;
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

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserSide(Boolean userSide) {
        this.userSide = userSide;
    }

    public void setViewed(Boolean viewed) {
        this.viewed = viewed;
    }
}
