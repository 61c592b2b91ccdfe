package org.zaldeno.evillage.chat;

/**
 * Exposes the Chat an object carries and lets setChat2 replace it.
 */
public interface ChatHolder {

	public Chat getChat();
	
	void setChat2(Chat chat);
}
