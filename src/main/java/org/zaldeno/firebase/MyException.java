package org.zaldeno.firebase;

/**
 * Wraps a caught failure with a note of where it happened, for the crash reports
 * (SyncClient.reportException).
 */
public class MyException extends Exception {

    public MyException(String message, Throwable cause) {
        super(message, cause);
    }
}
