/*
 * Receives upload progress as a percent with a status message.
 */
package org.zaldeno.evillage.social.helper;

public interface UploadProgressCallback {

    void onProgress(int percent, String message);
}
