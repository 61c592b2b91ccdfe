/*
 * Plays one local audio file through a single MediaPlayer. prepare() builds and prepares the
 * player, playFrom() seeks and then either starts playback or, if already playing, pauses, and
 * stop() pauses and can release the player. While playing, one Timer drives a ProgressTask that
 * reports the position to the listener every 200 ms. If a time limit is given, the same Timer also
 * drives a LimitTask that pauses playback once the position passes the start plus the limit. Both
 * tasks read the shared player and prepared fields, and playFrom() throws unless prepare() has
 * succeeded.
 */
package org.zaldeno.evillage;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {

	interface PlaybackListener {
		public void onPlaybackStarted();

		public void onPositionChanged(long position);

		public void onPlaybackStopped();
	}

	MediaPlayer player;

	boolean prepared = false;

	private PlaybackListener listener;
	private Timer timer;
	private ProgressTask progressTask;
	private LimitTask limitTask;

	public AudioPlayer(PlaybackListener listener) {
		super();
		this.listener = listener;
	}

	/** @return true if it has been prepared AND is playing*/
	public boolean isPlaying() {
		return prepared && player != null && player.isPlaying();
	}

	/** @return true if the file has been prepared for playback*/
	public boolean prepare(Context context, File file) {
		// Cleared first, so a failed or skipped preparation leaves playFrom() refusing to run.
		prepared = false;
		try {
			if (file.exists()) {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end of the file the tasks stop and the listener is told, but the
						// player is kept, so it can be played again from any position.
						stop(false);
					}
				});

				player.setDataSource(file.getAbsolutePath());
				player.prepare();
				prepared = true;

				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();

			// A file that fails to prepare and is under 7000 bytes is deleted as too short; a
			// missing file returns false with no message.
			if (file.length() < 7000) {
				file.delete();
				Toast.makeText(context, "Too Short. Try recording again.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Error 0x1. Try recording again.", Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	public void playFrom(long position, Long maxTime) {
		if (!prepared || player == null) {
			throw new IllegalArgumentException("ab player not inited");
		}
		// Old tasks and the timer are cancelled on every call; a cancelled Timer cannot schedule
		// again, so both branches create a new one.
		if (progressTask != null) {
			progressTask.stopTask();
		}
		if (limitTask != null) {
			limitTask.stopTask();
		}
		if (timer != null) {
			timer.cancel();
		}

		// Calling this while playing acts as a toggle: it pauses at the new position, schedules no
		// tasks and reports a stop.
		if (player.isPlaying()) {
			player.pause();
			player.seekTo((int) position);

			timer = new Timer();

			if (listener != null) {
				listener.onPlaybackStopped();
			}
		} else {
			player.seekTo((int) position);

			timer = new Timer();

			if (maxTime != null) {
				// The limit is absolute: position 3000 with maxTime 2000 pauses once the position
				// passes 5000 ms, checked every 50 ms.
				limitTask = new LimitTask(position + maxTime);
				timer.schedule(limitTask, 50L, 50L);
			}

			progressTask = new ProgressTask();
			timer.schedule(progressTask, 10L, 200L);

			player.start();

			if (listener != null) {
				listener.onPlaybackStarted();
			}
		}
	}

	public void stop(boolean releasePlayer) {
		if (progressTask != null) {
			progressTask.stopTask();
		}
		if (limitTask != null) {
			limitTask.stopTask();
		}

		if (player != null && player.isPlaying()) {
			player.pause();
		}

		// Only a release clears prepared and the timer; a plain stop keeps the player for another
		// playFrom().
		if (releasePlayer) {
			prepared = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			try {
				if (player != null) {
					player.release();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			player = null;
		}

		if (listener != null) {
			listener.onPlaybackStopped();
		}
	}

	public int getPosition() {

		if (player != null) {
			int position = player.getCurrentPosition();
			// Negative positions from the player are reported as 0.
			if (position < 0) {
				position = 0;
			}
			return position;
		} else {
			return 0;
		}
	}

	class ProgressTask extends TimerTask {

		private boolean cancelled = false;

		public void stopTask() {
			cancelled = true;
			cancel();
		}

		@Override
		public void run() {
			// The flag makes any run that starts after stopTask() return without touching the
			// player.
			if (cancelled) {
				return;
			}

			if (player != null && prepared) {
				if (listener != null) {
					listener.onPositionChanged(player.getCurrentPosition());
				}
			} else {
				// The task ends itself once the player is released or unprepared.
				stopTask();
			}
		}
	}

	class LimitTask extends TimerTask {

		private boolean cancelled = false;
		private long limitMs;

		public LimitTask(long limitMs) {
			super();
			this.limitMs = limitMs;
		}

		public void stopTask() {
			cancelled = true;
			cancel();
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}

			if (player != null && player.isPlaying()) {
				try {
					// The comparison is strict, so playback continues while the position equals
					// the limit.
					if (getPosition() > limitMs) {
						player.pause();
						stopTask();
						if (listener != null) {
							listener.onPlaybackStopped();
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
