/*
 * Serializable bean bundling a list of SubTranscript items with a version timestamp; both stay
 * null until set, and the accessors store and return the same references without copying.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonSubTranscriptWrapper implements Serializable {

	private Long subsVersionTimestamp;
	private List<SubTranscript> strips;

	public List<SubTranscript> getStrips() {
		return strips;
	}

	public Long getSubsVersionTimestamp() {
		return subsVersionTimestamp;
	}

	public void setStrips(List<SubTranscript> strips) {
		this.strips = strips;
	}

	public void setSubsVersionTimestamp(Long subsVersionTimestamp) {
		this.subsVersionTimestamp = subsVersionTimestamp;
	}
}
