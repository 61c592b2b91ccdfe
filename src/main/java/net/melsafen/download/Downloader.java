/*
 * Runs one Download on a new thread or on the caller's thread, copying the stream a subclass opens
 * into the download's output stream. It reports STARTED, then an UPDATE per chunk, then ABORT,
 * SUCCESS or FAIL. Subclasses supply openHttpConnection, which also sets lenghtOfFile, and
 * abortRequest. busy, sync and abort are volatile because cancel can be called from another thread
 * while run loops.
 */
package net.melsafen.download;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract  class Downloader  implements Runnable {
	protected DownloadListener downloadListener;
	/**
	 * Guards start and startSync against a second concurrent run and is cleared in run's finally
	 * block.
	 */
	volatile protected boolean busy = false;
	volatile protected boolean sync;
	volatile protected boolean abort;

	protected long lenghtOfFile;
	protected Download download;

	public Downloader(Download aDownload, DownloadListener aDownloadListener) {
        super();
        download = aDownload;
        downloadListener = aDownloadListener;
    }

    protected String attachQueryString(Download aDownload) {
		String url = aDownload.url;
		String qString = makeQueryString(aDownload);
		if (qString != null && qString.length() > 0) {
			if (url.contains("?"))
				url += "&" + qString;
			else
				url += "?" + qString;
		}
		return url;
	}

	/**
	 * Only sets a flag; run checks it before each read, so cancelling takes effect after the
	 * current read returns.
	 */
	public void cancel() {
		if(busy) {
			abort = true;
		}
	}

	/**
	 * Each pair ends with "&", so a non-empty result has a trailing "&"; an empty map gives "".
	 */
	protected String makeQueryString(Download aDownload) {
		StringBuilder queryString = new StringBuilder();
		for (String param : (aDownload.paramsMap.keySet())) {
			queryString.append(param).append("=").append(aDownload.paramsMap.get(param)).append("&");
		}
		return queryString.toString();
	}

    protected abstract void abortRequest();

    @Override
    public void run() {
        downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_STARTED.event));
        InputStream is = null;
        try {
            try {
                is = openHttpConnection(download);
                if (download.outputStream == null) {
                    download.outputStream = new ByteArrayOutputStream();
                }

                byte data[] = new byte[10240];
                // total starts at the resume offset so the percent covers the whole file, while
                // progress counts only this run's bytes for the bitrate. Example: length 200000,
                // offset 50000, then 50000 bytes read gives a total of 100000, which is 50%.
                long total = download.beginRange == -1 ? 0 : download.beginRange;
                long progress = 0;
                int count = 0;

                long startTimer = System.currentTimeMillis() / 1000;
                long now = 0;

                // One event object is reused and changed for every update, so a listener that
                // keeps it will see later values.
                DownloadEvent downloadEvent = new DownloadEvent(DownloadEvent.DOWNLOAD_UPDATE.event);
                while (!abort && (count = is.read(data)) != -1) {
                    Thread.yield();
                    if (Thread.currentThread().isInterrupted()) {
                        abort = true;
                        break;
                    }

                    total += count;
                    progress += count;
                    download.outputStream.write(data, 0, count);

                    // Adding 1 to the elapsed seconds avoids dividing by zero in the first second;
                    // 300000 bytes after 2 seconds gives 300000 / 3 = 100000 bytes per second.
                    now = System.currentTimeMillis() / 1000;
                    // bitrate is averaged over the whole download so far
                    downloadListener.downloadUpdated(download,
                            downloadEvent.update(lenghtOfFile > 0 ? (int) ((total * 100) / lenghtOfFile) : 0, progress / (now - startTimer + 1)));
                }

                if (abort) {
                    abortRequest();
                    downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_ABORT.event));
                } else {
                    try {
                        download.outputStream.flush();
                        download.outputStream.close();

                        // With a known length the run succeeds only if the byte count reached it
                        // exactly; a length of zero or less is treated as unknown, and then any
                        // clean end counts as success.
                        if (lenghtOfFile > 0) {
                            if (total == lenghtOfFile) {
                                downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_SUCCESS.event));
                            } else {
                                downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_FAIL.event));
                            }
                        } else {
                            downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_SUCCESS.event));
                        }

                    } catch (Exception e) {
                        Log.e("Downloader", "failed to close Connections or Error back from success", e);
                        downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_FAIL.event));
                    }
                }
            } finally {
                // Both streams are closed and busy is cleared even when opening or reading throws.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    //ignore
                }
                try {
                    if (download.outputStream != null) {
                        download.outputStream.close();
                    }
                } catch (IOException e) {
                    //ignore
                }
                busy = false;
            }
        } catch (Throwable e) {
            // Failures from opening the connection also land here. They report FAIL unless the run
            // was aborted, and an aborted synchronous run rethrows runtime exceptions to the
            // caller of startSync.
            Log.e("Downloader", "Unable to Download ", e);
            if (!abort) {
                downloadListener.downloadUpdated(download, new DownloadEvent(DownloadEvent.DOWNLOAD_FAIL.event));
            } else if (sync && e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        }
    }

	public void start() {
		if (!busy) {
			busy = true;
            abort = false;
			new Thread(this).start();
		}
	}

	/**
	 * Runs on the calling thread and returns when the download has ended.
	 */
	public void startSync() {
		if (!busy) {
			sync = true;
			busy = true;
            abort = false;
			run();
		}
	}

    protected abstract InputStream openHttpConnection(Download aDownload);
}
