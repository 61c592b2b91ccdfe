package org.zaldeno.hermes.json.model;

import java.io.Serializable;

/**
 * One message from the server: title and text for the messages screen, and an optional text for
 * the install page.
 */
public class SonServerMessage implements Serializable {

	private String title;
	private String message;
	private String installPageMessage;

	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public String getInstallPageMessage() {
		return installPageMessage;
	}
}
