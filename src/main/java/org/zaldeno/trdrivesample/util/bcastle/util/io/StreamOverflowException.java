/*
 * IOException carrying just a message, for stream overflow conditions.
 */
package org.zaldeno.trdrivesample.util.bcastle.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{
    public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
