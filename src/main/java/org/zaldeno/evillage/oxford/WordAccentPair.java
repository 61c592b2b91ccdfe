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
	 * Ignores case on both fields. A pair with a null word or accent equals nothing, not even
	 * itself.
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

	public WordAccentPair() {
	}
}
