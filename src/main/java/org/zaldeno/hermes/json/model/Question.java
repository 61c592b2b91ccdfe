/*
 * A plain serializable record for one quiz question: an id, the question text q, its options as a
 * single string, an answer index and an answer description. It has no logic beyond getters and
 * setters over public fields, so callers can read and write either way.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class Question implements Serializable {
	
	public Long id;
	public String q;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String options;
	
	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public Integer getAnswerIndex() {
		return answerIndex;
	}

	public void setAnswerIndex(Integer answerIndex) {
		this.answerIndex = answerIndex;
	}

	public String getAnswerDescription() {
		return answerDescription;
	}

	public void setAnswerDescription(String answerDescription) {
		this.answerDescription = answerDescription;
	}

	public Integer answerIndex;
	public String answerDescription;
	
	public Question() {
		
	}

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	
}
