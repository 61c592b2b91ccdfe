package org.zaldeno.evillage.chat;

/**
 * Exposes the Chat an object carries, and tells it through onChatUpdated that a chat changed.
 */
public interface ChatHolder {

	public Chat getChat();
	
	void onChatUpdated(Chat chat);
}
