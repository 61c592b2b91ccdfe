/*
 * Callback that gets the BookDownload after each download status change.
 */
package org.zaldeno.ebookpal.download;

public interface DownloadListener2 {

	public void onStatusChanged(BookDownload info);

}
