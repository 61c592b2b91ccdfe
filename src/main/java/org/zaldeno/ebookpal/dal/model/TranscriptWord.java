/*
 * Records a word tied to an item id, with a sample section, a user-saved flag and a date, as an
 * ORMLite table row. Both constructors stamp the date with System.currentTimeMillis(); rows loaded
 * by ORMLite then get the stored date written over it.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable()
public class TranscriptWord implements Serializable {

	@DatabaseField
	private Long date;

	/**
	 * Primitive long, so an unsaved instance holds 0, which ORMLite treats as unset and replaces
	 * with a generated id; a nonzero id set first is inserted as given.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private long id;

	@DatabaseField
	private Long itemId;

	@DatabaseField
	private String sampleSection;


    @DatabaseField
    private String word;

    @DatabaseField
	private Boolean userSavedWord;

	public TranscriptWord(Long itemId, String word, boolean userSaved, String sampleSection) {
		super();
		setItemId(itemId);
		setWord(word);
		this.userSavedWord = userSaved;
		this.sampleSection = sampleSection;
		setDate(System.currentTimeMillis());
	}

	/**
	 * Equality uses only item id and word, ignoring id, date and the rest; the other object's item
	 * id and word must be non-null, or a NullPointerException is thrown.
	 */
	@Override
	public boolean equals(Object obj) {
		return ((obj instanceof TranscriptWord) && ((TranscriptWord) obj).getItemId().equals(this.getItemId())
				&& ((TranscriptWord) obj).getWord().equals(this.word));
	}

	public Long getDate() {
		return this.date;
	}

	public long getId() {
		return this.id;
	}

	public Long getItemId() {
		return this.itemId;
	}

	public String getSampleSection() {
		return this.sampleSection;
	}

	public Boolean getUserSavedWord() {
		return this.userSavedWord;
	}

    public String getWord() {
        return this.word;
    }

	public void setDate(Long date) {
		this.date = date;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setItemId(Long item) {
		this.itemId = item;
	}

	public void setSampleSection(String sampleSection) {
		this.sampleSection = sampleSection;
	}

	public void setUserSavedWord(Boolean userSavedWord) {
		this.userSavedWord = userSavedWord;
	}

    public void setWord(String word) {
        this.word = word;
    }

	public TranscriptWord() {
		super();
		setDate(System.currentTimeMillis());
	}

}
