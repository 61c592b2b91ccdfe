package net.melsafen.ui;

/**
 * An id and the text shown for it in a selector (SystemUtils.getCalendars).
 */
public class SelectorItem {

	private Long id;
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
