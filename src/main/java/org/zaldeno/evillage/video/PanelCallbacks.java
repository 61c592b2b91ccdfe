package org.zaldeno.evillage.video;

/**
 * Callbacks for panel and speech coordination.
 */
public interface PanelCallbacks {
    void onPanelOpened();
    void onPanelClosed();
    void onSpeakStarted();
    void onSpeakStopped();
    void onLookupRequested();
    /**
     * Reports whether the video player is prepared.
     */
    boolean isPlayerPrepared();
    void onStartClicked();
}
