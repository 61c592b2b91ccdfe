/*
 * Records the user's voice for one sub transcript segment, plays it back, plays the matching slice
 * of the transcript's original audio and deletes the recording. onCreate reads the transcript and
 * sub transcript from the intent, binds the views and prepares the original-audio player. onClick
 * then dispatches by view id. updateButtons picks the visible controls from the recording flag and
 * from whether the recording file exists and is non-empty. recordStartTime is shared with
 * ElapsedTimeTask, which cancels itself once it no longer matches. release stops the players and
 * recorder before the screen closes with a shrinking circular reveal.
 */
package org.zaldeno.evillage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.hermes.activity.permissions.MicPermissionRequestActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * An activity that lets the user record their own voice for a sub transcript and compare it with the original audio.
 */
@Deprecated
public class SubRecorderActivity extends AppCompatActivity implements View.OnClickListener {


	private ImageView deleteButton;
	private Handler handler;
	private TextView hintText;
	private TextView englishText;
	private ImageView recordButton;
	private ImageView playRecordingButton;
	private MediaRecorder recorder;
	/**
	 * True from startRecording until a stop click or release; updateButtons lays out the recording
	 * controls from it, and release stops the recorder only while it is set.
	 */
	private boolean recording = false;
	private Transcript transcript;
	private SubTranscript subTranscript;
	private AudioPlayer recordingPlayer;
	private AudioPlayer originalPlayer;
	private TextView playOriginalButton;
	private ImageView stopButton;
	private Timer timer;
	/**
	 * -1 means no recording is running; each ElapsedTimeTask compares its own start time with this
	 * value to tell whether it is stale.
	 */
	private long recordStartTime = -1;
	private ElapsedTimeTask elapsedTask;
	/**
	 * Screen-space centre and starting radius of the launching button, taken from the intent;
	 * revealX and revealY also centre the closing reveal and stay 0 when the extras are absent.
	 */
	private int revealX, revealY, revealWidth;
	private View rootView;
	/**
	 * Time of the last finishWithReveal call that went ahead, used to ignore repeats within two
	 * seconds.
	 */
	private long lastClickTime = 0;


	/**
	 * The listener swaps the right-hand drawable of playOriginalButton between pause and play,
	 * posting through runOnUiThread so the views change on the UI thread whatever thread the
	 * player calls back on. The player is prepared with the whole transcript audio; onClick picks
	 * the segment.
	 */
	private void initOriginalPlayer() {
		originalPlayer = new AudioPlayer(new AudioPlayer.PlaybackListener() {
			@Override
			public void onPlaybackStarted() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playOriginalButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pause_white, 0);
					}
				});

			}


			@Override
			public void onPlaybackStopped() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playOriginalButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white, 0);
					}
				});

			}


			@Override
			public void onPositionChanged(long position) {

			}
		});
		originalPlayer.prepare(this, FileStorage.getTranscriptAudioFile(transcript));

	}


	private void initRecordingPlayer() {
		if (recordingPlayer != null) {
			recordingPlayer.stop(true); // release any previous player to re-create it
		}
		// A new player is built for each play, so it is prepared on the recording file as it is
		// now.
		recordingPlayer = new AudioPlayer(new AudioPlayer.PlaybackListener() {
			@Override
			public void onPlaybackStarted() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playRecordingButton.setImageResource(R.drawable.ic_pause_white);
					}
				});

			}


			@Override
			public void onPlaybackStopped() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playRecordingButton.setImageResource(R.drawable.ic_play_arrow_white);
					}
				});
			}


			@Override
			public void onPositionChanged(long position) {

			}
		});
		recordingPlayer.prepare(this, FileStorage.getSubTranscriptAudioFile(transcript, subTranscript, false));
	}


	/**
	 * recordStartTime is set before startTimer so the timer task captures it, and recording is set
	 * before updateButtons so the recording layout shows. If prepare or start throws,
	 * release(true) stops everything and closes the screen.
	 */
	private void startRecording() {

		recordStartTime = System.currentTimeMillis();

		if (recorder != null) {
			recorder.release();
		}
		recording = true;
		recorder = new MediaRecorder();
		// MediaRecorder needs the audio source before the output format, and the format before the
		// encoder and its settings.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioEncodingBitRate(96000);
		recorder.setAudioSamplingRate(44100);

		File recordingFile = FileStorage.getSubTranscriptAudioFile(transcript, subTranscript, true);
		// Deletes any earlier take before recording starts; the return value of delete is not
		// checked.
		recordingFile.delete();

		updateButtons();
		recorder.setOutputFile(recordingFile.getAbsolutePath());
		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				// Sends recorder errors down the same path as the user's stop click.
				stopButton.performClick();
			}
		});
		try {
			recorder.prepare();
			recorder.start();
			startTimer();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error initializing Microphone!", Toast.LENGTH_LONG).show();
			release(true);
		}

	}


	private void updateButtons() {
		// Overridden below when recording; set first so the non-recording path shows it either
		// way.
		playOriginalButton.setVisibility(View.VISIBLE);
		englishText.setText(subTranscript.getEnCleanedUp());
		File recordingFile = FileStorage.getSubTranscriptAudioFile(transcript, subTranscript, false);
		if(recording) {
			hintText.setVisibility(View.VISIBLE);
			AppUtils.blinkView(hintText);
			playRecordingButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			recordButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the button's space in the layout while recording.
			playOriginalButton.setVisibility(View.INVISIBLE);
		} else {
			playOriginalButton.setVisibility(View.VISIBLE);
			AppUtils.clearViewAnimation(hintText);
			hintText.setVisibility(View.INVISIBLE);
			// A zero-length file counts as no recording, so only the record button shows.
			if(recordingFile.exists() && recordingFile.length() > 0) {
				recordButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				playRecordingButton.setVisibility(View.VISIBLE);
			} else {
				recordButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				playRecordingButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Shows the dialog only while the pref is true and sets it to false first, so the hint appears
	 * once.
	 */
	private void showRecordingHint() {
		if(UserPrefs.getBoolPrefRaw("HINT_RECORDING")) {
			UserPrefs.setPref("HINT_RECORDING", "false");
			DialogHelper.showMessageDialog(this, null,
					getString(R.string.your_audio_will_record_now)
							+ "\n\n" + getString(R.string.try_to_imitate_original_speaker), null);
		}
	}


	@Override
	public void onClick(View clicked) {
		switch (clicked.getId()) {
			case R.id.btnPlayOriginalAudio:
				if(recordingPlayer != null) {
					recordingPlayer.stop(false);
				}
				try {
					// Plays only the segment: a start of 12000 ms and an end of 15500 ms play 3500
					// ms from 12000. Failures go to Crashlytics instead of crashing.
					originalPlayer.playFrom(subTranscript.getStartTimeAsMilli(),
							(subTranscript.getEndTimeAsMilli() - subTranscript.getStartTimeAsMilli()));
				} catch (Exception e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				break;
			case R.id.btnPlayMyRecording:
				if (originalPlayer != null) {
					originalPlayer.stop(false);
				}
				// start/toggle play for recorded audio file
				if(recordingPlayer != null && recordingPlayer.isPlaying()) {
					recordingPlayer.stop(true);
				} else {
					initRecordingPlayer();
					// Starts playback on a later pass of the main loop, not inside the click
					// handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								recordingPlayer.playFrom(0, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				break;
			case R.id.btnRecordMyVoice:
				// Without mic permission the request screen opens and no recording starts; the
				// user must tap again.
				if (MicPermissionRequestActivity.hasMissingPermissions(this)) {
					MicPermissionRequestActivity.launch(this);
					return;
				}

				if (originalPlayer != null) {
					originalPlayer.stop(false);
				}
				if (recordingPlayer != null) {
					recordingPlayer.stop(false);
				}
				// start a new record session
				recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				startRecording();
				break;
			case R.id.btnStopRecorder:
				try {
					// MediaRecorder.stop throws a RuntimeException when no valid data was
					// captured, for example on a very short take. The error is ignored so the UI
					// still resets, and the recorder object is left for startRecording or release
					// to free.
					recorder.stop();
				} catch (Throwable e) {
					// ignore
					e.printStackTrace();
				}
				stopTimer();
				recording = false;
				updateButtons();
				break;
			case R.id.btnDeleteOldRecording:
				// On the first delete the pref is cleared before the confirm dialog shows. The
				// dismiss listener re-clicks delete, which then skips this branch and deletes
				// directly.
				if (UserPrefs.getBoolPrefRaw("ASK_BEFORE_DEL_RECORD")) {
					UserPrefs.setPref("ASK_BEFORE_DEL_RECORD", "false");
					DialogHelper.showConfirmDialog(this, null,
							getString(R.string.your_recorded_audio_will_be_deleted)
									+ "\n\n" + getString(R.string.you_wont_be_asked_again),
							getString(R.string.delete),
							getString(R.string.cancel), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dlg) {
							deleteButton.performClick();
						}
					}, null);
					break;
				}
				// Playback of the file stops before the file is deleted.
				if(recordingPlayer != null
						&& recordingPlayer.isPlaying()) {
					recordingPlayer.stop(true);
				}
				FileStorage.getSubTranscriptAudioFile(transcript, subTranscript, false).delete();
				updateButtons();
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		handler = new Handler();
		// The extras are read before super.onCreate; the views are bound only after
		// setContentView.
		transcript = (Transcript) getIntent().getSerializableExtra("transcript");
		subTranscript = (SubTranscript) getIntent().getSerializableExtra("subTranscript");
		super.onCreate(savedInstanceState);
		AppUtils.setAutoOrientation(this);
		setContentView(R.layout.sub_recorder_activity);

		rootView = findViewById(R.id.root);
		hintText = (TextView)findViewById(R.id.textHintBlink);
		englishText = (TextView)findViewById(R.id.textSubEn);
		stopButton = (ImageView)findViewById(R.id.btnStopRecorder);
		playOriginalButton = (TextView)findViewById(R.id.btnPlayOriginalAudio);
		playRecordingButton = (ImageView)findViewById(R.id.btnPlayMyRecording);
		recordButton = (ImageView)findViewById(R.id.btnRecordMyVoice);
		deleteButton = (ImageView)findViewById(R.id.btnDeleteOldRecording);
		englishText.setOnClickListener(this);
		playOriginalButton.setOnClickListener(this);
		playRecordingButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// The reveal runs only on first creation, on Lollipop or later, and when both centre
		// extras are present. Until then the root stays hidden.
		if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& getIntent().hasExtra("revealX") && getIntent().hasExtra("revealY")) {
			rootView.setVisibility(View.INVISIBLE);
			revealX = getIntent().getIntExtra("revealX", 0);
			revealY = getIntent().getIntExtra("revealY", 0);
			revealWidth = getIntent().getIntExtra("revealWidthStart", 0);
			ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				// revealFrom needs the root's laid-out size, so it waits for the first global
				// layout and then removes the listener so it runs once.
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						revealFrom(revealX, revealY, revealWidth);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}
			// The one-time hint waits 300 ms, while the reveal plays.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showRecordingHint();
				}
			}, 300);
		} else {
			rootView.setVisibility(View.VISIBLE);
			showRecordingHint();
		}

		// The players' listeners touch views, so this follows the findViewById calls.
		initOriginalPlayer();
		updateButtons();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	/**
	 * Passes the button's centre and smaller side for the reveal. A button at screen (100, 400)
	 * sized 80x48 gives centre (140, 424) and a starting radius of 48.
	 */
	public static void start(Activity activity, Transcript transcript, SubTranscript subTranscript, View button) {

		Intent intent = new Intent(activity, SubRecorderActivity.class);
		intent.putExtra("transcript", transcript);
		intent.putExtra("subTranscript", subTranscript);


		ActivityOptionsCompat options = ActivityOptionsCompat
				.makeSceneTransitionAnimation(activity, button, "transition");
		// The reveal starts from the center of the button
		int[] screenLocation = new int[2];
		button.getLocationOnScreen(screenLocation);
		int buttonWidth = button.getWidth();
		int buttonHeight = button.getHeight();
		int centerX = screenLocation[0] + buttonWidth / 2;
		int centerY = screenLocation[1] + buttonHeight / 2;
		intent.putExtra("revealX", centerX);
		intent.putExtra("revealY", centerY);
		intent.putExtra("revealWidthStart", Math.min(buttonWidth, buttonHeight));
		ContextCompat.startActivity(activity, intent, options.toBundle());
	}


	/**
	 * Anything thrown while stopping falls back to a plain finish. The finally block releases any
	 * recorder left, including one already stopped by the stop button. If finishWithReveal returns
	 * early inside its two-second window, the screen stays open.
	 */
	private void release(boolean finishAfter) {
		try {
			if (originalPlayer != null) {
				originalPlayer.stop(true);
			}

			if (recordingPlayer != null) {
				recordingPlayer.stop(true);
			}

			// The recorder is stopped and released only while recording. The finally block releases
			// any remaining recorder and clears the reference in every case.
			if (recorder != null && recording) {
				recorder.stop();
				recorder.release();
				recorder = null;
				recording = false;
			}
			if(finishAfter) {
				finishWithReveal();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			finish();
		} finally {
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
		}
	}


	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called; closing goes through release(true) and its reveal.
		overridePendingTransition(0, 0);
		release(true);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change delivered here releases media and closes the screen.
		super.onConfigurationChanged(newConfig);
		release(true);
	}


	protected void revealFrom(int x, int y, int radius) {
		// This method should be called after the GlobalLayout Listener
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The end radius is 1.1 times the larger side, for example 1.1 x 1920 = 2112 on a
			// 1080x1920 root, so the circle covers the corners.
			float endRadius = (float) (Math.max(rootView.getWidth(), rootView.getHeight()) * 1.1);
			Animator anim = ViewAnimationUtils.createCircularReveal(rootView,
					x,
					y,
					radius,
					endRadius);
			anim.setDuration(350);
			anim.setInterpolator(new AccelerateInterpolator());
			rootView.setVisibility(View.VISIBLE);
			anim.start();
		} else {
			rootView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Finishes with a shrinking circular reveal; calls within two seconds of the last one are ignored
	 */
	protected void finishWithReveal() {
		// The circle shrinks from 1.1 times the larger side to 0 around revealX and revealY. The
		// root is hidden when it ends, and then the activity finishes.
		if(AppUtils.millisSince(lastClickTime) < 2000) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
			finish();
		} else {
			float startRadius = (float)(Math.max(rootView.getWidth(), rootView.getHeight()) * 1.1);
			Animator anim = ViewAnimationUtils.createCircularReveal(rootView, revealX, revealY, startRadius, 0);
			anim.setDuration(300);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animator) {
					rootView.setVisibility(View.INVISIBLE);
					finish();
				}
			});
			anim.start();
		}
	}


	/**
	 * Any earlier timer and task are cancelled first. The first tick comes after 100 ms, then one
	 * each second; the task keeps the recordStartTime of this moment.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (elapsedTask != null) {
			elapsedTask.cancel();
		}
		timer = new Timer();
		elapsedTask = new ElapsedTimeTask(recordStartTime);
		timer.schedule(elapsedTask, 100, 1000);
	}


	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		if (elapsedTask != null) {
			elapsedTask.cancel();
		}
		// Resetting to -1 makes a tick that is already posted cancel its task.
		recordStartTime = -1;
	}

	/**
	 * A timer task that shows the elapsed recording time in the hint text on the UI thread
	 */
	class ElapsedTimeTask extends TimerTask {

		private long startTime;


		/**
		 * Create a timer task that periodically updates the elapsed time of the recording started at the given time
		 *
		 * @param startTime the time the recording started, in milliseconds
		 */
		public ElapsedTimeTask(long startTime) {
			this.startTime = startTime;
		}


		@Override
		public void run() {
			// TimerTask runs on the Timer's thread; the handler was created in onCreate on the
			// main thread, so the views are updated there.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Stops once the activity is finishing, the recording has stopped, or a newer
					// recording has replaced this task's.
					if (isFinishing() || !(startTime == recordStartTime && recordStartTime != -1)) {
						ElapsedTimeTask.this.cancel();
					} else {
						hintText.setText(getString(R.string.recording) + " ("
								+ AppUtils.formatHms(System.currentTimeMillis() - startTime)
								+ ")");
						// The limit is 5 minutes (300000 ms). It is checked once per tick, so the
						// stop can come up to about a second late.
						if (AppUtils.millisSince(startTime) > 1000 * 60 * 5) {
							Toast.makeText(SubRecorderActivity.this, "Too long!", Toast.LENGTH_SHORT)
									.show();
							stopButton.performClick();
						}
					}
				}
			});
		}
	}

}
