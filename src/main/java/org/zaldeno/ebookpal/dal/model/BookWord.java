/*
 * A persisted word saved from a given book, with the time it was saved. Two instances count as
 * equal when they belong to the same book and hold the same word.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class BookWord implements Serializable {


	/**
	 * The date is set here and again by this(), so it ends up as the time this constructor ran.
	 */
	public BookWord(IBook ibook, String word) {
		this();
		this.ibook = ibook;
		this.word = word;
		setDate(System.currentTimeMillis());
	}
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private long id;



	@DatabaseField
	private String word;
	/**
	 * Reading a BookWord also loads its IBook row, one level deep.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private IBook ibook;
	@DatabaseField
	private Long date;

	public BookWord() {
		setDate(System.currentTimeMillis());

	}


	/**
	 * Compares the book id and the word text, ignoring the row id and date. Both objects need a
	 * book with a non-null id, and the other object needs a non-null word; otherwise a
	 * NullPointerException is thrown.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof  BookWord) {
			BookWord oo = (BookWord) o;
			return (oo.getIbook().getId().equals(this.ibook.getId())
					&&
					(oo.getWord().equals(this.word)));
		}
		return false;
	}
	public Long getDate() {
		return date;
	}
	public IBook getIbook() {
		return ibook;
	}
	public long getId() {
		return id;
	}
	public String getWord() {
		return word;
	}
	public void setDate(Long date) {
		this.date = date;
	}
	public void setIbook(IBook ibook) {
		this.ibook = ibook;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setWord(String word) {
		this.word = word;
	}

}
