/*
 * Stores a user note tied to a transcript id and a sub-transcript id, with a fromIndex and toIndex
 * pair, a paragraph excerpt and created and updated values, as an ORMLite table row. It has no
 * logic: every value comes from its setters or from the database.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * No constructor is declared, so ORMLite uses the implicit no-arg one, and created and updated
 * stay null until a caller sets them.
 */
@DatabaseTable()
public class UserSubTranscriptNote implements Serializable {

	@DatabaseField
	private Long created;

	/**
	 * fromIndex and toIndex are kept as given; nothing here checks that fromIndex does not exceed
	 * toIndex or that either is non-negative.
	 */
	@DatabaseField
	private Integer fromIndex;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Long id;

	@DatabaseField
	private String note;

	@DatabaseField
	private String paragraphExcerpt;

	@DatabaseField
	private Long subTranscriptId;

	@DatabaseField
	private Integer toIndex;

	@DatabaseField
	private Long transcriptId;

	@DatabaseField
	private Long updated;

	public Long getCreated() {
		return this.created;
	}

	public Integer getFromIndex() {
		return this.fromIndex;
	}

	public Long getId() {
		return this.id;
	}

	public String getNote() {
		return this.note;
	}

	public String getParagraphExcerpt() {
		return this.paragraphExcerpt;
	}

	public Long getSubTranscriptId() {
		return this.subTranscriptId;
	}

	public Integer getToIndex() {
		return this.toIndex;
	}

	public Long getTranscriptId() {
		return this.transcriptId;
	}

	public Long getUpdated() {
		return this.updated;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public void setFromIndex(Integer fromIndex) {
		this.fromIndex = fromIndex;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setParagraphExcerpt(String paragraphExcerpt) {
		this.paragraphExcerpt = paragraphExcerpt;
	}

	public void setSubTranscriptId(Long subTranscriptId) {
		this.subTranscriptId = subTranscriptId;
	}

	public void setToIndex(Integer toIndex) {
		this.toIndex = toIndex;
	}

	public void setTranscriptId(Long transcriptId) {
		this.transcriptId = transcriptId;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

}
