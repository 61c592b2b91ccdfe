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
     * Reports whether a translation panel is currently on screen.
     */
    boolean isPanelShowing();
    void onPanelReset();
}
