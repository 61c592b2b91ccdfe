/*
 * Base activity for screens that play an audio series while showing its text for word lookup. It
 * keeps a player strip (seek bar, two time labels, play/pause, skip, loop and settings buttons) in
 * step with PlaybackService through local broadcast receivers, which are registered in onResume
 * and unregistered in onPause; every playback broadcast ends in updateProgress. Taps on the text
 * arrive as "PARAM_PAGE" broadcasts and are queued as WordLookupTask runs on a one-thread
 * executor. Each task fills whichever translation panel rebuildTranslationPanel built from the
 * style preference, either the pager panel or the classic TView panel. setupViews creates the
 * receivers and finds the views the other methods write to, so it has to run before onResume
 * registers them.
 */
package org.zaldeno.ebookpal.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.comp.ExoPlayerPool;
import org.zaldeno.ebookpal.comp.PanelCallback;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.TView;
import org.zaldeno.ebookpal.comp.TranslationPanel;
import org.zaldeno.ebookpal.comp.TranslationPanelManager;
import org.zaldeno.ebookpal.dal.catalog.EmptyCatalogStubA;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.CounterPrefs;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.ManageAudioFilesForSeriesActivity;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.talroro.play.PlayListService;
import org.talroro.play.PlayUtil;
import org.talroro.play.PlaybackService;

public abstract class  BasePlayerActivity2 extends AppBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PanelCallback, View.OnLongClickListener{
	
	/**
	 * Time labels: the left one shows the current position and the right one the duration, both as
	 * text produced by formatTime.
	 */
	private TextView rightTimeText;
	private TextView leftTimeText;
	protected SeekBar progressBar;
	{
		new EmptyCatalogStubA();
	}
    /**
     * A single worker thread, so lookups run one at a time in the order they are submitted;
     * onDestroy shuts it down.
     */
    protected ExecutorService lookupExecutor = Executors.newFixedThreadPool(1);
	{
		System.currentTimeMillis();
	}
	protected TtsService ttsService;

	public static TranscriptSeries currentSeries; 
	private ImageButton openPlayerButton;
	private boolean useMenuColors=true;
	/**
	 * Created in setupViews. It listens for "PARAM_PAGE" and turns each text tap into a lookup.
	 */
	protected BroadcastReceiver pageReceiver;
	/**
	 * Only one pair of these is non-null after rebuildTranslationPanel: the pager view and its
	 * controller, or the classic TView and its manager.
	 */
	protected View pagerPanelView;
	protected TranslationPanel pagerPanelController;
	protected TranslationPanelManager classicPanelController;
	protected TView classicPanel;
	protected ViewGroup rootView;

	protected abstract TranscriptSeries getTranscriptSeries();

	protected ImageButton prevButton;
	protected ImageButton nextButton;
	protected ImageButton playPauseButton;
	private ImageButton loopButton;
	private ImageButton settingsButton;
	private ViewGroup middlePanel;
	
	/**
	 * Timestamp of the last accepted tap on the open/close strip button, used to ignore repeat
	 * taps within 300 ms; it is set back to 0 when an animation finishes so that the next tap is
	 * accepted.
	 */
	private long lastClickTime=0;
	/**
	 * The strip starts collapsed. While it is collapsed and not animating, updateProgress skips
	 * the time values.
	 */
	private boolean playerCollapsed=true;
	private boolean animating=false;
	/**
	 * WordLookupTask sets this when it pauses playback to show results. onRefresh clears it and
	 * resumes playback.
	 */
	boolean resumePending=false;
	
	protected Integer pendingStartSeconds=null;
	protected boolean pendingState;
	
	private PlayListChangedReceiver playListReceiver;

	private ProgressUpdateReceiver progressReceiver;

	private PausedReceiver pausedReceiver;

	private StartedReceiver startedReceiver;

	private StoppedReceiver stoppedReceiver;

	/**
	 * Used as the monitor in clearPending, so the clear cannot interleave with other code that
	 * holds the same lock.
	 */
	protected final androidx.collection.LongSparseArray<Object> syncLock = new androidx.collection.LongSparseArray<>();

	protected View progressView;
	protected View progressCenter;

	/**
	 * Stop is requested only while audio is playing. The service is then shut down, the activity
	 * finished, and "P74" set to STATE_OFF, the same value onCreate writes.
	 */
	public void stopAndExit(){
		if(PlaybackService.isPlaying())
			PlaybackService.requestStop(this);
		PlaybackService.shutdownService(this);
		finish();
		FileStorage.verifySignatureAsync(BasePlayerActivity2.this);
		UserPrefs.setPref("P74", UserPrefs.STATE_OFF);
	}
		
	protected abstract boolean isOverlayShowing();

	protected void clearPending(){
		synchronized(this.syncLock){
			syncLock.clear();
		}
	}

	/**
	 * Waits 400 ms, then reapplies orientation, runs the subclass hook and rebuilds the panel.
	 * onActivityResult calls it on the main thread for request code 60.
	 */
	protected void refreshLayoutDelayed(){
		new Handler().postDelayed(new Runnable(){
			public void run(){
				applyOrientation();
				onPanelRefresh();
				rebuildTranslationPanel();
			}
		}, 400);
	}
	
	/**
	 * Only this exact style string selects the pager panel; any other value gives the classic
	 * panel.
	 */
	protected boolean usesPagerPanel(){
		return UserPrefs.getPref("PREFS_TRANSLATION_PANEL_STYLE2").equals("TRANSLATION_PANEL_STYLE_CLASSIC_PAGER");
	}

	/**
	 * Collapses the strip at once, with no animation, and resets both flags and the button icon so
	 * a later tap expands it again. The null check covers calls made before initViews has run.
	 */
	protected void collapsePlayerStrip(){
		if(!isFinishing()&&middlePanel!=null){
			middlePanel.getLayoutParams().width=0;
			middlePanel.requestLayout();
			playerCollapsed=true;
			animating=false;
			openPlayerButton.setImageResource(R.drawable.ic_next_item_white);
		}
	}
	
	/**
	 * Finds the strip views and sets both labels to the zero notation. A single
	 * PlayerButtonListener is shared by prev, loop, settings, play/pause and next. Next and prev
	 * also get the activity as long-click listener, which switches the skip step.
	 */
	private void initViews(){
		progressBar = (SeekBar)findViewById(R.id.seekPlay);
		leftTimeText = (TextView)findViewById(R.id.textTimeStringLeft);
		rightTimeText = (TextView)findViewById(R.id.textTimeStringRight);
		leftTimeText.setText(R.string.zero_time_notation_min_sec);
		rightTimeText.setText(R.string.zero_time_notation_min_sec);
		

		PlayerButtonListener buttonListener = new PlayerButtonListener();
		AppUtils.clearSessionAsync(BasePlayerActivity2.this);
		
    	prevButton = (ImageButton)findViewById(R.id.btnPrev); 
    	prevButton.setOnClickListener(buttonListener);
    	
		loopButton= (ImageButton)findViewById(R.id.btnToggleLoop);
		loopButton.setOnClickListener(buttonListener);
		
		settingsButton= (ImageButton)findViewById(R.id.btnPlayerSettings);
		settingsButton.setOnClickListener(buttonListener);
		
		playPauseButton= (ImageButton)findViewById(R.id.btnPlayPause);
		playPauseButton.setOnClickListener(buttonListener);
		
		openPlayerButton = (ImageButton)findViewById(R.id.btnOpenPlayer);
		
		middlePanel=(ViewGroup)findViewById(R.id.middleOfPlayer);
		

    	nextButton = (ImageButton)findViewById(R.id.btnNext);
    	nextButton.setOnClickListener(buttonListener);
    	
    	nextButton.setOnLongClickListener(this);
    	prevButton.setOnLongClickListener(this);
    	
    	// Keeps the two end buttons drawn above the middle panel while it grows underneath them.
    	playPauseButton.bringToFront();
    	openPlayerButton.bringToFront();
    	
    	
    	// Makes the hardware volume keys change the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// expands or collapses the middle part of the player strip
    	openPlayerButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    			
    				// debounce repeated taps
    				if(AppUtils.millisSince(lastClickTime)<300)
    					return;
    				
    			lastClickTime=System.currentTimeMillis();

    			final ViewGroup.LayoutParams layoutParams=middlePanel.getLayoutParams();
    			
    			if(playerCollapsed){
    				// The open width is the whole control row minus the two end buttons; for
    				// example 1080 − 144 − 144 = 792 px.
    				final int targetWidth= findViewById(R.id.linPlayerControl).getWidth()-openPlayerButton.getWidth()-playPauseButton.getWidth();
    				// Starts from the current width, so a tap during a collapse reverses from
    				// wherever the panel is.
    				final ValueAnimator valueAnimator=ValueAnimator.ofInt(middlePanel.getWidth(), targetWidth);
    				valueAnimator.setInterpolator(new DecelerateInterpolator());
    				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						public void onAnimationUpdate(ValueAnimator animation) {
							if(isFinishing())
								return;
							Integer val=(Integer) animation.getAnimatedValue();
			    			layoutParams.width=val;
			    			middlePanel.requestLayout();
			    			// Once 80% of the target is reached (634 px of 792), the strip counts
			    			// as open and the debounce is cleared, so a tap near the end of the
			    			// animation already collapses it.
			    			if(layoutParams.width>=targetWidth*0.8f){
			    				lastClickTime=0;
				    			playerCollapsed=false;
			    			}
						}
    				});
    				
    				valueAnimator.addListener(new AnimatorListenerAdapter(){
    					public void onAnimationEnd(Animator animation) {
    						super.onAnimationEnd(animation);
    						lastClickTime=0;
    		    			playerCollapsed=false;
        					animating=false;
    					}

    					
    				});
    				valueAnimator.setDuration(300);
    				valueAnimator.start();
    				// animating must be true before the runnable below. On the UI thread
    				// runOnUiThread runs at once, and updateProgress only fills the time values
    				// while the strip is open or animating.
    				animating=true;
    				
    				if(!isFinishing())
        				runOnUiThread(new Runnable(){
        					public void run(){
        						try{
        							updateProgress();
        						}catch(Throwable e){
        							e.printStackTrace();
        						}
        					}
        				});
    			}else{

    				final ValueAnimator valueAnimator=ValueAnimator.ofInt(middlePanel.getWidth(), 0);
    				valueAnimator.setInterpolator(new DecelerateInterpolator());
    				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
						public void onAnimationUpdate(ValueAnimator animation) {
							if(isFinishing())
								return;
			    			Integer val=(Integer) animation.getAnimatedValue();
			    			// Values of 3 px or less snap to 0 so the panel ends fully hidden.
			    			layoutParams.width=val<=3?0:val;
			    			middlePanel.requestLayout();
			    			// Below 10 dp the strip counts as collapsed before the animation ends,
			    			// so the next tap expands it again.
			    			if(layoutParams.width<AppUtils.dpToPx(10.0f)){
			    				lastClickTime=0;
				    			playerCollapsed=true;
			    			}
						}
    				});
    				valueAnimator.addListener(new AnimatorListenerAdapter(){
    					public void onAnimationEnd(Animator animation) {
    						super.onAnimationEnd(animation);
    						lastClickTime=0;
    		    			playerCollapsed=true;
        					animating=false;
    					}

    					
    				});
    				valueAnimator.setDuration(300);
    				valueAnimator.start();
    				
    				animating=true;
    				
    			}

    			
    		}
		});
	}
	
	/**
	 * Registers six local receivers, one per playback, playlist or page action.
	 * unregisterReceivers in onPause removes the same six.
	 */
	private void registerReceivers(){


		AppUtils.registerLocalReceiver(
                this,
                this.stoppedReceiver,
                new IntentFilter(PlaybackService.stopAction)
        );
        AppUtils.registerLocalReceiver(
                this,
                this.startedReceiver,
                new IntentFilter(PlaybackService.startAction)
        );
        AppUtils.registerLocalReceiver(
                this,
                this.pausedReceiver,
                new IntentFilter(PlaybackService.pauseAction)
        );
        AppUtils.registerLocalReceiver(
                this,
                this.progressReceiver,
                new IntentFilter(PlaybackService.updateAction)
        );
        AppUtils.registerLocalReceiver(
                this,
                this.playListReceiver,
                new IntentFilter(PlayListService.ACTION_CURRENT_POSITION_CHANGED)
        );
        AppUtils.registerLocalReceiver(
                this,
                this.pageReceiver,
                new IntentFilter("PARAM_PAGE"));
	}
	private void unregisterReceivers() {


		AppUtils.unregisterLocalReceivers(this, new BroadcastReceiver[]{
                startedReceiver,
                pausedReceiver,
                stoppedReceiver,
                progressReceiver,
                playListReceiver,
                pageReceiver
        });
	}

	/**
	 * Resumes playback only when a lookup paused it and nothing restarted it since. It also clears
	 * the tap highlight in the text.
	 */
	@Override
	public void onRefresh() {
		if(resumePending && !PlaybackService.isPlaying()){
			resumePending=false;
			PlaybackService.requestPlay(this);
		}
	
		STextView.clearTapHighlight();
	}

	protected void openOxfordSearch() {
		OxfordPronounceAudio.showSettingsDialog(this, null);
	}
	
	private void onPlayListChanged() {
	}
	
	public void onPaused(){
        AppLogger.logInfo("paused");
        updateProgress();
	}
	
	public void onPlaybackStarted(Intent startingIntent) {
		AppLogger.logInfo("started");
		updateProgress();
	}

	public void refreshPlayerUi(){
		updateProgress();

	}

	/**
	 * Shows the overlay before the task is queued. WordLookupTask hides it again in its finally
	 * block, whether or not it found results. Note that the task's constructor takes the sentence
	 * before the word.
	 */
	public void lookupWord(final String word, final String sentence){
		setProgressOverlayVisible(true);
		lookupExecutor.submit(new WordLookupTask(this, sentence, word));
	}

	/**
	 * Three looks: in night mode, a dark header, transparent tabs and white icons; otherwise,
	 * while useMenuColors is set (it starts true), menu-coloured header and tabs with white icons;
	 * else extra-panel colours, grey icons and grey/normal tab text colours.
	 */
	private void applyPanelTheme(View panelView, boolean dark){
		TabLayout tabLayout = (TabLayout) panelView.findViewById(R.id.sliding_tabs);
		ImageButton searchButton = (ImageButton) panelView.findViewById(R.id.btnSearch);
		ImageButton leitnerButton = (ImageButton) panelView.findViewById(R.id.btnLeitner);
		ImageButton keepButton = (ImageButton) panelView.findViewById(R.id.btnKeepInBookHistory);
		ImageButton slideButton = (ImageButton) panelView.findViewById(R.id.btnSlide);
		ImageButton closeButton = (ImageButton) panelView.findViewById(R.id.btnClose);
		if(dark){
			panelView.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
			panelView.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			panelView.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			tabLayout.setBackgroundColor(Color.parseColor("#00000000"));
			searchButton.setImageResource(R.drawable.ic_search_white);
			leitnerButton.setImageResource(R.drawable.ic_send_leitner_white);
			keepButton.setImageResource(R.drawable.ic_save_white);
			slideButton.setImageResource(R.drawable.ic_maximize_white);
			closeButton.setImageResource(R.drawable.ic_close_white);
		}else if(useMenuColors){
			panelView.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
			panelView.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_menu));
			panelView.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_menu));
			searchButton.setImageResource(R.drawable.ic_search_white);
			leitnerButton.setImageResource(R.drawable.ic_send_leitner_white);
			keepButton.setImageResource(R.drawable.ic_save_white);
			slideButton.setImageResource(R.drawable.ic_maximize_white);
			closeButton.setImageResource(R.drawable.ic_close_white);
		}else{
			panelView.findViewById(R.id.translationPager).setBackgroundResource(R.drawable.bg_translation_panel);
			panelView.findViewById(R.id.linHeader).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			panelView.findViewById(R.id.linPages).setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			tabLayout.setBackgroundColor(getResources().getColor(R.color.bg_bottom_extra_panels));
			tabLayout.setTabTextColors(getResources().getColor(R.color.text_color_grey), getResources().getColor(R.color.text_color));
			searchButton.setImageResource(R.drawable.ic_search_grey);
			leitnerButton.setImageResource(R.drawable.ic_send_leitner_grey);
			keepButton.setImageResource(R.drawable.ic_save_grey);
			slideButton.setImageResource(R.drawable.ic_maximize_grey);
			closeButton.setImageResource(R.drawable.ic_close_grey);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}
	
	/**
	 * Posted to the UI thread so the lookup worker can call it. bringToFront keeps the overlay
	 * above panels added to the root later.
	 */
	protected void setProgressOverlayVisible(final boolean visible) {
		runOnUiThread(new Runnable(){
			public void run(){
				progressView.bringToFront();
				progressView.setVisibility(visible?View.VISIBLE:View.GONE);
			}
		});
	}

	/**
	 * Looks the view up on each call and does nothing once the activity is finishing.
	 */
	@Override
	protected void setProgressVisible(final boolean visible) {
		if(!isFinishing())
			runOnUiThread(new Runnable(){
				public void run(){
					findViewById(R.id.progress_center).setVisibility(visible?View.VISIBLE:View.GONE);
				}
			});
	}


	
	/**
	 * Request code 50 comes back through onActivityResult, which then calls
	 * onAudioFilesChanged(false).
	 */
	protected void openAudioFilesManager(TranscriptSeries series) {
		Intent manageAudioIntent = new Intent(this, ManageAudioFilesForSeriesActivity.class);
		manageAudioIntent.putExtra("transcriptSeries", series);
		startActivityForResult(manageAudioIntent, 50);
	}

	protected abstract boolean canUpdateUi();

	/**
	 * The order of steps matters. The root and overlay views come first, then initViews, then the
	 * seek listener, the receivers and the page receiver. The layout-dependent steps run last,
	 * with applyOrientation and onPanelRefresh before the panel is built.
	 */
	protected void setupViews() {
		rootView = (ViewGroup) findViewById(R.id.root);
		progressCenter = findViewById(R.id.progress_center);
		progressView = progressCenter;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initViews();
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek. The bar counts whole seconds (its max is
				// duration/1000), so progress is multiplied by 1000 for the service. With no
				// current playlist item the bar snaps back to 0.
				if(fromUser)
					try {
						if(PlayListService.getInstance().getCurrentItem()!=null)
							PlaybackService.seekTo(BasePlayerActivity2.this, progress * 1000);
						else
							seekBar.setProgress(0);
					}catch(Exception e){
						e.printStackTrace();
					}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Created here but registered only in onResume.
		this.stoppedReceiver = new StoppedReceiver();
		this.startedReceiver = new StartedReceiver();
		this.pausedReceiver = new PausedReceiver();
		this.progressReceiver = new ProgressUpdateReceiver();
		this.playListReceiver = new PlayListChangedReceiver();

		progressCenter = findViewById(R.id.progress_center);
		progressView = progressCenter;
		pageReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent arg1) {
				// With no dictionary installed, the tap only counts toward a prompt and returns
				// without a lookup. The prompt shows when the stored count is 0, 5, 10, and so on.
				// For example, count 0 shows the dialog and stores 1, and counts 1 to 4 stay
				// silent. The count stops growing at 100000, which ends the prompts.
				if(!DicServiceFacade.getInstance().hasAnyDic(false)){
					long counter = UserPrefs.getLongPrefOrZero("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH");
					if(counter<100000){
						if(counter%5==0){
							DialogHelper.showConfirmDialog(BasePlayerActivity2.this,
									getString(R.string.dics),
									getString(R.string.ask_to_install_some_dic), 
									getString(R.string.dics),
									getString(R.string.cancel),
									new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											startActivity(new Intent(BasePlayerActivity2.this, DicListActivity.class));
										}
									}, null);
						}
						
						UserPrefs.setLongPref("PREFS_SUGGEST_INSTALL_DIC_ON_TOUCH", counter+1);
					}
					return;
				}
				// The sentence comes from PARAM_STRING. The selected word is optional and stays
				// null when the extra is absent.
				String sentence=arg1.getStringExtra("PARAM_STRING");
				String word=null;
				if(arg1.hasExtra("PARAM_SELECTED_WORD")){
					word= arg1.getStringExtra("PARAM_SELECTED_WORD");
				}
				// Optional TTS is done by the lookup task.
				lookupWord(word, sentence);
				NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
			}
		};
		// Builds the parts that depend on the layout after the receivers exist, so a page
		// broadcast always finds a panel.
		applyOrientation();
		onPanelRefresh();
		rebuildTranslationPanel();
		applyStripBackgrounds();
	}


	/**
	 * Hook for subclasses, run before every panel rebuild from setupViews and
	 * refreshLayoutDelayed.
	 */
	protected void onPanelRefresh() {}

	protected void applyStripBackgrounds(){
		findViewById(R.id.btnPlayPause).setBackgroundResource(R.drawable.bg_player_strip_left_part);
		findViewById(R.id.btnOpenPlayer).setBackgroundResource(R.drawable.bg_player_strip_right_part);
		findViewById(R.id.middleOfPlayer).setBackgroundColor(getResources().getColor(R.color.bg_player_strip));
	}

	/**
	 * Hides both kinds of panel without animation, removes their views from the root and nulls all
	 * four fields. It then builds only the kind the current style selects. Configuration changes
	 * call it so the panel is recreated for the new layout.
	 */
	protected void rebuildTranslationPanel(){
		if(pagerPanelController!=null)
			pagerPanelController.hide(false);
		if(pagerPanelView!=null)
			rootView.removeView(pagerPanelView);
		if(classicPanelController!=null)
			classicPanelController.hide(false);
		if(classicPanel!=null)
			rootView.removeView(classicPanel);
		pagerPanelController=null;
		classicPanelController=null;
		pagerPanelView=null;
		classicPanel=null;

		if(usesPagerPanel()){
			pagerPanelView=getLayoutInflater().inflate(R.layout.merge_translation_panel_container_bottom, rootView, false);
			rootView.addView(pagerPanelView);
			applyPanelTheme(pagerPanelView, UserPrefs.isNightModeActive());
			pagerPanelController=TranslationPanel.create(this, pagerPanelView, false);
			pagerPanelController.setListener(this);
		}else{
			classicPanel=new TView(this);
			rootView.addView(classicPanel);
			classicPanelController=TranslationPanelManager.create(classicPanel);
			classicPanelController.setListener(this);
		}
	}

	/**
	 * Hides the open panel with animation and returns true, or returns false when none is open.
	 * WordLookupTask calls it when a lookup finds nothing.
	 */
	public boolean dismissPanelIfOpen(){
		if(usesPagerPanel()&&pagerPanelController!=null&&pagerPanelController.isVisible()){
			pagerPanelController.hide(true);
			return true;
		}
		if(classicPanelController!=null&&classicPanelController.isShowing()){
			classicPanelController.hide(true);
			return true;
		}
		return false;
	}

	/**
	 * After the settings dialog, the series playback speed is reapplied only while audio is
	 * playing; progress and both icon sets are then refreshed.
	 */
	protected void openPlayerSettings() {
		PlayUtil.showPlayerSettings(this, new Runnable(){
			public void run(){
				if(PlaybackService.isPlaying())
					PlaybackService.applyPlaybackSpeed(getTranscriptSeries().getId());
				updateProgress();
				updateSkipIcons();
				updateLoopIcon();
			}
		}, getTranscriptSeries().getId());
	}

	/**
	 * The p35 preference holds the skip step in seconds. A value of 10 shows the 10-second icons;
	 * any other value shows the 5-second ones. The null check covers calls made before initViews.
	 */
	protected void updateSkipIcons() {
		if(nextButton==null || prevButton==null)
			return;
		if(UserPrefs.getIntPref("p35")==10){
			nextButton.setImageResource(R.drawable.ic_forward_10_white);
			prevButton.setImageResource(R.drawable.ic_replay_10_white);
		}else{
			nextButton.setImageResource(R.drawable.ic_forward_5_white);
			prevButton.setImageResource(R.drawable.ic_replay_5_white);
		}
	}

	protected void updateLoopIcon() {
		if(UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")){
			loopButton.setImageResource(R.drawable.ic_repeat_one_white);
		}else{
			loopButton.setImageResource(R.drawable.ic_loop_off_white);
		}
	}

	protected void onResumeExtra(){

	}

	/**
	 * Applies the display settings of the reader's settings popup: full screen (p60) and the
	 * brightness level (PREFS_BRIGHTNESS_LEVEL_FLOAT), which automatic brightness (p122) overrides.
	 */
	protected void applyDisplaySettings(){
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if(UserPrefs.getBoolPrefRaw("p122"))
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		else
			params.screenBrightness = UserPrefs.getFloatPref("PREFS_BRIGHTNESS_LEVEL_FLOAT");
		getWindow().setAttributes(params);
		if(UserPrefs.getBoolPrefRaw("p60"))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Code 60 triggers a delayed layout refresh and code 50 tells the subclass that audio files
	 * changed. Every code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//TODO: put them in constants
		if(requestCode==60)
			refreshLayoutDelayed();
		else if(requestCode==50)
			onAudioFilesChanged(false);
		super.onActivityResult(requestCode, resultCode, data);  
	}

	/**
	 * Each press closes one layer, in this order: dictionary popup, translation panel, subclass
	 * overlay. Only when none of them is open does it release the player pool and stop and exit.
	 */
	@Override
	public void onBackPressed() {
		if(DictionaryLookupListener.isPopupShowing()){
			DictionaryLookupListener.dismissPopup();
			return;
		}
		if(usesPagerPanel()){
			if(pagerPanelController.isVisible()){
				pagerPanelController.hide(true);
				return;
			}
		}else if(classicPanelController.isShowing()){
			classicPanelController.hide(true);
			return;
		}
		if(isOverlayShowing())
			return;
		ExoPlayerPool.release();

		stopAndExit();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}

	/**
	 * Rebuilds the panel for the new configuration and closes the popup. After 300 ms an open
	 * strip is collapsed, because its open width was measured for the old row width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		rebuildTranslationPanel();
		DictionaryLookupListener.dismissPopup();

		if(!isFinishing())
			runDelayed(new Runnable(){
				public void run(){
					if(!playerCollapsed){
						collapsePlayerStrip();
					}
				}
			}, 300);
	}

	/**
	 * Makes sure the playback service is running and the prefs are written before super.onCreate,
	 * then gets the TTS service for the auto-pronounce accent.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		PlaybackService.ensureStarted(this);
		UserPrefs.setPref("P74", UserPrefs.STATE_OFF);
		UserPrefs.setPref("PREFS_PLAYER_STRIP_IS_VISIBLE", "true");

		super.onCreate(bundle);
		getResources().getStringArray(R.array.extras);
		this.ttsService = TtsService.getInstance(this, UserPrefs.getAutoPronounceAccent());
	}

	/**
	 * Resets the static state of whichever panel kind is in use. shutdown lets queued lookups
	 * finish but refuses new ones.
	 */
	@Override
	protected void onDestroy() {
		DictionaryLookupListener.dismissPopup();
		if(usesPagerPanel())
			TranslationPanel.init();
		else
			TranslationPanelManager.init();
		lookupExecutor.shutdown();
		super.onDestroy();
	}

	/**
	 * Switches the skip step between 10 and 5: 10 becomes 5, and any other value (5, or 0 when
	 * unset) becomes 10. Returning true consumes the long press.
	 */
	@Override
	public boolean onLongClick(View v) {
		int id=v.getId();
		if(id!=R.id.btnNext && id!=R.id.btnPrev)
			return false;
			
		int currentStep=UserPrefs.getIntPref("p35");
		int newStep=10;
		if(currentStep==10) newStep=5;
		UserPrefs.setIntPref("p35",newStep);
		updateSkipIcons();
		NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView)findViewById(R.id.textHintLoopStatus), newStep+" "+getString(R.string.second), 1200);
		return true;
	}

	@Override
	protected void onPause() {
		// Unregistered while paused, so no broadcast reaches a hidden activity; onResume registers
		// them again.
		unregisterReceivers();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Receivers are registered first, so playback events sent during the rest of resume are
		// not missed.
		registerReceivers();
		System.currentTimeMillis();
		super.onResume();
		Boolean.parseBoolean(UserPrefs.getPref("PREFS_COPY_ON_SELECTION"));
		onResumeExtra();
		applyDisplaySettings();
		updateLoopIcon();
		updateProgress();
		updateSkipIcons();
	}
	
	
	/**
	 * Takes seconds and adds the hours field only when it is non-zero. For example, 3725 gives
	 * hours 1, remainder 125, seconds 5, minutes 2, so "01:02:05"; 125 gives "02:05".
	 */
	public static String formatTime(int timeReceived) {
		int hours=timeReceived/3600;
		int minutes=timeReceived%3600;
		int seconds=minutes%60;
		minutes=minutes/60;
		String time="";
		if(hours>0)
			time=String.format(Locale.US, "%02d", hours)+":";
		time+=String.format(Locale.US, "%02d", minutes)+":";
		time+=String.format(Locale.US, "%02d", seconds);
		return time;
	}
	protected abstract boolean isPlaybackAvailable();
	/**
	 * The service reports times in milliseconds, while the bar and labels use seconds. Any failure
	 * is caught so a broadcast cannot crash the screen.
	 */
	protected void updateProgress() {
		if(!isPlaybackAvailable())
			return;
		if(!canUpdateUi())
			return;
		try{
			boolean playing=PlaybackService.isPlaying();
			// the time values are only visible while the strip is open or animating
			boolean needToUpdateValues=!playerCollapsed||animating;
			if(needToUpdateValues){
				int position=PlaybackService.getCurrentPosition();
				int duration=PlaybackService.getDuration();
				// When stopped within 500 ms of the end, the position counts as 0. For example,
				// with duration 60000 and position 59600 the labels show the start.
				if(!playing && duration<=position+500){
					position=0;
				}
				progressBar.setMax(duration  /1000);
				if(duration>0){
					leftTimeText.setText(formatTime(position/1000));
					rightTimeText.setText(formatTime(duration/1000) );
				}
				progressBar.setProgress(position/1000);
				if(!playing){
					// When stopped within one second of the end, the bar is reset as well.
					if(position+1000>=duration){
						progressBar.setProgress(0);
					}
					if(position==duration){
						progressBar.setProgress(0);
						leftTimeText.setText(R.string.zero_time_notation_min_sec);
					}
				}
			}
			
			if(playing)
				AppUtils.setImageIfChanged(playPauseButton, R.drawable.ic_pause_white);
			else
				AppUtils.setImageIfChanged(playPauseButton, R.drawable.ic_play_arrow_white);
				
			// With no current playlist item, both labels and the bar are reset regardless of what
			// the service reported.
			if(PlayListService.getInstance().getCurrentItem()==null){
				leftTimeText.setText(R.string.zero_time_notation_min_sec);
				rightTimeText.setText(R.string.zero_time_notation_min_sec);
				progressBar.setProgress(0);
			}
		}catch(Throwable e){
			e.printStackTrace ();
		}
	}

	protected abstract void onLookupFinished();

	protected abstract void onAudioFilesChanged(boolean force);

	/**
	 * Each receiver below forwards one broadcast to an overridable method. All of them lead to
	 * updateProgress except the playlist one, whose method is empty.
	 */
	private class StoppedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			BasePlayerActivity2.this.onPlaybackStopped(intent);
		}
	}

	public void onPlaybackStopped(Intent playbackIntent) {
		updateProgress();
	}
	private class StartedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			BasePlayerActivity2.this.onPlaybackStarted(intent);
		}
	}

	private class PausedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			BasePlayerActivity2.this.onPaused();
		}
	}

	private class ProgressUpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			BasePlayerActivity2.this.updateProgress();
		}
	}

	private class PlayListChangedReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			BasePlayerActivity2.this.onPlayListChanged();
		}
	}
	
	private class PlayerButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The position is read once and used by both skip branches.
			int progress = PlaybackService.getCurrentPosition();
			if(v.equals(prevButton)){
				int skipIn=UserPrefs.getIntPref("p35");
				// Skipping back clamps at 0; for example, position 3000 with a 5-second step seeks
				// to 0.
				PlaybackService.seekTo(BasePlayerActivity2.this, Math.max(0, progress-(skipIn*1000)));
			}else if(v.equals(playPauseButton)){
				// A play/pause request that fails with IllegalStateException is logged instead of
				// crashing.
				try{
					if(!PlaybackService.isPlaying()){
    					PlaybackService.requestPlay(BasePlayerActivity2.this);
					}else{
    					PlaybackService.requestPause(BasePlayerActivity2.this);
					}
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
    		}else if(v.equals(nextButton)){
				// A skip past the end is clamped to one second before the end, and the seek
				// happens only if it still moves forward. For example, with duration 60000 and
				// step 5, position 57000 seeks to 59000, while position 59500 gives 59000 and does
				// nothing.
				int newProg = progress+(1000*UserPrefs.getIntPref("p35"));
				if(newProg>PlaybackService.getDuration())
					newProg=PlaybackService.getDuration()-1000;
				if(newProg>progress)
					PlaybackService.seekTo(BasePlayerActivity2.this, newProg);
    		}else if(v.equals(loopButton)){
				// The flag is stored as the string "true" or "false". The status hint is shown
				// only on the first two toggles, while the counter is 0 or 1.
				UserPrefs.setPref("PREF_LOOP_PLAYING", String.valueOf(!UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING")));
				if(CounterPrefs.getCounter("COUNTER_HINT_AUDIO_LOOP_STATUS")<2){
					CounterPrefs.incrementCounter("COUNTER_HINT_AUDIO_LOOP_STATUS");
					boolean isOn=UserPrefs.getBoolPrefRaw("PREF_LOOP_PLAYING");
					NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView)findViewById(R.id.textHintLoopStatus), isOn?getString(R.string.loop_is_on):getString(R.string.loop_is_off), 1600);
				}
				updateLoopIcon();
			}else if(v.equals(settingsButton)){
				openPlayerSettings();
			}
		}
	}
	
}
