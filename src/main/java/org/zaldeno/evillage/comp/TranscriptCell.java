/*
 * Binds a transcript to a card view and keeps the card's download controls in step with the
 * download of that transcript's audio. The displayMode XML attribute chooses which layout init
 * inflates, and setTranscript fills the card's texts, badges and image. setTranscript also
 * registers the view with BookDownloadService and picks a starting Mode from the local audio file
 * or any active download. Status callbacks from the service are filtered by audio URL and posted
 * through a Handler that setTranscript creates. They then move the card between Mode values, and
 * setMode turns each value into visibility changes on the progress bar, download button and cancel
 * button.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.TranscriptActivity;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.FileStorage;

public class TranscriptCell extends BaseCardLayout implements
		DownloadListener2 {

	private View downloadButton;
	private View cancelButton;
	private ProgressBar progressBar;
	private TextView titleText;
	private TextView seriesText;
	private TextView viewsText;
	private ImageView image;
	private View playView;
	private View lockIcon;
	private TextView newBadge;
	private View audioIndicator;
	private Transcript transcript;
	private View archiveBadge;
	private Handler handler;
	private TranscriptSeries series;
	private View downloadContainer;
	protected Mode mode;
	private View americanAudioText;
	private long lastClickTime = 0L;
	/**
	 * Window after a cancel click during which STARTED and UPDATE events are ignored, so a late
	 * progress event cannot switch the card back to DOWNLOADING.
	 */
	private static final long RECENT_GAP_MILIS = 500;

	/**
	 * Read from the XML attribute in init; null or a missing attribute falls back to "full".
	 */
	String displayMode = "full";

	DownloadDoneListener downloadDoneListener;

	public static interface DownloadDoneListener {
		void onDownloadDone();
	}

	public static enum Mode {
		WAITING, DOWNLOADING, INSTALLING, DOWNLOADED, NO_AUDIO
	}

	public TranscriptCell(Context context) {
		super(context);
		init(null);
	}

	public TranscriptCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TranscriptCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TranscriptCell(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	/**
	 * Any displayMode value other than full, stream or word504 inflates the mini layout.
	 * isMiniMode only matches the exact text "mini", so an unrecognised value gets the mini layout
	 * but none of the mini-only hiding in setMode. Optional views stay null when the chosen layout
	 * lacks them, which is why later code null-checks them.
	 */
	protected void init(AttributeSet attrs) {
		if (attrs != null) {
			displayMode = attrs.getAttributeValue(null, "displayMode");
		}
		if (displayMode == null) {
			displayMode = "full";
		}

		if (isFullMode()) {
			inflate(getContext(), R.layout.transcript_cell, this);
		} else if (isStreamMode()) {
			inflate(getContext(), R.layout.transcript_cell_stream, this);
		} else if (isWord504Mode()) {
			inflate(getContext(), R.layout.transcript_cell_word504, this);
		} else {
			inflate(getContext(), R.layout.trcell_mini, this);
		}

		newBadge = (TextView) findViewById(R.id.textNewCount);

		image = (ImageView) findViewById(R.id.img);
		playView = null;

		archiveBadge = findViewById(R.id.linArchiveStatusBadge);

		titleText = ((TextView) findViewById(R.id.text1));
		seriesText = ((TextView) findViewById(R.id.text2));
		lockIcon = findViewById(R.id.iconLock);

		audioIndicator = findViewById(R.id.imgAudioIndicator);
		americanAudioText = findViewById(R.id.textAmericanAudio);

		viewsText = (TextView) findViewById(R.id.textViewsCount);

		downloadButton = findViewById(R.id.btnDownload);
		cancelButton = findViewById(R.id.btnCancel);

		downloadContainer = findViewById(R.id.linCellDownload);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		findViewById(R.id.linTop);

		if (downloadContainer != null) {
			downloadContainer.setVisibility(View.GONE);
		}

		if (findViewById(R.id.cardSelector) != null)
			findViewById(R.id.cardSelector).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							openTranscript();
						}
					});

		if (cancelButton != null) {
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (transcript != null) {
						// Recording the click time lets isRecentClick suppress progress events
						// that the service may still deliver after the cancel request.
						lastClickTime = System.currentTimeMillis();

						BookDownloadService.cancelDownload(ServerUrls
								.getAudioUrl(transcript.getAudioName()));
					}
				}
			});
		}

		if (playView != null)
			playView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openTranscript();
				}
			});
	}

	/**
	 * For example, an UPDATE arriving 300 ms after a cancel click counts as recent and is ignored,
	 * while one at 600 ms is applied.
	 */
	protected boolean isRecentClick() {
		return System.currentTimeMillis() - lastClickTime < RECENT_GAP_MILIS;
	}

	public Mode getMode() {
		return mode;
	}

	public int getProgress() {
		return progressBar.getProgress();
	}

	/**
	 * Re-registers on attach and replays the current download state, so a recycled or reattached
	 * card shows progress it missed while detached. findByUrl may return null, which
	 * onStatusChanged ignores.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		BookDownloadService.addListener(this);
		if (transcript != null) {
			BookDownload download = BookDownloadService.findByUrl(ServerUrls
					.getAudioUrl(transcript.getAudioName()));
			onStatusChanged(download);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		BookDownloadService.removeListener(this);
		super.onDetachedFromWindow();
	}

	public void setDownloadDoneListener(DownloadDoneListener listener) {
		downloadDoneListener = listener;
	}

	/**
	 * Calling with the current mode does nothing, which keeps repeated UPDATE events from
	 * restarting the rotation animation. setTranscript clears mode to null, so the first setMode
	 * after rebinding always applies.
	 */
	public void setMode(Mode newMode) {
		if (mode == newMode)
			return;

		mode = newMode;

		switch (mode) {
		case NO_AUDIO:
			progressBar.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			progressBar.clearAnimation();

			if (playView != null) {
				playView.setVisibility(View.GONE);
			}
			// In mini mode a transcript without audio hides the whole card.
			if (isMiniMode()) {
				setVisibility(View.GONE);

			}
			break;

		case DOWNLOADED:
			progressBar.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			progressBar.clearAnimation();

			if (playView != null) {
				playView.setVisibility(View.VISIBLE);
			}
			// A mini card hides itself once the audio is downloaded, but only when a listener has
			// been set to be told.
			if (isMiniMode()) {
				if (downloadDoneListener != null) {
					downloadDoneListener.onDownloadDone();
					setVisibility(View.GONE);
				}
			}
			break;
		case WAITING:
			downloadButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			progressBar.clearAnimation();

			if (playView != null) {
				playView.setVisibility(View.GONE);
			}
			break;

		case DOWNLOADING:
			progressBar.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);

			// The rotation animation is loaded once per view and reused on later DOWNLOADING
			// transitions.
			if (rotateAnimation == null)
				rotateAnimation = AnimationUtils.loadAnimation(getContext(),
						R.anim.rotate1);
			progressBar.startAnimation(rotateAnimation);

			if (playView != null) {
				playView.setVisibility(View.GONE);
			}
			break;

		case INSTALLING:
			downloadButton.setVisibility(View.GONE);
			setProgress(100);
			cancelButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			if (playView != null) {
				playView.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}

	}

	Animation rotateAnimation;

	/**
	 * A progress of 0 is shown as 1, so the bar is never completely empty while downloading.
	 */
	public void setProgress(int progress) {

		if (progress == 0)
			progress = 1;

		progressBar.setProgress(progress);
	}

	/**
	 * Each bind creates a new Handler on the calling thread, so this must be called on the UI
	 * thread before any status callback needs to post. A null transcript unregisters the listener
	 * and hides the card.
	 */
	public void setTranscript(Transcript transcript) {
		this.handler = new Handler();
		mode = null;
		this.transcript = transcript;

		if (transcript == null) {
			BookDownloadService.removeListener(TranscriptCell.this);
			setVisibility(View.GONE);
			return;
		}

		series = transcript.getTranscriptSeries();

		BookDownloadService.addListener(TranscriptCell.this);
		// The transcript's own image is used when it has a width, otherwise the series image; with
		// neither, the previous image is left as is.
		if (isImageEnabled()) {
			if (transcript.getImageW() != null) {
				setImageSize(transcript.getImageW(), transcript.getImageH());

				loadImage(ServerUrls.getThemeImageUrl(transcript.getImageName()));
			} else if (series != null && series.getImageW() != null) {
				setImageSize(series.getImageW(), series.getImageH());

				loadImage(ServerUrls.getThemeImageUrl(series.getImageName()));
			}
		}

		if (archiveBadge != null) {
			// An even flag value such as 4 shows the archive badge, and an odd value such as 5
			// makes it invisible while keeping its space.
			if (transcript.getUserFlags() % 2 == 0) {
				archiveBadge.setVisibility(VISIBLE);
			} else {
				archiveBadge.setVisibility(View.INVISIBLE);
			}
		}

		if (this.titleText != null) {
			this.titleText.setText(transcript.getTitle());
		}
		if (this.seriesText != null && series != null) {
			// Stream series show just the series title. A "book" series shows "From Book <title>"
			// and any other type "From Series <title>".
			if (series.getSeriesType().equals("stream")) {
				this.seriesText.setVisibility(VISIBLE);
				this.seriesText.setText(series.getTitle());

			} else {
				this.seriesText.setVisibility(VISIBLE);
				this.seriesText
						.setText("From "
								+ (series.getSeriesType().equals(
										"book") ? "Book "
										: "Series ") + series.getTitle());
			}
		}

		if (americanAudioText != null) {

			if (series == null) {
				americanAudioText.setVisibility(GONE);
			} else {
				americanAudioText.setVisibility(VISIBLE);
				// The American-audio label appears only when the series explicitly reports British
				// as false; a null value hides it.
				americanAudioText.setVisibility((series.getBritish() != null && !series
						.getBritish()) ? VISIBLE : GONE);
			}
		}

		File audioFile = FileStorage.getTranscriptAudioFile(transcript);

		if (audioIndicator != null) {
			audioIndicator.setVisibility(GONE);
		}

		if (viewsText != null)
			viewsText.setText(AppUtils.formatCompactCount(transcript.getViews())
					+ "   "
					+ AppUtils.formatTimeAgo(
							transcript.getTimeStamp() * 1000L, true));

		if (lockIcon != null) {
			lockIcon.setVisibility(View.GONE);
		}
		if (newBadge != null) {
			newBadge.setVisibility(View.GONE);
		}
		// The lock icon takes precedence over the new badge: the badge is considered only when the
		// lock is not shown.
		if (lockIcon != null
				&& !PremiumSkus.isAccessible(series)
				&& transcript.getLocked())
			lockIcon.setVisibility(VISIBLE);
		else if (newBadge != null)
		{
			// show the badge for unread transcripts published within the last 10 days
			long transcriptPublishedTime = (transcript.getTimeStamp());
			// 864,000,000 ms, which still fits in a long built from int arithmetic.
			long daysAgo = 10 * 24 * 60 * 60 * 1000;
			// The timestamp is in seconds, so both bounds are divided down from milliseconds. The
			// transcript must be published no earlier than the stored first-launch time and not in
			// the future. With no stored launch time the lower bound is zero.
			boolean hasRecentTranscriptStatus = transcriptPublishedTime >= (UserPrefs.getLongPrefOrZero(
		            "PREFS_FIRST_LAUNCH_TIME_STAMP")/1000) &&
		            transcriptPublishedTime <= System.currentTimeMillis()/ 1000;
		    if (hasRecentTranscriptStatus) {
		        // For example, a transcript published three days ago that has no reading recorded
		        // in the history repository gets the badge; at eleven days old, or once read, it
		        // does not.
		        if (AppUtils.millisSince(transcript.getTimeStamp() * 1000)
						< daysAgo
						&& !HistoryRepo.hasReading(
		                transcript.getId(),
		                transcript.getClass().getSimpleName())) {
					newBadge.setText(R.string.new_cell_badge_en);
					newBadge.setVisibility(VISIBLE);
		        }
		        else
		            newBadge.setVisibility(View.GONE);
		    }
		    else
		        newBadge.setVisibility(View.GONE);

		}

		if (downloadButton != null) {
			downloadButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!hasAudio()) {
						return;
					}

					// The catalog copy is preferred so the audio name and size reflect the latest
					// stored data, with the bound transcript as a fallback.
					Transcript latestTranscript = TranscriptCatalog
							.findById(transcript.getId());
					if (latestTranscript == null) {
						latestTranscript = transcript;
					}

					File file = FileStorage.getTranscriptAudioFile(latestTranscript);
					if (file == null) {
						return;
					}
					// An audio file that already exists means no download is needed, so the card
					// jumps straight to DOWNLOADED.
					if (file.exists()) {
						setMode(Mode.DOWNLOADED);
						return;
					}

					boolean newDownload = BookDownloadService.startDownload(
							getContext(),
							ServerUrls.getAudioUrl(latestTranscript.getAudioName()), false,
							latestTranscript);

					// The toast with the file size appears only when startDownload reports a new
					// download, not when one for that URL was already under way.
					if (newDownload) {
						NotificationUtils.showToastDeprecated(
								(TextView) v.getRootView().findViewById(
										R.id.mytoastTopLeft),
								"Downloading "
										+ AppUtils
												.formatFileSize(latestTranscript.getAudioSize(), true),
								2000);
					}
				}
			});
		}

		// Initial state: an existing file gives DOWNLOADED, an active download gives DOWNLOADING
		// with its current progress, and otherwise WAITING. Without audio data the card is
		// NO_AUDIO.
		if (hasAudio()) {
			if (audioFile.exists()) {
				setMode(Mode.DOWNLOADED);
			} else {
				BookDownload download = BookDownloadService
						.findActiveByUrl(ServerUrls.getAudioUrl(transcript
								.getAudioName()));
				if (download != null) {
					setMode(Mode.DOWNLOADING);
					setProgress(download.getProgress());
				} else {
					setMode(Mode.WAITING);
				}
			}
		} else {
			setMode(Mode.NO_AUDIO);
		}

		onBound();
	}

	private void onBound() {
	}

	private boolean isImageEnabled() {
		return true;
	}

	public void loadImage(String url) {
		if (image != null) {
			GlideImages.loadImage(getContext(), url, this.image);
		}
	}

	/**
	 * Audio counts as available only when both the size and the series are present; openTranscript
	 * also needs the series.
	 */
	private boolean hasAudio() {
		return transcript != null && transcript.getAudioSize() != null
				&& transcript.getTranscriptSeries() != null;
	}

	/**
	 * Simulates a user tap, which does nothing unless the download button is currently visible,
	 * such as in WAITING mode.
	 */
	public void clickDownload() {
		if (downloadButton != null
				&& downloadButton.getVisibility() == View.VISIBLE) {
			downloadButton.performClick();
		}
	}

	/**
	 * Without a series the activity cannot be opened, so the user is told and a forced sync is
	 * requested so the series can arrive.
	 */
	private void openTranscript() {
		if (transcript == null) {
			return;
		}

		TranscriptSeries series = transcript.getTranscriptSeries();
		if (series != null) {
			Intent intent = new Intent(getContext(), TranscriptActivity.class);
			intent.putExtra("transcriptSeries", series);
			intent.putExtra("transcript", transcript);
			AppUtils.startActivityNoTransition(getContext(), intent, null);
		} else {
			AppLogger.logInfo("null series!");
			Toast.makeText(getContext(),
					R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT)
					.show();
			SyncClient.checkForceSync();
		}
	}

	private boolean isFullMode() {
		return "full".equalsIgnoreCase(displayMode);
	}

	private boolean isMiniMode() {
		return "mini".equalsIgnoreCase(displayMode);
	}

	private boolean isWord504Mode() {
		return "word504".equalsIgnoreCase(displayMode);
	}

	private boolean isStreamMode() {
		return "stream".equalsIgnoreCase(displayMode);
	}

	/**
	 * Sizes apply only to a StretchingImageView and only when both dimensions are known.
	 */
	public void setImageSize(Integer w, Integer h) {
		if (w != null && h != null && this.image != null
				&& this.image instanceof StretchingImageView)
			((StretchingImageView) this.image).setImageSize(w, h);
	}

	@Override
	public void onStatusChanged(final BookDownload download) {
		// Events for other URLs are dropped; the comparison ignores case and uses the currently
		// bound transcript's audio URL.
		if (transcript == null || !hasAudio() || download == null
				|| !download.getUrl().equalsIgnoreCase(
						ServerUrls.getAudioUrl(transcript.getAudioName()))) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				// Checked again on the UI thread because the card may have been rebound to another
				// transcript between posting and running.
				if (transcript == null || !hasAudio()
						|| !download.getUrl().equalsIgnoreCase(ServerUrls.getAudioUrl(transcript.getAudioName())))
					return;
				switch (download.getStatus()) {
				case STARTED:
				case CONNECTING:
					if (!isRecentClick()) {
						setMode(Mode.DOWNLOADING);
						setProgress(0);
					}
					break;
				case UPDATE:
					if (!isRecentClick()) {
						setMode(Mode.DOWNLOADING);
						setProgress(download.getProgress());
					}
					break;

				case SUCCESS:
					// SUCCESS shows a full bar while installing, and INSTALLED then hides it in
					// DOWNLOADED mode.
					setMode(Mode.INSTALLING);

					break;
				case INSTALLED:
					setMode(Mode.DOWNLOADED);

					break;
				case ABORTED:
					setMode(Mode.WAITING);
					break;
				case FAILED:
					setMode(Mode.WAITING);
					AppLogger.logInfo("failed download "
							+ download.getErrorCode());
					// This one error code is reported to the user as a full disk; other failures
					// are only logged.
					if (download.getErrorCode() == 192) {
						Toast.makeText(App.me,
								App.me.getString(R.string.disk_is_full),
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
				}
			}
		});
	}
}
