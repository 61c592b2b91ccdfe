/*
 * Callbacks that receive either a finished file or an input stream.
 */
package org.zaldeno.evillage.social;

import java.io.File;
import java.io.InputStream;

public interface SocialFileListener {
    void onFileReady(File path);

    void onStreamReady(InputStream is);
}
