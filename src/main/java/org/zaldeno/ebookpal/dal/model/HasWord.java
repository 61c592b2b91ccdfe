/*
 * Lets callers read the word string from any implementing record alike.
 */
package org.zaldeno.ebookpal.dal.model;

public interface HasWord {
    String getWord();
}
