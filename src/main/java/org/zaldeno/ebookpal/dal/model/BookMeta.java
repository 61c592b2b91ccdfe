/*
 * A persisted record of reading progress and time spent for one book. The book is a foreign
 * reference to IBook. Progress and time start at zero.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class BookMeta implements Serializable{

	/**
	 * Links the record to a book. The book needs an id for the foreign column to point at its row.
	 */
	public BookMeta(IBook book) {
		this();
		this.ibook = book;

	}
	/**
	 * Sets zeros so that a new row stores 0 for progress and time rather than null.
	 */
	public BookMeta() {
		progress = 0;
		timeSpentMili = 0L;
	}
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Long id;
	@DatabaseField
	private Integer progress;
	@DatabaseField
	private Long timeSpentMili;

	/**
	 * Loading this record also loads the referenced IBook row, following nested foreign fields up
	 * to 10 levels.
	 */
	@DatabaseField(foreign =true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 10)
	private IBook ibook;
	public IBook getIbook() {
		return ibook;
	}
	/**
	 * Builds a record holding only an id, with progress and time at zero and no book.
	 */
	public BookMeta(long bookId) {
		this();
		setId(bookId);
	}

	public Long getId() {
		return id;
	}
	public Integer getProgress() {
		return progress;
	}
	public Long getTimeSpentMili() {
		return timeSpentMili;
	}
	public void setIbook(IBook ibook) {
		this.ibook = ibook;
	}

	public void setId(Long id) {
		this.id = id;
	}
	public void setProgress(Integer progress) {
		this.progress = progress;
	}
	public void setTimeSpentMili(Long timeSpentMili) {
		this.timeSpentMili = timeSpentMili;
	}
}
