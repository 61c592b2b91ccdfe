package org.talroro.play;

import android.content.Intent;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

/**
 * When run, pauses playback and broadcasts "PlayUtil.triggered_stop", but only if its session id
 * still equals the playlist's current one; otherwise it just logs. A session id of -1 marks the
 * task as cancelled or spent.
 */
class SleepTimerTask implements Runnable {
	
	/**
	 * Package-private so PlayUtil can read it and move it to a new session.
	 */
	long sessionId = -1;
	
	public SleepTimerTask(long sessionId) {
		this.sessionId = sessionId;
	}
	
	public void invalidate() {
		sessionId = -1;
	}
	
	@Override
	public void run() {
		long currentSessionId = PlayListService.getInstance().getSessionId();
		if (sessionId == currentSessionId) {
			PlaybackService.requestPause(App.me);
			AppUtils.sendLocalBroadcast(App.me, new Intent("PlayUtil.triggered_stop"));
		} else {
			AppLogger.logInfo("cannot pause play service, session id has changed");
		}
		// Cleared after each run so the remaining-time queries in PlayUtil stop matching this
		// task.
		sessionId = -1;
	}

}
