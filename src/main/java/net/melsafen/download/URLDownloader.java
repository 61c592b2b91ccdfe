/*
 * Downloader built on HttpURLConnection that follows redirects. For GET it appends the parameters
 * to the URL, and for POST it writes them as the request body. A status other than 200 records the
 * code in errorCode, disconnects and throws, and I/O errors record their text in errorMsg.
 * abortRequest does nothing, so cancelling only stops run's read loop.
 */
package net.melsafen.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class URLDownloader extends Downloader {

    public URLDownloader(Download aDownload, DownloadListener aDownloadListener) {
        super(aDownload, aDownloadListener);
    }

    @Override
    protected void abortRequest() {
    }

    protected InputStream openHttpConnection(Download aDownload) {
		if (Download.Method.GET.equals(aDownload.method))
			return openHttpConnectionGET(aDownload);
		else
			return openHttpConnectionPOST(aDownload);
	}

	protected InputStream openHttpConnectionGET(Download aDownload) {

		try {

			URL url = new URL(attachQueryString(aDownload));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.connect();

			// getContentLength returns -1 when the length is unknown, and run then counts any
			// clean end as success.
			lenghtOfFile = connection.getContentLength();

			int responseCode = connection.getResponseCode();
			
			// A RuntimeException is not an IOException, so it passes the catch below and errorMsg
			// stays unset.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				aDownload.errorCode = responseCode;
				connection.disconnect();
				throw new RuntimeException("");
			}

			return connection.getInputStream();

		} catch (IOException e) {

			aDownload.errorMsg = String.valueOf(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	protected InputStream openHttpConnectionPOST(Download aDownload) {

		try {

			URL url = new URL(aDownload.url);
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// getOutputStream connects the connection, so the later connect() has no further
			// effect. The body is the same query string GET appends, trailing "&" included,
			// written in the platform's default charset.
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

			String queryString = makeQueryString(aDownload);
			out.write(queryString);
			out.flush();
			
			connection.connect();

			lenghtOfFile = connection.getContentLength();

			int responseCode = connection.getResponseCode();
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				aDownload.errorCode = responseCode;
				connection.disconnect();
				throw new RuntimeException("");
			}

			return connection.getInputStream();

		} catch (IOException e) {

			aDownload.errorMsg = String.valueOf(e);
			throw new RuntimeException(e.getMessage());
		}
	}

}
