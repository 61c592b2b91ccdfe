/*
 * String key-value store handed through rendering to each question cell.
 */
package org.zaldeno.grammar;

public interface GrammarStore {
	void setValue(String key, String state);
	String getValue(String key);
}
