package org.zaldeno.evillage.chat;

/**
 * Exposes the Conversation an object carries and lets setConversation2 replace it.
 */
public interface ConversationHolder {

	public Conversation getConversation();
	
	void setConversation2(Conversation conversation);
}
