/*
 * Describes one HTTP request and collects its outcome: the target URL, the method (POST unless set
 * otherwise), the request parameters, the stream the body goes to, an optional resume offset, and
 * the error code and message a downloader fills in. equals and hashCode use only url, parameters
 * and method, so two requests with different output streams or offsets count as equal. After a run
 * that used the default in-memory stream, getData returns the received bytes.
 */
package net.melsafen.download;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Download {

	public enum Method { POST, GET };

	public Method method = Method.POST;
    
	public String url;
	public Map<String, String> paramsMap;

    public OutputStream outputStream;

    public int errorCode;
    public String errorMsg;
    /**
     * -1 means start from the beginning; any other value is the byte offset a downloader resumes
     * from and counts progress from.
     */
    public long beginRange = -1;

    public Download(String url) {
        super();
        this.url = url;
        this.paramsMap = new HashMap<String, String>();
    }

    public Download(String url, Method method) {
    	super();
    	this.url = url;
    	this.paramsMap = new HashMap<String, String>();
    	this.method = method;
    }

    /**
     * Keeps the given map itself, so later addParam calls also change the caller's map.
     */
    public Download(String url, Map<String, String> paramsMap) {
		super();
		this.url = url;
		this.paramsMap = paramsMap;
        this.method = Method.POST;
	}

    public Download(String url, Map<String, String> paramsMap, Method method) {
    	super();
    	this.url = url;
    	this.paramsMap = paramsMap;
    	this.method = method;
    }

    public void addParam(String key, String val) {
		paramsMap.put(key, val);
	}

    public boolean equals(Object obj) {
    	if(obj instanceof Download) {
    		Download other = (Download) obj;
    		return other.url.equals(url) && other.paramsMap.equals(paramsMap) && other.method.equals(method);
    	}

    	return false;
    }

    public int hashCode() {
    	int result = url == null ? 0 : url.hashCode();
    	result = 31 * result + (paramsMap == null ? 0 : paramsMap.hashCode());
    	result = 31 * result + (method == null ? 0 : method.hashCode());
    	return result;
    }

    /**
     * Returns null unless the output stream is a ByteArrayOutputStream, such as the one Downloader
     * creates when none was set.
     */
    public byte[] getData() {
        if (outputStream instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bos = (ByteArrayOutputStream) outputStream;
            return bos.toByteArray();
        }

        return null;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
