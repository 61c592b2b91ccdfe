/*
 * Callbacks for the audio-pack download: one start, percent progress with a message, and a final
 * message.
 */
package org.zaldeno.evillage.oxford;

public interface OxfordDownloadListener {
    public void onStart();
    public void onProgress(int percent, String message);
    public void onFinished(String message);
}
