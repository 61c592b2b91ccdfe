/*
 * An ORMLite table row holding one weekly review slot: whether it is active, a day index in the
 * persianDayIndex numbering and the minutes since midnight; it is Serializable and getEnDayIndex
 * converts the day to a second numbering.
 */
package org.zaldeno.anki;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class AnkiScheduleItem implements Serializable {

	/**
	 * The id is generated on insert, but allowGeneratedIdInsert also lets a row be inserted with
	 * an explicit id.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private Long id;
	
	@DatabaseField
	private Boolean active = true;
	
	@DatabaseField
	private Integer persianDayIndex;
	
	@DatabaseField
	private Integer minFromMidnight;

	public Boolean getActive() {
		return active;
	}

	/**
	 * Shifts by six and wraps past 7, e.g. 1 gives 7 and 2 gives 1; a null persianDayIndex throws
	 * on unboxing.
	 */
	public int getEnDayIndex(){
		int dayIndex = persianDayIndex + 6;
		return dayIndex > 7 ? dayIndex - 7 : dayIndex;
	}
	
	public Long getId() {
		return id;
	}

	public Integer getMinFromMidnight() {
		return minFromMidnight;
	}

	public Integer getPersianDayIndex() {
		return persianDayIndex;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMinFromMidnight(Integer minFromMidnight) {
		this.minFromMidnight = minFromMidnight;
	}

	public void setPersianDayIndex(Integer persianDayIndex) {
		this.persianDayIndex = persianDayIndex;
	}

	public AnkiScheduleItem() {
	}

	public AnkiScheduleItem(Integer persianDayIndex, Integer minFromMidnight) {
		this.minFromMidnight = minFromMidnight;
		this.persianDayIndex = persianDayIndex;
	}
	
	
}
