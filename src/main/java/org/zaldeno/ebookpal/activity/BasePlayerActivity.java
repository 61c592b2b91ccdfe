/*
 * Shared player controls for activities that play audio through PlaybackService: a seek bar with
 * elapsed and total time, seek-back and seek-forward buttons, play/pause, a loop toggle, a
 * settings button, and a button that slides a middle panel open and shut. A subclass calls
 * setupSeekBar to find the views and create the receivers. onResume registers the receivers and
 * refreshes the display, and onPause unregisters them. Each broadcast leads to updateUi or a
 * subclass hook, which reads position and duration straight from PlaybackService. The slide
 * animation runs on a background thread that posts layout steps to the UI thread until a shared
 * done flag is set.
 */
package org.zaldeno.ebookpal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.talroro.play.PlayListService;
import org.talroro.play.PlayUtil;
import org.talroro.play.PlaybackService;

/**
 * base class for player activities
 *
 */
public abstract class BasePlayerActivity extends AppBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Panel that widens as the open-player button slides right. Its width is 0 when collapsed.
	 */
	ViewGroup playerMiddle;
	ImageButton openPlayerButton;
	/**
	 * PlayerToggleListener clears this flag and the final animation step sets it again. While it
	 * is false, toggle clicks are ignored and the background loop keeps posting steps.
	 */
	boolean animationDone = true;
	/**
	 * True while the panel is collapsed and the button shows the next-item icon, so the next
	 * toggle expands it.
	 */
	boolean atNextPosition = true;
	/**
	 * Signed pixel change per frame: positive while expanding, negative while collapsing.
	 * animMargin holds the button's current left margin during a run.
	 */
	int animStep;
	int animMargin;
	/**
	 * Since step = width * frameDelayMs / animDurationMs, a full sweep takes width / step = 150 / 4 =
	 * 37.5 frames of 4 ms, about 150 ms for any screen width.
	 */
	long animDurationMs = 150;
	long frameDelayMs = 4;
	
	// elements
	protected SeekBar seekBar;
	private TextView durationText;
	private TextView elapsedText;
	private ImageButton prevButton;
	ImageButton playPauseButton;
	private ImageButton nextButton;
	private ImageButton loopButton;
	private ImageButton settingsButton;
	
	// receivers
	private StateReceiver stateReceiver;
	private ServiceReceiver serviceReceiver;
	private PauseReceiver pauseReceiver;
	private StopReceiver stopReceiver;
	private PlayListReceiver playListReceiver;

	/**
	 * Records whether the play/pause button shows the pause icon. It is compared with
	 * PlaybackService.isPlaying so the icon is swapped only when the state changes. It starts
	 * false, so the first updateUi during playback switches to the pause icon.
	 */
	private boolean isPlaying;

	public BasePlayerActivity() {
		Executors.newFixedThreadPool(1);
		new Handler();
	}
	
	/**
	 * Finds each control in the current content view, so it needs a layout holding these ids to be
	 * set already. Both time labels start at 00:00.
	 */
	private void initViews()
	{
		seekBar = (SeekBar) findViewById(R.id.seekPlay);
		elapsedText = (TextView) findViewById(R.id.textTimeStringLeft);
		durationText = (TextView) findViewById(R.id.textTimeStringRight);
		elapsedText.setText("00:00");
		durationText.setText("00:00");
		
		prevButton = (ImageButton) findViewById(R.id.btnPrev);
		prevButton.setOnClickListener(this);
		
		settingsButton = (ImageButton) findViewById(R.id.btnPlayerSettings);
		settingsButton.setOnClickListener(this);
		
		loopButton = (ImageButton) findViewById(R.id.btnToggleLoop);
		loopButton.setOnClickListener(this);
		
		playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
		playPauseButton.setOnClickListener(this);
		
		openPlayerButton = (ImageButton) findViewById(R.id.btnOpenPlayer);
		playerMiddle = (ViewGroup) findViewById(R.id.middleOfPlayer);
		
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// listeners
		openPlayerButton.setOnClickListener(new PlayerToggleListener(this));
	}

	private void updateLoopIcon() {
		if (UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING"))
			loopButton.setImageResource(R.drawable.ic_repeat_one_white);
		else
			loopButton.setImageResource(R.drawable.ic_loop_off_white);
	}

	/**
	 * Each receiver is created in setupSeekBar, so that method has to run before the first
	 * onResume.
	 */
	private void registerReceivers()
	{
		AppUtils.registerLocalReceiver(this, stateReceiver, new IntentFilter(PlaybackService.startAction));
		AppUtils.registerLocalReceiver(this, serviceReceiver, new IntentFilter(PlaybackService.updateAction));
		AppUtils.registerLocalReceiver(this, pauseReceiver, new IntentFilter(PlaybackService.pauseAction));
		AppUtils.registerLocalReceiver(this, stopReceiver, new IntentFilter(PlaybackService.stopAction));
		AppUtils.registerLocalReceiver(this, playListReceiver, new IntentFilter(PlayListService.ACTION_CURRENT_POSITION_CHANGED));
	}
	
	private void unregisterReceivers()
	{
		AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[] {stateReceiver, serviceReceiver, pauseReceiver, stopReceiver, playListReceiver});
	}
	
	/**
	 * return layout to original position
	 */
	@SuppressWarnings("deprecation")
	protected void resetButtonLayout() {
		final RelativeLayout.LayoutParams playerMiddleParams = (RelativeLayout.LayoutParams) playerMiddle.getLayoutParams();
		final RelativeLayout.LayoutParams openPlayerButtonParams = (RelativeLayout.LayoutParams) openPlayerButton.getLayoutParams();
		// reset to AT first position
		openPlayerButtonParams.leftMargin = AppUtils.dpToPx(35);
		playerMiddleParams.width = 0;
		openPlayerButton.requestLayout();
		playerMiddle.requestLayout();
		atNextPosition = true;
		openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
	}

	/**
	 * onBeforeStop and the stop request happen only while something is playing. After that, the
	 * play list is always replaced with an empty one, then the service is shut down and the
	 * activity finishes.
	 */
	public void stopAndExit() {
		PlayUtil.cancelStop();
		if (PlaybackService.isPlaying()) {
			onBeforeStop();
			PlaybackService.requestStop(this);
		}
		PlayListService.getInstance().setPlayList(null, new ArrayList(), PlayListService.PlayListMode.list_podcast);
		PlaybackService.shutdownService(this);
		finish();
	}

	/**
	 * A subclass must call this before onResume. It finds the views and creates the five receivers
	 * that onResume registers. Without it, updateLoopIcon in onResume would hit a null loopButton.
	 */
	protected void setupSeekBar() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initViews();
		
		// update seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		
		serviceReceiver = new ServiceReceiver();
		stateReceiver = new StateReceiver();
		pauseReceiver = new PauseReceiver();
		stopReceiver = new StopReceiver();
		playListReceiver = new PlayListReceiver();
	}

	public void onPlaybackPaused() {
		updateUi();
	}

	public void onPlaybackStopped() {
		updateUi();
	}

	/**
	 * updates the UI which needs to be updated all the time, ie, with new playing position of the audio.
	 */
	protected void updateUi() {
		try {

			// The service reports milliseconds and the display uses whole seconds. For example,
			// 125400 ms becomes 125, which is shown as 02:05.
			int currentPos = PlaybackService.getCurrentPosition() / 1000;
			int duration = PlaybackService.getDuration() / 1000;
			// A stopped track whose position equals its duration has played to the end, so it is
			// shown at the start.
			if (!PlaybackService.isPlaying() && PlaybackService.getDuration() == PlaybackService.getPosition())
				currentPos = 0;
			// With a zero or unknown duration, the labels and the seek bar keep their previous
			// values. The bar's max and progress are both in seconds.
			if (duration > 0) {
				elapsedText.setText(formatTime(currentPos));
				durationText.setText(formatTime(duration));
			}

			if (duration > 0) {
				seekBar.setMax(duration);
				seekBar.setProgress(currentPos);
			}

			if (PlaybackService.isPlaying() && !isPlaying) {
				playPauseButton.setImageResource(R.drawable.ic_pause_white);
				isPlaying = true;
			} else {
				if (!PlaybackService.isPlaying() && isPlaying) {
					playPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
					isPlaying = false;
				}

				// This runs whenever the pause-icon branch does not fire, which includes ongoing
				// playback. Any position equal to the duration, including 0 == 0, resets the bar
				// and the elapsed label.
				if (currentPos == duration) {
					seekBar.setProgress(0);
					elapsedText.setText("00:00");
				}
			}

			// With no current item, every time display is zeroed, overriding the values set above.
			if (PlayListService.getInstance().getCurrentItem() == null) {
				elapsedText.setText("00:00");
				durationText.setText("00:00");
				seekBar.setProgress(0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		PlaybackService.getPosition();
		// Prev and next seek by the p35 preference in seconds, converted to milliseconds. These
		// buttons and play/pause do nothing until isPlayerReady returns true.
		if (v.equals(prevButton) && isPlayerReady()) {
			seekBy(-UserPrefs.getIntPref("p35") * 1000);
		} else if (v.equals(playPauseButton) && isPlayerReady()) {
			try {
				if (!PlaybackService.isPlaying())
					PlaybackService.requestPlay(this);
				else
					PlaybackService.requestPause(this);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (v.equals(nextButton) && isPlayerReady()) {
			seekBy(UserPrefs.getIntPref("p35") * 1000);
		} else if (v.equals(loopButton)) {
			// The loop flag is stored as the string true or false and inverted on each click.
			UserPrefs.setPref("PREF_LOOP_PLAYING", String.valueOf(!UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")));
			// The hint shows only while the counter is 0 or 1, so only for the first two toggles.
			if (CounterPrefs.getCounter("COUNTER_HINT_AUDIO_LOOP_STATUS") < 2)
			{
				CounterPrefs.incrementCounter("COUNTER_HINT_AUDIO_LOOP_STATUS");
				boolean isLooping = UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING");
				String msg = getString(isLooping ? R.string.loop_is_on : R.string.loop_is_off);
				NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), msg, 1600);
			}
			updateLoopIcon();
		} else if (v.equals(settingsButton)) {
			openPlayerSettings();
		} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DictionaryLookupListener.dismissPopup();
		// The expanded margins were computed from the old width of linPlayerControl. So if the
		// panel is open, after 300 ms it is reset to the collapsed state rather than resized.
		runDelayed(new Runnable() {

			@Override
			public void run() {
				if (!atNextPosition)
					resetButtonLayout();
			}
		}, 300);
	}

	/**
	 * @return if player is ready or not
	 */
	protected abstract boolean isPlayerReady();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlaybackService.ensureStarted(this);
	}

	@Override
	protected void onPause() {
		// Receivers are dropped before super.onPause and added before super.onResume, so
		// broadcasts are handled only between resume and pause. For this reason, onResume
		// refreshes the loop icon and the UI to show what changed while paused.
		unregisterReceivers();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		registerReceivers();
		super.onResume();
		applyKeepScreenOn();
		updateLoopIcon();
		updateUi();
	}

	protected void onPlayerChanged() {}
	
	public void onPlaybackStateChanged(Intent intent) {
		updateUi();
	}

	/**
	 * called after a playback or playlist broadcast has been handled
	 */
	protected void onAfterUpdate()
	{
		
	}

	public void onServiceMessage(Intent serviceIntent) {
		updateUi();
	}
	
	/**
	 * called when the playlist itself is changed
	 */
	protected void onPlayListChanged()
	{
		
	}

	protected void onBeforeStop() {
		
	}
	
	/**
	 * seeks the current playing track the specified number of milliseconds
	 * 
	 * @param milliSeconds
	 *            milliseconds (think about multiplying by 1000 first!)
	 */
	protected void seekBy(int milliSeconds) {
		// Forward seeks are clamped to one second before the end and applied only if they move
		// forward. With duration 100000 and +10000, position 95000 goes to 99000, but position
		// 99500 is left alone. Backward seeks stop at 0, so 3000 − 10000 seeks to 0. An argument
		// of 0 takes the backward branch and seeks to the current position.
		int position = PlaybackService.getPosition();
		if (milliSeconds > 0) {
			int newPos = position + milliSeconds;

			if (newPos > PlaybackService.getDuration())
				newPos = PlaybackService.getDuration() - 1000;
			if (newPos > position)
				PlaybackService.seekTo(this, newPos);
		} else
			PlaybackService.seekTo(this, Math.max(0, position + milliSeconds));
	}

	protected void openPlayerSettings() {
		PlayUtil.showPlayerSettings(this, new Runnable() {
			
			@Override
			public void run() {
				if (PlaybackService.isPlaying())
				{
					// getTranscriptSeries must return a series both here and when the dialog
					// opens. After the dialog, speed is reapplied only during playback, then the
					// display and the subclass hook are refreshed.
					PlaybackService.applyPlaybackSpeed(getTranscriptSeries().getId());
				}
				updateUi();
				updateLoopIcon();
				onPlayerChanged();
			}
		}, getTranscriptSeries().getId());
	}
	
	protected abstract TranscriptSeries getTranscriptSeries();
	
	/**
	 * Formats a time string based on seconds, using Locale.US for format
	 * 
	 * @param seconds
	 *            e.g number of seconds
	 * @return a time mm:ss IF the duration is less than 1 hour and [hh:]mm:ss
	 *         if it's longer
	 */
	public static String formatTime(int seconds) {
		// For example, 3725 gives 01:02:05 and 125 gives 02:05. Hours are not wrapped, so 360000
		// gives 100:00:00. Locale.US keeps the digits ASCII.
		String hours = "";

		if (seconds / 3600 > 0)
			hours = String.format(Locale.US, "%02d", seconds / 3600) + ":";

		String minutes = String.format(Locale.US, "%02d", (seconds % 3600) / 60) + ":";
		String secondsStr = String.format(Locale.US, "%02d", (seconds % 3600) % 60);
		return hours + minutes + secondsStr;
	}

	// ---------------------------------------------------------------- internal classes and receivers

	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int seek, boolean byUser) {
			// Only changes made by the user trigger a seek. Progress is in seconds, so it is
			// multiplied by 1000. Without a current item, the thumb snaps back to 0.
			if (byUser) {
				try {
					if (PlayListService.getInstance().getCurrentItem() != null)
						PlaybackService.seekTo(BasePlayerActivity.this, seek * 1000);
					else {
						seekBar.setProgress(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	class PlayerToggleListener implements View.OnClickListener {

		final BasePlayerActivity activity;

		PlayerToggleListener(BasePlayerActivity activity) {
			this.activity = activity;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// A click while an animation is running is ignored.
			if (!animationDone) {
				return;
			}
			if (v.getWidth() == 0) // probably the view isn't initialized yet
				return;
			final RelativeLayout.LayoutParams playerMiddleParams = (RelativeLayout.LayoutParams) playerMiddle.getLayoutParams();
			final RelativeLayout.LayoutParams openPlayerButtonParams = (RelativeLayout.LayoutParams) openPlayerButton.getLayoutParams();

			// For expanding, the panel starts 24 dp wide and as tall as play/pause. The panel's
			// left edge and the button both start 12 dp short of play/pause's width.
			if (atNextPosition) {
				playerMiddleParams.leftMargin = playPauseButton.getWidth() - AppUtils.dpToPx(12);
				openPlayerButtonParams.leftMargin = playPauseButton.getWidth() - AppUtils.dpToPx(12);
				playerMiddleParams.width = AppUtils.dpToPx(24);
				playerMiddleParams.height = playPauseButton.getHeight();

				// calculate the step size, so this implementation is independent of the screen metrics
				animStep = (int) ((activity.findViewById(R.id.linPlayerControl).getWidth()) * frameDelayMs / animDurationMs);
				// For example, a 1080 px wide linPlayerControl gives 1080 × 4 / 150 = 28.8, which
				// is truncated to 28 px per frame.
				animationDone = false;
				animMargin = openPlayerButtonParams.leftMargin;
				new Thread(new ExpandAnimation(this, v, playerMiddleParams, openPlayerButtonParams)).start();
			} else
			// collapse
			{
				// Collapsing uses the same step size negated, starting from the button's current
				// margin.
				animStep = -(int) ((activity.findViewById(R.id.linPlayerControl).getWidth()) * frameDelayMs / animDurationMs);
				animationDone = false;
				animMargin = openPlayerButtonParams.leftMargin;
				new Thread(new CollapseAnimation(this, v, playerMiddleParams, openPlayerButtonParams)).start();
			}
		}

		class ExpandAnimation implements Runnable {

			final RelativeLayout.LayoutParams playerMiddleParams;
			final RelativeLayout.LayoutParams openPlayerButtonParams;
			final PlayerToggleListener playerToggler;
			final View v;

			ExpandAnimation(PlayerToggleListener playerToggler, View v, RelativeLayout.LayoutParams playerMiddleParams,
					RelativeLayout.LayoutParams openPlayerButtonParams) {
				this.playerToggler = playerToggler;
				this.v = v;
				this.playerMiddleParams = playerMiddleParams;
				this.openPlayerButtonParams = openPlayerButtonParams;
			}

			public void run() {
				// Sleeps for one frame and then posts a step to the view's UI queue, so layout
				// params are changed only on the UI thread. It stops once a step sets
				// animationDone or the activity finishes. Steps posted before the loop sees the
				// flag re-run the final branch, which sets the same end values.
				while (!playerToggler.activity.animationDone && !playerToggler.activity.isFinishing()) {
					try {
						Thread.sleep(frameDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					v.post(new ExpandStep(this));
				}
			}

			class ExpandStep implements Runnable {

				final ExpandAnimation expandAnimation;

				ExpandStep(ExpandAnimation expandAnimation) {
					this.expandAnimation = expandAnimation;
				}

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// The button keeps moving while its right edge after one more step stays
					// inside linPlayerControl. With control 1080, button 96, margin 950 and step
					// 28: 950 + 96 + 28 = 1074 < 1080, so the button moves to 978. Next, 978 + 96
					// + 28 = 1102 fails, so the final layout is applied.
					if ((expandAnimation.playerToggler.activity.animMargin
							+ expandAnimation.playerToggler.activity.openPlayerButton.getWidth() + animStep) < expandAnimation.playerToggler.activity.findViewById(
							R.id.linPlayerControl).getWidth()) {
						expandAnimation.playerMiddleParams.width += animStep;
						expandAnimation.playerToggler.activity.animMargin += animStep;
						expandAnimation.openPlayerButtonParams.leftMargin = expandAnimation.playerToggler.activity.animMargin;
						activity.playerMiddle.requestLayout();
						activity.openPlayerButton.requestLayout();
					} else {
						expandAnimation.playerToggler.activity.animationDone = true;
						expandAnimation.playerToggler.activity.atNextPosition = false;
						expandAnimation.playerToggler.activity.openPlayerButton.setImageResource(R.drawable.ic_prev_item_white);
						// In the final state, the button sits flush with the right edge of
						// linPlayerControl. The panel fills the space between play/pause and the
						// button, plus the 24 dp overlap.
						expandAnimation.openPlayerButtonParams.leftMargin = expandAnimation.playerToggler.activity.findViewById(R.id.linPlayerControl).getWidth()
								- expandAnimation.playerToggler.activity.openPlayerButton.getWidth();

						expandAnimation.playerMiddleParams.width = expandAnimation.playerToggler.activity.findViewById(R.id.linPlayerControl).getWidth()
								- expandAnimation.playerToggler.activity.openPlayerButton.getWidth()
								- expandAnimation.playerToggler.activity.playPauseButton.getWidth() + AppUtils.dpToPx(24);
						expandAnimation.playerToggler.activity.openPlayerButton.requestLayout();
						expandAnimation.playerToggler.activity.playerMiddle.requestLayout();
					}
				}
			}
		}

		class CollapseAnimation implements Runnable {

			final RelativeLayout.LayoutParams playerMiddleParams;
			final RelativeLayout.LayoutParams openPlayerButtonParams;
			final PlayerToggleListener playerToggler;
			final View v;

			CollapseAnimation(PlayerToggleListener playerToggler, View v, RelativeLayout.LayoutParams playerMiddleParams,
					RelativeLayout.LayoutParams openPlayerButtonParams) {
				this.playerToggler = playerToggler;
				this.v = v;
				this.playerMiddleParams = playerMiddleParams;
				this.openPlayerButtonParams = openPlayerButtonParams;
			}

			public void run() {
				// Same frame loop as ExpandAnimation, but posting collapse steps.
				while (!playerToggler.activity.animationDone && !playerToggler.activity.isFinishing()) {
					try {
						Thread.sleep(frameDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					v.post(new CollapseStep(this));
				}
			}

			class CollapseStep implements Runnable {

				final CollapseAnimation collapser;

				CollapseStep(CollapseAnimation collapser) {
					this.collapser = collapser;
				}

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// The button moves left while its margin after one more negative step stays
					// above 35 dp. Otherwise the layout snaps to 35 dp and width 0.
					if ((collapser.playerToggler.activity.animMargin + animStep) > AppUtils.dpToPx(35)) {
						collapser.playerMiddleParams.width += animStep;
						collapser.playerToggler.activity.animMargin += animStep;
						collapser.openPlayerButtonParams.leftMargin = collapser.playerToggler.activity.animMargin;
						activity.playerMiddle.requestLayout();
						activity.openPlayerButton.requestLayout();
					} else {
						collapser.playerToggler.activity.openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
						collapser.playerToggler.activity.animationDone = true;
						collapser.playerToggler.activity.atNextPosition = true;
						collapser.openPlayerButtonParams.leftMargin = AppUtils.dpToPx(35);
						collapser.playerMiddleParams.width = 0;
						collapser.playerToggler.activity.openPlayerButton.requestLayout();
						collapser.playerToggler.activity.playerMiddle.requestLayout();
					}

				}
			}
		}
	}

	// -------receivers

	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent iReceived) {
			onServiceMessage(iReceived);
		}
	}

	private class StateReceiver extends BroadcastReceiver {
		/**
		 * Each of the other receivers calls its own hook first, then onAfterUpdate.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaybackStateChanged(intent);
			onAfterUpdate();
		}
	}

	private class PauseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaybackPaused();
			onAfterUpdate();
		}
	}

	private class StopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlaybackStopped();
			onAfterUpdate();
		}
	}
	
	private class PlayListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPlayListChanged();
			onAfterUpdate();
		}
	}
}
