/*
 * Downloader backed by one Apache HttpClient shared by every instance, with a thread-safe
 * connection pool and one cookie store in a shared context, so cookies set by one request are sent
 * on later ones. openHttpConnection picks GET, which appends the parameters to the URL, or POST,
 * which sends them as a UTF-8 form body and can request a byte range to resume. The openers record
 * the status in errorCode or the exception text in errorMsg, and keep the request in a field so
 * abortRequest can cancel it.
 */
package net.melsafen.download;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SessionDownloader extends Downloader {

	private static HttpClient httpClient;
	private static CookieStore cookieStore = new BasicCookieStore();
	private static HttpContext localContext = new BasicHttpContext();

    /**
     * Set by each opener and read by abortRequest; it holds only this instance's latest request.
     */
    private HttpRequestBase requst;

    static {
		// The pool allows 30 connections per route and 60 in total; waiting for a pooled
		// connection, connecting and reading each time out after 30000 ms.
		HttpParams params = new BasicHttpParams();
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 60);
		ConnManagerParams.setTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// POST requests send "Expect: 100-continue" and wait for the server's reply before sending
		// the body.
		HttpProtocolParams.setUseExpectContinue(params, true);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager( params, schemeRegistry);
		httpClient  = new DefaultHttpClient(cm, params);
		// "http.cookie-store" is the context attribute HttpClient reads cookies from, which ties
		// cookieStore to every request executed with localContext.
		localContext.setAttribute("http.cookie-store", cookieStore);

	}

    /**
	 * @return sessionId
	 */
	public static String getSessionId() {
		// Returns the value of the first cookie named JSESSIONID, in any letter case, or null if
		// none has been received.
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if(cookie.getName().equalsIgnoreCase("jsessionid"))
				return cookie.getValue();
		}
		return null;
	}

    public SessionDownloader(Download aDownload, DownloadListener aDownloadListener) {
        super(aDownload, aDownloadListener);
    }

    protected void abortRequest() {
        requst.abort();
    }

    protected InputStream openHttpConnection(Download aDownload) {
		if (Download.Method.GET.equals(aDownload.method))
			return openHttpConnectionGET(aDownload);
		else
			return openHttpConnectionPOST(aDownload);
	}

	protected InputStream openHttpConnectionGET(Download aDownload) {

		try {
			// Prunes stale pooled connections before each request so a reused connection is less
			// likely to be closed already; failures here are ignored.
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
		} catch (Exception e) {
		}

        requst = new HttpGet(attachQueryString(aDownload));
		HttpResponse responce = null;

		try {
			responce = httpClient.execute(requst, localContext);
			int statusCode = responce.getStatusLine().getStatusCode();

			// Consuming the entity releases the connection to the pool. The exception thrown here
			// is caught below, which sets errorMsg from it and rethrows a new one, so a non-200
			// reply sets both errorCode and errorMsg.
			if (statusCode != HttpStatus.SC_OK) {
				responce.getEntity().consumeContent();
				aDownload.errorCode = statusCode;
				throw new RuntimeException("");
			}

			HttpEntity entity = responce.getEntity();
			// This is -1 when the server sends no length, which run treats as unknown.
			lenghtOfFile = entity.getContentLength();
			return entity.getContent();

		} catch (Exception e) {
			if (responce != null)
				try {
					responce.getEntity().consumeContent();
				} catch (Exception e1) {
				}

			aDownload.errorMsg = String.valueOf(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	protected InputStream openHttpConnectionPOST(Download aDownload) {
		
        try {
        	httpClient.getConnectionManager().closeExpiredConnections();
        	httpClient.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
        	
        } catch(Exception e) {}
        
		requst = new HttpPost(aDownload.url);
		
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		Map<String, String> paramsMap = aDownload.paramsMap;
		if (paramsMap != null)
			for (String param : (paramsMap.keySet())) {
				formparams.add(new BasicNameValuePair(param, aDownload.paramsMap.get(param)));
			}
		
		HttpResponse responce = null;
		
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "utf-8");
			((HttpPost)requst).setEntity(entity);

            // Example: beginRange 20480 sends "Range: bytes=20480-".
            if (aDownload.beginRange != -1)
                requst.setHeader("Range", String.format(Locale.US, "bytes=%d-", aDownload.beginRange));

			responce = httpClient.execute(requst, localContext);
			int statusCode = responce.getStatusLine().getStatusCode();
            HttpEntity responseEntity = responce.getEntity();
            if (statusCode == HttpStatus.SC_OK) {
                lenghtOfFile = responseEntity.getContentLength();
                return responseEntity.getContent();
            } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                // The total after "/" becomes the length. For example, "bytes 20480-99999/100000"
                // gives 100000, which matches run's total because that count starts at beginRange.
                String range = responce.getHeaders("Content-Range")[0].getValue();
                String totalSize = range.substring(range.lastIndexOf("/") + 1);
                lenghtOfFile = Long.parseLong(totalSize);

                return responseEntity.getContent();
            } else {
				responseEntity.consumeContent();
				aDownload.errorCode = statusCode;
				// Unlike GET, other statuses return null instead of throwing; run's read on it
				// then throws, and its outer catch reports DOWNLOAD_FAIL unless the run was
				// aborted.
				return null;
			}
			
		} catch (Exception e) {
			if (responce != null)
				try {
					responce.getEntity().consumeContent();
				} catch (Exception e1) {
				}

			aDownload.errorMsg = String.valueOf(e);
			throw new RuntimeException(e.getMessage());
		}
	}
}
