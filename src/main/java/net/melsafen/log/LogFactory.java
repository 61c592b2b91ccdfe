/*
 * Holds one process-wide factory, set by init, that hands out Logger objects forwarding to
 * android.util.Log under a combined tag of the form appTag#tag. getInstance throws until init has
 * run. Calling init again replaces the factory, but Loggers already handed out keep the appTag
 * they were built with.
 */
package net.melsafen.log;

import android.util.Log;

public class LogFactory {

	private static LogFactory logFactory;

	/**
	 * @return the logFactory
	 */
	public static LogFactory getInstance() {
		// Fails fast instead of returning null, so init must run before any getInstance call.
		if (logFactory == null)
			throw new IllegalStateException("Initialize Factory First");
		return logFactory;
	}

	/**
	 * @param appTag
	 *            the application tag used as prefix of every log tag
	 */
	public static void init(String appTag) {
		// Not synchronized; a later call simply replaces the instance for subsequent getInstance
		// calls.
		LogFactory.logFactory = new LogFactory(appTag);
	}

	private String appTag;

	public LogFactory(String appTag) {
		this.appTag = appTag;
	}

	public Logger getLogger(String tag) {
		// Builds a new Logger on every call; nothing is cached per tag.
		return new Logger(appTag, tag);
	}

	public static class Logger {
		private String appTag;
		private String tag;

		public int d(String msg) {
			// The tag is rebuilt on each call, e.g. appTag "App" and tag "Net" log under
			// "App#Net". Each method returns whatever Log returns.
			return Log.d(appTag + "#" + tag, msg);
		}

		public int d(String msg, Throwable tr) {
			return Log.d(appTag + "#" + tag, msg, tr);
		}

		public int e(String msg) {
			return Log.e(appTag + "#" + tag, msg);
		}

		public int e(String msg, Throwable tr) {
			return Log.e(appTag + "#" + tag, msg, tr);
		}

		public String getStackTraceString(Throwable tr) {
			return Log.getStackTraceString(tr);
		}

		public int i(String msg) {
			return Log.i(appTag + "#" + tag, msg);
		}

		public int i(String msg, Throwable tr) {
			return Log.i(appTag + "#" + tag, msg, tr);
		}

		public int println(int priority, String msg) {
			return Log.println(priority, appTag + "#" + tag, msg);
		}

		public int v(String msg) {
			return Log.v(appTag + "#" + tag, msg);
		}

		public int v(String msg, Throwable tr) {
			return Log.v(appTag + "#" + tag, msg, tr);
		}

		public int w(String msg) {
			return Log.w(appTag + "#" + tag, msg);
		}

		public int w(String msg, Throwable tr) {
			return Log.w(appTag + "#" + tag, msg, tr);
		}

		public int w(Throwable tr) {
			return Log.w(appTag + "#" + tag, tr);
		}

		public int wtf(String msg) {
			return Log.wtf(appTag + "#" + tag, msg);
		}

		public int wtf(String msg, Throwable tr) {
			return Log.wtf(appTag + "#" + tag, msg, tr);
		}

		public int wtf(Throwable tr) {
			return Log.wtf(appTag + "#" + tag, tr);
		}

		/**
		 * Private, so Loggers can only be obtained through getLogger.
		 */
		private Logger(String appTag, String tag) {
			this.appTag = appTag;
			this.tag = tag;
		}

	}

}
