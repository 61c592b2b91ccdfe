/*
 * Serializable bean pairing a list of Grammar items with an error text, an info text and a
 * new-version flag; each getter returns its field as stored and each setter overwrites it without
 * checks.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonGrammarsWrapper implements Serializable{

	private List<Grammar> strips;
	private String errorMessage;
	private String infoMessage;
	/**
	 * Boxed, so it reads as null until set, which differs from false.
	 */
	private Boolean newVersionAvailable;

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	public Boolean getNewVersionAvailable() {
		return newVersionAvailable;
	}

	public List<Grammar> getStrips() {
		return strips;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	public void setNewVersionAvailable(Boolean newVersionAvailable) {
		this.newVersionAvailable = newVersionAvailable;
	}

	public void setStrips(List<Grammar> strips) {
		this.strips = strips;
	}

}
