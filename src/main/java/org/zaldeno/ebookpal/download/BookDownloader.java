/*
 * Downloads a file over HTTP into book.file, appending to any partial file, and passes the
 * BookDownload to the listener after each status change. run holds a partial wake lock and calls
 * openStream, which sends a GET or POST and reads the length headers into contentLength and
 * fullFileSize; openStream may also delete the partial file. run then copies the stream in 100 KB
 * chunks, checking the cancel and abort flags as it goes. Afterwards the file length is checked
 * against a size taken from the extra object; a mismatch deletes the file and may start a
 * background resync of a stale transcript. Failures map to an HTTP status parsed from the
 * exception message, which picks the toast and the silent report.
 */
package org.zaldeno.ebookpal.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.StringPair;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;

/**
 * Implements Runnable so startAsync can hand itself to a new Thread, while startInline calls run
 * on the caller's thread.
 */
public class BookDownloader implements Runnable{

	private DownloadListener2 listener;
	private BookDownload book;
	/**
	 * Set by the start methods and cleared in run's inner finally, so a second start call while a
	 * download is in progress does nothing.
	 */
	private volatile boolean running = false;
	/**
	 * Set by cancel from any thread; the copy loop checks it before each read and each write, and
	 * a cancelled run ends ABORTED rather than SUCCESS.
	 */
	private volatile boolean cancelled;
	private static int bufferSize = 100 * 1024;
	/**
	 * Set by openStream from the response length or the custom header, then raised by the existing
	 * file length when resuming, so progress is measured against the whole file.
	 */
	private long contentLength;
	
	/**
	 * Starts a background thread that resyncs one Transcript or VideoTranscript whose update
	 * timestamp is older than maxAgeMillis; any other type or null does nothing. With 30000, a
	 * transcript updated 45 seconds ago is resynced and one updated 10 seconds ago is not.
	 */
	private void forceUpdateIfStale(Object extra, long maxAgeMillis) {
		if (extra == null)
			return;
		
		if (extra != null && extra instanceof Transcript) {
			final Transcript t = (Transcript)extra;
			final Long id = t.getId();
			if (AppUtils.millisSince(t.getUpdateTimeStamp()) > maxAgeMillis) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppLogger.logInfo("Forcing update for transcript because of mismatch: " + t.getTitle());
						SyncClient.syncTranscripts(new Long[] {id});						
					}
				}).start();
			}
		} else if (extra != null && extra instanceof VideoTranscript) {			
			final VideoTranscript v = (VideoTranscript)extra;
			final Long id = v.getId();
			if (AppUtils.millisSince(v.getUpdateTimeStamp()) > maxAgeMillis) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppLogger.logInfo("Forcing update for video transcript because of mismatch: " + v.getTitle());
						SyncClient.syncVideoTranscripts(new Long[] {id});		
					}
				}).start();
			}
		}
	}
	
	// compares the stored transcript audio size with the server's full file size header
	private void refreshIfAudioSizeChanged() {
		// Any failure is reported and swallowed, so openStream goes on regardless.
		try {
			// fullFileSize stays -1 unless the myFullFileSize header parsed or resumes are off.
			if (fullFileSize > 0 && book != null && book.getExtra() != null) {
				if (book.getExtra() instanceof Transcript) {
					Transcript t = (Transcript)book.getExtra();
					Long expectedSize = t.getAudioSize();
					// A null stored size also counts as a change.
					if (expectedSize == null || !expectedSize.equals(fullFileSize)) {
						AppLogger.logInfo("transcript audioSize id different from server custom header, refreshing if old enough...");
						
						forceUpdateIfStale(t, 30000);
						if (book.file != null) {
							book.file.delete(); // so that we re-download
						}
					}
			 	}
			}		
		} catch (Throwable e) {
			e.printStackTrace();
			SyncClient.reportException(e);
		}
	}
	
	/**
	 * Nothing starts until startInline or startAsync is called.
	 */
	public BookDownloader(BookDownload book, DownloadListener2 listener) {
		this.book = book;
		this.listener = listener;
	}
	
	/**
	 * Blocks the caller until the download ends.
	 */
	public void startInline() {
		if (!running) {
			running = true;
			cancelled = false;
			run();
		}
	}
	
	public void startAsync() {
		if (!running) {
			running = true;
			cancelled = false;
			Thread t = new Thread(this);
			t.start();
		}
	}
		
	/**
	 * The server's total file size from the myFullFileSize header, set by openStream; -1 means
	 * unknown.
	 */
	long fullFileSize = -1;
	@Override
	public void run() {
    	PowerManager pm;
    	PowerManager.WakeLock wl = null;
    	
    	try {
	        pm = (PowerManager)App.me.getSystemService(Context.POWER_SERVICE);
    	 	// The tag is built from the URL hash. The lock is acquired only after the stream
    	 	// opens, and the outer finally releases it.
    	 	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dw" + book.getUrl().hashCode());

    		if (book.isAborted()) {
    			listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.ABORTED));
    			return;
    		}
    		listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.CONNECTING));
    		int httpStatus = 0;
    		
    		InputStream input = null;
    		OutputStream output = null;
    		try {
    			try {
	    			String url = book.getUrl();
	    			Boolean resumable = SyncClient.ConfigHolder.getConfig().getDownloadsResumable();
	    			// With resumes disabled, any partial file is removed first, so the check below
	    			// fails and no offset is added.
	    			if (!resumable) {
	    				if (book.file != null && book.file.exists())
	    					book.file.delete();
	    			}
	    			// The offset is joined with "&", so it extends an existing query string; for
	    			// example, a 5000-byte partial file adds &offset=5000.
	    			if (book.file != null && book.file.exists())
	    				url += "&offset=" + book.file.length();
	    			input = openStream(new URL(url));
	    			
	    			long total = 0;
	    			wl.acquire();
	    			// openStream may have deleted the file, so existence is tested again. With
	    			// 5000 bytes on disk and 20000 reported by the server, total starts at 5000
	    			// and contentLength becomes 25000.
	    			if (book.file != null && book.file.exists() && resumable) {
	    				total += book.file.length();
	    				contentLength += book.file.length();	
	    			}
	    			listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.STARTED).setDownloadId(contentLength));
	    			// Opened in append mode so new bytes follow the partial data; if the file was
	    			// deleted, a new one is created.
	    			output = new FileOutputStream(book.file, true);
	
	    			byte data[] = new byte[bufferSize];
	    			int count;
	    			while (!cancelled && !book.isAborted() && (count = input.read(data)) != -1) {
	    				Thread.yield();
	    				// Checked again after the read, so a cancel that arrives during the read
	    				// drops that chunk.
	    				if (!cancelled && !book.isAborted()) {
		    				total += count;
		    				try {
		    					output.write(data, 0, count);
		        				output.flush();
		    				} catch (IOException e) {
		    					showToast(R.string.disk_is_full);
		    					throw e;
		    				}
		    				// Percent of the whole file: a total of 12500 against a contentLength
		    				// of 25000 gives 50.
		    				listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.UPDATE).setProgress((int) (total * 100 / contentLength)));
	    				}
	    			}
	    			
	        		// Closed before the size check, so every byte is on disk when
	        		// book.file.length() is read.
	        		try {
	        			output.flush();
	        			output.close();
	        		} catch (Throwable ex) {
	        			ex.printStackTrace();
	        		}    			
	    			if (!cancelled && !book.isAborted()) {
	    				if (book.getExtra() != null) {
	    					Long expectedSize = null;
	    					if (book.getExtra() instanceof Transcript) {
	    						Transcript t = (Transcript)book.getExtra();
	    						expectedSize = t.getAudioSize();
	    					} else if (book.getExtra() instanceof VideoTranscript) {
	    						VideoTranscript t = (VideoTranscript)book.getExtra();
	    						expectedSize = t.getVideoSize();    								
	    					} else if (book.getExtra() instanceof DicServiceFacade.Dic) {
	    						DicServiceFacade.Dic d = (DicServiceFacade.Dic)book.getExtra();
	    						expectedSize = d.fileSizeBytes;
	    					}
	    					// The config may swap in the server's full size, but only when the
	    					// extra already gave a size and the header parsed.
	    					if (SyncClient.ConfigHolder.getConfig().getUseMyServerFullFileSize() && expectedSize != null && fullFileSize > 0) {
	    						expectedSize = fullFileSize;
	    						AppLogger.logInfo("audio size to validate taken from myFullFileSize server-field instead of transcript audio size: " + expectedSize);
	    					}
	    					// A String extra gets a size only from the header; without that
	    					// header, no check is made.
	    					if (book.getExtra() instanceof String) {
	    						if (fullFileSize > 0)
	    							expectedSize = fullFileSize;
	    					}    									
	    					// On a mismatch the file is deleted so the next attempt starts fresh,
	    					// and the throw leads into the FAILED handling below.
	    					if ((expectedSize != null && expectedSize != book.file.length())) {
	    						book.file.delete();
	    						showToast(R.string.downloaded_file_is_corrupt);
	    						forceUpdateIfStale(book.getExtra(), 30000);
	    						throw new Exception("Mismatching size, needs " + contentLength + " got " + expectedSize);
	    					}
	    				}
	    				listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.SUCCESS));
	    			} else {
	    				listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.ABORTED));
	    			}
    			} finally {
	    			// Runs on success, failure and abort alike, so the downloader can be started
	    			// again.
	    			if (input != null)
	    				input.close();
	    			running = false;
    			}
    		} catch (Exception error) {
    			// The output may still be open if the read or the write threw.
    			try {
    				if (output != null)
    					output.close();
    			} catch (Exception ignored) {
    			}
    			AppLogger.log("Unable to Download ", error);
    			if (error instanceof FileNotFoundException)
    				showToast(R.string.no_file_permission_or_io);
    			// Only a numeric message, as openStream throws for a non-200 status, sets httpStatus.
    			// Any other message leaves it at 0.
    			String message = error.getMessage();
    			try {
    				// a failed connection carries the HTTP status code as its message
    				httpStatus = Integer.parseInt(message);
    			} catch (Exception ignored) {
    			}
    			
				listener.onStatusChanged(book.setStatus(BookDownload.DownloadStatus.FAILED).setErrorCode(httpStatus));
				// A status of 0 shows no toast; a 404 also reports URLs that don't end in .mp3.
				switch (httpStatus) {
					case 0: break;
					case HttpURLConnection.HTTP_FORBIDDEN: showToast(R.string.http_error_403); break;
					case HttpURLConnection.HTTP_NOT_FOUND: showToast(R.string.http_error_404); {
						if (!book.getUrl().endsWith(".mp3"))
							SyncClient.reportSilently("Wrong audio file suffix: " + book.getUrl()); 
					} break;
					case 410: showToast(R.string.http_error_410_mine); break;
					case 411: showToast(R.string.http_error_411_mine); break;
					case HttpURLConnection.HTTP_UNAVAILABLE: 
					case HttpURLConnection.HTTP_INTERNAL_ERROR: showToast(R.string.http_error_500); break;					
				}
				// A silent report is sent only when there was a status and the book's stored error
				// code is not -1, 503, 504 or 505.
				if (httpStatus != 0) {
					if (book.getErrorCode() != -1 && book.getErrorCode() != HttpURLConnection.HTTP_UNAVAILABLE && book.getErrorCode() != HttpURLConnection.HTTP_GATEWAY_TIMEOUT && book.getErrorCode() != HttpURLConnection.HTTP_VERSION) {
						String errDescr = "File download failed: ";
						if (book.getExtra() != null) {
							if (book.getExtra() instanceof Transcript) {
								Transcript t = (Transcript)book.getExtra();
								errDescr = "File download failed: , transcript: " + t.getTitle() + " (" + t.getId() + ")";
							} else if (book.getExtra() instanceof VideoTranscript) {
								VideoTranscript t = (VideoTranscript)book.getExtra();
								errDescr = "File download failed: , video transcript: " + t.getTitle() + " (" + t.getId() + ")";
							}
						}
						SyncClient.reportSilently(errDescr + "<br/>extra info: " + book.getErrorCode() + "/" + book.getMessage() + ", for: " + book.getUrl());
					}
				}
			}
    	} finally {
    		// Also runs after the early ABORTED return; wl is null only if creating the wake lock
    		// failed.
    		try {
	    		if (wl != null)
	    			wl.release();
    		} catch (Throwable error) {
    			error.printStackTrace();
    		}
    	}

	}
	
	/**
	 * Posts to the main looper, since run may be on a background thread. App.me is checked again
	 * inside the posted task because it may change before the task runs.
	 */
	public static void showToast(final int res) {
		try {
			if (App.me == null)
				return;
			new Handler(Looper.getMainLooper()).post(new Runnable() {				
				@Override
				public void run() {
					try {
						if (App.me != null)
							Toast.makeText(App.me, res, Toast.LENGTH_LONG).show();
					} catch (Throwable error) {
						error.printStackTrace();
					}
				}
			});
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Only sets the flag; the copy loop sees it at its next check, and the download ends ABORTED
	 * with the partial file kept.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * Sends a POST with an audioNameX body when the config asks for it and the URL has an
	 * audioName parameter, and a GET otherwise. On 200 it sets the lengths, may delete the partial
	 * file and returns the stream. Any other status throws with the status digits as the message,
	 * which run parses into httpStatus.
	 */
	private InputStream openStream(URL url) throws IOException {
		List<StringPair> params = null;
		try {
			if (SyncClient.ConfigHolder.getConfig().getUsePostForAudio()) {
				Uri uri = Uri.parse(url.toURI().toString());		
				String val = uri.getQueryParameter("audioName");
				if (val != null) {
					List<StringPair> chunks = new ArrayList<StringPair>();
					params = chunks;
					chunks.add(new StringPair("audioNameX", val));
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setAllowUserInteraction(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(params == null ? "GET" : "POST");
        connection.setConnectTimeout(8*1000); // 8 sec 
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Accept-Encoding", "identity");
        Boolean resumable = SyncClient.ConfigHolder.getConfig().getDownloadsResumable();
        if (!resumable)
        	connection.setRequestProperty("Accept-Ranges", "none");
        
		if (params != null) {
	        // send the parameters in the body of a POST request
	        connection.setDoInput(true);
	        connection.setDoOutput(true);

	        OutputStream os = connection.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(SyncClient.buildQuery(params));
	        writer.flush();
	        writer.close();
	        os.close();       
		}
        
        // Starts the query
        connection.connect();
        int response = connection.getResponseCode();
        if(response == HttpURLConnection.HTTP_OK) {
        	// HttpURLConnection gives -1 when the length is unknown.
        	contentLength = connection.getContentLength();
        	if (contentLength == -1) {
        		SyncClient.reportSilently("Note: -1 got as httpConn.getContentLength(), BookDownloader for url " + url  +
        				  "\n<br> net: " + AppUtils.getNetworkOperatorName());	         		
        	}
        	long actual = -1;
         	try {
        		// actual holds myContentLength, or -1 when that header is absent or can't be
        		// parsed.
        		String val = connection.getHeaderField("myContentLength");
        		if (val != null) {
        			try {
        				actual = Long.parseLong(val);
        			} catch (Throwable t) {
        				t.printStackTrace();
        				actual = -1;
        			}
        		} else {
        			actual = -1;
        		}
        		if (actual == -1 && resumable) {
        		   SyncClient.reportSilently("NOTE: -1 got as myContentLength, BookDownloader for url " + url + " " + AppUtils.getNetworkOperatorName());
        		}
        		val = connection.getHeaderField("myFullFileSize");
        		if (val != null) {
        			try {
        				fullFileSize = Long.parseLong(val);
        			} catch (Throwable t) {
        				t.printStackTrace();
        			}
        		}
        	  } catch (Exception ex) {
	          	 ex.printStackTrace();
	      	  }
        	// Without resumes, both custom values are replaced by the standard length.
        	if (!resumable) {
        		actual = contentLength;
        		fullFileSize = actual;
        	}
        	// take the length from the server's custom header if it is unknown or the config asks for it
			if (contentLength == -1 || (SyncClient.ConfigHolder.getConfig().getUseMyServerContentLength() && actual >= 0)) {
				AppLogger.logInfo("switching content-length to server custom header fields: " + actual);
				// For example, a standard length of 20000 against a header of 19000 sends a
				// warning, and contentLength becomes 19000.
				if (contentLength != actual) {
					SyncClient.reportSilently("WARNING: mismatching content length for " + url + ", " + contentLength + " <> " + actual);
				}
				contentLength = actual;
        	}
        	refreshIfAudioSizeChanged();
        	
        	String acceptRanges = connection.getHeaderField("Accept-Ranges");
        	// When the server doesn't offer byte ranges, the partial file is deleted, and run then
        	// adds no existing length.
        	if (!resumable || acceptRanges == null || !acceptRanges.trim().equals("bytes")) {
        		if (book.file != null)
        			book.file.delete(); // delete the rest of the file if it doesn't support resume!
        	}
        	if (contentLength >= 0)
        		return connection.getInputStream();
        } else {
        	throw new ConnectException("" + response);
        }
		// Reached only on a 200 with a negative contentLength; the message isn't numeric, so
		// httpStatus stays 0.
		throw new ConnectException("content length violation code #" + response);
	}
}
