/*
 * Serializable bean pairing a list of TranscriptSeries items with an error text, an info text and
 * a new-version flag, all null until set; getters return the stored values and setters overwrite
 * them without checks.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonTranscriptSeriesesWrapper implements Serializable{
	private List<TranscriptSeries> strips;
	private String errorMessage;
	private String infoMessage;
	/**
	 * Boxed Boolean, so callers that test it directly must handle null first.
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

	public List<TranscriptSeries> getStrips() {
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

	public void setStrips(List<TranscriptSeries> strips) {
		this.strips = strips;
	}

}
