/*
 * Holds two strings fixed at construction, readable either as public final fields or through
 * matching getters.
 */
package org.zaldeno.hermes.json.model;

public class StringPair {
    public StringPair(String aFirst, String aSecond) {
        first = aFirst;
        second = aSecond;
    }

    public final String first;
    public final String second;

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
