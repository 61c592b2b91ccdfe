/*
 * A persisted playback speed for one item, defaulting to normal speed.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class PlaybackSpeed implements Serializable {
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Long id;
	@DatabaseField
	private Long itemId;
	/**
	 * New instances start at 1.0 unless a caller sets another value.
	 */
	@DatabaseField
	private Float speed = 1.0f;
	
	public Long getId() {
		return id;
	}
	
	public Long getItemId() {
		return itemId;
	}
	public Float getSpeed() {
		return speed;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public void setSpeed(Float speed) {
		this.speed = speed;
	}
}
