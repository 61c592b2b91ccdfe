/*
 * Holds the changing state of one download: its URL, id, progress, status, error code, an abort
 * flag and two opaque extras, plus a temp file chosen from the first extra. Setters return the
 * instance so calls can be chained. The download service creates one per request, keeps it in its
 * shared list, and both it and the worker it starts read and update the same object.
 */
package org.zaldeno.ebookpal.download;

import java.io.File;

import org.zaldeno.utils.FileStorage;

public class BookDownload {
    public File file;
    /**
     * Percent-style progress value; setProgress stores any negative input as -1.
     */
    private int progress = 0;
    /**
     * -1 means no id; both constructors overwrite it with the caller's id.
     */
    private long downloadId = -1;
    private String message = null;
    /**
     * -1 until setErrorCode is called; the service records 192 when installing the finished file
     * fails.
     */
    private int errorCode = -1;
    /**
     * Opaque payloads passed in with the start request; extra selects the temp file, and together
     * with extra2 it selects where the finished file is moved.
     */
    private Object extra;
    private Object extra2;
    private DownloadStatus status = DownloadStatus.QUEUED;
    /**
     * Changed only by abort(); the status is not touched here, so callers set ABORTED themselves.
     */
    private boolean aborted = false;
    private String url;

    public void abort() {
        aborted = true;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getExtra() {
        return extra;
    }

    public Object getExtra2() {
        return extra2;
    }

    public enum DownloadStatus {
        QUEUED,
        CONNECTING,
        STARTED,
        FAILED,
        SUCCESS,
        INSTALLING,
        ABORTED, UPDATE, INSTALLED
    }

    public long getDownloadId() {
        return downloadId;
    }

    public int getProgress() {
        return progress;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAborted() {
        return aborted;
    }

    public BookDownload setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public BookDownload setProgress(int progress) {
        this.progress = progress;
        // Example: setProgress(-7) stores -1, while 0 and larger values are stored as given with
        // no upper cap.
        if (this.progress < 0) {
            this.progress = -1;
        }
        return this;
    }

    public BookDownload setStatus(DownloadStatus status) {
        this.status = status;
        return this;
    }

    public BookDownload setDownloadId(long downloadId) {
        this.downloadId = downloadId;
        return this;
    }


    public BookDownload(String url, long downloadId, Object extra, Object extra2) {
        this.url = url;
        this.downloadId = downloadId;
        this.extra = extra;
        this.extra2 = extra2;

        // The temp file is derived from extra, and its parent directories are created at
        // construction, before any data is written; the mkdirs result is ignored.
        file = FileStorage.getTempFileFor(extra);
        file.getParentFile().mkdirs();

    }


    /**
     * Same as the main constructor with no second extra.
     */
    public BookDownload(String url, long downloadId, Object extra) {
        this(url, downloadId, extra, null);
    }

    public void release() {

    }
}
