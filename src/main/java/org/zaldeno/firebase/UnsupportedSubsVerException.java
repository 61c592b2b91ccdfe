/*
 * Checked exception with the four standard Exception constructors, carrying only a message and/or
 * a cause and adding no state of its own.
 */
package org.zaldeno.firebase;

public class UnsupportedSubsVerException extends Exception {
    public UnsupportedSubsVerException() {
    }

    public UnsupportedSubsVerException(String message) {
        super(message);
    }

    public UnsupportedSubsVerException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedSubsVerException(Throwable cause) {
        super(cause);
    }
}
