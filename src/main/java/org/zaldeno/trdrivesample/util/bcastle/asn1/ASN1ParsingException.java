/*
 * Reports ASN.1 parsing failures as an unchecked IllegalStateException; the cause sits in a
 * private field, so getCause returns null unless passed in.
 */
package org.zaldeno.trdrivesample.util.bcastle.asn1;

public class ASN1ParsingException extends IllegalStateException {

    private Throwable cause;

    public ASN1ParsingException(String msg)
    {
        super(msg);
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public ASN1ParsingException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }
}
