/*
 * Serializable bean carrying a created value, a chat order and an error code with its message; the
 * accessors only read or overwrite the fields, and none of the fields is initialized.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonSendChatResponse implements Serializable {
	private Long created;
	private Long errorCode;
	private String errorMessage;
	/**
	 * Integer, unlike the Long fields above, so values set here must fit the int range.
	 */
	private Integer chatOrder;
	
	public Integer getChatOrder() {
		return chatOrder;
	}
	public Long getCreated() {
		return created;
	}
	public Long getErrorCode() {
		return errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setChatOrder(Integer chatOrder) {
		this.chatOrder = chatOrder;
	}
	public void setCreated(Long created) {
		this.created = created;
	}
	public void setErrorCode(Long errorCode) {
		this.errorCode = errorCode;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	
}
