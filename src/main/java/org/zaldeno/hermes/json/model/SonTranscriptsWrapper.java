/*
 * Serializable bean pairing a list of Transcript items with an error text, an info text and a
 * new-version flag; each getter returns its field and each setter overwrites it without checks.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonTranscriptsWrapper implements Serializable {
	public List<Transcript> getStrips() {
		return strips;
	}

	public void setStrips(List<Transcript> strips) {
		this.strips = strips;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	public Boolean getNewVersionAvailable() {
		return newVersionAvailable;
	}

	public void setNewVersionAvailable(Boolean newVersionAvailable) {
		this.newVersionAvailable = newVersionAvailable;
	}

	/**
	 * Declared after the accessors, which Java allows; where a field is placed has no effect on
	 * the methods above.
	 */
	private List<Transcript> strips;
	private String errorMessage;
	private String infoMessage;
	private Boolean newVersionAvailable;

}
