/*
 * Plays the video of a VideoTranscript and keeps the subtitle pages in step with playback.
 * onCreate reads the transcript from the intent extras, sizes the surface from the transcript's
 * resolution, builds the Text/Words pager and checks the local file. onResume then builds the
 * MediaPlayer through preparePlayer, which picks a local path or a server URL by rewriting the
 * intent extras. Preparing waits for the start button (prepareAsync); onPrepared marks the player
 * prepared, resizes it and starts playback. While playing, a PositionUpdater posted every 500 ms
 * on the shared handler pushes the position to each SubtitleFragment, and the download cell
 * re-prepares the player once a download completes.
 */
package org.zaldeno.evillage.video;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.List;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.fragment.SubtitleFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.VideoTranscriptCell;
import org.zaldeno.evillage.screens.VocabFragment;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * Serves as the VideoController's MediaPlayerControl, so the controller's play, pause, seek,
 * duration and buffer queries are answered by the methods below; it also takes surface, prepare,
 * info and click callbacks.
 */
public class XMoviePlayerActivity extends BaseLookupActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, VideoController.MediaPlayerControl,
		PanelCallbacks, MediaPlayer.OnInfoListener,
		View.OnClickListener
{

	/**
	 * NORMAL uses the full screen width; SMALLER takes a padding off it in setVideoSize (200 dp on
	 * tablets, 140 dp otherwise).
	 */
	enum PlayerSize
	{
		SMALLER, NORMAL;
	}

	protected SurfaceView videoSurface;
	protected StretchingImageView previewImage;
	/**
	 * Created lazily by preparePlayer, then released and nulled in onDestroy; a null value makes
	 * onResume build a new one.
	 */
	protected MediaPlayer mediaPlayer;

	protected VideoController mediaController;
	private ImageButton screenToggleButton;

	private ProgressBar centerProgress;
	private View startButton;

	private PositionUpdater positionUpdater;
	private VideoTranscript transcript;

	/**
	 * Set true only in onPrepared and reset to false by every preparePlayer; onStartClicked uses
	 * it to choose between prepareAsync and starting at once.
	 */
	protected boolean prepared;

	private ViewPager pager;
	private VideoTranscriptCell transcriptCell;

	/**
	 * Written by bufferingListener and returned unchanged by getBufferPercentage.
	 */
	protected int bufferPercent = 0;

	/**
	 * Static and replaced on every onCreate; it runs the PositionUpdater ticks on the thread that
	 * created it.
	 */
	protected static Handler mainHandler;

	MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
	{

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			bufferPercent = percent;
		}

	};

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Recomputes the size on every focus change, queued through runOnUiThread.
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				updateVideoSize();
			}
		});
	}

	/** controlling screen size related methods**/

	PlayerSize sizeMode = PlayerSize.NORMAL;

	/**
	 * True when the transcript carries an expected file size; both the corruption check and the
	 * download cell depend on it.
	 */
	private boolean hasVideoSize()
	{
		return transcript.getVideoSize() != null;
	}

	protected void updateVideoSize()
	{
		// Real decoded dimensions are used only once prepared and nonzero; before that the
		// transcript's resX/resY apply, and if those are null setVideoSize falls back to its
		// defaults.
		if (mediaPlayer != null && prepared && mediaPlayer.getVideoWidth() > 0)
		{
			setVideoSize(mediaPlayer.getVideoWidth(),
					mediaPlayer.getVideoHeight());
		}
		else
			setVideoSize(transcript.getResX(), transcript.getResY());
	}

	protected void setVideoSize(Integer w, Integer h)
	{
		// Does nothing once the activity is finishing.
		if (isFinishing())
			return;

		AppLogger.logInfo("setting video size to " + w + "*" + h);

		// Missing dimensions fall back to 640x360, so aspectRatio = 1.778. On a 1080 px wide
		// screen in NORMAL mode the result is 1080 x 607.
		float aspectRatio = ((float) (w != null ? w : 640))
				/ ((float) (h != null ? h : 360));
		int pad = 0;

		// Only SMALLER takes the padding off the width; NORMAL keeps pad at 0.
		if (sizeMode.equals(PlayerSize.SMALLER))
		{
			pad = AppUtils.isTabletScreen() ? AppUtils.dpToPx(200.0F)
					: AppUtils.dpToPx(140.0F);
		}

		int newWidth = getResources().getDisplayMetrics().widthPixels - pad;

		// Height follows width over aspect ratio: a 640x480 video gives 1.333, so a 1080 px width
		// yields a height of 810.
		int newHeight = (int) (((float) newWidth) / aspectRatio);

		// The params read from the surface get the new size and are then set on the inner
		// container, and the outer container is asked to lay out again.
		android.view.ViewGroup.LayoutParams params = videoSurface
				.getLayoutParams();
		params.width = newWidth;
		params.height = newHeight;
		findViewById(R.id.videoSurfaceContainerInner).setLayoutParams(params);

		findViewById(R.id.video_container).requestLayout();
	}

	protected void updateScreenToggleIcon()
	{
		// Picks the icon for the current size mode and makes the toggle visible.
		switch (sizeMode)
		{
		case SMALLER:
			screenToggleButton.setImageResource(R.drawable.ic_fullscreen_white);
			break;
		case NORMAL:
			screenToggleButton
					.setImageResource(R.drawable.ic_fullscreen_exit_white);
			break;
		}
		screenToggleButton.setVisibility(View.VISIBLE);
	}

	@TargetApi(16)
	private void preparePlayer()
	{
		// Each preparation shows the start button again, because playback only begins from
		// onStartClicked or start.
		startButton.setVisibility(View.VISIBLE);

		prepared = false;

		if (mediaPlayer == null)
		{
			// surfaceCreated hands the holder to this player; the callback is added in the same
			// step that creates the player.
			videoSurface.getHolder().addCallback(this);

			mediaPlayer = new MediaPlayer();

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{

						@Override
						public void onCompletion(final MediaPlayer player)
						{
							// On completion the start button reappears and the player rewinds to
							// 0, so the next start plays from the beginning.
							findViewById(R.id.btnStartCenterOfPlayer)
									.setVisibility(View.VISIBLE);
							player.seekTo(0);
						}
					});

			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						public boolean onError(MediaPlayer player, int what,
								int extra)
						{
							AppLogger.logInfo("error playing " + what + ","
									+ extra);
							// Returning false makes MediaPlayer go on to call the completion
							// listener after an error.
							return false;
						}
					});

			mediaController = new VideoController(this, this);
			mediaController.setMediaPlayer(this);
			mediaController
					.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));

			mediaController.show(0);
		}
		else
		{
			try
			{
				// reset returns the player to idle so a new data source can be set; a failure here
				// is only logged.
				mediaPlayer.reset();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// After this call exactly one of "url" or "path" is set, and "url" is checked first.
			updateSourceIntent();

			if (getIntent().getExtras().getString("url") != null)
			{
				mediaPlayer.setDataSource(this, Uri.parse(getIntent()
						.getExtras().getString("url")));
			}
			else if (getIntent().getExtras().getString("path") != null)
			{
				mediaPlayer.setDataSource(getIntent().getExtras().getString(
						"path"));
			}

			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			mediaPlayer.setOnInfoListener(this);

			mediaController.updatePausePlay();
			mediaController.updateProgress();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// 5001 is the result code given to the caller whenever the player cannot be set up.
			setResult(5001);
			finish();
		}

		hideControllerAnchor();
	}

	private void loadPreviewImage()
	{
		// A preview needs resX; the transcript's own image is used when its imageW is set, else
		// the series image when the series imageW is set, otherwise none is loaded.
		if (transcript.getResX() != null && transcript.getImageW() != null)
		{
			previewImage.setImageSize(transcript.getResX(),
					transcript.getResY());
			GlideImages.loadImage(this,
					ServerUrls.getThemeImageUrl(transcript.getImageName()),
					previewImage);
		}
		else if (transcript.getResX() != null
				&& transcript.getVideoSeries() != null)
		{
			if (transcript.getVideoSeries().getImageW() != null)
			{
				previewImage.setImageSize(transcript.getResX(),
						transcript.getResY());
				GlideImages.loadImage(
						this,
						ServerUrls.getThemeImageUrl(transcript.getVideoSeries()
								.getImageName()), previewImage);
			}
		}
	}

	/**
	 * Empty hook, called from onCreate after the first sizing.
	 */
	private void initExtraViews()
	{
	}

	public void hideControllerAnchor()
	{
		// Safe before the controller exists; it only hides the controller's center icon.
		if (mediaController != null && mediaController.centerIcon != null)
			mediaController.centerIcon.setVisibility(View.INVISIBLE);
	}

	protected void setupTabs()
	{
		setProgressVisible(false);
		pager.setVisibility(View.VISIBLE);

		// Keeps up to two pages on each side of the current one alive, so with the default two
		// pages both fragments stay attached and can receive positions.
		pager.setOffscreenPageLimit(2);

		final PagerAdapter adapter = createPagerAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageSelected(int index)
			{
				// The fragment at the newly selected index saves its scroll position before the
				// buttons are updated.
				BaseFragment fragment = BaseFragment.findFragmentByPosition(
						getSupportFragmentManager(), index);
				if (fragment != null)
					fragment.saveScrollPosition();

				// update subtitle/lookup display
				updateTabVisibility();
			}

		});

		final TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(pager);
		// Tabs scroll only on screens narrower than 400 dp with more than three pages; the default
		// adapter has two.
		if (getResources().getDisplayMetrics().widthPixels < AppUtils
				.dpToPx(400.0F) && adapter.getCount() > 3)
		{
			tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		}

		AppUtils.setTabTypeface(tabLayout, true);

		pager.setCurrentItem(0);

		// A single-page adapter hides the tab strip.
		if (adapter.getCount() == 1)
			tabLayout.setVisibility(View.GONE);
		else
			tabLayout.setVisibility(View.VISIBLE);

		updateTabVisibility();
	}

	private void updateTabVisibility()
	{
		// Shows the button that switches to the other page: on page 0 the words button (which
		// opens page 1), otherwise the text button (which opens page 0).
		if (pager.getCurrentItem() == 0)
		{
			findViewById(R.id.btnShowWords).setVisibility(View.VISIBLE);
			findViewById(R.id.btnShowText).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.btnShowWords).setVisibility(View.GONE);
			findViewById(R.id.btnShowText).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * extend to override
	 */
	protected PagerAdapter createPagerAdapter()
	{
		// Page 0 is the subtitles and page 1 the vocabulary; getItem returns null for any other
		// index, so getCount must stay equal to the titles length.
		return new FragmentStatePagerAdapter(
				getSupportFragmentManager())
		{
			String titles[] = new String[]
			{ getString(R.string.text), getString(R.string.words) };

			@Override
			public int getCount()
			{
				return titles.length;
			}

			@Override
			public Fragment getItem(int p)
			{
				switch (p)
				{
				case 0:
					return SubtitleFragment.newInstance(transcript, 0);
				case 1:
					return VocabFragment.newInstance(1, null, transcript);
				}
				return null;
			}

			@Override
			public CharSequence getPageTitle(int position)
			{
				return titles[position];
			}

		};
	}

	private void resetPlayer()
	{
		// Does nothing before a player exists; otherwise it stops, re-runs preparePlayer (reset,
		// new source, prepared false), hides the controller and shows the preview.
		if (mediaPlayer != null)
		{
			try
			{
				mediaPlayer.stop();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			preparePlayer();
			mediaController.hide();
			previewImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onWordShown()
	{
		// Showing a word pauses playback, then every SubtitleFragment redraws its subtitles.
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}

		List<Fragment> frgmnts = getSupportFragmentManager().getFragments();

		if (frgmnts != null)
		{
			for (Fragment f : frgmnts)
			{
				if (f != null && f instanceof SubtitleFragment)
				{
					((SubtitleFragment) f).refreshSubtitles();
				}
			}
		}
	}

	@Override
	protected void resumePlayback()
	{
		startPlayback();
	}

	private void updateSourceIntent()
	{
		// Both extras are cleared first, so an earlier choice cannot remain.
		getIntent().removeExtra("url");
		getIntent().removeExtra("path");

		File file = FileStorage.getVideoFile(transcript, false);
		// A local file is used only when it exists and is non-empty; an empty file makes the
		// player stream from the server URL.
		if (file.exists() && file.length() > 0)
		{
			getIntent().putExtra("path", file.getAbsolutePath());
		}
		else
			getIntent().putExtra("url",
					ServerUrls.getVideoUrl(transcript.getVideoName()));
	}

	private void startPlayback()
	{
		if (mediaPlayer != null)
		{

			mediaPlayer.start();

			// Any pending updater is cancelled before a new one is posted, so repeated starts
			// never run two tick loops; the first tick comes 500 ms after start.
			if (positionUpdater != null)
			{
				mainHandler.removeCallbacks(positionUpdater);
			}

			positionUpdater = new PositionUpdater();

			mainHandler.postDelayed(positionUpdater, 500);
		}
	}

	public boolean isVideoFileCorrupt()
	{
		// a local file whose size differs from the expected one is treated as corrupt
		if (hasVideoSize())
		{
			File file = FileStorage.getVideoFile(transcript, false);
			// Example: an expected size of 10,000,000 bytes and a file of 9,940,000 bytes differ
			// by 60,000, which is over 50,000, so the file is corrupt; a missing file never
			// counts.
			if (file.exists()
					&& Math.abs(file.length() - transcript.getVideoSize()) > 50000)
				return true;
		}
		return false;
	}

	private void showCorruptVideoDialog()
	{
		DialogHelper.showConfirmDialog(this,
				getString(R.string.correct_video_title),
				getString(R.string.ask_delete_corrupt_video_file),
				getString(R.string.delete_and_redownload),
				getString(R.string.cancel), new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// The work happens when the dialog is dismissed and rechecks corruption
						// first, so nothing is deleted unless the file is still wrong.
						if (isVideoFileCorrupt())
						{
							if (mediaPlayer != null)
							{
								try
								{
									mediaPlayer.stop();
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
							}

							final File file = FileStorage.getVideoFile(
									transcript, false);

							if (file != null)
							{
								(new Handler()).postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										boolean done = file.delete();
										if (!done)
											Toast.makeText(
													XMoviePlayerActivity.this,
													R.string.failed_delete,
													Toast.LENGTH_SHORT).show();

										if (done)
										{
											// reset video
											resetPlayer();

											refreshDownloadCell(false);
											transcriptCell
													.clickDownloadIfVisible();
										}
									}
								}, 300);
							}
						}
					}
				}, null);
	}

	/**
	 * whether the player is prepared
	 */
	@Override
	public boolean isPlayerPrepared()
	{
		return mediaPlayer != null && prepared;
	}

	@Override
	public int getCurrentPosition()
	{
		if (mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();

		// 0 before any player exists.
		return 0;
	}

	@Override
	public int getDuration()
	{
		if (mediaPlayer != null)
			return mediaPlayer.getDuration();

		// Returns 10 rather than 0 when there is no player.
		return 10;
	}

	@Override
	public boolean isPlaying()
	{
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage()
	{
		return bufferPercent;
	}

	@Override
	public void seekTo(int position)
	{
		if (mediaPlayer != null)
			mediaPlayer.seekTo(position);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnToggleScreen:
			// Each of these buttons restarts the controller's hide timer before acting.
			mediaController.restartHideTimer();

			// Each press flips between the two modes, then the size and the icon are redone.
			if (sizeMode == PlayerSize.NORMAL)
				sizeMode = PlayerSize.SMALLER;
			else
				sizeMode = PlayerSize.NORMAL;

			updateVideoSize();
			updateScreenToggleIcon();

			break;
		case R.id.btnShowWords:
			mediaController.restartHideTimer();
			pager.setCurrentItem(1);
			break;
		case R.id.btnShowText:
			mediaController.restartHideTimer();
			pager.setCurrentItem(0);
			break;
		case R.id.btnStartCenterOfPlayer:
			onStartClicked();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Resizes only once prepared; before that, onCreate and onWindowFocusChanged set the size
		// from transcript data.
		if (mediaPlayer != null && prepared)
			updateVideoSize();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// clear previous transcript if any
		App.TranscriptHolder.transcript = null;

		mainHandler = new Handler();

		// The transcript is read before super.onCreate and before any view work, since the later
		// steps use it.
		this.transcript = (VideoTranscript) getIntent().getExtras()
				.getSerializable("videoTranscript");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xmovie_player_activity);

		screenToggleButton = (ImageButton) findViewById(R.id.btnToggleScreen);
		screenToggleButton.setOnClickListener(this);
		updateScreenToggleIcon();

		findViewById(R.id.btnShowWords).setOnClickListener(this);
		findViewById(R.id.btnShowText).setOnClickListener(this);
		
		pager = (ViewPager) findViewById(R.id.pager);
		transcriptCell = (VideoTranscriptCell) findViewById(R.id.btnVideoCellMini);
		// Bound here, then refreshDownloadCell may rebind it to null and hide it when a local file
		// exists or no size is known.
		transcriptCell.bind(transcript, this.getWindow().getDecorView()
				.getRootView());
		refreshDownloadCell(false);

		// Looked up as a VideoView but kept as a SurfaceView, whose holder the MediaPlayer draws
		// into.
		videoSurface = (VideoView) findViewById(R.id.videoSurface);
		previewImage = (StretchingImageView) findViewById(R.id.imgVideoPreview);

		TextView subTitle = (TextView) findViewById(R.id.txtSubtitles);

		centerProgress = (ProgressBar) findViewById(R.id.progress_center);
		centerProgress.setVisibility(View.GONE);

		startButton = findViewById(R.id.btnStartCenterOfPlayer);
		startButton.setOnClickListener(this);
		startButton.setVisibility(View.VISIBLE);
		updateVideoSize();// this updates the bounds of the surfaceview
		initExtraViews();

		TextView videoTitle = (TextView) findViewById(R.id.textVideoTitleEn);

		videoTitle.setText(transcript.getTitle());

		setupTabs();

		loadPreviewImage();

		// Checked after the views and pager exist, because the dialog's outcome resets the player
		// and uses the download cell.
		if (isVideoFileCorrupt())
			showCorruptVideoDialog();

		initViews();

		// report stats of the series after a short delay
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs on its own thread: it sleeps 2 s, then reports only if the activity is
					// not finishing by then.
					Thread.sleep(2000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				if (!isFinishing())
					SyncClient.reportStat(XMoviePlayerActivity.this,
							null,
							null, null, null, null, null,
							transcript.getVideoSeries());
			}
		}).start();
	}

	/**
	 * Reposts itself every 500 ms only while playing; the first tick that finds the player stopped
	 * removes itself, so the loop ends after pause or completion.
	 */
	class PositionUpdater implements Runnable
	{
		@Override
		public void run()
		{
			if (!isFinishing() && mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
				{
					notifyPlaybackPosition();
					mainHandler.postDelayed(this, 500);
				}
				else
					mainHandler.removeCallbacks(this);
			}
		}
	}

	@Override
	public void onPanelOpened()
	{
		// Opening a panel hides the top player options; onLookupRequested shows them again.
		findViewById(R.id.linTopPlayerOptions).setVisibility(View.GONE);
	}

	@Override
	public void onPanelClosed()
	{

	}

	@Override
	protected void handleBack(boolean buttonBack)
	{
		// Key down (buttonBack) only decides, so nothing runs then: asking the pages closes their
		// panels. Key up closes the lookup popup or an open translation panel, one per press, then
		// lets the base ask the pages (isSubViewOpen) before closing the activity.
		if (buttonBack)
		{
			return;
		}
		else
		{
			if (DictionaryLookupListener.isPopupShowing())
			{
				if (!buttonBack)
					DictionaryLookupListener.dismissPopup();
				return;
			}

			if (isClassicPagerStyle())
			{
				if (pagerPanel.isVisible())
				{
					if (!buttonBack)
						pagerPanel.hide(true);
					return;
				}
			}
			else
			{
				if (classicPanel.isShowing())
				{
					if (!buttonBack)
						classicPanel.hide(true);
					return;
				}
			}
			super.handleBack(buttonBack);
		}
	}

	/**
	 * An active subtitle page (an open note, paragraph or grammar panel) takes the Back key.
	 */
	@Override
	protected boolean isSubViewOpen()
	{
		return BaseFragment.isAnyFragmentActive(getSupportFragmentManager());
	}

	protected boolean isFullScreenMode()
	{
		return false;
	}

	/**
	 * Each ACTION_DOWN toggles the controller; returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (mediaController != null)
			{
				if (mediaController.isShowing())
					mediaController.hide();
				else
					mediaController.show();
			}
		}

		return false;
	}

	@Override
	protected void setupContent()
	{

	}

	protected void onControlsHidden()
	{

	}

	@Override
	public void onSpeakStarted()
	{
		// Speaking calls the onControlsHidden hook, which is empty here.
		onControlsHidden();
	}

	@Override
	public void onSpeakStopped()
	{

	}

	@Override
	public void onStartClicked()
	{
		// Preview and start button are hidden first. Unprepared, the spinner shows and
		// prepareAsync runs, and onPrepared starts playback; already prepared, playback starts and
		// the controller shows.
		previewImage.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);

		if (!prepared)
		{
			try
			{
				centerProgress.setVisibility(View.VISIBLE);
				mediaPlayer.prepareAsync();
			}
			catch (Throwable t)
			{
				// A failed prepare, such as when no data source was set, ends the activity with
				// result 5001.
				t.printStackTrace();
				setResult(5001);
				finish();
			}
		}
		else
		{
			startPlayback();
			mediaController.show();
		}
	}

	@Override
	public void start()
	{
		// Controller play: starts without checking prepared and hides the start button.
		if (mediaPlayer != null)
		{
			startPlayback();
			startButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void onLookupRequested()
	{
		findViewById(R.id.linTopPlayerOptions).setVisibility(View.VISIBLE);
	}

	@Override
	public void pause()
	{
		// Controller pause: pauses, stops the position ticks and shows the start button again.
		if (!isFinishing() && mediaPlayer != null)
		{
			mediaPlayer.pause();
			mainHandler.removeCallbacks(positionUpdater);
			startButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A failing stop is only logged; release and nulling always follow.
		if (mediaPlayer != null)
		{
			try
			{
				mediaPlayer.stop();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		// Buffering start and end toggle the center spinner and report the event as handled; other
		// info returns false.
		switch (what)
		{
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			centerProgress.setVisibility(View.VISIBLE);
			AppLogger.logInfo("buffer started...");
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			centerProgress.setVisibility(View.GONE);
			AppLogger.logInfo("buffered");
			return true;
		}

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Same as pause(), but only while actually playing.
		if (!isFinishing() && mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			mainHandler.removeCallbacks(positionUpdater);
			startButton.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		centerProgress.setVisibility(View.GONE);
		// prepared is set before updateVideoSize so the size comes from the decoded video rather
		// than transcript data.
		prepared = true;

		updateVideoSize();
		startPlayback();

		hideControllerAnchor();

		if (mediaController.isShowing())
			mediaController.show();
	}

	@Override
	protected void onResume()
	{
		// Builds the player only when none exists, before super.onResume.
		if (mediaPlayer == null)
			preparePlayer();

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Attaches the display each time the surface is created.
		mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{

	}

	private void notifyPlaybackPosition()
	{
		// Sends the current position in ms to every attached SubtitleFragment.
		if (mediaPlayer.isPlaying())
		{
			List<Fragment> frgmnts = getSupportFragmentManager().getFragments();

			for (Fragment f : frgmnts)
			{
				if (f != null && f instanceof SubtitleFragment)
				{
					((SubtitleFragment) f).showSubtitleAt(mediaPlayer
							.getCurrentPosition());
				}
			}
		}
	}

	private void refreshDownloadCell(boolean downloadFinished)
	{
		// No expected size hides the cell. An existing local file of any size hides it too, and
		// re-prepares the player right after a download. A missing file shows the cell with
		// download callbacks.
		if (hasVideoSize())
		{
			File file = FileStorage.getVideoFile(transcript, false);

			if (file != null)
			{
				if (file.exists())
				{
					transcriptCell.bind(null, this.getWindow().getDecorView()
							.getRootView());
					transcriptCell.setVisibility(View.GONE);
					transcriptCell.setDownloadDoneListener(null);

					if (downloadFinished)
						preparePlayer();
				}
				else
				{
					transcriptCell.bind(transcript, this.getWindow()
							.getDecorView().getRootView());
					transcriptCell.setVisibility(View.VISIBLE);

					transcriptCell.setDownloadDoneListener(new VideoTranscriptCell.DownloadCallback()
					{
						@Override
						public void onDownloadComplete()
						{
							// Acts only while the cell is visible: it re-prepares from the new
							// local path, then clicks start, which runs prepareAsync.
							if (transcriptCell.getVisibility() == View.VISIBLE)
							{
								refreshDownloadCell(true);
								startButton.performClick();
							}
						}

						@Override
						public void onDownloadRequested()
						{
							// A requested download stops and resets the current player.
							resetPlayer();
						}
					});
				}
			}
		}
		else
		{
			transcriptCell.bind(null, this.getWindow().getDecorView()
					.getRootView());
			transcriptCell.setVisibility(View.GONE);
			transcriptCell.setDownloadDoneListener(null);
		}
	}

	/**
	 * Empty callback.
	 */
	@Override
	public void onDismiss2()
	{
	}
}
