/*
 * Holds a word and accent pair whose equality and hash ignore letter case.
 */
package org.zaldeno.evillage.oxford;

public class WordAccentPair {

	private String word;
	private String accent;

	public WordAccentPair(String word, String accent) {
		super();
		this.word = word;
		this.accent = accent;
	}

	public String getAccent() {
		return accent;
	}

	public String getWord() {
		return word;
	}

	/**
	 * A pair with a null word or accent equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (word != null && accent != null) {
			if ((obj instanceof WordAccentPair) == false) {
				return false;
			}
			WordAccentPair other = (WordAccentPair) obj;
			result = word.equalsIgnoreCase(other.getWord()) && accent.equalsIgnoreCase(other.getAccent());
		}
		return result;
	}

	@Override
	public int hashCode() {
		return 31 * foldedHash(word) + foldedHash(accent);
	}

	/**
	 * Folds each code point upper then lower, matching equalsIgnoreCase, so equal pairs such as
	 * "Apple"/"GB" and "apple"/"gb" hash alike.
	 */
	private static int foldedHash(String s) {
		int h = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
				i += Character.charCount(cp);
			}
		}
		return h;
	}

	public WordAccentPair() {
	}
}
