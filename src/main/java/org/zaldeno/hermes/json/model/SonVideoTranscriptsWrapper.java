/*
 * Serializable bean pairing a list of VideoTranscript items with an error text, an info text and a
 * new-version flag; getters return each field as stored and setters overwrite it without
 * validation.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonVideoTranscriptsWrapper implements Serializable {

	private String errorMessage;
	private String infoMessage;
	/**
	 * The getter exposes this exact list, so edits made by a caller change the wrapper.
	 */
	private List<VideoTranscript> strips;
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

	public List<VideoTranscript> getStrips() {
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


	public void setStrips(List<VideoTranscript> strips) {
		this.strips = strips;
	}

}
