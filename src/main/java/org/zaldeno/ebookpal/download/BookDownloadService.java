/*
 * Android service that runs downloads on a pool of ten threads and tracks them in a static list
 * shared with callers. startDownload assigns an id and sends an intent; onStartCommand builds a
 * BookDownload, drops requests whose URL is still active, puts non-silent ones at the front of the
 * list and submits a BookDownloader to the pool. The worker reports back through onStatusChanged,
 * which forwards to registered listeners, broadcasts a queue-changed intent, installs the file on
 * success by moving it out of its temp location, and removes finished entries. The downloads and
 * listeners lists are static and guarded by synchronizing on the lists themselves.
 */
package org.zaldeno.ebookpal.download;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.service.CancelException;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class BookDownloadService extends Service implements DownloadListener2 {
    public BookDownloadService() {
    }

    /**
     * The action is built from the package name; a null context falls back to App.me, and if that
     * is also null a fixed action string is used.
     */
    public static String getQueueChangedAction(Context context) {
        if (context==null){
            context=App.me;
        }
        return context == null ? "org.zaldeno.evillageDownloadService.DOWNLODA_Q_CHANGED" : context.getPackageName() + "DownloadService.DOWNLODA_Q_CHANGED";
    }

    /**
     * Tracked downloads, newest non-silent request first; code that walks or changes it
     * synchronizes on the list.
     */
    public static ArrayList<BookDownload> downloads = new ArrayList<>();

    /**
     * Ids start at half of Integer.MAX_VALUE and are reset there by startDownload before they can
     * come within ten of the maximum.
     */
    private static int nextDownloadId = Integer.MAX_VALUE / 2;
    /**
     * At most ten downloads run at once; further submissions wait in the executor's queue.
     */
    private ExecutorService executor= Executors.newFixedThreadPool(10);
    /**
     * Receives every status change forwarded by onStatusChanged and cancelDownload; guarded by
     * synchronizing on this list.
     */
    static List<DownloadListener2> listeners = new ArrayList<>();
    public static void stopServiceIfIdle(Context context) {
        // Reads the size without taking the list lock; the service is stopped only when no entry
        // at all is tracked, finished or not.
        if (downloads.size() == 0)
            context.stopService(new Intent(context, BookDownloadService.class));
    }

    /**
     * Case-insensitive URL match that returns the first entry whatever its status, unlike
     * findActiveByUrl.
     */
    public static BookDownload findByUrl(String url) {
        synchronized (downloads) {
            for (BookDownload d : downloads) {
                if (d.getUrl().equalsIgnoreCase(url))
                    return d;
            }
            return null;
        }
    }

    /**
     * Called from cancelDownload while the downloads lock is held, so listeners run holding both
     * locks.
     */
    private static void notifyListeners(BookDownload d) {
        synchronized (listeners) {
            for (DownloadListener2 listener : listeners) {
                if (listener != null) {
                    listener.onStatusChanged(d);
                }
            }
        }
    }

    /**
     * Binding is not supported; work is started only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        AppLogger.logInfo("stopped download service.");

    }

    /**
     * A null intent returns at once; a request missing the URL or id is logged and handed to the
     * base class, and every other path returns START_NOT_STICKY, including after an exception is
     * logged.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i == null) {
            return START_NOT_STICKY;
        }
        try {
            /**    starting new download*/
            String urlToDownload = null;
            long downloadId = -1;
            if (i.hasExtra("URL_TO_DOWNLOAD"))
                urlToDownload = i.getExtras().getString("URL_TO_DOWNLOAD");
            if (i.hasExtra("DW_ID"))
                downloadId = (i.getExtras().getLong("DW_ID"));
            boolean silent = false;
            if (i.hasExtra("URL_SILENT")) {
                silent = i.getExtras().getBoolean("URL_SILENT");
            }
            if (urlToDownload == null || downloadId == -1) {
                AppLogger.logInfo("No download to start. ignored download request.");
                return super.onStartCommand(i, flags, startId);
            } else {
                // Building the BookDownload already creates its temp directory, even if the
                // duplicate check below then drops the request.
                final BookDownload download = new BookDownload(urlToDownload, downloadId, i.getExtras().get("PARAM_EXTRA"),
                        i.getExtras().get("PARAM_EXTRA2"));

                // A URL that is queued, running, updating, succeeded-but-not-installed or
                // installing is not started again.
                if (findActiveByUrl(download.getUrl()) != null) {
                    AppLogger.logInfo("-dw service skipped: "+download.getUrl());
                    return START_NOT_STICKY; //ignore the request
                }


                // Silent downloads are never added to the list, so they do not appear in the queue
                // and findActiveByUrl cannot detect them.
                if (!silent) {
                    synchronized (downloads) {
                        // Any remaining entry for this URL must be finished, since active ones
                        // were rejected above; it is replaced, and the loop breaks right after
                        // downloads.remove so the iterator is not used after the list changed.
                        Iterator<BookDownload> iter = downloads.iterator();
                        while (iter.hasNext()) {
                            BookDownload b = iter.next();
                            if (b.getUrl().equalsIgnoreCase(download.getUrl())) {
                                downloads.remove(b);
                                break;
                            }
                        }
                        downloads.add(0, download);
                    }
                }

                // The service passes itself as listener, so the worker's status changes arrive in
                // onStatusChanged.
                final BookDownloader downloader= new BookDownloader(download, this);

                // Announces the changed queue before the download begins.
                Intent broadcast = new Intent(getQueueChangedAction(getAppContext()));
                sendBroadcast(broadcast);
                // startInline runs on a pool thread so the service's main thread is not blocked.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        downloader.startInline();
                    }
                });
            }
        } catch (Exception e) {
            CrashLogger.logCrash(e);
            AppLogger.log("failed to start service ", e);
        }
        return START_NOT_STICKY;
    }

    /**
     * Class-level synchronization keeps two callers from taking the same id. Returns false when
     * the URL is already active. Example: the first id is 1073741823, the next 1073741824; after
     * id 2147483637 is handed out the counter exceeds 2147483637 and resets to 1073741823.
     */
    public static synchronized boolean startDownload(
            Context context, String urlToDownload, boolean silent, Serializable extra, Serializable extra2) {

        if (findActiveByUrl(urlToDownload) != null) {
            return false;
        }
        Intent intent = new Intent(context, BookDownloadService.class);
        Long dwId = (long) (nextDownloadId++);
        if (nextDownloadId > Integer.MAX_VALUE - 10) {
            nextDownloadId = Integer.MAX_VALUE / 2;
        }
        intent.putExtra("URL_TO_DOWNLOAD", urlToDownload);
        intent.putExtra("DW_ID", dwId);
        intent.putExtra("URL_SILENT", silent);
        // Extras are added only when non-null, so absent ones arrive as null in onStartCommand.
        if (extra != null) {
            intent.putExtra("PARAM_EXTRA", extra);
        }
        if (extra2 != null) {
            intent.putExtra("PARAM_EXTRA2", extra2);
        }
        context.startService(intent);
        return true;
    }

    /**
     * For each entry with a matching URL: ABORTED, FAILED and INSTALLED entries are removed;
     * CONNECTING, STARTED, UPDATE and QUEUED entries are flagged aborted, set to ABORTED and
     * announced by local broadcast and to listeners but stay in the list; INSTALLING and SUCCESS
     * entries are left alone.
     */
    public static void cancelDownload(String urlToCancelDownload) {
        if (urlToCancelDownload == null) {
            return;
        }
        synchronized (downloads) {
            Iterator<BookDownload> iter = downloads.iterator();
            while (iter.hasNext()) {
                BookDownload d = iter.next();
                if (d.getUrl().equalsIgnoreCase(urlToCancelDownload)) {
                    if (d.getStatus().equals(BookDownload.DownloadStatus.ABORTED) || d.getStatus().equals(BookDownload.DownloadStatus.FAILED)
                            || d.getStatus().equals(BookDownload.DownloadStatus.INSTALLED)) {
                        // iter.remove keeps the loop valid while it goes on to further matching
                        // entries.
                        iter.remove();
                    } else if (d.getStatus().equals(BookDownload.DownloadStatus.CONNECTING)
                            || d.getStatus().equals(BookDownload.DownloadStatus.STARTED)||
                            d.getStatus().equals(BookDownload.DownloadStatus.UPDATE)) {
                        // After this the entry no longer counts as active, so findActiveByUrl lets
                        // the same URL be started again.
                        d.abort();
                        d.setStatus(BookDownload.DownloadStatus.ABORTED);
                        Intent broadcast = new Intent(getQueueChangedAction(getAppContext()));
                        broadcast.putExtra("url",d.getUrl());//in order to identify book or library download
                        broadcast.putExtra("status", d.getStatus().toString());
                        AppUtils.sendLocalBroadcast(getAppContext(), broadcast);
                        notifyListeners(d);
                    } else if (d.getStatus().equals(BookDownload.DownloadStatus.INSTALLING)) {
                        // an installation in progress is not cancelled
                    } else if (d.getStatus().equals(BookDownload.DownloadStatus.QUEUED)) {
                        d.abort();
                        d.setStatus(BookDownload.DownloadStatus.ABORTED);
                        Intent broadcast = new Intent(getQueueChangedAction(getAppContext()));
                        broadcast.putExtra("url",d.getUrl());//in order to identify book or library download
                        broadcast.putExtra("status", d.getStatus().toString());
                        AppUtils.sendLocalBroadcast(getAppContext(), broadcast);
                        notifyListeners(d);
                    }
                }
            }
        }
    }

    /**
     * BookDownload does not override equals, so this removes the exact instance passed in.
     */
    public static void removeDownload(BookDownload d) {
        synchronized (downloads) {
            downloads.remove(d);
        }
    }

    /**
     * Same as the five-argument startDownload with no second extra.
     */
    @Deprecated
    public static synchronized boolean startDownload(Context context, String urlToDownload, boolean silent, Serializable extra) {

        return startDownload(context, urlToDownload, silent, extra, null);
    }

    /**
     * Active means any status other than INSTALLED, FAILED or ABORTED; the first such entry with a
     * case-insensitive URL match is returned.
     */
    public static BookDownload findActiveByUrl(String urlToDownload) {
        synchronized (downloads) {
            for (BookDownload d : downloads) {
                if (d.getUrl().equalsIgnoreCase(urlToDownload) && !d.getStatus().equals(BookDownload.DownloadStatus.INSTALLED)
                        && !d.getStatus().equals(BookDownload.DownloadStatus.FAILED) && !d.getStatus().equals(BookDownload.DownloadStatus.ABORTED)) {
                    return d;
                }
            }
            return null;
        }
    }

    // time of the last progress broadcast
    long lastProgressTime = 0;

    @Override
    public void onStatusChanged(BookDownload d) {
        synchronized (listeners) {
            for (DownloadListener2 listener : listeners) {
                if (listener != null) {
                    listener.onStatusChanged(d);
                }
            }
        }
        BookDownload.DownloadStatus status = d.getStatus();
        Intent broadcast = new Intent(getQueueChangedAction(getAppContext()));
        broadcast.putExtra("url",d.getUrl());//in order to identify book or library download
        broadcast.putExtra("status", d.getStatus().toString());
        switch (status) {
            case CONNECTING:
            case STARTED:
                broadcast.putExtra("progress", 0);
                sendBroadcast(broadcast);
                break;
            case UPDATE: {
                // Progress is broadcast when above 95 or more than 900 ms after the last one; e.g.
                // updates at 0, 400 and 1000 ms send the first and third only. The timestamp is
                // shared by all downloads of this service instance.
                if (d.getProgress() > 95 || Math.abs(System.currentTimeMillis() - lastProgressTime) > 900) // cant send too frequently
                {
                    lastProgressTime = System.currentTimeMillis();
                    broadcast.putExtra("progress", d.getProgress());
                    sendBroadcast(broadcast);
                }
                break;
            }
            // The file is installed on the caller's thread right after the SUCCESS broadcast.
            case SUCCESS: {
                broadcast.putExtra("progress", 0);
                sendBroadcast(broadcast);
                try {
                    boolean ok = installDownload(d);
                    if (ok) {
                        d.setStatus(BookDownload.DownloadStatus.INSTALLED);
                        broadcast.putExtra("status", BookDownload.DownloadStatus.INSTALLED.name());

                    } else {
                        broadcast.putExtra("status", BookDownload.DownloadStatus.FAILED.name());
                        d.setStatus(BookDownload.DownloadStatus.FAILED);
                        // On failure the temp file is deleted so no partial file is left.
                        d.setErrorCode(192);
                        d.file.delete();
                    }
                    // Re-entering with INSTALLED or FAILED broadcasts the final state and removes
                    // the entry from the list.
                    onStatusChanged(d);
                } catch (CancelException e) {
                    d.setStatus(BookDownload.DownloadStatus.ABORTED);
                    broadcast.putExtra("status", BookDownload.DownloadStatus.ABORTED.name());

                } finally {
                    // Runs whether installing succeeded, failed or was cancelled.
                    d.release();
                }
                break;
            }
            case INSTALLED: {
                sendBroadcast(broadcast);
                removeDownload(d);
                break;
            }
            case ABORTED: {
                sendBroadcast(broadcast);
                d.release();
                removeDownload(d);
                break;
            }
            // Failure broadcasts also carry the error code.
            case FAILED: {
                broadcast.putExtra("status", d.getStatus().toString());
                broadcast.putExtra("errorCode", d.getErrorCode());

                sendBroadcast(broadcast);
                d.release();
                removeDownload(d);
                break;
            }

        }
    }

    /**
     * Marks the entry INSTALLING at progress 0, then moves the temp file: a DicServiceFacade.Dic
     * extra goes into FileStorage.getOxfordDir(), anything else to the path derived from both
     * extras. Any exception is logged and yields false; the status stays INSTALLING, leaving the
     * caller to set the final one.
     */
    public static boolean installDownload(BookDownload d) {
        d.setStatus(BookDownload.DownloadStatus.INSTALLING);
        d.setProgress(0);
        try {
            if (d.getExtra() instanceof DicServiceFacade.Dic) {
                FileStorage.moveFile(d.file, FileStorage.getOxfordDir());
            } else {

                FileStorage.moveFileSafely(d.file, FileStorage.getFileFor(d.getExtra(), d.getExtra2()));

            }
        } catch (Exception e) {
            AppLogger.logInfo("copy failed");
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Synchronizes on the list while removing.
     */
    public static void removeListener(DownloadListener2 listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * May return null; getQueueChangedAction copes with that.
     */
    private static Context getAppContext() {
        return App.me;
    }

    public static void addListener(DownloadListener2 listener) {
        // Null and already registered listeners are ignored; the contains check runs before the
        // lock is taken.
        if(listener!=null&&!listeners.contains(listener))
        {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }
}
