/*
 * Serializable holder for a message, lists of Chat objects to update and to create, and a list of
 * strings for deletion; getters and setters hand the lists over by reference.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

import org.zaldeno.evillage.chat.Chat;

public class SonChatWrapper implements Serializable {
	private String msg;
	private List<Chat> toUpdate;
	private List<Chat> toCreate;
	private List<String> toDelete;

	public String getMsg() {
		return msg;
	}

	public List<Chat> getToCreate() {
		return toCreate;
	}

	public List<String> getToDelete() {
		return toDelete;
	}

	public List<Chat> getToUpdate() {
		return toUpdate;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setToCreate(List<Chat> toCreate) {
		this.toCreate = toCreate;
	}

	public void setToDelete(List<String> toDelete) {
		this.toDelete = toDelete;
	}

	public void setToUpdate(List<Chat> toUpdate) {
		this.toUpdate = toUpdate;
	}
}
