package org.zaldeno.trdrivesample.util.bcastle.crypto;

/**
 * Unchecked base for crypto errors. It carries a message only and never a cause.
 */
public class RuntimeCryptoException
    extends RuntimeException
{
    /**
     * base constructor.
     */
    public RuntimeCryptoException()
    {
    	super();
    }

    /**
     * create a RuntimeCryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public RuntimeCryptoException(
        String    message)
    {
        super(message);
    }
}
