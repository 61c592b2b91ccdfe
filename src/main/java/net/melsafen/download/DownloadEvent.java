/*
 * Carries a download's state to a listener as an integer code plus an optional name, percent
 * complete and bitrate. The static constants act as codes that Downloader copies into fresh
 * instances, and the setters return the same object so calls can be chained.
 */
package net.melsafen.download;

import java.io.Serializable;

public class DownloadEvent implements Serializable, Cloneable {

	public static final DownloadEvent DOWNLOAD_STARTED = new DownloadEvent(0); 
	public static final DownloadEvent DOWNLOAD_SUCCESS = new DownloadEvent(1); 
	public static final DownloadEvent DOWNLOAD_FAIL = new DownloadEvent(2);
	public static final DownloadEvent DOWNLOAD_UPDATE = new DownloadEvent(3);
	public static final DownloadEvent DOWNLOAD_ABORT = new DownloadEvent(4);
	
	public int event;
    public String name;
    public int update;
    public long bitrate;

	public DownloadEvent(int event) {
		super();
		this.event = event;
	}
	
	/**
	 * Compares only the event code, so DOWNLOAD_SUCCESS.equals(e) tests whether e is a success
	 * event whatever its progress values.
	 */
	public boolean equals(Object obj) {
		return obj instanceof DownloadEvent && ((DownloadEvent) obj).event == this.event; 
	}

    public DownloadEvent setDownloadName(String name) {
        this.name = name;
        return this;
    }

    public DownloadEvent update(int percent) {
		update = percent;
		return this;
	}

    public DownloadEvent update(int percent, long bitrate) {
        this.update = percent;
        this.bitrate = bitrate;
        return this;
    }

}
