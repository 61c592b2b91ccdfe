/*
 * Sends each message to Android's Log under one static tag set by setTag: error level when a
 * throwable is given, info level otherwise.
 */
package org.zaldeno.ebookpal.util;

import android.util.Log;

public class AppLogger {
	private static String tag;
	
	public static void setTag(String newTag) {
		tag=newTag;
	}
	
	public static void logInfo(String message) {
		log(message, null);
	}

	public static void log(String message, Throwable throwable) {
		try {
			// Until setTag supplies a tag, the message itself is dropped and only a fixed line is
			// logged.
			if (tag!=null) {
				if (throwable!=null)
					Log.e(tag, message, throwable);
				else
					Log.i(tag, message);
			} else {
				Log.e("", "init x logger using init(label) first!");
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
