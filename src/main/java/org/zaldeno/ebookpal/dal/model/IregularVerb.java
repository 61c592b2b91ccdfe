/*
 * A persisted irregular verb with its present, past and past participle forms, each indexed for
 * lookup. toString formats the three forms for display.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class IregularVerb implements Serializable {
	public Long getId() {
		return id;
	}
	public String getPast() {
		return past;
	}
	public String getPastParticiple() {
		return pastParticiple;
	}
	public String getPresent() {
		return present;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setPast(String past) {
		this.past = past;
	}
	public void setPastParticiple(String pastParticiple) {
		this.pastParticiple = pastParticiple;
	}
	public void setPresent(String present) {
		this.present = present;
	}
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	private Long id;
	/**
	 * Each form has its own named index, so a lookup by any one of the three forms can use an
	 * index.
	 */
	@DatabaseField(index = true, indexName = "IregularVerb_present")
	private String present;
	@DatabaseField(index = true, indexName = "IregularVerb_past")
	private String past;
	@DatabaseField(index = true, indexName = "IregularVerb_pastParticiple")
	private String pastParticiple;
	
	/**
	 * Removes each "[" and turns each "]" into a comma, trims, then drops one trailing comma. A
	 * past form of "[was][were]" becomes "was,were", giving "(be/was,were/been) " with a trailing
	 * space. A null past or past participle throws a NullPointerException.
	 */
	@Override
	public String toString() {
		
		String past = this.getPast().replaceAll("\\[", "").replaceAll("\\]", ",").trim();
		String pastPart = this.getPastParticiple().replaceAll("\\[", "").replaceAll("\\]", ",").trim();
		
		if(past.endsWith(",")) {
			past = past.substring(0, past.length() - 1);
		}
		if(pastPart.endsWith(",")) {
			pastPart = pastPart.substring(0, pastPart.length() - 1);
		}
		return "(" + this.getPresent() + "/" + past + "/" + pastPart + ") ";
	}
}
