/*
 * Composes a social post in a strip view: up to 480 characters of text, one image and one recorded
 * voice clip, then uploads them on a worker thread. The host calls bind to supply the reply
 * target, the transcript context and the callbacks, and every button, the seek bar and the file
 * choosers report back into this same instance. Recording happens in a panel laid over the compose
 * area: MediaRecorder writes to a temporary file whose path is kept in recordedFilePath,
 * MediaPlayer previews it, and choosing it hands the file to the audio cell. Two tickers on one
 * main-thread Handler refresh the record and play timers, and sendPost posts its result back
 * through the same Handler before the strip fades out and reports that it closed.
 */
package org.zaldeno.evillage.social.comp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.zaldeno.ebookpal.activity.HelpActivity;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.subelements.SubTranscriptView;
import org.zaldeno.evillage.social.FileChooserActivity;
import org.zaldeno.evillage.social.SocialConstants;
import org.zaldeno.evillage.social.SocialFileListener;
import org.zaldeno.evillage.social.SocialImageChooseActivity;
import org.zaldeno.evillage.social.json.SonSocialResponse;
import org.zaldeno.evillage.social.helper.BitmapCompressor;
import org.zaldeno.evillage.social.helper.UploadProgressCallback;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.hermes.activity.permissions.MicPermissionRequestActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ShowcaseHelper;

public class AddSocialStrip extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, SocialFileListener {

    /**
     * Set by the one-argument constructor through a cast of its Context, and again by bind; the
     * constructors taking an AttributeSet leave it null until bind runs. FileChooserActivity.start
     * receives it.
     */
    private Activity activity;
    private View seekAndTimerLayout, insertTextFileButton, selectRecordingButton, cancelButton;
    /**
     * imageCell holds the chosen image file and audioCell the selected recording; hasContent and
     * sendPost read their files, and both are asked to delete them after a successful send.
     */
    private SocialMediaCell imageCell, audioCell;
    private EditText postEditText;
    private TextView charCounter;
    private Transcript transcript;
    private SubTranscript subTranscript;
    /**
     * A non-null post makes this a reply: bind shows the in-reply-to label, and the post goes to
     * sendSocialPost as given.
     */
    private SocialPost socialPost;
    private StripCallbacks stripCallbacks;
    private ImageView startRecorderButton, stopRecorderButton, playButton, insertVoiceButton;
    private TextView playerTimer, recordTimer;
    private SeekBar playerSeekBar;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    /**
     * Absolute path of the current temporary recording. Whether that file exists on disk decides
     * if the discard prompt, the select button and the playback row appear.
     */
    private String recordedFilePath;
    private View stopRecorderViews;
    /**
     * Each ticker is replaced, not reused; stopping one sets its stopped flag and removes its
     * pending posts.
     */
    private PlayerTicker playerTicker;
    private RecordTicker recordTicker;
    /**
     * Bound to the thread that builds the view, so the tickers, the upload result and its toasts
     * all run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * True only once mediaPlayer has been prepared on the current recording; a new recording or a
     * cleanup clears it so the next play prepares again.
     */
    private boolean playerPrepared = false;
    /**
     * Cleared on detach; the upload thread checks it before posting any result to the UI.
     */
    private boolean attached = true;
    /**
     * Makes the hint fade-out happen once; showing the hints again does not clear it.
     */
    private boolean hintsHidden = false;
    /**
     * Package-private; told the recorded path each time the stop button is clicked.
     */
    RecordingFinishedListener recordingFinishedListener;

    /**
     * The cast means this constructor throws ClassCastException for any Context that is not an
     * Activity.
     */
    public AddSocialStrip(Context context) {
        super(context);
        this.activity = (Activity) context;
        initViews(null);
    }

    /**
     * getDimension returns pixels as a float; the cast drops the fraction, so 120.75 becomes 120.
     */
    private int getFullWidth() {
        return (int) getResources().getDimension(R.dimen.recorder_strip_full_width);
    }

    private int getMiniWidth() {
        return (int) getResources().getDimension(R.dimen.recorder_strip_mini_width);
    }

    /**
     * Row 0 opens the gallery and row 1 the camera, each with this strip as the listener and the
     * free post size mode; any other position does nothing.
     */
    private void showImageChooser() {
        final String[] allOptions = {
                getContext().getString(R.string.choose_from_gallery),
                getContext().getString(R.string.capture_from_camera)};
        DialogHelper.showListDialog(getContext(), allOptions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position_, long id) {
                switch (position_) {
                    case 0:
                        SocialImageChooseActivity.startForGallery(getContext(), AddSocialStrip.this,
                                SocialImageChooseActivity.SizeMode.FREE_POST);
                        break;
                    case 1:
                        SocialImageChooseActivity.startForCamera(getContext(), AddSocialStrip.this,
                                SocialImageChooseActivity.SizeMode.FREE_POST);
                }
            }
        }, null, true, false);
    }

    /**
     * Stopping the previous ticker first keeps a single ticker writing to the timer and seek bar;
     * the flag also halts a run that was already taken off the queue.
     */
    private void startPlayerTicker() {
        if (playerTicker != null) {
            playerTicker.stopped = true;
            handler.removeCallbacks(playerTicker);
        }
        playerTicker = new PlayerTicker();
        handler.post(playerTicker);
    }

    /**
     * Starts a fresh recording: stops any playback, deletes the previous file, switches the panel
     * to its recording layout, then builds, prepares and starts a new recorder and its ticker. A
     * failure shows an error toast while the panel keeps its recording layout.
     */
    private void startRecording() {
        // The player still points at the old file, which is about to be deleted.
        playerPrepared = false;
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (recordedFilePath != null) {
            File f = new File(recordedFilePath);
            f.delete();
        }
        resetPlayer();
        resetRecorderViews();
        try {
            prepareRecorder();
            mediaRecorder.prepare();
            mediaRecorder.start();
            startRecordTicker();
        } catch (Exception e) {
            // Clears any ticker still registered, so the record timer stops moving.
            stopRecordTicker();
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_recording, Toast.LENGTH_SHORT).show();
            // Only an IllegalStateException gets the recorder released and dropped here; after
            // other failures the object stays and prepareRecorder releases it on the next attempt.
            if (e instanceof IllegalStateException) {
                try {
                    mediaRecorder.release();
                } catch (Exception ee) {
                    AppLogger.logInfo("releasing mediarecorder after exception failed");
                }
                mediaRecorder = null;
            }
        }
    }

    /**
     * The start time taken here is the zero for both the elapsed display and the length limit
     * checked in RecordTicker.
     */
    private void startRecordTicker() {
        if (recordTicker != null) {
            recordTicker.stopped = true;
            handler.removeCallbacks(recordTicker);
        }
        recordTicker = new RecordTicker(System.currentTimeMillis());
        handler.post(recordTicker);
    }

    private void stopPlayerTicker() {
        if (playerTicker != null) {
            playerTicker.stopped = true;
            handler.removeCallbacks(playerTicker);
            playerTicker = null;
        }
    }

    private void stopRecordTicker() {
        if (recordTicker != null) {
            recordTicker.stopped = true;
            handler.removeCallbacks(recordTicker);
            recordTicker = null;
        }
    }

    /**
     * While the recorder panel shows, Back is caught before the keyboard sees it: the down press
     * is tracked, and the matching up press either stops a running recording, when the stop views
     * show, or acts like the cancel button. Both events are consumed; in every other case Back
     * takes the default path.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                &&
                (findViewById(R.id.linRecordingOrPlayerPart).getVisibility() == View.VISIBLE)
                ) {
            KeyEvent.DispatcherState ks = getKeyDispatcherState();
            if (ks != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // Tell the framework to start tracking this event.
                    ks.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled() && ks.isTracking(event)) {
                    // The stop views are visible only while recording, as set by
                    // resetRecorderViews and hidden again by showRecordingControls.
                    if (findViewById(R.id.linStopRecorderViews).getVisibility() == View.VISIBLE)
                        findViewById(R.id.btnStopRecorder).performClick();
                    else
                        findViewById(R.id.btnCancelAndClose).performClick();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Re-arms attached so an upload finishing after the view is shown again can update it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onClick(View v) {
        // Every case except send, the help hint and the reply label hides the soft keyboard before
        // acting.
        switch (v.getId()) {
            case R.id.textGeneralAddSocialStripHint:
                HelpActivity.start(getContext(), "social_hashtags.html");
                break;

            case R.id.btnInsertImage:
                AppUtils.hideKeyboard(getContext(), postEditText);
                showImageChooser();
                break;

            case R.id.btnInsertTextFile:
                AppUtils.hideKeyboard(getContext(), postEditText);
                // The chooser gets the activity to launch from and this strip as the listener, so
                // a picked file comes back through onStreamReady or onFileReady.
                FileChooserActivity.start(activity, this, 8);
                break;

            // When a recorded file exists, closing asks first and runs the cleanup from the
            // dialog's dismiss listener; with no file it cleans up and hides the panel at once.
            case R.id.btnCancelAndClose:
                AppUtils.hideKeyboard(getContext(), postEditText);
                if (
                        recordedFilePath != null &&
                                new File(recordedFilePath).exists()
                        ) {
                    DialogHelper.showConfirmDialog(getContext(), null, getContext().getString(R.string.ask_discard_recorded_audio),
                            getContext().getString(R.string.ok),
                            getContext().getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface di) {
                                    cleanUpRecorder();
                                    setRecorderVisible(false);
                                }
                            },
                            null);
                } else {
                    cleanUpRecorder();
                    setRecorderVisible(false);
                }
                break;

            case R.id.btnSelectThisRecordingFile:
                AppUtils.hideKeyboard(getContext(), postEditText);
                selectRecording();
                break;

            case R.id.btnPlayRecorded:
                AppUtils.hideKeyboard(getContext(), postEditText);
                togglePlayback();
                break;

            // The hint text and the start button both start a new recording, replacing any earlier
            // one.
            case R.id.textPressToStartRecorder:
            case R.id.btnStartRecorderNow:
                AppUtils.hideKeyboard(getContext(), postEditText);
                startRecording();
                break;

            // The panel returns to its playback layout before the listener hears of the finished
            // file, so the listener sees the controls already switched.
            case R.id.btnStopRecorder:
                AppUtils.hideKeyboard(getContext(), postEditText);
                stopRecording();
                showRecordingControls();
                if (recordingFinishedListener != null)
                    recordingFinishedListener.onRecordingFinished(recordedFilePath);
                break;

            // Only opens the panel with a new temp path; recording itself starts from the start
            // button or the hint.
            case R.id.btnInsertVoice:
                AppUtils.hideKeyboard(getContext(), postEditText);
                beginRecording();
                break;

            case R.id.btnSendSocialPost:
                sendPost();
                break;

            case R.id.textInReplyTo:
                DialogHelper.showMessageDialog(getContext(), null, getContext().getString(R.string.in_reply_to_desc), null);
                break;
        }
    }

    /**
     * attached is cleared first, so an upload thread finishing later returns without touching the
     * UI; the player and recorder are then released.
     */
    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
        cleanUpRecorder();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; PlayerTicker's own setProgress calls arrive with fromUser false,
        // so they never feed back into seekTo. Progress is in milliseconds because the maximum is
        // set to the duration.
        if (fromUser) {
            try {
                mediaPlayer.seekTo(progress);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs updateLayoutSizes 200 ms after the size change, through the view's own message
        // queue.
        postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateLayoutSizes();
                        }
                    }
                , 200);
    }

    /**
     * Holds one listener; a later call replaces it and null removes it.
     */
    public void setRecorderDialogListener(RecordingFinishedListener recordingFinishedListener) {
        this.recordingFinishedListener = recordingFinishedListener;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void loadTextStream(InputStream is) {
        // Reads at most 480 characters, the same cap as the edit filter and counter. A null or
        // empty result keeps the current text and shows a toast; otherwise setText replaces the
        // text, and the watcher updates the counter and hints.
        String text = AppUtils.readStreamLimited(is, 480);
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(getContext(), R.string.empty_file, Toast.LENGTH_SHORT).show();
            return;
        }
        postEditText.setText(text);
    }

    /**
     * Showing the panel requires microphone permission. When permission is missing, the callbacks
     * are told through onMicPermissionRequired and nothing is shown. On API 21 and newer the panel
     * reveals or hides as a 600 ms circle centred on the voice button. Its radius runs between 0
     * and the strip width. When hiding, the root layout is restored only at the end of the
     * animation; on older APIs it is restored immediately.
     */
    private void setRecorderVisible(boolean visible) {
        if (visible) {
            if (MicPermissionRequestActivity.hasMissingPermissions(getContext())) {
                if (stripCallbacks != null)
                    stripCallbacks.onMicPermissionRequired();
                return;
            }

            // Refreshes the playback layout before the reveal so the panel opens on the current
            // recording state.
            showRecordingControls();
        }
        View toHide = findViewById(R.id.linRecordingOrPlayerPart);

        int startRadius = getWidth();
        int endRadius = getHeight();
        View originvw = findViewById(R.id.btnInsertVoice);
        // Centre of the voice button from its position and size; for x 20 and width 48, integer
        // division gives 24 and cx becomes 44.
        int cx = (int) (originvw.getX() + originvw.getWidth() / 2);
        int cy = (int) (originvw.getY() + originvw.getHeight() / 2);

        if (visible) {
            // The panel must be visible for the reveal to show anything; below API 21 this alone
            // shows it.
            toHide.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(toHide, cx, cy, 0, startRadius);
                anim.setDuration(600);
                anim.start();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(toHide, cx, cy, startRadius, 0);

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // setRootLayoutVisible sets the panel GONE, which would cut the shrinking
                        // circle short if it ran before the end.
                        setRootLayoutVisible();
                    }
                });
                anim.setDuration(600);
                anim.start();
            } else
                setRootLayoutVisible();
        }
    }

    private void resetAfterSend() {
        // Closes the strip instead of clearing its fields; the host learns of it through
        // onStripClosed.
        fadeOutAndClose();
    }

    /**
     * Stops both tickers before releasing the player so no tick reads a released player. The
     * recorded file stays on disk, which selectRecording relies on once the audio cell holds it.
     * Errors from either release are logged and swallowed so the rest of the cleanup still runs.
     */
    private void cleanUpRecorder() {
        AppLogger.logInfo("cleanign up recorder");
        stopRecordTicker();
        stopPlayerTicker();

        // release mediaplayer
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Throwable e) {
            AppLogger.log("final mediplayer release failed", e);
        }
        // Nulled even if release threw, so togglePlayback builds a new player next time.
        mediaPlayer = null;
        playerPrepared = false;
        resetPlayer();

        try {
            if (mediaRecorder != null)
                mediaRecorder.release();
        } catch (Throwable e) {
            AppLogger.log("final mediarecorder release failed", e);
        }
    }

    private void fadeOutAndClose() {
        // The fade starts at once; onStripClosed follows 350 ms later on the handler, and only if
        // callbacks were bound.
        AppUtils.fadeInOrOut(getContext(), this, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stripCallbacks != null) {
                    stripCallbacks.onStripClosed();
                }
            }
        }, 350);
    }

    private void createMediaPlayer() {
        // On completion the ticker stops and the button returns to play while playerPrepared stays
        // true, so the next press restarts the same file without preparing it again.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayerTicker();
                resetPlayer();
            }
        });
    }

    /**
     * Deletes the previous recording and releases any previous recorder, then configures a new
     * one. The setter order follows MediaRecorder's state machine: audio source before output
     * format, and format before encoder, encoder settings and output file, all before prepare.
     */
    private void prepareRecorder() {
        try {
            if (recordedFilePath != null) {
                File f = new File(recordedFilePath);
                f.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (mediaRecorder != null)
                mediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("release failed", e);
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 96000 bits per second is 12,000 bytes per second, so one minute of audio comes to about
        // 720,000 bytes before container overhead.
        mediaRecorder.setAudioEncodingBitRate(96000);
        mediaRecorder.setAudioSamplingRate(44100);

        // The new temp file becomes the shared recordedFilePath, which playback, selection and the
        // stop listener all use.
        File newFile = FileStorage.createTempFile();
        this.recordedFilePath = newFile.getAbsolutePath();
        mediaRecorder.setOutputFile(recordedFilePath);
    }

    /**
     * Called from the upload thread in sendPost.
     */
    private boolean isAttached() {
        return attached;
    }

    /**
     * The play button's tag stands for the player state: the play icon means paused or idle, the
     * pause icon means playing. Pressing play prepares the player on the recording when
     * playerPrepared is false, then starts it and the ticker; pressing pause pauses and stops the
     * ticker. Nothing happens when no recording file exists.
     */
    private void togglePlayback() {
        if (
                recordedFilePath != null &&
                        new File(recordedFilePath).exists()
                ) {
            // initViews, resetPlayer and this method each set the tag to a drawable id, so the
            // Integer cast and unboxing succeed.
            if ((Integer) playButton.getTag() == R.drawable.ic_play_arrow_white) {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white));
                playButton.setTag(R.drawable.ic_pause_white);

                // The icon switches to pause before preparing; a failed prepare below puts it back
                // through resetPlayer.
                if (!playerPrepared) {
                    if (mediaPlayer == null)
                        createMediaPlayer();
                    else {
                        try {
                            // reset returns the existing player to its idle state so it accepts a
                            // new data source; if reset throws, a fresh player replaces it.
                            mediaPlayer.reset();
                        } catch (Exception e) {
                            createMediaPlayer();
                        }
                    }
                    try {
                        AppLogger.logInfo("preparing " + recordedFilePath + ", length is " + new File(recordedFilePath).length());
                        mediaPlayer.setDataSource(getContext(), Uri.parse(recordedFilePath));
                        mediaPlayer.prepare();
                        // Duration is in milliseconds and becomes the seek bar maximum, so seek
                        // progress, seekTo and getCurrentPosition share that unit.
                        int duration = mediaPlayer.getDuration();
                        playerTimer.setText(AppUtils.formatHms(Long.valueOf(duration)));
                        playerSeekBar.setMax(duration);
                        playerSeekBar.setProgress(0);
                        playerPrepared = true;
                    } catch (Throwable e) {
                        AppLogger.logInfo(e.getMessage());
                    }
                }

                if (playerPrepared) {
                    try {
                        mediaPlayer.start();
                        startPlayerTicker();
                    } catch (IllegalStateException e) {
                        // A start that fails clears playerPrepared so the next press prepares
                        // again from scratch.
                        playerPrepared = false;
                        resetPlayer();
                        Toast.makeText(getContext(), R.string.error_playing_recorded, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.error_playing_recorded, Toast.LENGTH_SHORT).show();
                    resetPlayer();
                }

            } else {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white));
                playButton.setTag(R.drawable.ic_play_arrow_white);

                // Pausing keeps the position and playerPrepared, so the next press resumes from
                // there.
                mediaPlayer.pause();

                stopPlayerTicker();
            }

        }
    }

    /**
     * Changes only the controls; the player itself is left as it is.
     */
    private void resetPlayer() {
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white));
        playButton.setTag(R.drawable.ic_play_arrow_white);
        playerSeekBar.setProgress(0);
        playerTimer.setText("00:00:00");
    }

    /**
     * stop then reset returns the recorder to its initial state once the file is written.
     * Everything thrown is swallowed, including a stop that comes right after start with no data,
     * or a null recorder.
     */
    public void stopRecording() {
        stopRecordTicker();
        try {
            mediaRecorder.stop();
            mediaRecorder.reset();
        } catch (Throwable e) {
        }
    }

    /**
     * Hands the recording to the audio cell as its audio file, with a null image, then releases
     * the player and recorder and hides the panel. recordedFilePath still names the same file
     * afterwards.
     */
    private void selectRecording() {
        audioCell.setAttachments(null, new File(recordedFilePath));

        cleanUpRecorder();
        setRecorderVisible(false);
    }

    /**
     * Shows either the select button or the start hint, depending on whether the current recording
     * exists on disk.
     */
    private void updateRecordingButtons() {
        if (
                recordedFilePath != null &&
                        new File(recordedFilePath).exists()) {

            selectRecordingButton.setVisibility(View.VISIBLE);
            findViewById(R.id.textPressToStartRecorder).setVisibility(View.GONE);
        } else {
            selectRecordingButton.setVisibility(View.GONE);
            findViewById(R.id.textPressToStartRecorder).setVisibility(View.VISIBLE);
        }
    }

    private void updateCharCounter() {
        // For example 12 characters show as 12/480. Any text hides the hints; clearing the text
        // does not bring them back.
        int textLength = postEditText.getText().length();
        charCounter.setText(textLength + "/480");
        if (textLength > 0)
            setHintsVisible(false);

        // The blocked-word warning is re-checked on every change and shows whenever
        // SocialSession.isAllowedText returns false.
        if (SocialSession.isAllowedText(getContext(), postEditText.getText().toString()))
            findViewById(R.id.textHintWarnBlockedWords).setVisibility(View.GONE);
        else
            findViewById(R.id.textHintWarnBlockedWords).setVisibility(View.VISIBLE);
    }

    /**
     * Refuses when hasContent finds nothing; otherwise shows a progress dialog and does the work
     * on a new thread: the image is compressed, the post is sent, and the outcome is posted to the
     * handler.
     */
    private void sendPost() {
        if (!hasContent()) {
            Toast.makeText(getContext(), R.string.nothing_to_send_en, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read on the UI thread before the worker starts and captured as a final string for it.
        final String postMessage = postEditText.getText().toString();
        DialogHelper.showProgressDialog(getContext(), null, getContext().getString(R.string.sending),
                false, false, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File resizedBitmap = null;

                // Only an image file that still exists is decoded and compressed; otherwise the
                // post goes without an image.
                if (imageCell.getImageFile() != null && imageCell.getImageFile().exists()) {
                    SocialSession.logDebug("making image ready...");
                    Bitmap origBitmap = BitmapFactory.decodeFile(imageCell.getImageFile().getAbsolutePath());
                    BitmapCompressor compressor = new BitmapCompressor();
                    // The compressor gets a byte target from SocialConstants and a width target of
                    // 680 pixels; build hands back the compressed file, and null is treated as
                    // failure.
                    compressor.setTargetSize(SocialConstants.largeCacheSize);
                    compressor.setTargetWidth(680);
                    compressor.setBitmap(origBitmap);
                    resizedBitmap = compressor.build();
                    if (resizedBitmap == null) {
                        // On failure the progress dialog is dismissed and nothing is sent, audio
                        // included.
                        DialogHelper.dismissCurrentDialogDelayed(getContext());
                        // toasts must be shown from the main thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "Error resizing image. Retry.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    AppLogger.logInfo("resizedBitmap size is " + AppUtils.formatFileSize(resizedBitmap.length(), true));
                } else {
                    AppLogger.logInfo("no image attached: " + imageCell.getImageFile());
                }
                // Final copy so the result runnable can delete it.
                final File attachment = resizedBitmap;

                // Blocks this worker until the upload ends; a null response falls into the error
                // branch below.
                final SonSocialResponse response = SocialRequests.sendSocialPost(socialPost,
                        subTranscript,
                        transcript,
                        postMessage, attachment,
                        audioCell.getAudioFile(),
                        new UploadProgressCallback() {
                            @Override
                            public void onProgress(int percent, String message) {
                                // A null message updates only the percentage; otherwise the dialog
                                // text and percentage change together.
                                if (message == null)
                                    DialogHelper.updateProgressValue(getContext(), percent);
                                else
                                    DialogHelper.updateProgressDialog(getContext(), null, message,
                                            null, percent);
                            }
                        });

                // A detached strip gets no result at all, not even the dialog dismissal.
                if (!isAttached())
                    return;
                DialogHelper.dismissCurrentDialogDelayed(getContext());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null && response.isSuccess()) {
                            // Only a successful send deletes the attached files; on failure they
                            // stay attached.
                            audioCell.deleteFiles();
                            imageCell.deleteFiles();
                            // The compressed copy is separate from the image file, so it is
                            // deleted here as well.
                            if (attachment != null)
                                attachment.delete();

                            // A preference flag makes the hint dialog appear once: it is set to
                            // false before the dialog shows, and in that case the strip closes
                            // only when the dialog is dismissed.
                            if (UserPrefs.getBoolPrefRaw("p71")) {
                                UserPrefs.setPref("p71", "false");
                                DialogHelper.showMessageDialog(getContext(), null,
                                        getContext().getString(R.string.hint_after_social_post_added),
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface di) {
                                                resetAfterSend();
                                            }
                                        });
                            } else {
                                Toast.makeText(getContext(), R.string.sent, Toast.LENGTH_SHORT).show();
                                resetAfterSend();
                            }
                        } else
                            DialogHelper.showMessageDialog(getContext(), null,
                                    SocialSession.getErrorMessage(getContext(), response), null);
                    }
                });

            }
        }).start();
    }

    /**
     * Inflates the layout into this view, caches the controls, wires every listener to this
     * instance and ends with the strip hidden until setStripVisible or the host shows it.
     */
    private void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.add_social_strip, this);
        findViewById(R.id.btnInsertImage).setOnClickListener(this);
        imageCell = ((SocialMediaCell) findViewById(R.id.socialMediaCellImage));
        audioCell = ((SocialMediaCell) findViewById(R.id.socialMediaCellAudio));
        insertTextFileButton = findViewById(R.id.btnInsertTextFile);
        seekAndTimerLayout = findViewById(R.id.linSeekAndTimer);
        playerTimer = (TextView) findViewById(R.id.textPlayerTimer);
        insertVoiceButton = (ImageView) findViewById(R.id.btnInsertVoice);
        stopRecorderButton = (ImageView) findViewById(R.id.btnStopRecorder);
        cancelButton = findViewById(R.id.btnCancelAndClose);
        stopRecorderViews = findViewById(R.id.linStopRecorderViews);
        startRecorderButton = (ImageView) findViewById(R.id.btnStartRecorderNow);
        recordTimer = (TextView) findViewById(R.id.textRecordTimer);
        playerSeekBar = (SeekBar) findViewById(R.id.seekPlayer);
        playButton = (ImageView) findViewById(R.id.btnPlayRecorded);
        // Must be set before the first togglePlayback, which unboxes it.
        playButton.setTag(R.drawable.ic_play_arrow_white);
        selectRecordingButton = findViewById(R.id.btnSelectThisRecordingFile);
        playerSeekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
        selectRecordingButton.setOnClickListener(this);
        insertVoiceButton.setOnClickListener(this);
        stopRecorderButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        startRecorderButton.setOnClickListener(this);

        insertTextFileButton.setOnClickListener(this);
        findViewById(R.id.textPressToStartRecorder).setOnClickListener(this);
        findViewById(R.id.btnSendSocialPost).setOnClickListener(this);
        charCounter = (TextView) findViewById(R.id.textPostCharCounter);
        postEditText = (EditText) findViewById(R.id.editPost);
        updateLayoutSizes();
        // Hints start visible, and the first typed character hides them through updateCharCounter.
        setHintsVisible(true);

        // The filter caps input at 480 characters, including text set by loadTextStream, matching
        // the counter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(480);
        postEditText.setFilters(FilterArray);

        // Only onTextChanged is used; it refreshes the counter, the hints and the blocked-word
        // warning on each edit.
        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCharCounter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The counter starts at 0/480 and the warning is evaluated for empty text.
        updateCharCounter();
        // Shows the compose part and hides the recorder panel before the strip itself is hidden.
        setRootLayoutVisible();
        // hide by default
        setVisibility(View.GONE);
    }

    /**
     * Puts the panel in its recording layout: only the stop views stay visible, while the start,
     * select, cancel and playback rows are hidden and the player controls are reset.
     */
    protected void resetRecorderViews() {
        stopPlayerTicker();
        resetPlayer();
        selectRecordingButton.setVisibility(View.GONE);
        startRecorderButton.setVisibility(View.GONE);
        stopRecorderViews.setVisibility(View.VISIBLE);
        seekAndTimerLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        findViewById(R.id.textPressToStartRecorder).setVisibility(View.GONE);
        setRecordingActive(false);
    }

    /**
     * Text arriving as a stream goes straight into the post text, under the same 480-character
     * limit.
     */
    @Override
    public void onStreamReady(InputStream is) {
        loadTextStream(is);
    }

    /**
     * FileChooserActivity hands over only .txt files, which fill the text. Any other file is the
     * image from SocialImageChooseActivity, attached as is and compressed when sent.
     */
    @Override
    public void onFileReady(File f) {
        // The extension check ignores case, so Notes.TXT is read as text while photo.jpg becomes
        // the image.
        if (!f.getName().toLowerCase().endsWith(".txt")) {
            imageCell.setAttachments(f, null);
            return;
        }
        try {
            // A missing file only produces a toast; the text stays as it was.
            loadTextStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_reading_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The post counts as non-empty when there is text, an image file on disk, or an attached audio
     * file on disk.
     */
    public boolean hasContent() {
        if (postEditText.getText().length() > 0)
            return true;
        if (imageCell != null && imageCell.getImageFile() != null &&
                imageCell.getImageFile().exists())
            return true;
        if (audioCell != null && audioCell.getAudioFile() != null &&
                audioCell.getAudioFile().exists())
            return true;
        return false;
    }

    private void updateLayoutSizes() {
    }

    public void setStripVisible(boolean visible) {
        // Shows or hides at once, with no fade and no onStripClosed, unlike fadeOutAndClose.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the panel in its playback layout. The seek row is INVISIBLE rather than GONE when no
     * file exists, keeping its space, and the timer shows the prepared duration or 0.
     * updateRecordingButtons then overrides the select button made visible just above.
     */
    protected void showRecordingControls() {
        findViewById(R.id.linRecordingOrPlayerPartInner).setVisibility(View.VISIBLE);
        selectRecordingButton.setVisibility(View.VISIBLE);
        startRecorderButton.setVisibility(View.VISIBLE);
        stopRecorderViews.setVisibility(View.GONE);
        if (recordedFilePath != null && new File(recordedFilePath).exists())
            seekAndTimerLayout.setVisibility(View.VISIBLE);
        else
            seekAndTimerLayout.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        int duration = 0;
        try {
            if (playerPrepared)
                duration = mediaPlayer.getDuration();
        } catch (Throwable e) {
        }
        playerTimer.setText(AppUtils.formatHms(Long.valueOf(duration)));
        updateRecordingButtons();
        setRecordingActive(false);
    }

    /**
     * Shows the compose part and drops the recorder panel. When the strip is visible, a showcase
     * over four buttons follows 500 ms later; the three arrays pair by index, so each button id
     * goes with the title and description at the same position, and the key string is passed as
     * given.
     */
    protected void setRootLayoutVisible() {
        findViewById(R.id.linRootPart).setVisibility(View.VISIBLE);
        findViewById(R.id.linRecordingOrPlayerPart).setVisibility(View.GONE);

        if (getVisibility() == View.VISIBLE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShowcaseHelper.showShowcase(getContext(),
                            new int[]{
                                    R.id.btnInsertTextFile,
                                    R.id.btnInsertImage,
                                    R.id.btnInsertVoice,
                                    R.id.btnSendSocialPost,
                            },
                            new int[]{
                                    R.string.sh_import_text_file_for_social_post,
                                    R.string.sh_add_image_for_social_post,
                                    R.string.sh_add_voice_for_social_post,
                                    R.string.sh_send_social_post,
                            },
                            new int[]{
                                    R.string.sh_import_text_file_for_social_post_desc,
                                    R.string.sh_add_image_for_social_post_desc,
                                    R.string.sh_add_voice_for_social_post_desc,
                                    R.string.sh_send_social_post_desc,
                            },
                            "MShowcaseHelper.p5");
                }
            }, 500);
        }
    }

    protected void setRecordingActive(boolean active) {
        updateLayoutSizes();
    }

    /**
     * Supplies the post's context and the callbacks; call it before sending, since sendPost passes
     * these fields to SocialRequests. A null socialPost hides the reply label and a null
     * subTranscript hides the preview, which shares this strip's handler.
     */
    public void bind(
            Activity context,
            SubTranscript subTranscript,
            Transcript transcript,
            SocialPost socialPost,
            StripCallbacks stripCallbackListener) {
        this.activity = context;
        this.subTranscript = subTranscript;
        this.transcript = transcript;
        this.socialPost = socialPost;
        this.stripCallbacks = stripCallbackListener;

        TextView t = (TextView) findViewById(R.id.textInReplyTo);
        if (this.socialPost != null) {
            t.setVisibility(View.VISIBLE);
            t.setText(getContext().getString(R.string.in_reply_to));
            t.setOnClickListener(this);
        } else
            t.setVisibility(View.GONE);
        if (subTranscript != null) {
            findViewById(R.id.linSubtranscriptViewContainer).setVisibility(View.VISIBLE);
            SubTranscriptView subView = (SubTranscriptView) findViewById(R.id.subtranscriptViewForSocial);
            subView.bind(subTranscript, transcript, -1, null, null,
                    null, null, null, false, null, false, null, handler);
        } else {
            findViewById(R.id.linSubtranscriptViewContainer).setVisibility(View.GONE);
        }

    }

    /**
     * With permission present it opens the panel; with permission missing it does nothing, so
     * onMicPermissionRequired is not called on this path.
     */
    public void openRecorder() {
        if (MicPermissionRequestActivity.hasMissingPermissions(getContext()) == false) {
            setRecorderVisible(true);
        }
    }

    /**
     * Takes a fresh temp path without recording yet and hides the inner controls. With permission
     * present, setRecorderVisible shows them again through showRecordingControls, so they stay
     * hidden only when the panel does not open.
     */
    protected void beginRecording() {
        File newFile = FileStorage.createTempFile();
        this.recordedFilePath = newFile.getAbsolutePath();
        findViewById(R.id.linRecordingOrPlayerPartInner).setVisibility(View.GONE);
        setRecorderVisible(true);
    }

    /**
     * activity stays null here until bind.
     */
    public AddSocialStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    /**
     * Showing sets the hint text, fades both hints in and makes the general hint open help. Hiding
     * sets the general hint GONE every time but fades out only on the first call.
     */
    protected void setHintsVisible(boolean visible) {
        if (visible) {
            ((TextView) findViewById(R.id.textNewSocialPostHints)).setText(getContext().getString(R.string.hint_new_social_post));
            AppUtils.fadeInOrOut(getContext(), findViewById(R.id.textNewSocialPostHints), true);
            AppUtils.fadeInOrOut(getContext(), findViewById(R.id.textGeneralAddSocialStripHint), true);
            findViewById(R.id.textGeneralAddSocialStripHint).setOnClickListener(this);
        } else {
            findViewById(R.id.textGeneralAddSocialStripHint).setVisibility(View.GONE);
            if (hintsHidden)
                return;
            hintsHidden = true;
            AppUtils.fadeInOrOut(getContext(), findViewById(R.id.textNewSocialPostHints), false);
            AppUtils.fadeInOrOut(getContext(), findViewById(R.id.textGeneralAddSocialStripHint), false);
        }
    }

    public AddSocialStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    @TargetApi(21)
    public AddSocialStrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }

    /**
     * onMicPermissionRequired comes from setRecorderVisible when permission is missing;
     * onStripClosed comes 350 ms after the fade-out that follows a successful send.
     */
    public interface StripCallbacks {
        void onMicPermissionRequired();

        void onStripClosed();
    }

    public interface RecordingFinishedListener {
        void onRecordingFinished(String recordedFilePath);
    }

    /**
     * Every 200 ms shows the elapsed time in parentheses. Past the limit it clicks stop, whose
     * handler calls stopRecordTicker; the postDelayed at the end still queues one more run, and
     * the stopped flag ends it there.
     */
    class RecordTicker implements Runnable {
        boolean stopped = false;
        long startTime;
        /**
         * The limit is 1000 seconds, checked as 1000 × 1000 = 1,000,000 ms, about 16 minutes 40
         * seconds.
         */
        private final Integer maxDurationSeconds = 1000;

        public RecordTicker(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void run() {
            if (stopped)
                return;
            recordTimer.setText("(" + AppUtils.formatHms(Long.valueOf(AppUtils.millisSince(startTime))) + ")");
            // if recording goes longer than max duration, make it stop
            if (
                    AppUtils.millisSince(startTime) > maxDurationSeconds * 1000) {
                stopRecorderButton.performClick();
                Toast.makeText(getContext(), R.string.max_social_record_file_duration_reached, Toast.LENGTH_SHORT).show();
            }
            handler.postDelayed(this, 200);
        }
    }

    /**
     * Every 200 ms copies the player position into the timer and seek bar and refreshes the
     * maximum. It reads mediaPlayer without a null check, so cleanUpRecorder stops it before
     * nulling the player.
     */
    class PlayerTicker implements Runnable {
        boolean stopped = false;

        @Override
        public void run() {
            if (stopped)
                return;
            int time = mediaPlayer.getCurrentPosition();
            playerTimer.setText(AppUtils.formatHms(Long.valueOf(time)));
            playerSeekBar.setMax(mediaPlayer.getDuration());
            // This setProgress reaches onProgressChanged with fromUser false, so no seek follows.
            playerSeekBar.setProgress(time);
            handler.postDelayed(this, 200);
        }
    }
}
