package org.zaldeno.ebookpal.dal.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recorded view of a content item; itemId is the item's class name followed by its id, e.g.
 * "Quiz42".
 */
@DatabaseTable
public class TempView {
	@DatabaseField(generatedId = true)
	private Long id;
	@DatabaseField(index = true)
	private String itemId;

	public Long getId() {
		return id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
}
