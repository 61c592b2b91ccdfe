/*
 * Serializable holder for a message, lists of Conversation objects to update and to create, and a
 * list of strings for deletion; it has the same shape as the chat wrapper, with Conversation in
 * place of Chat.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

import org.zaldeno.evillage.chat.Conversation;

public class SonConversationWrapper implements Serializable {
	private String msg;
	private List<Conversation> toUpdate;
	private List<Conversation> toCreate;
	/**
	 * Deletions are named by strings rather than Conversation objects, and all four fields stay
	 * null until set.
	 */
	private List<String> toDelete;

	public String getMsg() {
		return msg;
	}

	public List<Conversation> getToCreate() {
		return toCreate;
	}

	public List<String> getToDelete() {
		return toDelete;
	}

	public List<Conversation> getToUpdate() {
		return toUpdate;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setToCreate(List<Conversation> toCreate) {
		this.toCreate = toCreate;
	}

	public void setToDelete(List<String> toDelete) {
		this.toDelete = toDelete;
	}

	public void setToUpdate(List<Conversation> toUpdate) {
		this.toUpdate = toUpdate;
	}
}
