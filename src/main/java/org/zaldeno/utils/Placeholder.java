/*
 * reset does nothing, and reject always throws NullPointerException.
 */
package org.zaldeno.utils;

public class Placeholder {

    public void reset() {
    }

    public void reject(String creationDate) {
        throw null;
    }
}
