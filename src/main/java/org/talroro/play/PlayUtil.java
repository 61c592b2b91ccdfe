/*
 * Runs one sleep timer that pauses playback after a given number of minutes, and builds the player
 * settings dialog. The timer is a SleepTimerTask posted on the main looper. It carries the
 * playlist session id from when it was scheduled, and the task and the remaining-time queries act
 * only while that id still equals PlayListService's, so loading a new list voids the timer unless
 * updateSessionId moves it over. The end time is stored in preferences as epoch milliseconds.
 * showPlayerSettings builds its dialog inside a handler post and writes each control's choice
 * straight to preferences.
 */
package org.talroro.play;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import app.spinner.ItemArrayAdapter;
import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.ebookpal.dal.catalog.PlaybackSpeedStore;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.DialogHelper;

public class PlayUtil {
	
	/**
	 * The most recently scheduled timer task; it is never reset to null, and cancelling or running
	 * it only marks its session id -1.
	 */
	static SleepTimerTask pendingStop;

	public static void cancelStop() {
		if (pendingStop != null) {
			// Setting the id to -1 means the task will not pause playback if it still runs, and
			// the remaining-time queries stop matching.
			pendingStop.invalidate();
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.removeCallbacks(pendingStop);
		}
	}
	
	/**
	 * Minutes become milliseconds as a long, so 15 gives 900000 with no int overflow; returns
	 * whether the Handler accepted the post.
	 */
	public static boolean scheduleStop(long minutes) {
		long currentSessionId = PlayListService.getInstance().getSessionId();
		AppLogger.logInfo("requesting stop at " + new Date() + " for " + minutes + " min, sessionId is " + currentSessionId);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		if (pendingStop != null) {
			mainHandler.removeCallbacks(pendingStop);
		}
		// Once pendingStop is replaced, cancelStop, updateSessionId and the queries act only on
		// the new task.
		pendingStop = new SleepTimerTask(currentSessionId);
		UserPrefs.setPref("PREFS_PLAY_UTIL_STOP_REQUESTED_FOR", 
				String.valueOf(System.currentTimeMillis() + (minutes * 60 * 1000)));
		return mainHandler.postDelayed(pendingStop, minutes * 60 * 1000);
	}
	
	public static Long getRemainingStopSeconds() {
		long requestedFor = UserPrefs.getLongPrefOrZero("PREFS_PLAY_UTIL_STOP_REQUESTED_FOR");
		// Returns null when no timer was stored or scheduled.
		if (requestedFor == 0 || pendingStop == null) 
			return null;
		/*Make sure it is in sync with current session*/
		if (pendingStop.sessionId == PlayListService.getInstance().getSessionId()) {
			// Integer division truncates, so an end 90500 ms away gives 90; once the end has
			// passed the result is negative and null is returned.
			long seconds = (requestedFor - System.currentTimeMillis())/1000;
			return seconds >= 0 ? seconds : null;
		}
		return null;
	}
	
	/*Moves the pending stop over to a new session id*/
	public static void updateSessionId(long newSessionId) {
		if (pendingStop != null) {
			AppLogger.logInfo("changing session id from " + pendingStop.sessionId + " to " + newSessionId);
			pendingStop.sessionId = newSessionId;
		}
	}
	
	/**
	 * Uses the same checks as getRemainingStopSeconds but returns the end time in epoch
	 * milliseconds, even if it has already passed.
	 */
	public static Long getStopRequestedFor() {
		long requestedFor = UserPrefs.getLongPrefOrZero("PREFS_PLAY_UTIL_STOP_REQUESTED_FOR");
		if (requestedFor == 0 || pendingStop == null) return null;
		/*Make sure it is in sync with current session*/
		if (pendingStop.sessionId == PlayListService.getInstance().getSessionId()) {
			return requestedFor;
		} else {
			return null;
		}
	}
	
	/**
	 * All the work runs in a post on the handler from DialogHelper. The Android rule that
	 * requestFeature must come before content is set explains the order of the window calls.
	 */
	public static void showPlayerSettings(final Context context, final Runnable onClose, final Long key) {
		Handler mainHandler = DialogHelper.createHandler(context);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				View rateRow;
				final Dialog dialog = new Dialog(new ContextThemeWrapper(context, DialogHelper.dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				// If showing fails, for example because the context can no longer host a window,
				// the method returns silently and no content is set.
				try {
					dialog.show();
				} catch (Throwable t) {return;}

				dialog.setContentView(R.layout.dialogpal_global_player_settings);
				dialog.setCancelable(true);
				// On Android, cancelling a dialog also dismisses it, so a back press runs onClose
				// twice; onClose has to tolerate repeated calls.
				if (onClose != null) {
					dialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (onClose != null) {
								onClose.run();
							}
						}
					});
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (onClose != null) {
								onClose.run();
							}
						}
					});
				}
				CheckBox chk = (CheckBox) dialog.findViewById(R.id.checkPlayerAutoPauseOnClickWord);
				// The listener is attached before setChecked, so restoring the stored state can
				// fire it and write the same value back to "p51".
				chk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						UserPrefs.setPref("p51", String.valueOf(isChecked));
					}
				});
				chk.setChecked(UserPrefs.getBoolPrefRaw("p51"));

				// Index 2 is normal speed and is shown with the standard label rather than a
				// numeric one.
				final float[] rates = new float[]{0.6f, 0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f};
				
				rateRow = dialog.findViewById(R.id.linPlayerRate);
				final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerPlayerRate);
				if (PlaybackService.supportsPlaybackParams()) {
					String ratePrefix = context.getString(R.string.x_en);
					final ItemArrayAdapter adapter = new ItemArrayAdapter(context, new SpinnerItem[]{
							new SpinnerItem(rates[0], ratePrefix + rates[0]),
							new SpinnerItem(rates[1], ratePrefix + rates[1]),
							new SpinnerItem(rates[2], context.getString(R.string.play_rate_standard)), //1.0 
							new SpinnerItem(rates[3], ratePrefix + rates[3]),
							new SpinnerItem(rates[4], ratePrefix + rates[4]),
							new SpinnerItem(rates[5], ratePrefix + rates[5]),
							new SpinnerItem(rates[6], ratePrefix + rates[6]),
							new SpinnerItem(rates[7], ratePrefix + rates[7])});
					spinner.setAdapter(adapter);

					// Android can call this for the spinner's initial selection too, which saves
					// the stored speed again and re-applies it while playing.
					spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int i, long id) {
							SpinnerItem selected = (SpinnerItem)parent.getItemAtPosition(i);
							Float val = (Float)selected.value;
							PlaybackSpeedStore.saveSpeed(key, val);
							if (PlaybackService.isPlaying()) {
								PlaybackService.applyPlaybackSpeed(key);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
		
					// Matches by exact float equality; a stored speed that is not in rates leaves
					// the spinner on its default position.
					float currentRate = PlaybackSpeedStore.getSpeed(key);
					for (int i = 0; i < rates.length; i ++) {
						if (currentRate == rates[i]) {
							spinner.setSelection(i);
							break;
						}
					}
					((TextView)dialog.findViewById(R.id.lblPlayBackRateChangeSpinner)).setText(R.string.player_speed_desc);
				} else {
					((TextView)dialog.findViewById(R.id.lblPlayBackRateChangeSpinner)).setText(R.string.unsupported_playback_rater_change_for_beloew_6);
					// Without playback-parameter support only the standard entry is offered and no
					// listener is attached, so nothing is saved.
					spinner.setAdapter(new ItemArrayAdapter(context, new SpinnerItem[]{
							new SpinnerItem(rates[2], context.getString(R.string.play_rate_standard))}));
				}
				rateRow.setVisibility(View.VISIBLE);
				Spinner spinnerJumpDuration = (Spinner) dialog.findViewById(R.id.spinnerPlayerJump);
				// Items hold the jump length in seconds, 5 or 10, which is stored as text under
				// "p35".
				spinnerJumpDuration.setAdapter(new ItemArrayAdapter(context, new SpinnerItem[]{
										new SpinnerItem(5, context.getString(R.string.five_seconds)),
										new SpinnerItem(10, context.getString(R.string.ten_seconds))
										}));
				spinnerJumpDuration.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						SpinnerItem item = (SpinnerItem) parent.getItemAtPosition(position);
						int value = (Integer)item.value;
						UserPrefs.setPref("p35", String.valueOf(value));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				// Any stored value other than 5, an unset one included, selects the 10-second
				// entry.
				if (UserPrefs.getIntPref("p35") == 5) {
					spinnerJumpDuration.setSelection(0);
				} else {
					spinnerJumpDuration.setSelection(1);
				}
				/*Repeat mode*/
				final Button button = ((Button)dialog.findViewById(R.id.btnToggleRepeatMode));
				updateRepeatButton(button);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Flips the stored boolean; next() reads this same pref as the text "true"
						// or "false".
						UserPrefs.setPref("PREF_LOOP_PLAYING", String.valueOf(!UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")));
						updateRepeatButton(button);
					}
				});
			}
			// Shows the repeat-on or repeat-off icon and label to match the current pref.
			private void updateRepeatButton(Button button) {
				if (UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")) {
					button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_repeat_one_white,0,0,0);
					button.setText(R.string.repeat_on);
				} else {
					button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_loop_off_white,0,0,0);
					button.setText(R.string.repeat_off);
				}
			}
		});
	}
}
