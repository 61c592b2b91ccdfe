/*
 * Checked exception for cryptographic failures with an optional message and cause; only the
 * two-argument constructor sets the field getCause returns.
 */
package org.zaldeno.trdrivesample.util.bcastle.crypto;

public class CryptoException extends Exception {

    private Throwable cause;
    public CryptoException() {
        super();
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }
}
