/*
 * Signals an ASN.1 problem as a checked IOException; the cause is kept in its own field, so
 * getCause returns null unless given.
 */
package org.zaldeno.trdrivesample.util.bcastle.asn1;

import java.io.IOException;

public class ASN1Exception extends IOException {

    private Throwable cause;
    ASN1Exception(String message)
    {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    ASN1Exception(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }
}
