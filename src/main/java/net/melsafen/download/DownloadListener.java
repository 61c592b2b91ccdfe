package net.melsafen.download;

/**
 * Told by a Downloader when its download starts, progresses, ends or fails.
 */
public interface DownloadListener {
    void downloadUpdated(Download download, DownloadEvent event);
}
