/*
 * Serializable bean pairing a list of Quiz items with an error text, an info text and a
 * new-version flag; getters return the stored values and setters overwrite them without
 * validation.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonQuizesWrapper implements Serializable {

	/**
	 * The getter returns this same list object, so a caller that modifies it changes the wrapper's
	 * contents.
	 */
	private List<Quiz> strips;
	private String errorMessage;
	private String infoMessage;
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

	public List<Quiz> getStrips() {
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

	public void setStrips(List<Quiz> strips) {
		this.strips = strips;
	}
}
