/*
 * A persisted history entry recording an activity of one of three kinds for an item, with creation
 * time, progress, time spent, a day id and a status. Day id defaults to 1 and status defaults to
 * "open" for new instances. The kind is stored as the enum constant's name.
 */
package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class History implements Serializable {
	/**
	 * Stored by name in the database, so renaming a constant leaves existing rows with a value
	 * that no longer maps to any constant.
	 */
	public static enum WHAT {
		READING,
		PLAYING,
		PLAYING_PODCAST
	}
	
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
	private Long id;
	@DatabaseField
	private String className;

	/**
	 * ENUM_STRING writes the constant's name, for example "PLAYING", instead of its ordinal, so
	 * reordering the constants keeps old rows readable.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	private WHAT what;

	public String getClassName() {
		return className;
	}
	public Long getCreated() {
		return created;
	}
	public Long getDayId() {
		return dayId;
	}
	public Long getId() {
		return id;
	}
	public Long getItemId() {
		return itemId;
	}
	public Long getProgress() {
		return progress;
	}
	public String getStatus() {
		return status;
	}
	public Long getTimeSpent() {
		return timeSpent;
	}
	public WHAT getWhat() {
		return what;
	}
	public void setClassName(String className) {
		this.className = className;
	}

	public void setCreated(Long created) {
		this.created = created;
	}

	public void setDayId(Long dayId) {
		this.dayId = dayId;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public void setProgress(Long progress) {
		this.progress = progress;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTimeSpent(Long timeSpent) {
		this.timeSpent = timeSpent;
	}
	public void setWhat(WHAT what) {
		this.what = what;
	}
	@DatabaseField
	private Long
	created;
	@DatabaseField
	private Long itemId;
	/**
	 * New entries start at day id 1 unless a caller sets another value.
	 */
	@DatabaseField
	private Long dayId = 1L;
	@DatabaseField
	private Long progress;
	/**
	 * Every new entry starts with status "open".
	 */
	@DatabaseField
	private String status = "open";
	
	@DatabaseField
	private Long
	timeSpent;


}
