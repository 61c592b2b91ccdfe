/*
 * Serializable bean describing one promoted app by package name, icon name, title and description,
 * plus a display location index; the accessors read and overwrite the fields directly.
 */
package org.zaldeno.hermes.json.model;

import java.io.Serializable;

public class SonPromoteApp implements Serializable {
	
	private String packageName;
	private String iconName;
	private String title;
	private String description;
	/**
	 * Every new instance starts at 3 rather than null, and the setter may replace it with any
	 * value, including null.
	 */
	private Integer displayLocationIndex=3;
	
	public String getDescription() {
		return description;
	}
	public Integer getDisplayLocationIndex() {
		return displayLocationIndex;
	}
	public String getIconName() {
		return iconName;
	}
	public String getPackageName() {
		return packageName;
	}
	public String getTitle() {
		return title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setDisplayLocationIndex(Integer displayLocationIndex) {
		this.displayLocationIndex = displayLocationIndex;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
