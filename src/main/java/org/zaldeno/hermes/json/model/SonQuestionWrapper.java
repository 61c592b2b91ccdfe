/*
 * Serializable bean bundling a list of Question items with a version timestamp; both fields stay
 * null until set, and the getters return the stored references unchanged.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;
import java.util.List;

public class SonQuestionWrapper implements Serializable{
	private List<Question> strips;
	private Long questionsVersionTimestamp;

	public Long getQuestionsVersionTimestamp() {
		return questionsVersionTimestamp;
	}

	public List<Question> getStrips() {
		return strips;
	}

	public void setQuestionsVersionTimestamp(Long questionsVersionTimestamp) {
		this.questionsVersionTimestamp = questionsVersionTimestamp;
	}

	public void setStrips(List<Question> strips) {
		this.strips = strips;
	}
	
	
}
