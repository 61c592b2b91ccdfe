/*
 * A serializable record of one word's pronunciation in one accent, holding two audio strings, two
 * phonetic strings and an integer ver as public fields with plain getters and setters.
 */
package org.zaldeno.evillage.oxford;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding or renaming
 * fields makes earlier serialized instances unreadable.
 */
public class SonOxfordPronounce implements Serializable {
	public String word;
	public String accent;
	public String audio;
	public String audio2;
	public String phonetic;
	public String phonetic2;
	public int ver;
	
	
	public String getAccent() {
		return accent;
	}
	public String getAudio() {
		return audio;
	}
	public String getAudio2() {
		return audio2;
	}
	public String getPhonetic() {
		return phonetic;
	}
	public String getPhonetic2() {
		return phonetic2;
	}
	public int getVer() {
		return ver;
	}
	public String getWord() {
		return word;
	}
	public void setAccent(String accent) {
		this.accent = accent;
	}
	public void setAudio(String audio) {
		this.audio = audio;
	}
	public void setAudio2(String audio2) {
		this.audio2 = audio2;
	}
	public void setPhonetic(String phonetic) {
		this.phonetic = phonetic;
	}
	public void setPhonetic2(String phonetic2) {
		this.phonetic2 = phonetic2;
	}
	public void setVer(int ver) {
		this.ver = ver;
	}
	public void setWord(String word) {
		this.word = word;
	}
	
}
