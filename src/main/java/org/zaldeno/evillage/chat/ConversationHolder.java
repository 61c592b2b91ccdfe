package org.zaldeno.evillage.chat;

/**
 * Exposes the Conversation an object carries, and tells it through onConversationUpdated that a
 * conversation changed.
 */
public interface ConversationHolder {

	public Conversation getConversation();
	
	void onConversationUpdated(Conversation conversation);
}
