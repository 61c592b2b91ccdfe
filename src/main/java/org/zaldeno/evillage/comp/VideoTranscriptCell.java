/*
 * Card view for one video transcript: image, title, views and date, lock and new badges, plus a
 * download control driven by BookDownloadService. bind fills the views and picks the starting Mode
 * from the local file and any active download. onStatusChanged receives service events and posts
 * them to the handler, where setMode and applyMode switch the progress, download and cancel views.
 * In mini display mode, a finished cell with a callback, or a cell with no video, hides itself.
 * Tapping the card opens the player, a coming-soon toast or an unlock prompt.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.video.XMoviePlayerActivity;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class VideoTranscriptCell extends BaseCardLayout implements DownloadListener2{

    /**
     * Download state shown by the cell. applyMode maps each value to the visibility of the
     * progress bar, download button and cancel button.
     */
    public enum Mode{
        WAITING, DOWNLOADING, INSTALLING, DOWNLOADED, NO_AUDIO
    }

    private TextView newBadge;
    /**
     * Read from the unnamespaced displayMode attribute. Any value other than "full" (case ignored)
     * selects the mini layout.
     */
    String displayMode = "full";
    /**
     * bind resets this to null, so its first setMode call always applies.
     */
    protected Mode mode;
    private VideoTranscript transcript;
    private VideoSeries series;

    DownloadCallback downloadDoneListener;

    /**
     * Time of the last cancel tap in milliseconds. recentlyClicked uses it to ignore progress
     * events for 500 ms afterwards.
     */
    private long lastClickTime=0;

    private TextView titleText;
    private TextView subtitleText;
    private View downloadButton, cancelButton;
    private View playIcon;
    private View lockIcon;
    private View downloadLayout;
    private ProgressBar progressBar;
    private View comingSoonText;
    private View downloadedBadge;
    private View archiveBadge;
    private View audioIndicator;
    private TextView viewsText;
    private View americanAudioText;
    private ImageView image;

    /**
     * Created in bind, so it runs posted status updates on the looper of the thread that called
     * bind.
     */
    private Handler handler;

    /**
     * Holds the linToast and mytoast views. When it is null, no download toasts are shown.
     */
    private View toastRoot;

    public VideoTranscriptCell(Context context){
        super(context);
        init(null);
    }

    public VideoTranscriptCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }



    @TargetApi(11)
    public VideoTranscriptCell(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public VideoTranscriptCell(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);

    }

    /**
     * Inflates the full or mini layout and caches its child views. A layout without a given id
     * yields null, so most uses below check for null first.
     */
    protected void init(AttributeSet attrs) {
        if(attrs != null) {
            // Gives null when the attribute is absent, and the default below then restores "full".
            displayMode = attrs.getAttributeValue(null, "displayMode");
        }
        if(displayMode == null){
            displayMode = "full";
        }

        if(isFullMode()){
            inflate(getContext(), R.layout.video_transcript_cell_compacter, this);
        }else{
            inflate(getContext(), R.layout.video_transcript_cell_mini, this);
        }

        newBadge = (TextView) findViewById(R.id.textNewCount);

        image = (ImageView) findViewById(R.id.img);
        downloadedBadge = null;
        archiveBadge = findViewById(R.id.linArchiveStatusBadge);
        titleText = (TextView) findViewById(R.id.text1);
        comingSoonText = findViewById(R.id.textComminSoon);
        subtitleText = (TextView) findViewById(R.id.text2);
        lockIcon = findViewById(R.id.iconLock);
        playIcon = findViewById(R.id.iconPlayVideo);
        audioIndicator = findViewById(R.id.imgAudioIndicator);
        americanAudioText = findViewById(R.id.textAmericanAudio);
        viewsText = (TextView)findViewById(R.id.textViewsCount);
        downloadButton = findViewById(R.id.btnDownload);
        cancelButton = findViewById(R.id.btnCancel);
        downloadLayout = findViewById(R.id.linCellDownload);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        ImageView toggleStreamButton = (ImageView) findViewById(R.id.btnToggleStreamCollapseState);
        View topLayout = findViewById(R.id.linTop);

        // The download area starts hidden.
        if(downloadLayout != null){
            downloadLayout.setVisibility(GONE);
        }

        if(findViewById(R.id.cardSelector) != null){
            findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo();
                }

            });
        }

        if(cancelButton!= null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (transcript != null) {
                        // Stamps the cancel time so that status events arriving within 500 ms
                        // don't switch the cell back to DOWNLOADING.
                        lastClickTime = System.currentTimeMillis();
                        // Downloads are keyed by the video URL. onStatusChanged matches events
                        // with the same URL.
                        String url = ServerUrls.getVideoUrl(transcript.getVideoName());
                        BookDownloadService.cancelDownload(url);
                    }
                }
            });
        }

        if(downloadedBadge != null){
            downloadedBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo();
                }


            });
        }


    }

    public void setDownloadDoneListener(DownloadCallback l){
        downloadDoneListener = l;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // Repeated values are ignored, so applyMode's side effects (animation restart, callback,
        // self-hiding) run once per change.
        if(this.mode == mode){
            return;
        }
        this.mode = mode;
        applyMode();
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public void setProgress(int progress) {
        // A progress of 0 becomes 1; all other values pass through unchanged.
        if(progress == 0){
            progress = 1;
        }
        progressBar.setProgress(progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listens for download events only while attached. It replays the current status, so a
        // cell re-attached during a download catches up; a null result is ignored by
        // onStatusChanged.
        BookDownloadService.addListener(this);
        if(transcript != null) {
            BookDownload d = BookDownloadService.findByUrl(ServerUrls.getVideoUrl(transcript.getVideoName()));
            onStatusChanged(d);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before detaching, so the service stops calling a view that is off screen.
        BookDownloadService.removeListener(this);
        super.onDetachedFromWindow();
    }

    private boolean isFullMode(){
        return "full".equalsIgnoreCase(displayMode);
    }

    private boolean shouldShowImage(){
        return true;
    }

    public void setImageSize(final Integer w, final Integer h){
    }

    public void loadImage(String url){
        if(image != null){
            GlideImages.loadImage(getContext(), url, image);
        }
    }

    private void onBindComplete() {
    }

    private boolean hasVideo(){
        // A video counts only when both its size and its series are set. Without one, bind chooses
        // NO_AUDIO and the download button does nothing.
        return transcript != null && transcript.getVideoSize() != null && transcript.getVideoSeries() != null;
    }

    private void applyMode() {
        switch (mode){
            case DOWNLOADED:
                progressBar.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                progressBar.clearAnimation();
                if(downloadedBadge != null) {
                    downloadedBadge.setVisibility(VISIBLE);
                }

                // A mini cell with a callback reports completion and then hides itself. A full
                // cell stays visible.
                if(!isFullMode() && downloadDoneListener != null){
                    downloadDoneListener.onDownloadComplete();
                    setVisibility(GONE);
                }
                break;
            case DOWNLOADING:
                progressBar.setVisibility(VISIBLE);
                downloadButton.setVisibility(GONE);
                cancelButton.setVisibility(VISIBLE);
                // The rotation restarts each time DOWNLOADING is entered. WAITING, DOWNLOADED and
                // NO_AUDIO clear it.
                Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate1);
                progressBar.startAnimation(rotateAnim);
                if(downloadedBadge != null) {
                    downloadedBadge.setVisibility(GONE);
                }
                break;
            case INSTALLING:
                progressBar.setVisibility(VISIBLE);
                downloadButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                // Installing shows a full bar.
                setProgress(100);
                if(downloadedBadge != null) {
                    downloadedBadge.setVisibility(GONE);
                }
                break;
            case NO_AUDIO:
                progressBar.setVisibility(GONE);
                downloadButton.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                progressBar.clearAnimation();
                if(downloadedBadge != null) {
                    downloadedBadge.setVisibility(GONE);
                }
                // A mini cell with no video hides entirely.
                if(!isFullMode()){
                    setVisibility(GONE);
                }
                break;
            case WAITING:
                downloadButton.setVisibility(VISIBLE);
                progressBar.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
                progressBar.clearAnimation();
                if(downloadedBadge != null) {
                    downloadedBadge.setVisibility(GONE);
                }
                break;
        }
    }

    private void openVideo() {
        final VideoTranscript tran = transcript;
        if (tran != null) {
            final VideoSeries series = tran.getVideoSeries();
            if (series == null) {
                AppLogger.logInfo("null series!");
                Toast.makeText(getContext(), R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT).show();
            } else {
                // Checks run in order: no sub-transcripts shows a coming-soon toast, a locked
                // video that is not unlocked shows the activation prompt, and anything else starts
                // the player.
                if(tran.getSubTranscriptsCount() == 0){
                    Toast.makeText(getContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
                }else if(tran.getLocked() && !PremiumSkus.isVideoUnlocked(series)) {
                    InAppActivity.showActivationPrompt(getContext(), getContext().getString(R.string.inapp_lock_msg_videos));
                }else{
                    Intent i = new Intent(getContext(), XMoviePlayerActivity.class);
                    // Passed under the "videoTranscript" key.
                    i.putExtra("videoTranscript", transcript);
                    AppUtils.startActivityNoTransition(getContext(), i, null);
                }
            }
        }
    }

    public void clickDownloadIfVisible() {
        // Acts only in WAITING, the one mode that shows the download button, and reuses the
        // listener that bind set.
        if (downloadButton != null && downloadButton.getVisibility() == View.VISIBLE) {
            downloadButton.performClick();
        }
    }

    /**
     * Clearing mode means the setMode call at the end always reapplies the state, even when a
     * reused cell already held the same mode.
     */
    public void bind(final VideoTranscript transcript, View toastRoot){
        this.toastRoot = toastRoot;
        this.mode = null;

        this.transcript = transcript;
        // A null transcript drops the download listener and hides the cell.
        if (transcript == null){
            BookDownloadService.removeListener(this);
            setVisibility(GONE);
            return;
        }

        this.series = transcript.getVideoSeries();

        BookDownloadService.addListener(this);

        handler = new Handler();

        if(shouldShowImage()) {

            // The transcript's own image wins and the series image is the fallback. If neither has
            // a width, no new image is requested.
            if (transcript.getImageW() != null) {
                setImageSize(transcript.getImageW(), transcript.getImageH());
                loadImage(ServerUrls.getThemeImageUrl(transcript.getImageName()));
            } else if (series != null && series.getImageW() != null) {
                setImageSize(series.getImageW(), series.getImageH());
                loadImage(ServerUrls.getThemeImageUrl(series.getImageName()));
            }
        }

        if(archiveBadge != null){

            // Even flag values, 0 included, show the archive badge; odd values hide it but keep
            // its space. Example: 4 shows it, 5 hides it.
            if((transcript.getUserFlags()).intValue() % 2 == 0){
                archiveBadge.setVisibility(VISIBLE);
            }else {
                archiveBadge.setVisibility(INVISIBLE);
            }
        }

        if(titleText != null)
            titleText.setText(transcript.getTitle());

        if(subtitleText != null) {
            subtitleText.setVisibility(GONE);
        }

        if(americanAudioText != null){
            if(series == null){
                americanAudioText.setVisibility(GONE);
            }else{
                americanAudioText.setVisibility(VISIBLE);
                // Visible only when getBritish is exactly false; null or true hide it, overriding
                // the VISIBLE set just before.
                americanAudioText.setVisibility((series.getBritish() == null || series.getBritish()) ? View.GONE : View.VISIBLE);
            }
        }

        // Checked at the end to choose the starting mode.
        File audioFile = FileStorage.getVideoFile(transcript, false);

        if(comingSoonText != null){
            if(transcript.getSubTranscriptsCount() == 0){
                comingSoonText.setVisibility(VISIBLE);
            }else {
                comingSoonText.setVisibility(GONE);
            }
        }

        if(audioIndicator != null){
            if(hasVideo()){
                audioIndicator.setVisibility(VISIBLE);
            }else{
                audioIndicator.setVisibility(GONE);
            }
        }

        if(viewsText != null){
            // Timestamps are in seconds, so they are multiplied by 1000 for the millisecond date
            // formatter.
            viewsText.setText(AppUtils.formatCompactCount(transcript.getViews())+"   "+AppUtils.formatPersianDate(transcript.getTimeStamp() * 1000, true));
        }


        // Lock, new badge and play icon are reset first, because a reused cell may still show them
        // from an earlier item.
        if(lockIcon != null){
            lockIcon.setVisibility(GONE);
        }
        if(newBadge != null){
            newBadge.setVisibility(GONE);
        }
        if(playIcon != null){
            playIcon.setVisibility(VISIBLE);
        }

        // A locked video without access shows the lock instead of the play icon and never the new
        // badge.
        if(lockIcon != null && !PremiumSkus.hasAccessToVideo(series) && transcript.getLocked()){
            lockIcon.setVisibility(VISIBLE);
            if(playIcon != null) {
                playIcon.setVisibility(GONE);
            }
        }else {
            if(newBadge != null){
                // New means published between first launch and now, and not yet in reading
                // history. Example: first launch at 1000 s, publish at 1500 s and now at 2000 s
                // shows the badge if unread; a publish time of 2500 s does not.
                long publishedTs = transcript.getTimeStamp();
                long nowTs = System.currentTimeMillis()/1000;
                long fltTs = UserPrefs.getLongPrefOrZero("PREFS_FIRST_LAUNCH_TIME_STAMP")/1000;
                if (publishedTs >= fltTs && publishedTs <= nowTs && !HistoryRepo.hasReading(transcript.getId(), transcript.getClass().getSimpleName())) {
                    newBadge.setText(R.string.new_cell_badge_en);
                    newBadge.setVisibility(VISIBLE);
                }else{
                    newBadge.setVisibility(GONE);
                }
            }
        }

        if(downloadButton != null){
            // Replaced on each bind, so it captures the transcript passed to this call.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!hasVideo()){
                        return;
                    }
                    File audioFile = FileStorage.getVideoFile(transcript, false);
                    if(audioFile == null){
                        return;
                    }

                    // An existing file skips the download and marks the cell done at once.
                    if (audioFile.exists()) {
                        setMode(Mode.DOWNLOADED);
                    } else {
                        // The callback hears of the request before startDownload. The mode changes
                        // only later, when the service reports a status.
                        if(downloadDoneListener != null){
                            downloadDoneListener.onDownloadRequested();
                        }
                        BookDownloadService.startDownload(
                                getContext(),
                                ServerUrls.getVideoUrl(transcript.getVideoName()),
                                false,
                                transcript
                        );

                        if(VideoTranscriptCell.this.toastRoot != null){
                            NotificationUtils.showToast(toastRoot.findViewById(R.id.linToast), (TextView) toastRoot.findViewById(R.id.mytoast), "Downloading "+ AppUtils.formatFileSize(transcript.getVideoSize(), true), 1800);
                        }
                    }


                }
            });
        }


        // Starting mode: no video gives NO_AUDIO, a local file gives DOWNLOADED, an active
        // download gives DOWNLOADING with its progress, and anything else gives WAITING.
        if(hasVideo()) {
            if (audioFile.exists()) {
                setMode(Mode.DOWNLOADED);
            } else {

                BookDownload 	download 			= BookDownloadService.findActiveByUrl(ServerUrls.getVideoUrl(transcript.getVideoName()));
                if (download != null){
                    setMode(Mode.DOWNLOADING);
                    setProgress(download.getProgress());
                }else {
                    setMode(Mode.WAITING);
                }

            }
        }else{
            setMode(Mode.NO_AUDIO);
        }

        onBindComplete();
    }

    // true shortly after the cancel button was pressed
    protected boolean recentlyClicked() {
        // Example: cancel at 10,000 ms and an event at 10,300 ms gives 300 < 500, so true; an
        // event at 10,600 ms gives false.
        return System.currentTimeMillis() - lastClickTime < 500;
    }

    @Override
    public void onStatusChanged(final BookDownload download) {

        // Drops events that arrive before bind or that belong to other URLs. View changes are
        // posted to the handler rather than made on the calling thread.
        if(transcript == null || !hasVideo() || download == null
                || !download.getUrl().equalsIgnoreCase(ServerUrls.getVideoUrl(transcript.getVideoName()))){
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, because a rebind may have changed the
                // transcript between posting and running.
                if(transcript == null || !hasVideo()
                        || !download.getUrl().equalsIgnoreCase(ServerUrls.getVideoUrl(transcript.getVideoName()))){
                    return;
                }
                switch (download.getStatus()) {
                    case CONNECTING:
                    case STARTED: {
                        // Start and progress events just after a cancel tap are dropped, so the
                        // cell doesn't flash back to DOWNLOADING.
                        if (!recentlyClicked()) {
                            setMode(Mode.DOWNLOADING);
                            setProgress(0);
                        }
                        break;
                    }

                    case UPDATE: {
                        if (!recentlyClicked()) {
                            setMode(Mode.DOWNLOADING);
                            setProgress(download.getProgress());
                        }
                        break;
                    }

                    // SUCCESS only shows the installing state; DOWNLOADED waits for INSTALLED.
                    case SUCCESS: {
                        setMode(Mode.INSTALLING);
                        break;
                    }

                    case INSTALLED: {
                        setMode(Mode.DOWNLOADED);
                        if(toastRoot != null) {
                            NotificationUtils.showToast(toastRoot.findViewById(R.id.linToast), (TextView) toastRoot.findViewById(R.id.mytoast), "Video download completed.", 1800);
                        }
                        break;
                    }

                    // Aborted and failed downloads both return to WAITING, which shows the
                    // download button again.
                    case ABORTED:{
                        setMode(Mode.WAITING);
                        break;
                    }

                    case FAILED: {
                        setMode(Mode.WAITING);
                        AppLogger.logInfo("failed download " + download.getErrorCode());
                        break;
                    }

                    default:
                        break;
                }
            }
        });

    }

    /**
     * onDownloadRequested fires when the download button starts a download. onDownloadComplete
     * fires when a mini cell reaches DOWNLOADED.
     */
    public interface DownloadCallback {
        public void onDownloadComplete();
        public void onDownloadRequested();
    }
}
