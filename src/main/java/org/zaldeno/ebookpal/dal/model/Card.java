/*
 * A persisted word card with an optional sample sentence, a studied flag, a day id and a room
 * number. The type is marked deprecated. Equality goes by database id only.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable @Deprecated
public class Card implements Serializable {

	public Card () {
		
	}
	/**
	 * The id is left null so the database generates it on insert. The sample and studied fields
	 * are left unset, and the studied column then falls back to its column default.
	 */
	public Card(String word, long dayId, short room) {
		this.id = null;
		this.word = word;
		this.dayId = dayId;
		this.room = room;
	}
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	private Long id;
	@DatabaseField
	private String word;
	@DatabaseField
	private String sample;
	/**
	 * The "false" default applies in the table definition for rows inserted without a value.
	 */
	@DatabaseField(defaultValue = "false")
	private Boolean studied;
	@DatabaseField
	private Long dayId;
	@DatabaseField
	private Short room;
	/**
	 * Compares ids only. The other card must have a non-null id, so comparing with an unsaved card
	 * throws a NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof Card) {
			Card aa = (Card) o;
			return aa.getId().equals(getId());
		}
		else {
			return false;
		}
	}
	public Long getDayId() {
		return dayId;
	}
	public Long getId() {
		return id;
	}
	public Short getRoom() {
		return room;
	}
	public String getSample() {
		return sample;
	}
	public Boolean getStudied() {
		return studied;
	}
	public String getWord() {
		return word;
	}
	public void setDayId(Long dayId) {
		this.dayId = dayId;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setRoom(Short room) {
		this.room = room;
	}
	public void setSample(String sample) {
		this.sample = sample;
	}
	public void setStudied(Boolean studied) {
		this.studied = studied;
	}
	public void setWord(String word) {
		this.word = word;
	}
}
