/*
 * Shows a strip of play/pause, skip-back and skip-forward buttons with a progress bar, and these
 * controls drive whatever file the shared ExoPlayerPool currently holds. It listens to the pool:
 * the listener is added on attach or by registerController, and removed on detach or by
 * unregisterController. onSourceChanged redraws the play icon and progress, and onTick refreshes
 * only the skip icons. The enabled flag gates everything: while it is false a tap only hides the
 * strip and source updates are ignored. The flag is flipped by long-pressing play/pause, by onPlay
 * and by onPlayStateChanged. A hint button is shown until its first tap, tracked by the "p143"
 * preference.
 */
package org.zaldeno.ebookpal.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class AudioStripCellMasterController extends LinearLayout
                                          implements View.OnClickListener, ExoPlayerPool.PlayerListener, View.OnLongClickListener{

    private ImageButton playPauseButton;
    private ImageButton reviewButton;
    private ImageButton fastForwardButton;
    /**
     * Starts false, so the strip stays hidden and inert until setEnable(true) runs.
     */
    private boolean enabled;
    private View hintButton;
    private ProgressBar progressBar;

    public AudioStripCellMasterController(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AudioStripCellMasterController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AudioStripCellMasterController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioStripCellMasterController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.inflate_audio_strip_master_controller, this);
        progressBar = findViewById(R.id.progressMaster);
        progressBar.setMax(100);
        playPauseButton = (ImageButton) this.findViewById(R.id.btnPlayPauseEmptyMaster);
        reviewButton = (ImageButton) this.findViewById(R.id.btnReviewAudioMaster);
        fastForwardButton = (ImageButton) this.findViewById(R.id.btnFastForwardAudioMaster);
        playPauseButton.setOnClickListener(this);
        reviewButton.setOnClickListener(this);
        fastForwardButton.setOnClickListener(this);
        playPauseButton.setOnLongClickListener(this);
        fastForwardButton.setOnLongClickListener(this);
        reviewButton.setOnLongClickListener(this);
        // The strip begins invisible; onSourceChanged fades it in only once enabled is true.
        setVisibility(View.INVISIBLE);
        // The skip icons reflect the current jump step, and they are refreshed again on every
        // onTick.
        AppUtils.setSkipButtonIcons(reviewButton, fastForwardButton);
        hintButton = findViewById(R.id.btnHintMasterControllerStrip);

        // Defaults to true, so the hint shows until its click handler stores "false" under the
        // same key.
        if (UserPrefs.getBoolPref("p143", true)){
            hintButton.setVisibility(VISIBLE);
            hintButton.setOnClickListener(this);
        }else{
            hintButton.setVisibility(GONE);
        }
    }

    @Override
    public void onTick() {
        // Fired by ExoPlayerPool.notifyListenersTick, for example after a long press changes the
        // jump step, so the skip icons redraw for the new step.
        AppUtils.setSkipButtonIcons(reviewButton, fastForwardButton);
    }

    public void registerController(){
        AppLogger.logInfo("registering audio master controller exo");
        ExoPlayerPool.addListener(this);
    }

    public void unregisterController(){
        AppLogger.logInfo("UNregistering audio master controller exo");
        ExoPlayerPool.removeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds the listener on every attach, and onDetachedFromWindow removes it.
        ExoPlayerPool.addListener(this);
    }

    @Override
    public void onClick(View view) {
        // When disabled, any tap, including on the hint, just hides the strip and does nothing
        // else.
        if (!enabled){
            setVisibility(View.INVISIBLE);
            return;
        }
        String exoSourceFile = ExoPlayerPool.getCurrentPath();
        // With no current path, or a path whose file is missing on disk, every button, the hint
        // included, does nothing.
        if (exoSourceFile == null || !new File(exoSourceFile).exists()) return;
        if (view.equals(playPauseButton)){
            ExoPlayerPool.togglePlayback(ExoPlayerPool.getCurrentPath());
        }else if (view.equals(reviewButton)){
            // "p35" holds the jump in seconds and is converted to milliseconds, so a value of 10
            // seeks by -10000.
            int amount = UserPrefs.getIntPref("p35");
            ExoPlayerPool.seekBy(ExoPlayerPool.getCurrentPath(), -amount * 1000);
        }else if (view.equals(fastForwardButton)){
            int amount = UserPrefs.getIntPref("p35");
            ExoPlayerPool.seekBy(ExoPlayerPool.getCurrentPath(), amount * 1000);
        }else if (view.equals(hintButton)){
            // Stored as the string "false", so the next initViews hides the hint for good.
            UserPrefs.setPref("p143", "false");
            DialogHelper.showAlert(getContext(), null, getContext().getString(R.string.master_controller_hint_button_msg)
                    + "\n\n" + getContext().getString(R.string.master_controller_hint_button_msg2));
            AppUtils.setVisibilityAnimated(view, View.GONE, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ExoPlayerPool.removeListener(this);
    }



    @Override
    public boolean onLongClick(View view) {
        // Long-pressing play/pause toggles enabled. Long-pressing either skip button toggles the
        // jump step (5 or 10 seconds), then notifies listeners so they redraw.
        if (view.equals(playPauseButton)){
            setEnable(!enabled);
            return true;
        }else if (view.equals(reviewButton) || view.equals(fastForwardButton)){
            UserPrefs.toggleJumpSeconds(getContext());
            ExoPlayerPool.notifyListenersTick();
            return  true;
        }
        return false;
    }

    public void setEnable(boolean enable) {
        this.enabled = enable;
        // Enabling does not show the strip; it only becomes visible on the next onSourceChanged.
        // Disabling fades it out only if it is currently visible.
        if (enable){
            AppUtils.setSkipButtonIcons(reviewButton, fastForwardButton);
        }else{
            if (getVisibility() == View.VISIBLE){
                AppUtils.setVisibilityAnimated(this, View.INVISIBLE, true);
            }
        }
    }

    /**
     * Caches the File for the current source so a new object is created only when the path
     * changes, compared ignoring case.
     */
    File audioFile = null;

    @Override
    public void onSourceChanged(String exoSourceFile) {
        try {
            // While disabled, source and progress updates are dropped entirely.
            if (!enabled) return;
            if (getVisibility() != View.VISIBLE) {
                AppUtils.setVisibilityAnimated(this, View.VISIBLE, true);
            }
            int iconToPutAsBtn = R.drawable.ic_play_arrow_white;
            // A null source resets the button to the play icon and empties the bar.
            if (exoSourceFile == null){
                AppUtils.setImageIfChanged(playPauseButton, R.drawable.ic_play_arrow_white);
                progressBar.setProgress(0);
                return;
            }
            if (audioFile == null || !audioFile.getAbsolutePath().equalsIgnoreCase(exoSourceFile)) {
                audioFile = new File(exoSourceFile);
            }
            if (audioFile.exists()) {
                // The pause icon shows only while the pool reports playback; otherwise the play
                // icon stays.
                iconToPutAsBtn = ExoPlayerPool.isPlaying() ? R.drawable.ic_pause_white : iconToPutAsBtn;
                AppUtils.setImageIfChanged(playPauseButton, iconToPutAsBtn);
                progressBar.setProgress(ExoPlayerPool.getProgressPercent());
                // A full bar is reset to 0, so a finished track reads as not started.
                if (progressBar.getProgress() == 100) {
                    progressBar.setProgress(0);
                }

            }
        }catch (Throwable t){
            // Any failure while redrawing is reported to Crashlytics and SyncClient and is never
            // rethrown to the pool.
            FirebaseCrashlytics.getInstance().recordException(t);
            t.printStackTrace();
            SyncClient.reportException(t);
        }
    }

    @Override
    public void onPlay() {
        // Toggles the flag rather than forcing it on, so each call reverses the previous state.
        setEnable(!enabled);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        // Changes the flag only when it differs from the playback state, which avoids repeated
        // fades and icon refreshes.
        if (isPlaying && !enabled){
            setEnable(true);
        }else if (!isPlaying && enabled){
            setEnable(false);
        }
    }
}
