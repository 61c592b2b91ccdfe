/*
 * Holds one parsed block of grammar content: its class, inline style, image source, spacer height,
 * alignment, direction, styled text, nested child items and the element's raw attributes. A parser
 * fills it through setters, and a renderer reads it back to choose and fill a layout.
 */
package org.zaldeno.grammar;

import android.text.SpannableString;

import java.util.List;

import org.jsoup.nodes.Attributes;

public class GrammarItem {
	private String className, src, style;
	private Integer spacerHeight, gravity;
	private Attributes attributes;
	public void setWidthRatio(Float ratio) {

	}

	public void setStyle(String style) {
		this.style = style;
	}

	private SpannableString text;
	private Boolean rtl = false;

	public void setRtl(Boolean rtl) {
		this.rtl = rtl;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getClassName() {
		return className;
	}

	public Integer getSpacerHeight() {
		return spacerHeight;
	}

	public String getSrc() {
		return src;
	}

	public Boolean isRtl() {
		return rtl;
	}

	public SpannableString getText() {
		return text;
	}

	public String getStyle() {
		return style;
	}

	public Integer getGravity() {
		return gravity;
	}

	/**
	 * True for a spacer or an image, or for non-blank text when there are no children. An item
	 * with children, or with only blank text, gives false, and renderItems then builds a container
	 * view for it.
	 */
	public boolean hasContent() {
		return getSpacerHeight() != null || getSrc() != null || (text != null && text.toString().trim().length() > 0 && (children == null || children.size() == 0));
	}

	private List<GrammarItem> children;
	private boolean clickable = false;

	public List<GrammarItem> getChildren() {
		return children;
	}

	public void setGravity(Integer gravity) {
		this.gravity = gravity;
	}

	public void setChildren(List<GrammarItem> children) {
		this.children = children;
	}

	public void setSpacerHeight(Integer spacerHeight) {
		this.spacerHeight = spacerHeight;
	}

	public void setText(SpannableString ss) {
		this.text = ss;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;

	}

	public void setAttributes(Attributes attributes) {
		this.attributes= attributes;
	}

	/**
	 * Returns null when no attributes were set or when the lookup throws; the exception is
	 * printed, not rethrown.
	 */
	public String getAttribute(String name) {
		try {
			if (attributes != null)
				return attributes.get(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
