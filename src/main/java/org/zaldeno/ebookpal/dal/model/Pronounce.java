/*
 * A persisted pronunciation record for a word, with a US and a UK value. The id is generated by
 * the database.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Pronounce implements Serializable {
	/**
	 * The id is generated by the database, so new records are created with a null id.
	 */
	@DatabaseField(generatedId = true)
	private Long id;
	@DatabaseField
	private String word;
	@DatabaseField
	private String us;
	@DatabaseField
	private String uk;
	public Long getId() {
		return id;
	}
	public String getUk() {
		return uk;
	}
	public String getUs() {
		return us;
	}
	public String getWord() {
		return word;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setUk(String uk) {
		this.uk = uk;
	}
	public void setUs(String us) {
		this.us = us;
	}
	public void setWord(String word) {
		this.word = word;
	}
	/**
	 * Leaves the id null so that the database assigns one when the record is created.
	 */
	public Pronounce(String word, String us, String uk) {
		super();
		this.word = word;
		this.us = us;
		this.uk = uk;
	}
	public Pronounce() {
	}
}
