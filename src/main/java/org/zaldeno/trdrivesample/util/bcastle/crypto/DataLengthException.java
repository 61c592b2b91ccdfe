package org.zaldeno.trdrivesample.util.bcastle.crypto;

/**
 * Subclass of RuntimeCryptoException, so a catch for that type also catches this one.
 */
public class DataLengthException 
    extends RuntimeCryptoException
{
    /**
     * base constructor.
     */
    public DataLengthException()
    {
    	super();
    }

    /**
     * create a DataLengthException with the given message.
     * 
     * @param message the message to be carried with the exception.
     */
    public DataLengthException( 
        String message)
    {
        super(message);
    }
}
