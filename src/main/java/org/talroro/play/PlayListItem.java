/*
 * Represents one playlist entry: a file path, an optional transcript kept in data, and a selected
 * flag that PlayListService sets. getTitle uses the transcript's title when data holds a
 * Transcript and otherwise falls back to the file name.
 */
package org.talroro.play;

import java.io.File;

import org.zaldeno.hermes.json.model.Transcript;

public class PlayListItem {
	private String path;
	private boolean selected;
	/**
	 * Holds the Transcript given to the constructor. getTitle reads it only when it is a
	 * Transcript.
	 */
	public Object data;
	
	public PlayListItem (String path, Transcript transcript) {
		this.path = path;
		this.data = transcript;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public String getTitle() {
		if (data != null && data instanceof Transcript) {
			return ((Transcript)data).getTitle();
		} else {
			// Takes the last path segment, so "/music/a/b.mp3" gives "b.mp3"; the path must not be
			// null, because File rejects a null path.
			return new File(getPath()).getName();
		}
		
	}

	public boolean isSelected() {
		return this.selected;
	}
	
	@Override
	public String toString() {
		return "path: " + path;
	}

	public String getPath() {
		return path;
	}

	public void setFirst(boolean first) {
	}
	public void setLast(boolean last) {
	}

}
