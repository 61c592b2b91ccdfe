/*
 * Shows one transcript series as a horizontal pager of word pages, with a chapter strip above it,
 * and keeps audio playback in step with the visible word. onCreate calls loadSeries, which
 * refreshes the series, builds the views once and loads transcripts from the database or downloads
 * them; initViews2 then picks currentIndex and calls loadCurrentTranscript. A TranscriptLoader
 * thread fetches the chapter's sub-transcripts, pads the word list with an extra page at each
 * inner edge and installs a WordPagerAdapter on the UI thread. updateProgress and PlaybackTracker
 * use the wordRanges map to find the word being heard and to end single-word playback. Search,
 * grammar, export and audio repair run on their own threads and post back with runOnUiThread.
 */
package org.zaldeno.evillage.words;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.triggertrap.seekarc.SeekArc;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.drawer.DrawerMenuController;
import app.drawer.MenuItem2;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.BasePlayerActivity2;
import org.zaldeno.ebookpal.activity.CommentsFragmentActivity;
import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SettingsActivity;
import org.zaldeno.ebookpal.activity.TranscriptWordsFragmentActivity;
import org.zaldeno.ebookpal.comp.GrammarPanel;
import org.zaldeno.ebookpal.comp.ParagraphMenu;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.comp.TextSearchPanel;
import org.zaldeno.ebookpal.comp.TranscriptNotePanel;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.QuizStore;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.dal.model.UserSubTranscriptNote;
import org.zaldeno.ebookpal.download.BookDownloadService;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.fragment.TranscriptEntry;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ProgressCallback;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.PodcastModeActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.SubRecorderActivity;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.chat.ConversationListActivity;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.PurchasePrompt;
import org.zaldeno.evillage.comp.TranscriptCell;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.facade.StripStyler;
import org.zaldeno.evillage.oxford.OxfordDownloadAudioMonitoringActivity;
import org.zaldeno.grammar.GrammarHtmlViewActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.hermes.util.TranscriptSessionTracker;
import org.zaldeno.hermes.views.ActionPopup;
import org.zaldeno.hermes.views.TranscriptSettingsPopup;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;
import org.talroro.play.PlayListItem;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;

public class Transcript504Activity extends BasePlayerActivity2 implements TranscriptRowListener, STextView.OnWordClickListener, RuntimeWordFragment.TranscriptAdapterProvider, TextSearchPanel.SearchListener, ViewPager.OnPageChangeListener
{

	/**
	 * Static, so it is shared by every instance in the process; the grammar request action in
	 * getParagraphMenu is allowed at most once per 300000 ms, which is five minutes.
	 */
	private static long lastGrammarRequestTime;
	private ViewPager wordPager;
	private DiscreteScrollView chapterScroller;
	/**
	 * The one delayed chapter change posted by scheduleChapterChange. Each call removes the
	 * previous runnable, so a burst of strip scrolls acts only on the last position, 400 ms after
	 * it.
	 */
	private Runnable pendingScrollRunnable;
	private AnkiExportThread ankiThread;
	/**
	 * Entry for the sub whose audio is playing or last played. Its highlighted flag marks
	 * single-word mode, which playWord sets from forMemoryBoost; in that mode updateProgress and
	 * PlaybackTracker stop playback at the end of the word's range.
	 */
	private TranscriptEntry currentPlayingSub;
	DrawerMenuController drawerMenu;
	protected TranscriptNotePanel noteMenu;
	protected ParagraphMenu paragraphMenu;
	protected GrammarPanel grammarNoteView;
	private TranscriptCell cell;
	private TranscriptSeries series;
	/**
	 * Index into transcripts of the chapter on screen. getCurrentTranscript, getPlayingPath,
	 * hasDeclaredAudio and the chapter cards all read it, so it must be changed before the next
	 * loader starts.
	 */
	private int currentIndex;
	private TextView titleView;
	/**
	 * Latest loader thread. loadCurrentTranscript flags the previous one as cancelled, so a slow
	 * older load cannot install its words over the newer chapter.
	 */
	private TranscriptLoader loader;
	/**
	 * Page to select once the new adapter is installed. It is set from reading history in
	 * loadHistoryForTranscript or from the pager in onConfigurationChanged, and the loader's UI
	 * callback uses it and sets it back to null.
	 */
	private Integer pendingPageIndex;
	private View stripToggle;
	private ImageView titlePlayPauseButton;
	private View playerStrip;
	/**
	 * Ids for the drawer, built from transcripts on the first getChapters call and kept from then
	 * on.
	 */
	private ArrayList<Long> transcriptIds;
	protected ActionPopup moreMenu;
	protected TranscriptSettingsPopup helpPopup;
	private SubTranscriptNotes subNotes;
	private View pagerBar;
	private Handler handler;
	private View drawerHeader;
	/**
	 * Sub-transcripts of the loaded chapter, replaced by each loader that is not cancelled. The
	 * notes dialog uses their order to show how far into the chapter each note sits.
	 */
	private List<SubTranscript> subTranscripts;
	private View translationToggle;
	/**
	 * The one active tracker. playWord and resetForTranscriptChange stop it before anything else
	 * starts, so two trackers never both act on playback.
	 */
	private PlaybackTracker progressTracker;
	/**
	 * Preference value read in onCreate; onResume compares it with the current value and reloads
	 * the word fragments when it changed.
	 */
	private String highlightStyle;
	private GrammarSyncThread grammarSyncThread;
	private GrammarDownloadThread grammarDownloadThread;
	private SearchThread searchThread;
	private TextSearchPanel searchBar;
	private boolean quizLoading = false;
	/**
	 * Published transcripts of the series in database order. loadSeries replaces the list, and
	 * CorruptAudioThread may swap one element for a refreshed copy.
	 */
	List<Transcript> transcripts = new ArrayList<>();
	private StretchingImageView headerImage = null;
	private boolean hasLoaded = false;
	/**
	 * Makes the transcript sync in the loader run at most once per activity instance, however many
	 * chapters are opened.
	 */
	private boolean seriesSynced = false;
	/**
	 * Request code used for PodcastModeActivity; onActivityResult resumes playback only for
	 * results carrying this code.
	 */
	private int requestCode = 1024;
	/**
	 * Sub id to scroll to after the next chapter load. moveToTranscript sets it, the loader's UI
	 * callback uses and clears it, and changeChapter clears it so a stale target is not applied.
	 */
	private Long pendingTranscriptId = null;
	private boolean hasSyncedOnce = false;
	/**
	 * Whether the audio file existed at the last check. onAudioFilesChanged starts playback on its
	 * own only when audio appears after being absent, as at the end of a download.
	 */
	private boolean hadAudioBefore = false;
	/**
	 * Once a mismatch sync has started this stays true, so syncMismatchedTranscripts starts at
	 * most one download thread per instance.
	 */
	private boolean syncingTranscripts = false;
	/**
	 * Set when a grammar opens in its own activity; onResume clears it and restarts playback if
	 * audio is present.
	 */
	private boolean openingCustomHtml = false;
	/**
	 * The bulk download of missing quizzes for the whole series is tried at most once per
	 * instance.
	 */
	private boolean quizListChecked = false;
	/**
	 * Timed span of each word in the current chapter, rebuilt by buildWordRanges for every load.
	 */
	private Map<RuntimeWord, WordRange> wordRanges = new HashMap<>();
	/**
	 * Cache from sub id to word for findWordFor. It is cleared on every chapter change because the
	 * loader builds new word objects.
	 */
	private Map<Long, RuntimeWord> wordCache = new HashMap<>();
	/**
	 * Set by loadHistoryForTranscript after its first run and by edge swipes in onPageSelected.
	 * While it is true, loadHistoryForTranscript keeps the current pendingPageIndex instead of
	 * reading history, and shouldLoadHistory returns false.
	 */
	private boolean suppressPageChange = false;
	/**
	 * Direction of the last edge swipe: true after landing on the first page, which moves back a
	 * chapter, false after the last page, and null otherwise. When true the loader opens the
	 * previous chapter on its last real page.
	 */
	private Boolean pageDirection = null;
	/**
	 * Views are looked up and listeners wired only on the first loadSeries; later calls just
	 * reapply the backgrounds.
	 */
	private boolean seriesViewReady = false;

	/**
	 * Playback span of one timed word in milliseconds. end stays Long.MAX_VALUE until the next timed
	 * word closes it (see buildWordRanges).
	 */
	static class WordRange {
		long start;
		long end;

		WordRange(Long start, long end) {
			// start is unboxed here. buildWordRanges only builds a range after checking that the
			// start time is not null.
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Closes popups and replaces any running export. cancel only sets a flag, so an older thread
	 * that is past its checks can still finish.
	 */
	private void startAnkiExport() {
		hideAllPopups();
		if (ankiThread != null) {
			ankiThread.cancel();
		}
		ankiThread = new AnkiExportThread();
		ankiThread.start();
	}

	/**
	 * Builds the chapter view after loadSeries has filled transcripts. The chapter comes from the
	 * intent's "transcript" extra when present, otherwise from the series reading history. Then
	 * the strip, drawer and loader start, and both popups are rebuilt. loadSeries runs this again
	 * on each reload.
	 */
	private void initViews2() {
		syncMismatchedTranscripts();
		currentIndex = 0;
		// If the extra names a transcript that is not in the list, currentIndex stays 0.
		if (getIntent().hasExtra("transcript")) {
			Transcript t = (Transcript) getIntent().getSerializableExtra("transcript");
			for (int i = 0; i < transcripts.size(); i++) {
				if (transcripts.get(i).getId().longValue() == t.getId().longValue()) {
					currentIndex = i;
					break;
				}
			}
		} else {
			restoreReadingPosition();
		}
		refreshChapterAdapter();

		findViewById(R.id.btnWords).setOnClickListener(this);
		findViewById(R.id.imgAboutLeitner).setOnClickListener(this);
		stripToggle.setOnClickListener(this);
		translationToggle.setOnClickListener(this);
		translationToggle.setOnLongClickListener(this);
		// The download cell stays hidden until onAudioFilesChanged decides whether the audio still
		// has to be fetched.
		cell.setVisibility(View.GONE);
		cell.setTranscript(null);
		setupDrawer();
		// The loader starts before the two popups below are created. The btnMore handler it wires
		// checks moreMenu for null when tapped.
		loadCurrentTranscript();
		helpPopup = new TranscriptSettingsPopup(this, new TranscriptSettingsPopup.SettingsListener() {
			@Override
			public void onFullScreenChanged() {
				applyDisplaySettings();
			}

			@Override
			public void onBrightnessChanged() {
				applyDisplaySettings();
			}

			@Override
			public void onTextLayoutChanged() {
				refreshFragments(false);
			}

			@Override
			public void onPlayerSettingsRequested() {
				helpPopup.dismiss();
				openPlayerSettings();
			}

			@Override
			public void onTranslationSettingsRequested() {
				helpPopup.dismiss();
				openOxfordSearch();
			}

			@Override
			public void onThemeChanged() {
				applyStripBackgrounds();
			}
		});
		// Actions arrive as the displayed label text, so each branch compares against the same
		// string resources the btnMore handler used to build the list. A label added there needs a
		// matching branch here.
		moreMenu = new ActionPopup(this, new ActionPopup.PopupMenuListener() {

			@Override
			public void onItemSelected(Object args, String action, int itemIndex) {
				if (getCurrentTranscript() == null) {
					AppLogger.logInfo("null current");
					return;
				}
				// The toast reads userFlags after the call and uses the same divisible-by-5 test
				// as the label choice in the btnMore handler.
				if (action.equals(getString(R.string.add_to_my_library)) || action.equals(getString(R.string.remove_from_my_library))) {
					FacadeManager.getInstance().addSeriesToLibrary(series, null);
					View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
					TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
					if (series.getUserFlags().intValue() % 5 == 0) {
						NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.added_to_my_lib), 1500);
					} else {
						NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.removed_from_my_lib), 1500);
					}
				} else if (action.equals(getString(R.string.manage_audio))) {
					openAudioFilesManager(series);
				} else if (action.equals(getString(R.string.play_podcast_for_series))) {
					// Playback stops before the podcast screen opens. Its result comes back with
					// requestCode, and onActivityResult resumes playback unless the data carries a
					// "skip" extra.
					PlaybackService.requestStop(Transcript504Activity.this);
					Intent intent = new Intent(Transcript504Activity.this, PodcastModeActivity.class);
					intent.putExtra("transcriptSeries", series);
					startActivityForResult(intent, requestCode);
				} else if (action.equals(getString(R.string.settings)) || action.equals(getString(R.string.settings_extra_nightmode))) {
					if (helpPopup != null) {
						if (helpPopup.isShowing()) {
							helpPopup.dismiss();
						} else {
							View anchor = findViewById(R.id.btnMore);
							if (helpPopup != null) {
								helpPopup.show(anchor, true);
							}
						}
					}
				} else if (action.equals(getString(R.string.show_farsi)) || action.equals(getString(R.string.hide_farsi))) {
					toggleFarsi();
				} else if (action.equals(getString(R.string.notes_and_bookmarks))) {
					showNotesAndBookmarks();
				} else if (action.equals(getString(R.string.goto_comments))) {
					Intent intent = new Intent(Transcript504Activity.this, CommentsFragmentActivity.class);
					intent.putExtra("transcript", getCurrentTranscript());
					startActivity(intent);
				} else if (action.equals(getString(R.string.download_all_pronuns))) {
					// Premium actions need both access to this series and at least one owned SKU;
					// failing either shows the activation prompt.
					if (!PremiumSkus.isAccessible(series) || PremiumSkus.getOwnedSkus().size() == 0) {
						InAppActivity.showActivationPrompt(Transcript504Activity.this, getString(R.string.activation_needed));
					} else {
						startActivity(new Intent(Transcript504Activity.this, OxfordDownloadAudioMonitoringActivity.class));
					}
				} else if (action.equals(getString(R.string.add_all_words_to_leitner))) {
					if (!PremiumSkus.isAccessible(series) || PremiumSkus.getOwnedSkus().size() == 0) {
						InAppActivity.showActivationPrompt(Transcript504Activity.this, getString(R.string.activation_needed));
					} else {
						startAnkiExport();
					}
				} else if (action.equals(getString(R.string.search_inside_book))) {
					startSearchInside();
				} else if (action.equals(getString(R.string.download_all_audio_files_for_this_title))) {
					if (!PremiumSkus.isAccessible(series) || PremiumSkus.getOwnedSkus().size() == 0) {
						InAppActivity.showActivationPrompt(Transcript504Activity.this, getString(R.string.activation_needed_for_download_all_audios));
					} else {
						// countMissingAudio returns a pair: index 0 is the number of files to
						// fetch and index 1 their total size in bytes, formatted by formatFileSize
						// for the message.
						long[] sizeInfo = AppUtils.countMissingAudio(transcripts);
						// The download starts from the OnDismissListener passed as the confirm
						// action; the final null is passed as the listener for the other choice.
						DialogHelper.showConfirmDialog(Transcript504Activity.this, null, sizeInfo[0] + " " + getString(R.string._files_with_size) + " " + AppUtils.formatFileSize(Long.valueOf(sizeInfo[1]), false) + " " + getString(R.string._from_this_series_will_be_downloaded), getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								startAudioDownloadAll();
							}
						}, null);
					}
				}

				// A second, separate chain. It is tested whether or not the first chain matched,
				// so these three actions are not reached through the else branches above.
				if (action.equals(getString(R.string.report_transcript))) {
					DialogHelper.showReportDialog(Transcript504Activity.this, getCurrentTranscript(), null, null);
				} else if (action.equals(getString(R.string.delete_corrupt_audio_file))) {
					confirmDeleteCorruptAudio();
				} else if (action.equals(getString(R.string.install_dic))) {
					DialogHelper.showConfirmDialog(Transcript504Activity.this, getString(R.string.dics), getString(R.string.ask_to_install_some_dic), getString(R.string.dics), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							startActivity(new Intent(Transcript504Activity.this, DicListActivity.class));
						}
					}, null);
				}
			}
		});
		// Any touch on the pager closes the popups. Returning false leaves the event to the pager,
		// so swiping still works.
		wordPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissMenus();
				return false;
			}
		});
		// Removing before adding keeps a single registration, since initViews2 runs again on every
		// loadSeries.
		wordPager.removeOnPageChangeListener(this);
		wordPager.addOnPageChangeListener(this);
	}

	private void refreshView() {
		initViews2();
	}

	/**
	 * Syncs transcript metadata first, then hands the download to DownloadTask on a new thread.
	 */
	private void startAudioDownloadAll() {
		SyncClient.syncTranscripts(transcripts);
		new Thread(new DownloadTask(this)).start();
	}

	/**
	 * Worker that downloads the series again when the database has no transcripts. It succeeds
	 * only if the download returns true and the database then holds at least one transcript;
	 * loadSeries then runs on the UI thread and reads the database again. On failure a retry
	 * prompt calls this method again.
	 */
	private void reloadSeriesAsync() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				setProgressVisible(true);
				List<TranscriptSeries> list = new ArrayList<>();
				list.add(series);
				boolean ok = SyncClient.downloadTranscriptSeries(list, null);
				if (ok) {
					// This local list only tests for emptiness; the field is filled when
					// loadSeries runs.
					List<Transcript> transcripts = loadTranscriptsFromDb();
					if (transcripts.size() == 0) {
						ok = false;
					}
				}
				// Nothing is shown once the activity is finishing, so no callback reaches a closed
				// screen.
				if (!isFinishing()) {
					setProgressVisible(false);
					if (ok) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadSeries();
							}
						});
					} else {
						NotificationUtils.showRetry(Transcript504Activity.this, new Runnable() {

							@Override
							public void run() {
								reloadSeriesAsync();
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Fires when the database holds some, but fewer, transcripts than the series count. It starts
	 * one background download after a 1000 ms sleep; the refreshed rows are not copied into the
	 * list on screen, so they appear on the next loadSeries.
	 */
	private void syncMismatchedTranscripts() {
		if (syncingTranscripts) {
			return;
		}
		// An empty list is left to reloadSeriesAsync; only a partial list triggers this sync.
		if (transcripts != null && series != null && transcripts.size() > 0 && transcripts.size() < series.getTranscriptsCount().intValue()) {
			AppLogger.logInfo("Warning: Mismatching transcript.size() and series.getTrCount(), syncing... " + transcripts.size() + " ? " + series.getTranscriptsCount());
			syncingTranscripts = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					List<TranscriptSeries> list = new ArrayList<>();
					list.add(series);
					SyncClient.downloadTranscriptSeries(list, null);
				}
			}).start();
		}
	}

	/**
	 * Published transcripts of the series from the database; the last argument is false for sample
	 * series.
	 */
	private List<Transcript> loadTranscriptsFromDb() {
		return TranscriptCatalog.findPublishedPage(series.getId().longValue(), Long.MAX_VALUE, Long.MAX_VALUE, !AppUtils.isSampleSeries(series));
	}

	/**
	 * Null before the pager exists and while the adapter is cleared between chapters, so every
	 * caller checks it.
	 */
	private WordPagerAdapter getWordAdapter() {
		if (wordPager == null) {
			return null;
		}
		return (WordPagerAdapter) wordPager.getAdapter();
	}

	/**
	 * Every player start in this class uses 500 ms progress updates.
	 */
	private PlaybackService.UpdateInterval getUpdateInterval() {
		return PlaybackService.UpdateInterval.UPDATE500;
	}

	/**
	 * Can be called from worker threads, such as the loader and the export, because the work is
	 * posted with runOnUiThread. Besides the two popups it closes the paragraph, note and grammar
	 * panels and whichever lookup panel is in use, pager or classic.
	 */
	private void hideAllPopups() {
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (helpPopup != null && helpPopup.isShowing()) {
					helpPopup.dismiss();
				}
				if (moreMenu != null && moreMenu.isShowing()) {
					moreMenu.dismiss();
				}
				getParagraphMenu().hide(true, true);
				getNoteView().hide(true, true, true);
				getGrammarNoteView().hide(true, true);
				// Only one of the two panel controllers is in use, chosen by usesPagerPanel.
				if (usesPagerPanel()) {
					if (pagerPanelController.isVisible()) {
						pagerPanelController.hide(true);
					}
				} else if (classicPanelController.isShowing()) {
					classicPanelController.hide(true);
				}
			}
		});
	}

	/**
	 * Closes just the two popups, directly, so it must run on the UI thread; touches, pauses and
	 * chapter resets call it.
	 */
	private void dismissMenus() {
		if (moreMenu != null) {
			moreMenu.dismiss();
		}
		if (helpPopup != null) {
			helpPopup.dismiss();
		}
	}

	/**
	 * Entry point for showing a series, used by onCreate, onNewIntent and the reload paths. The
	 * intent's series is fetched again by id; if the row is gone a toast shows and the activity
	 * finishes. Views are built only once. A series that needs a newer app version blocks with a
	 * dialog; an empty database triggers a download; otherwise a background sync starts and the
	 * chapter view is built from local data.
	 */
	private void loadSeries() {
		series = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
		if (series != null) {
			// The serialized extra may be out of date, so only its id is used and the current row
			// comes from the repository.
			series = TranscriptSeriesRepository.findById(series.getId());
		}
		if (series == null) {
			AppLogger.logInfo("deleted series opened!");
			Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (!seriesViewReady) {
			setupViews();
			setupChapterScroller();
			titlePlayPauseButton = (ImageView) findViewById(R.id.btnPlayPauseControlInTitle);
			titlePlayPauseButton.setOnClickListener(this);
			stripToggle = findViewById(R.id.btnToggleAudioStrip);
			translationToggle = findViewById(R.id.btnToggleTranslation);
			titleView = (TextView) findViewById(R.id.textTitle);
			cell = (TranscriptCell) findViewById(R.id.cell);
			pagerBar = findViewById(R.id.linPagerBar);
			findViewById(R.id.btnScrollToTop).setOnClickListener(this);
			findViewById(R.id.btnScrollToBottom).setOnClickListener(this);
			findViewById(R.id.btnScrollUpOnePage).setOnClickListener(this);
			findViewById(R.id.btnScrollDownOnePage).setOnClickListener(this);
			findViewById(R.id.btnClosePagerBar).setOnClickListener(this);
			if (!isPagerBarVisible()) {
				findViewById(R.id.linPagerBarClickTaker).setVisibility(View.GONE);
			} else {
				findViewById(R.id.linPagerBarClickTaker).setVisibility(View.VISIBLE);
				findViewById(R.id.linPagerBarClickTaker).setOnClickListener(this);
			}
			seriesViewReady = true;
		} else {
			applyStripBackgrounds();
		}

		// Both the dialog button and cancelling it finish the activity, so an outdated series is
		// never shown.
		if (AppUtils.requiresNewerVersion(series)) {
			AppUtils.showSeriesUpdateDialog(this, series, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			return;
		}
		// The list is replaced here, so indexes built from the old list, such as the drawer's id
		// list, may no longer match.
		transcripts = loadTranscriptsFromDb();
		if (transcripts.size() == 0) {
			reloadSeriesAsync();
			return;
		} else {
			// The background sync runs while refreshView builds from what is already stored.
			SyncClient.syncInBackground(this, null, null, null, series, null, null, null);
			refreshView();
		}

	}

	/**
	 * Builds the one-item playlist and, when nothing is playing and the file is present, starts
	 * the player. isResumeAllowed is false in this class, so the start stays 0 unless a subclass
	 * enables history; a history progress of 42 would start at 42 × 1000 = 42000 ms.
	 */
	private void resumePlaybackIfNeeded() {
		loadPlayList();
		if (!PlaybackService.isPlaying() && hasAudio()) {
			// pendingStartSeconds holds seconds and is set to null again after the player starts.
			pendingStartSeconds = 0;
			if (isResumeAllowed()) {
				History h = HistoryRepo.findLatestHistory(getCurrentTranscript().getId(), Transcript.class.getSimpleName(), History.WHAT.PLAYING, null);
				if (h != null) {
					pendingStartSeconds = h.getProgress().intValue();
				}
			}
			PlaybackService.initPlayerWithInterval(this, Integer.valueOf(pendingStartSeconds.intValue() * 1000), getUpdateInterval());
			pendingStartSeconds = null;
		}
		// Refreshes the download cell and strip for the chapter without starting playback on its
		// own.
		onAudioFilesChanged(false);
	}

	private void setupChapterScroller() {
		chapterScroller = (DiscreteScrollView) findViewById(R.id.drecycler_view);
		chapterScroller.setSlideOnFling(true);
		// Minimum and maximum scale are both 1.0, so items keep their size while the strip
		// scrolls.
		chapterScroller.setItemTransformer(new ScaleTransformer.Builder().setMinScale(1.0f).setMaxScale(1.0f).setPivotX(Pivot.X.CENTER).setPivotY(Pivot.Y.CENTER).build());
		// Each item change goes through scheduleChapterChange, so scrolling past several cards
		// loads only the one it stops on.
		chapterScroller.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {

			@Override
			public void onCurrentItemChanged(RecyclerView.ViewHolder currentItemHolder, int adapterPosition) {
				scheduleChapterChange(adapterPosition);
			}
		});
		AppUtils.setupScroller(chapterScroller);
	}

	/**
	 * Creates the drawer with chapter callbacks and, when the series has an image width, a header
	 * showing the series title and author, in Farsi for multi-language series with a Farsi title
	 * and in English otherwise. The menu button is hidden and the drawer disabled at the end, so
	 * the drawer does not open from this screen.
	 */
	private void setupDrawer() {
		drawerMenu = new DrawerMenuController(this, new DrawerMenuController.Callbacks() {

			@Override
			public List<MenuItem2> getChapters() {
				// Built from transcripts on the first call and kept after that.
				if (transcriptIds == null) {
					transcriptIds = new ArrayList<Long>();
					for (Transcript t : transcripts) {
						transcriptIds.add(t.getId());
					}
				}
				List<MenuItem2> items = new ArrayList<MenuItem2>();
				int i = 0;
				// Accessibility is checked once for the whole list; locked chapters get the grey
				// lock icon only when the series is not accessible.
				boolean paid = PremiumSkus.isAccessible(series);
				for (Transcript t : transcripts) {
					String title = "";
					if (!TextUtils.isEmpty(t.getTitleFa())) {
						title += t.getTitleFa();
					} else {
						title += t.getTitle();
					}
					// Titles prefer the Farsi title and fall back to the English one when it is
					// empty.
					items.add(new MenuItem2(i, title, null, paid == false && t.getLocked() != null && t.getLocked() ? R.drawable.ic_lock_grey_white : -1, null, false, t, false));
					i++;
				}
				return items;
			}

			@Override
			public boolean isChapterListMode() {
				return series.getMultiLang() == false;
			}

			@Override
			public void onChapterSelected(MenuItem2 item) {
				if (item != null) {
					changeChapter(item.index);
				}
			}
		});
		// The header is created only when the image width is known, since the image view is sized
		// from width and height.
		if (series.getImageW() != null) {
			// Inflated once and reused across setupDrawer calls.
			if (drawerHeader == null) {
				drawerHeader = getLayoutInflater().inflate(R.layout.merge_transcript_drawer_header, (ViewGroup) findViewById(R.id.listDrawer), false);
			}
			headerImage = (StretchingImageView) drawerHeader.findViewById(R.id.imgHeader);
			headerImage.setImageSize(series.getImageW(), series.getImageH());
			TextView textNameEn = (TextView) drawerHeader.findViewById(R.id.textBookNameEn);
			TextView textAuthorEn = (TextView) drawerHeader.findViewById(R.id.textBookAuthorEn);
			TextView textNameFa = (TextView) drawerHeader.findViewById(R.id.textBookNameFa);
			TextView textAuthorFa = (TextView) drawerHeader.findViewById(R.id.textBookAuthorFa);
			textNameEn.setVisibility(View.GONE);
			textAuthorEn.setVisibility(View.GONE);
			textNameFa.setVisibility(View.GONE);
			textAuthorFa.setVisibility(View.GONE);
			// All four labels are hidden first; only the language pair chosen here becomes visible
			// again.
			if (series.getMultiLang() && !TextUtils.isEmpty(series.getTitleFa())) {
				textNameFa.setText(series.getTitleFa().trim());
				textNameFa.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(series.getAuthorFa())) {
					textAuthorFa.setText(series.getAuthorFa().trim());
					textAuthorFa.setVisibility(View.VISIBLE);
				} else {
					textAuthorFa.setVisibility(View.GONE);
				}
			} else {
				textNameEn.setText(series.getTitle().trim());
				textNameEn.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(series.getAuthor())) {
					textAuthorEn.setText(series.getAuthor().trim());
					textAuthorEn.setVisibility(View.VISIBLE);
				} else {
					textAuthorEn.setVisibility(View.GONE);
				}
			}
		}
		// The drawer is set up with the header, which may be null for series without an image.
		drawerMenu.setup(R.id.drawer, R.id.listDrawer, R.id.btnOpenMenu, drawerHeader);
		if (drawerHeader != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					GlideImages.loadImage(Transcript504Activity.this, ServerUrls.getThemeImageUrl(series.getImageName()), headerImage);
				}
			});
		}
		// With the button hidden and the drawer disabled, chapters are changed from the strip and
		// edge swipes instead.
		findViewById(R.id.btnOpenMenu).setVisibility(View.GONE);
		drawerMenu.setDrawerEnabled(false);
	}

	/**
	 * Series-level reading history stores a transcript id in its progress field. indexOfTranscript
	 * turns it into a position and returns 0 when the id is missing, and Math.min keeps the result
	 * within the list; if the third transcript's id is stored, index 2 is chosen.
	 */
	private void restoreReadingPosition() {
		History h = HistoryRepo.findLatestHistory(series.getId(), TranscriptSeries.class.getSimpleName(), History.WHAT.READING, null);
		if (h != null) {
			// fromMenu is false, so only currentIndex changes and the pager adapter is reset; no
			// position is saved.
			selectTranscript(Math.min(indexOfTranscript(h.getProgress()), transcripts.size() - 1), false);
		}
	}

	/**
	 * Decides which page the next load opens on. The first time, pendingPageIndex becomes 0 or the
	 * page saved in this transcript's reading history; afterwards suppressPageChange is true, so
	 * the value set by an edge swipe or configuration change is kept.
	 */
	private void loadHistoryForTranscript() {
		if (suppressPageChange) {
			return;
		}
		// The default when no history exists is the first page.
		pendingPageIndex = 0;
		if (shouldLoadHistory()) {
			History h = HistoryRepo.findLatestHistory(transcripts.get(currentIndex).getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null);
			if (h != null) {
				pendingPageIndex = h.getProgress().intValue();
			}
		}
		// Set after the first run, so later calls keep whatever pendingPageIndex the caller left.
		suppressPageChange = true;
	}

	/**
	 * The corruption check is repeated when the dialog is dismissed; the repair thread then
	 * refreshes the transcript metadata before deciding to delete.
	 */
	private void confirmDeleteCorruptAudio() {
		DialogHelper.showConfirmDialog(this, getString(R.string.correct_audio_title), getString(R.string.ask_delete_corrupt_audio_file), getString(R.string.delete_and_redownload), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// The thread gets currentIndex as it is now, so a later chapter change does not
				// redirect it.
				if (isAudioCorrupt()) {
					new CorruptAudioThread(currentIndex).start();
				}
			}
		}, null);
	}

	/**
	 * Creates the chapter adapter once, scrolls to the current chapter and redraws that card.
	 * Errors from notifyItemChanged are printed and ignored.
	 */
	private void refreshChapterAdapter() {
		if (chapterScroller.getAdapter() == null) {
			chapterScroller.setAdapter(new ChapterAdapter());
		}
		// scrollToPosition does not animate and keeps the strip on the chapter being loaded.
		chapterScroller.scrollToPosition(currentIndex);
		try {
			chapterScroller.getAdapter().notifyItemChanged(currentIndex);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reloads notes for the current chapter; the notes dialog calls it from a background thread
	 * after deletions.
	 */
	private void refreshSubAdapter() {
		subNotes.reload();
	}

	/**
	 * Hides the strip when there is no playable audio; otherwise fades it in or out by the stored
	 * preference. The title play button is always hidden here, though updateProgress still updates
	 * its image.
	 */
	private void updatePlayerStrip() {
		if (!hasAudio() || !isPlaybackAvailable()) {
			playerStrip.setVisibility(View.GONE);
		} else {
			if (!UserPrefs.getBoolPrefRaw("PREFS_PLAYER_STRIP_IS_VISIBLE")) {
				AppUtils.fadeInOrOut(this, playerStrip, false);
			} else {
				AppUtils.fadeInOrOut(this, playerStrip, true);
			}
		}
		// The title button stays hidden whatever the strip state.
		titlePlayPauseButton.setVisibility(View.GONE);
	}

	/**
	 * Clears the search term highlighted in every STextView, then jumps back only when
	 * getSelectedSub yields a sub.
	 */
	private void clearSearchHighlight() {
		STextView.setGlobalSearchHighlight(null);
		SubTranscript played = getSelectedSub();
		if (played != null) {
			jumpToPage(indexOfWordFor2(played.getId()));
		}
	}

	/**
	 * Clears everything tied to the old chapter before a new loader starts: playback entry,
	 * tracker, word cache, panels and popups. It hides the chapter controls, which the loader
	 * shows again, and removes the adapter so the old fragments go.
	 */
	private void resetForTranscriptChange() {
		hadAudioBefore = false;
		currentPlayingSub = null;
		if (progressTracker != null) {
			progressTracker.setStopped(true);
		}
		// Word objects are rebuilt per chapter, so cached lookups would point at the old words.
		wordCache.clear();
		pagerBar.setVisibility(View.GONE);
		refreshControls();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		hasLoaded = false;
		titlePlayPauseButton.setVisibility(View.GONE);
		titlePlayPauseButton.setImageResource(R.drawable.ic_play_arrow_white);
		dismissMenus();
		findViewById(R.id.btnMore).setVisibility(View.GONE);
		NotificationUtils.hideRetry(this);
		// Runs before the adapter is removed so pendingPageIndex is ready when the loader installs
		// the new one.
		loadHistoryForTranscript();
		// Removing the adapter also lets getWordAdapter return null, which makes progress and
		// search code skip the chapter until it loads.
		wordPager.setAdapter(null);
		titleView.setVisibility(View.INVISIBLE);
		stripToggle.setVisibility(View.GONE);
		translationToggle.setVisibility(View.GONE);
		findViewById(R.id.btnQuiz).setVisibility(View.GONE);
		findViewById(R.id.btnWords).setVisibility(View.GONE);
		findViewById(R.id.imgAboutLeitner).setVisibility(View.GONE);
		playerStrip.setVisibility(View.GONE);
		cell.setVisibility(View.GONE);
		cell.setTranscript(null);
		cell.setDownloadDoneListener(null);
		getNoteView().hide(true, false, true);
	}

	/**
	 * Pauses playback, closes popups and restarts SearchThread. The thread may download texts
	 * first and then call this method again.
	 */
	private void startSearchInside() {
		if (getCurrentTranscript() == null) {
			return;
		}
		// Pauses rather than stops, so the playback position is kept.
		stopPlaybackIfPlaying();
		hideAllPopups();
		if (searchThread != null) {
			searchThread.cancel();
		}
		searchThread = new SearchThread();
		searchThread.start();
	}

	/**
	 * The translation toggle needs a multi-language series. The help icon shows only within
	 * 86400000 ms (24 hours) of first launch or 172800000 ms (48 hours) of the last preference
	 * update.
	 */
	private void updateBottomButtons() {
		if (hasSeriesTranslation() && series.getMultiLang()) {
			translationToggle.setVisibility(View.VISIBLE);
		} else {
			translationToggle.setVisibility(View.GONE);
		}
		findViewById(R.id.btnWords).setVisibility(View.VISIBLE);
		// The icon is only ever made visible here; resetForTranscriptChange hides it again on each
		// chapter change.
		if (AppUtils.millisSinceFirstLaunch() < 86400000L || AppUtils.millisSincePrefsUpdated() < 172800000L) {
			findViewById(R.id.imgAboutLeitner).setVisibility(View.VISIBLE);
		}
		updateQuizButton();
	}

	/**
	 * One row in the notes dialog: a null note marks the chapter header row placed before that
	 * chapter's notes.
	 */
	class NoteEntry {
		Transcript transcript;
		UserSubTranscriptNote note;

		public NoteEntry(Transcript transcript, UserSubTranscriptNote note) {
			this.transcript = transcript;
			this.note = note;
		}
	}

	/**
	 * Builds one flat list for the whole series: a header row for each transcript that has notes,
	 * then its notes. currentPos points at the current chapter's header so the dialog opens there.
	 * With notes in chapters 0 (two) and 2 (one) and chapter 2 current, the list is H0, N, N, H2,
	 * N and currentPos is 3.
	 */
	private void showNotesAndBookmarks() {
		final List<NoteEntry> entries = new ArrayList<>();
		int i = 0;
		// Stays 0 when the current chapter has no notes, so the dialog opens at the top.
		int currentPos = 0;
		for (Transcript t : transcripts) {
			// One database query per transcript, on the calling thread.
			List<UserSubTranscriptNote> list = UserNoteCatalog.findByTranscriptIds(t.getId());
			if (list.size() > 0) {
				entries.add(new NoteEntry(t, null));
				if (i == currentIndex) {
					currentPos = entries.size() - 1;
				}
				for (UserSubTranscriptNote n : list) {
					entries.add(new NoteEntry(t, n));
				}
			}
			i++;
		}
		if (entries.size() > 0) {
			// The adapter removes deleted rows from this same list, so a size change after the
			// dialog shows that notes were deleted and the note cache must be reloaded.
			final int initialCount = entries.size();
			DialogHelper.showAdapterDialog(this, null, new DialogHelper.ItemSelectListener() {

				@Override
				public void onItemSelected(Object value, Dialog dialog, int button) {
					// button carries the clicked row position. Header rows only lead to the reload
					// check, while note rows also close the dialog and jump to the note's sub.
					NoteEntry entry = entries.get(button);
					if (entry.note != null) {
						dialog.dismiss();
						moveToTranscript(entry.transcript, entry.note.getSubTranscriptId());
					}
					// Reload runs on a new thread after deletions, whether the dialog closed by
					// selection or by cancel.
					if (entries.size() != initialCount) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								refreshSubAdapter();
							}
						}).start();
					}
				}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (entries.size() != initialCount) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								refreshSubAdapter();
							}
						}).start();
					}
				}
			}, new ArrayAdapter<NoteEntry>(this, -1, entries) {
				Map<Long, Integer> positionCache = new HashMap<>();

				// Position of a sub inside the current chapter's subs as a whole percent, cached
				// per id. Index 5 of 20 gives 5 × 100 / 20 = 25. A sub not in the current chapter,
				// such as a note from another chapter, gets -1 and the progress bar is hidden.
				private int percentFor(Long subId) {
					if (positionCache.get(subId) != null) {
						return positionCache.get(subId);
					}
					for (int i2 = 0; i2 < subTranscripts.size(); i2++) {
						if (subId.equals(subTranscripts.get(i2).getId())) {
							// Integer division, so the result runs from 0 up to just under 100.
							int percent = i2 * 100 / subTranscripts.size();
							positionCache.put(subId, percent);
							return percent;
						}
					}
					// -1 is cached too, so a miss is not searched again.
					positionCache.put(subId, -1);
					return positionCache.get(subId);
				}

				@Override
				public View getView(int position2, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.row_note_or_bookmark, parent, false);
					}
					final NoteEntry rowItem = getItem(position2);
					// Header rows show the Farsi title when there is one, else the English title;
					// note rows show the excerpt, the note text and the position bar.
					if (rowItem.note == null) {
						convertView.findViewById(R.id.linTranscriptHeader).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.linNoteBookmark).setVisibility(View.GONE);
						TextView textHeader = (TextView) convertView.findViewById(R.id.textTranscriptHeader);
						if (!TextUtils.isEmpty(rowItem.transcript.getTitleFa())) {
							textHeader.setText(rowItem.transcript.getTitleFa());
						} else {
							textHeader.setText(rowItem.transcript.getTitle());
						}
					} else {
						convertView.findViewById(R.id.linTranscriptHeader).setVisibility(View.GONE);
						convertView.findViewById(R.id.linNoteBookmark).setVisibility(View.VISIBLE);
						ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.bookmarkProgress);
						TextView textParag = (TextView) convertView.findViewById(R.id.textParag);
						TextView textNote = (TextView) convertView.findViewById(R.id.textNoteBookmark);
						if (!TextUtils.isEmpty(rowItem.note.getParagraphExcerpt())) {
							textParag.setText(rowItem.note.getParagraphExcerpt());
						} else {
							textParag.setText(R.string.bookmark_parag_text_not_avaialbale);
						}

						if (!TextUtils.isEmpty(rowItem.note.getNote())) {
							textNote.setText(rowItem.note.getNote());
							textNote.setVisibility(View.VISIBLE);
						} else {
							textNote.setText("");
							textNote.setVisibility(View.GONE);
						}
						convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletes from the database immediately with no confirmation, then
								// removes the row from the shared list.
								UserNoteCatalog.deleteById(rowItem.note.getId());
								remove(rowItem);
								notifyDataSetChanged();
							}
						});
						// Position is measured within the loaded chapter only.
						int percent = percentFor(rowItem.note.getSubTranscriptId());
						if (percent != -1) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(percent);
						} else {
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
					return convertView;
				}
			}, currentPos);
		} else {
			// The hint is a one-shot: the first empty open shows the alert and turns the
			// preference off, and later empty opens show a short toast.
			if (UserPrefs.getBoolPrefRaw("HINT_HOW_TO_BOOKMARK")) {
				UserPrefs.setPref("HINT_HOW_TO_BOOKMARK", "false");
				DialogHelper.showAlert(this, getString(R.string.notes_and_bookmarks), getString(R.string.hint_longtouch_to_set_note_or_bookmark));
			} else {
				NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.no_note_or_bookmark_for_this_book), 1500);
			}
		}
	}

	/**
	 * Pauses only when playing, so a stopped player is not touched.
	 */
	private void stopPlaybackIfPlaying() {
		if (PlaybackService.isPlaying()) {
			PlaybackService.requestPause(Transcript504Activity.this);
		}
	}

	/**
	 * Dropping the adapter releases the old fragments before the strip scrolls to the new
	 * currentIndex.
	 */
	private void resetPagerAdapter() {
		wordPager.setAdapter(null);
		refreshChapterAdapter();
	}

	/**
	 * Records the pager page reached in the current transcript. It returns early with no adapter
	 * or no transcripts, and errors are printed, because lifecycle callbacks and chapter changes
	 * call it.
	 */
	public void saveCurrentPosition() {
		try {
			if (getWordAdapter() == null || transcripts == null || transcripts.size() == 0) {
				return;
			}
			// Must run before currentIndex changes, because it reads both the pager page and the
			// current transcript.
			TranscriptSessionTracker.stopReading(wordPager.getCurrentItem(), getCurrentTranscript().getId());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Puts the current chapter's audio file in a one-item playlist; nothing is set when the path
	 * is null.
	 */
	protected void loadPlayList() {
		List<PlayListItem> list = new ArrayList<PlayListItem>();
		String path = getPlayingPath();
		if (path != null) {
			list.add(new PlayListItem(path, getPlayingTranscript()));
			// The progress bar goes back to 0 only when setPlayList returns true.
			if (PlayListService.getInstance().setPlayList("", list, PlayListService.PlayListMode.single_transcript)) {
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * Finishes with a toast when currentIndex is outside the list. Otherwise the quiz button is
	 * shown for chapters with a quiz id; a tap opens a stored quiz or downloads it on a worker
	 * thread, and quizLoading ignores taps while that runs.
	 */
	public void updateQuizButton() {
		// Reached after a reload that shrank the list; continuing would throw in transcripts.get.
		if (currentIndex >= transcripts.size()) {
			Toast.makeText(this, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final Transcript current = transcripts.get(currentIndex);
		if (current.getQuizId() != null) {
			findViewById(R.id.btnQuiz).setVisibility(View.VISIBLE);
			findViewById(R.id.btnQuiz).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignores taps while a download is running.
					if (quizLoading) {
						return;
					}
					Quiz quiz = QuizStore.findById(current.getQuizId());
					if (quiz != null) {
						AppUtils.openQuizActivity(Transcript504Activity.this, quiz);
					} else {
						// Set before the thread starts so a second tap in between is ignored.
						quizLoading = true;
						new Thread(new Runnable() {

							@Override
							public void run() {
								setProgressVisible(true);

								List<Long> quizes = new ArrayList<Long>();
								// The first download also fetches every other missing quiz of the
								// series once, unless the server config asks for lower load.
								if (quizListChecked == false && !SyncClient.ConfigHolder.getConfig().getLowerPressure()) {
									quizListChecked = true;
									for (Transcript t : transcripts) {
										if (t.getQuizId() != null && QuizStore.findById(t.getQuizId()) == null) {
											quizes.add(t.getQuizId());
										}
									}
								}
								if (quizes.size() > 0) {
									SyncClient.syncQuizzes(quizes.toArray(new Long[0]));
								}
								// The quiz for this chapter is fetched even when the bulk sync
								// already ran, and the result decides between opening it and the
								// failure toast.
								final Quiz quiz = SyncClient.downloadQuiz(current.getQuizId());
								if (!isFinishing()) {
									setProgressVisible(false);
									if (quiz != null) {
										AppUtils.openQuizActivity(Transcript504Activity.this, quiz);
									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast toast = Toast.makeText(Transcript504Activity.this, R.string.failed_download_quiz, Toast.LENGTH_SHORT);
												toast.setGravity(Gravity.CENTER, 0, 0);
												toast.show();
											}
										});
									}
									quizLoading = false;
								}
							}
						}).start();
					}
				}
			});
		} else {
			findViewById(R.id.btnQuiz).setVisibility(View.GONE);
		}
	}

	/**
	 * Single-language series ignore the toggle. Otherwise the display state preference moves to
	 * its next value and each word fragment reloads.
	 */
	protected void toggleFarsi() {
		if (!series.getMultiLang()) {
			return;
		}
		// The state is global, so other screens reading it see the change too.
		UserPrefs.cycleState();
		refreshFragments(false);
	}

	@Override
	public void onPaused() {
		super.onPaused();
	}

	/**
	 * The base class updates player controls only while the strip is visible.
	 */
	@Override
	protected boolean canUpdateUi() {
		return playerStrip != null && playerStrip.getVisibility() == View.VISIBLE;
	}

	/**
	 * Applies theme colours to this screen. Night mode uses the night colours; the WHITE and PINK
	 * themes share the menu colour, and other themes keep the backgrounds they have. Word
	 * fragments and chapter cards are then redrawn so they pick up the theme.
	 */
	@Override
	protected void applyStripBackgrounds() {
		super.applyStripBackgrounds();

		View bookBg = findViewById(R.id.bookBg);
		UserPrefs.BookTheme theme = UserPrefs.getTheme();
		if (UserPrefs.isNightModeActive()) {
			AppUtils.fadeInViewDefault(bookBg, getResources().getColor(R.color.bg_night_mode));
			AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_night_mode_title_bg));
			AppUtils.animateBackgroundColor(findViewById(R.id.linMenuContainer), getResources().getColor(R.color.bg_night_mode_title_bg), 0);
			AppUtils.animateBackgroundColor(findViewById(R.id.root), getResources().getColor(R.color.bg_night_mode_title_bg), 0);
		} else {
			// Both themes fall through to one branch; the default branch changes nothing.
			switch (theme) {
				case WHITE:
				case PINK:
					AppUtils.fadeInViewDefault(bookBg, getResources().getColor(R.color.bg_menu_words_books));
					AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_menu_words_books));
					AppUtils.fadeInViewDefault(findViewById(R.id.linMenuContainer), getResources().getColor(R.color.bg_menu_words_books));
					AppUtils.fadeInViewDefault(findViewById(R.id.root), getResources().getColor(R.color.bg_menu_words_books));
					break;
				default:
					break;
			}
		}
		// Fragments are reloaded only once a chapter adapter exists.
		if (wordPager != null && getWordAdapter() != null) {
			refreshFragments(true);
		}

		if (chapterScroller != null && chapterScroller.getAdapter() != null) {
			chapterScroller.getAdapter().notifyDataSetChanged();
		}
		refreshPlayerUi();
	}

	/**
	 * True only when the audio path resolves and the file exists on disk.
	 */
	public boolean hasAudioForCurrent() {
		String path = getPlayingPath();
		if (path != null && new File(path).exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Needs both server-declared audio and the local file; a declared but missing file returns
	 * false, which routes playWord to the download cell.
	 */
	public boolean hasAudio() {
		return hasDeclaredAudio() && hasAudioForCurrent();
	}

	protected boolean hasSeriesTranslation() {
		getResources().getDisplayMetrics();
		return true;
	}

	/**
	 * Looks up the current transcript's audio path in syncLock, which is both the lock and a map
	 * keyed by transcript id, and fills it from FileStorage on a miss. Returns null for an index
	 * past the list or when storage gives no file; once cached, the path is reused for that id.
	 */
	protected String getPlayingPath() {
		if (currentIndex < transcripts.size()) {
			synchronized(syncLock) {
				final Transcript transcript = transcripts.get(currentIndex);
				// The map lookup and fill happen while holding the lock, so two threads asking for
				// the same id store one path.
				String path = (String) syncLock.get(transcript.getId().longValue());
				if (path == null) {
					File sample = FileStorage.getTranscriptAudioFile(transcript);
					if (sample == null) {
						return null;
					}
					// Only non-null paths are cached, so a null from storage is asked again on the
					// next call.
					syncLock.put(transcript.getId().longValue(), sample.getAbsolutePath());
					return sample.getAbsolutePath();
				} else {
					return path;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns null instead of throwing when currentIndex is outside the list.
	 */
	protected Transcript getCurrentTranscript() {
		try {
			return transcripts.get(currentIndex);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds the fragment for the pager's current page; null while the adapter is being replaced or
	 * when the page is not a word fragment.
	 */
	protected RuntimeWordFragment getCurrentFragment() {
		BaseFragment fragment = BaseFragment.findFragmentByPosition(getSupportFragmentManager(), wordPager.getCurrentItem());
		if (fragment != null && fragment instanceof RuntimeWordFragment) {
			return (RuntimeWordFragment) fragment;
		} else {
			return null;
		}
	}

	/**
	 * Created on first use so the panel is not built for screens that never show it.
	 */
	public GrammarPanel getGrammarNoteView() {
		if (grammarNoteView == null) {
			grammarNoteView = GrammarPanel.create(this, R.id.linGrammarNoteContainer);
		}
		return grammarNoteView;
	}

	/**
	 * Chapters in the drawer reload after any result. For request code 1334 the chapter loads
	 * again, or the series downloads again when no transcripts are loaded; the podcast code
	 * resumes playback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		drawerMenu.reloadChapters();
		if (requestCode == 1334) {
			if (transcripts.size() == 0) {
				reloadSeriesAsync();
			} else {
				loadCurrentTranscript();
			}
		} else if (requestCode == this.requestCode) {
			// A "skip" extra from the podcast screen leaves playback as it is.
			if (data != null && data.hasExtra("skip")) {
				AppLogger.logInfo("skipped result check " + data.getExtras().getBoolean("skip"));
			} else {
				resumePlaybackIfNeeded();
			}
		}
	}

	/**
	 * Each press closes one layer, in order: settings popup, more menu, note menu, paragraph menu,
	 * note panel, grammar panel. The hide calls return true only when something was shown, so the
	 * screen closes only when none were.
	 */
	@Override
	public void onBackPressed() {
		if (helpPopup != null && helpPopup.isShowing()) {
			helpPopup.dismiss();
			return;
		}
		if (moreMenu != null && moreMenu.isShowing()) {
			moreMenu.dismiss();
			return;
		}
		if (getNoteView().dismissMenu()) {
			return;
		}
		if (getParagraphMenu().hide(true, true)) {
			return;
		}
		if (getNoteView().hide(true, true, true)) {
			return;
		}
		if (getGrammarNoteView().hide(true, true)) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Handles the buttons wired in loadSeries and initViews2; other ids go to the base class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnClosePagerBar: {
				onPagerBarChanged(false, null, null);
				break;
			}
			case R.id.btnWords: {
				Intent intent = new Intent(this, TranscriptWordsFragmentActivity.class);
				Transcript t = getCurrentTranscript();
				if (t != null) {
					intent.putExtra("transcript", t);
					startActivity(intent);
				}
				break;
			}
			case R.id.btnPlayPauseControlInTitle: {
				// Does nothing until a chapter with subs has loaded.
				if (subTranscripts == null || subTranscripts.size() == 0) {
					return;
				}
				// With nothing played yet, the first sub of the adapter becomes the entry and the
				// pager scrolls to its word.
				if (currentPlayingSub == null && getWordAdapter() != null && getWordAdapter().getCount() > 0) {
					SubTranscript w = getWordAdapter().getFirstSubTranscript();
					currentPlayingSub = new TranscriptEntry(Integer.valueOf(0), w, false);
					scrollToWord(w.getId());
				}
				// While playing, the entry's own mode is passed, so playWord sees the same word
				// and mode and pauses. When not playing, false is passed, so an entry left in
				// single-word mode restarts as normal playback from the word start.
				if (PlaybackService.isPlaying()) {
					playWord(true, findWordFor(currentPlayingSub.transcript), currentPlayingSub.highlighted);
				} else {
					playWord(true, findWordFor(currentPlayingSub.transcript), false);
				}
				break;
			}
			case R.id.imgAboutLeitner: {
				DialogHelper.showAlert(this, null, getString(R.string.help_about_new_504_page_1) + "\n\n" + getString(R.string.help_about_new_504_page_2) + "\n\n" + getString(R.string.hint_longtouch_to_see_sub_menu));
				break;
			}
			case R.id.btnToggleAudioStrip: {
				// The visibility flag is stored as the string "true" or "false" and inverted on
				// each tap.
				UserPrefs.setPref("PREFS_PLAYER_STRIP_IS_VISIBLE", String.valueOf(!UserPrefs.getBoolPrefRaw("PREFS_PLAYER_STRIP_IS_VISIBLE")));
				updatePlayerStrip();
				break;
			}
			case R.id.btnToggleTranslation: {
				toggleFarsi();
				break;
			}
			default: {
				super.onClick(v);
				break;
			}
		}
	}

	/**
	 * Rebuilds the chapter for the new configuration without losing the page: the position is
	 * saved, the pager page is kept in pendingPageIndex, and loadCurrentTranscript reloads. By
	 * then suppressPageChange is true, so loadHistoryForTranscript keeps that page.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		dismissMenus();
		getNoteView().hide(true, false, false);
		getGrammarNoteView().hide(false, false);
		getParagraphMenu().hide(false, false);

		// Saved before the reload clears the adapter, while the page is still readable.
		saveCurrentPosition();
		pendingPageIndex = wordPager.getCurrentItem();
		if (transcripts != null && transcripts.size() > 0) {
			loadCurrentTranscript();
		}

		applyStripBackgrounds();
	}

	/**
	 * Clears any search highlight left from earlier, creates the main-thread handler used for
	 * delayed posts and records the highlight style. playerStrip and wordPager are looked up
	 * before loadSeries because the view setup it runs uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		STextView.setGlobalSearchHighlight(null);
		handler = new Handler();
		highlightStyle = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transcript_504_activity);
		findViewById(R.id.linMenuContainer).setVisibility(View.VISIBLE);
		findViewById(R.id.linMenuContainer).setBackgroundColor(getResources().getColor(R.color.bg_menu_words_books));
		playerStrip = findViewById(R.id.linGotoPaperPage);
		wordPager = (ViewPager) findViewById(R.id.viewPager);
		// Everything else, including finishing on a missing series, follows from loadSeries.
		loadSeries();
	}

	@Override
	protected void onDestroy() {
		// Clears the static holder the loader sets, so it does not keep this transcript after the
		// screen is gone.
		App.TranscriptHolder.transcript = null;
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.equals(translationToggle)) {
			SettingsActivity.launch(this, R.id.linEnFaMasterModeSettings);
			return true;
		} else {
			return super.onLongClick(v);
		}
	}

	/**
	 * setIntent runs first because loadSeries reads the series and transcript from getIntent. A
	 * reload happens when the series differs, when a transcript extra appears, or when the
	 * transcript id changes; the same series with no new transcript keeps the current state. Any
	 * error, including a missing series extra, is printed and logged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Intent previousIntent = this.getIntent();
		setIntent(intent);
		super.onNewIntent(intent);
		try {
			TranscriptSeries newSeries = (TranscriptSeries) intent.getSerializableExtra("transcriptSeries");
			// A null series here means nothing is loaded yet, so the new intent is always loaded.
			if (series == null || !series.getId().equals(newSeries.getId())) {
				loadSeries();
			} else {
				if (!previousIntent.hasExtra("transcript") && intent.hasExtra("transcript")) {
					loadSeries();
				} else if (previousIntent.hasExtra("transcript") && intent.hasExtra("transcript") && !((Transcript) previousIntent.getSerializableExtra("transcript")).getId().equals(((Transcript) intent.getSerializableExtra("transcript")).getId())) {
					loadSeries();
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			AppLogger.log("error", t);
		}

	}

	/**
	 * Edge pages move between chapters. For a middle chapter with 10 words the adapter has 12
	 * pages; landing on page 11 loads the next chapter and page 0 the previous one. Both set
	 * suppressPageChange, save the position, clear the pager and step the strip.
	 */
	@Override
	public void onPageSelected(final int position) {
		try {
			// Redraws the current card so its page count and arc follow the new page.
			chapterScroller.getAdapter().notifyItemChanged(chapterScroller.getCurrentItem());
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		// Reset on every page change so only an edge swipe leaves a direction for the loader.
		pageDirection = null;
		// The last page counts as an edge only when a later chapter exists, matching the loader,
		// which adds a trailing page only then.
		if (wordPager.getAdapter() != null && position == wordPager.getAdapter().getCount() - 1 && currentIndex < transcripts.size() - 1) {
			suppressPageChange = true;
			pageDirection = false;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					saveCurrentPosition();
					wordPager.setAdapter(null);
					// Scrolling the strip also fires its item listener; both go through
					// scheduleChapterChange, which keeps only the last pending change, and
					// changeChapter ignores a repeat of the same index.
					chapterScroller.scrollToPosition(chapterScroller.getCurrentItem() + 1);
					scheduleChapterChange(currentIndex + 1);
				}
			});
		}
		// Page 0 counts as an edge only when an earlier chapter exists.
		if (position == 0 && currentIndex > 0) {
			suppressPageChange = true;
			pageDirection = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					saveCurrentPosition();
					wordPager.setAdapter(null);
					chapterScroller.scrollToPosition(chapterScroller.getCurrentItem() - 1);
					scheduleChapterChange(currentIndex - 1);
				}
			});
		}
	}

	/**
	 * Clears the static current series, hides the notification, saves the page and closes the
	 * popups.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Set back in onResume; the static field names the series of the screen in front.
		BasePlayerActivity2.currentSeries = null;
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		saveCurrentPosition();
		if (moreMenu != null) {
			moreMenu.dismiss();
		}
		if (helpPopup != null) {
			helpPopup.dismiss();
		}
	}

	/**
	 * Publishes the series statically, restarts session tracking for a loaded chapter, resumes
	 * audio after a custom grammar page and reloads fragments if the highlight style changed
	 * meanwhile.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BasePlayerActivity2.currentSeries = series;
		if (transcripts == null) {
			return;
		}
		// hasLoaded is false between a chapter reset and the end of its load, when no transcript
		// is ready to track.
		if (hasLoaded) {
			TranscriptSessionTracker.startReading(getCurrentTranscript());
			// The flag is cleared first, so audio resumes only once per opened grammar page.
			if (openingCustomHtml) {
				openingCustomHtml = false;
				if (hasAudio()) {
					PlaybackService.requestPlay(this);
				}
			}
		}
		// The stored copy is updated before reloading so the next resume compares against the new
		// value.
		if (!highlightStyle.equalsIgnoreCase(UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE"))) {
			highlightStyle = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE");
			refreshFragments(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismissMenus();
		return super.onTouchEvent(event);
	}

	public TextSearchPanel getSearchView() {
		if (searchBar == null) {
			searchBar = TextSearchPanel.create(this, findViewById(R.id.lin_subs_text_search_view));
		}
		return searchBar;
	}

	/**
	 * Unlike getCurrentTranscript this throws when currentIndex is outside the list;
	 * getPlayingPath checks the index before its own lookup.
	 */
	protected Transcript getPlayingTranscript() {
		return transcripts.get(currentIndex);
	}

	public TranscriptNotePanel getNoteView() {
		if (noteMenu == null) {
			noteMenu = TranscriptNotePanel.create(this, R.id.linNoteContainer);
		}
		return noteMenu;
	}

	/**
	 * True when the current transcript has an audio size and a series link. A failed lookup, such
	 * as an index outside the list, returns false and is reported with the list size and index
	 * unless the activity is finishing.
	 */
	public boolean hasDeclaredAudio() {
		boolean hasAudio = false;
		try {
			Transcript entry = transcripts.get(currentIndex);
			// Audio size is the server's value; isAudioCorrupt compares it with the local file
			// length.
			if (entry.getAudioSize() != null && entry.getTranscriptSeries() != null) {
				hasAudio = true;
			}
			return hasAudio;
		} catch(Exception ex) {
			ex.printStackTrace();
			// Errors during shutdown are expected as state is cleared, so only errors on a live
			// screen are reported.
			if (!isFinishing()) {
				SyncClient.reportException(new ImpException3("hasAudio() failed for " + series.getTitle() + ", tr-count is: " + transcripts.size() + ", curr index is " + currentIndex + ", isfinishing? " + isFinishing(), ex));
			}
			return false;
		}
	}

	/**
	 * Created on first use. Each action works on the sub that onParagraphMenuRequested bound to
	 * the menu, and most close the other panels first so only one panel shows.
	 */
	public ParagraphMenu getParagraphMenu() {
		if (paragraphMenu == null) {
			paragraphMenu = ParagraphMenu.create(this, R.id.linParamMenuContainer, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.linAddNote: {
							// Adding a note turns off the bookmark hint preference.
							UserPrefs.setPref("PREFS_HINT_ADD_BOOKMARK_FOR_BOOK2", "false");
							getParagraphMenu().hide(true, true);
							dismissPanelIfOpen();
							NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
							getGrammarNoteView().hide(false, true);
							getNoteView().bind(getCurrentTranscript(), null, getParagraphMenu().getSubTranscript(), subNotes, new FragmentRefresher(getParagraphMenu().getPosition()));
							break;
						}
						case R.id.linSubAskForGrammar: {
							// Requests go through only when more than 300000 ms have passed since
							// the last one in this process; earlier taps show the limit toast and
							// the menu stays open.
							if (AppUtils.millisSince(lastGrammarRequestTime) > 300000L) {
								lastGrammarRequestTime = System.currentTimeMillis();
								getParagraphMenu().hide(true, true);
								StripStyler.requestGrammar(getCurrentTranscript(), getParagraphMenu().getSubTranscript());
							} else {
								NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.grammar_request_exceeded_limit), 1500);
							}
							break;
						}
						case R.id.linCopyEnText: {
							String text = paragraphMenu.getSubTranscript().getEnCleanedUp().trim();
							if (AppUtils.copyToClipboard((Context) Transcript504Activity.this, text)) {
								View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
								TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
								NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.copied), 1500);
							}
							break;
						}
						case R.id.linAsk: {
							getParagraphMenu().hide(true, true);
							dismissPanelIfOpen();
							NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
							getGrammarNoteView().hide(false, true);
							openConversation(getParagraphMenu().getSubTranscript());
							break;
						}
						case R.id.linSubGrammar: {
							getParagraphMenu().hide(true, true);
							dismissPanelIfOpen();
							NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
							getGrammarNoteView().hide(false, true);
							SubTranscript sub = getParagraphMenu().getSubTranscript();
							String grammarIdentifier = sub.getGrammarIdentifier2();
							showGrammar(sub, grammarIdentifier, sub.getGrammarTitle(), true);
							break;
						}
						case R.id.linSubReportIssueForThisSub: {
							getParagraphMenu().hide(true, true);
							DialogHelper.showReportForSubDialog(Transcript504Activity.this, getCurrentTranscript(), getParagraphMenu().getSubTranscript(), new DialogHelper.ReportCallback() {

								@Override
								public void onSent() {
									View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
									TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
									NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.report_is_being_sent), 2000);
								}

								@Override
								public void onCancelled() {
								}
							});
							break;
						}
						default:
							break;
					}
				}
			}, false);
		}
		return paragraphMenu;
	}

	/**
	 * A local file counts as corrupt when its length differs from the server's audio size by more
	 * than 2048 bytes. With a server size of 1000000, a 997000-byte file differs by 3000 and is
	 * corrupt, while 999000 differs by 1000 and passes. A missing file is not corrupt.
	 */
	public boolean isAudioCorrupt() {
		if (hasDeclaredAudio()) {
			File file = FileStorage.getTranscriptAudioFile(getCurrentTranscript());
			// The file is dereferenced without a null check, so this relies on
			// getTranscriptAudioFile returning a file for declared audio.
			if (file.exists() && Math.abs(file.length() - getCurrentTranscript().getAudioSize().longValue()) > 2048) {
				AppLogger.logInfo("current audio size: " + file.length());
				AppLogger.logInfo("server audio size: " + getCurrentTranscript().getAudioSize());
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets the chapter UI, cancels the previous loader by flag and starts a new one for
	 * currentIndex. Any error is reported, then a toast shows and the activity finishes.
	 */
	public void loadCurrentTranscript() {
		try {
			resetForTranscriptChange();
			// The old loader keeps running but skips applying its results once it sees the flag.
			if (loader != null) {
				loader.cancelled = true;
			}
			loader = new TranscriptLoader(currentIndex);
			loader.start();
		}
		catch (final Throwable t) {
			SyncClient.reportException(t);
			t.printStackTrace();
			Toast.makeText(this, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	protected boolean shouldLoadHistory() {
		return !suppressPageChange;
	}

	/**
	 * Back presses close the search panel first, then the drawer; returning true tells the base
	 * class that one was closed.
	 */
	@Override
	protected boolean isOverlayShowing() {
		if (getSearchView().isVisible()) {
			getSearchView().hide(true);
			return true;
		}
		return drawerMenu != null && drawerMenu.closeDrawer();
	}

	/**
	 * The guard flag makes this a no-op if a mismatch sync already started.
	 */
	@Override
	public void stopAndExit() {
		syncMismatchedTranscripts();
		super.stopAndExit();
	}

	@Override
	protected TranscriptSeries getTranscriptSeries() {
		return series;
	}

	/**
	 * A word lookup opened the translation panel, so the sentence panels and menus close.
	 */
	@Override
	protected void onLookupFinished() {
		refreshControls();
	}

	/**
	 * Closes the note, grammar and paragraph panels and both popups.
	 */
	protected void refreshControls() {
		getNoteView().hide(true, false, true);
		getGrammarNoteView().hide(false, true);
		getParagraphMenu().hide(false, true);

		dismissMenus();
	}

	@Override
	public void onNoResults() {
		clearSearchHighlight();
	}

	@Override
	public void onClosed() {
		clearSearchHighlight();
	}

	public void showWordsHint() {
		AppUtils.wobbleView(findViewById(R.id.btnWords));
	}

	/**
	 * Loads one chapter, fixed by index at creation, on its own thread: it fetches the subs,
	 * builds the word list and posts the pager setup to the UI thread. cancelled is checked before
	 * results are applied so a newer loader wins.
	 */
	class TranscriptLoader extends Thread
	{

		/**
		 * Set from loadCurrentTranscript on the UI thread and read here.
		 */
		public boolean cancelled = false;
		private int index;

		public TranscriptLoader(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				System.gc();
				hideAllPopups();
				// An index outside the list is reported with the series title, index and size; a
				// toast shows and the activity finishes.
				if (index >= transcripts.size() || transcripts.size() == 0) {
					SyncClient.reportException(new ImpException3("current index larger than size for transcripts, current transcript is " + series.getTitle() + ", index:" + index + ", size:" + transcripts.size()));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(Transcript504Activity.this, R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
						}
					});
					finish();
					return;
				}
				final Transcript transcript = transcripts.get(index);
				// A locked chapter without access shows the purchase prompt and stops, leaving the
				// pager empty.
				if (transcript.getLocked() && !PremiumSkus.isAccessible(series)) {
					setProgressVisible(false);
					PurchasePrompt.showPurchasePrompt(Transcript504Activity.this, series, true);
					return;
				}
				// Called with a null series and false to clear any earlier prompt before loading.
				PurchasePrompt.showPurchasePrompt(Transcript504Activity.this, null, false);
				setProgressVisible(true);
				final List<SubTranscript> loadedSubs;
				// Out-of-memory while fetching subs is caught on its own, so a large chapter
				// finishes the screen with a toast instead of crashing.
				try {
					loadedSubs = SyncClient.getSubTranscripts(transcript, null, null, false, false);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(Transcript504Activity.this, R.string.outofmemory, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}
				// Vocabulary is fetched only for words series and chapters marked as having it.
				if (!cancelled && !isFinishing() && transcript.getHasVocab() != null && transcript.getHasVocab() && AppUtils.isWordsSeries(series)) {
					SyncClient.getVocab(transcript, null, false);
				}
				pendingState = true;
				if (!cancelled && !isFinishing()) {
					// Results are stored only when this loader is still current and the screen is
					// open.
					subTranscripts = loadedSubs;
					if (subTranscripts != null && subTranscripts.size() > 0) {
						// Notes are built for getCurrentTranscript, which matches this loader's
						// transcript while no newer change has happened.
						subNotes = SubTranscriptNotes.create(getCurrentTranscript(), null, subTranscripts);
						final List<RuntimeWord> words = RuntimeWord.populate(subTranscripts);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								updateBottomButtons();
								onLoaded();
								refreshPlayerUi();
								// A corrupt file prompts for repair; otherwise the current audio
								// state is stored so a later download can be noticed.
								if (isAudioCorrupt()) {
									confirmDeleteCorruptAudio();
								} else {
									hadAudioBefore = hasAudio();
								}
								if (getCurrentTranscript() != null) {
									WordPagerAdapter adapter = new WordPagerAdapter(getSupportFragmentManager());
									// Names are lowercased and collected before the edge pages are
									// added, so only real words are listed.
									ArrayList<String> wordNames = new ArrayList<>();
									if (words != null) {
										for (RuntimeWord word : words) {
											if (word.getWord() != null) {
												wordNames.add(word.getWord().toLowerCase());
											}
										}
									}
									// Extra entries go at the start when a previous chapter exists
									// and at the end when a next one exists; onPageSelected turns
									// landing on them into chapter moves. A middle chapter with 10
									// words thus gets 12 pages, with the words at pages 1 to 10.
									if (currentIndex > 0) {
										words.add(0, new RuntimeWord(-1L));
									}
									if (currentIndex < transcripts.size() - 1) {
										words.add(new RuntimeWord(Long.MAX_VALUE));
									}
									adapter.setData(words, transcript, wordNames);
									buildWordRanges(words);
									// Keeps only the neighbouring pages alive, which limits how
									// many word fragments exist at once.
									wordPager.setOffscreenPageLimit(1);
									wordPager.setAdapter(adapter);
									setProgressVisible(false);
									onAudioFilesChanged(false);
									App.TranscriptHolder.transcript = getCurrentTranscript();
									if (pagerPanelController != null) {
										pagerPanelController.setTranscript(getCurrentTranscript());
									}
									// Runs after the adapter is set, because onAudioFilesChanged
									// does nothing without an adapter.
									resumePlaybackIfNeeded();
									if (!isFinishing()) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												updatePlayerStrip();
												findViewById(R.id.btnMore).setVisibility(View.VISIBLE);
												findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View view) {
														if (moreMenu != null) {
															if (moreMenu.isShowing()) {
																moreMenu.dismiss();
															} else {
																boolean farsiShown = UserPrefs.isStateOffOrAuto();
																if (moreMenu != null) {
																	List<String> items = new ArrayList<>();
																	List<Integer> icons = new ArrayList<>();
																	// The library item appears unless the series has
																	// flag 2; its label comes from the same
																	// divisible-by-5 test the action handler uses for
																	// its toast.
																	if (!TranscriptSeriesRepository.hasFlag(series, 2)) {
																		int textId;
																		if (series.getUserFlags().intValue() % 5 == 0) {
																			textId = R.string.remove_from_my_library;
																		} else {
																			textId = R.string.add_to_my_library;
																		}
																		items.add(getString(textId));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (!hasSeriesTranslation() && series.getMultiLang()) {
																		items.add(getString(farsiShown ? R.string.hide_farsi : R.string.show_farsi));
																		icons.add(Integer.valueOf(R.drawable.ic_archive_grey));
																	}
																	// The bulk audio item is offered only while some
																	// file is still missing.
																	if (AppUtils.countMissingAudio(transcripts)[0] > 0L) {
																		items.add(getString(R.string.download_all_audio_files_for_this_title));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	items.add(getString(R.string.play_podcast_for_series));
																	icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	if (!AppUtils.isWordsSeries(series)) {
																		items.add(getString(R.string.search_inside_book));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (AppUtils.isWordsSeries(series)) {
																		items.add(getString(R.string.download_all_pronuns));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (AppUtils.isWordsSeries(series)) {
																		items.add(getString(R.string.add_all_words_to_leitner));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (!AppUtils.isClassicSeries(series)) {
																		items.add(getString(R.string.notes_and_bookmarks));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (AppUtils.isWordsSeries(series)) {
																		items.add(getString(R.string.goto_comments));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	// Classic series get the plain settings label and
																	// others the night-mode label; the action handler
																	// accepts both.
																	if (AppUtils.isClassicSeries(series)) {
																		items.add(getString(R.string.settings));
																	} else {
																		items.add(getString(R.string.settings_extra_nightmode));
																	}
																	icons.add(Integer.valueOf(R.drawable.ic_settings_grey));
																	if (isAudioCorrupt()) {
																		items.add(getString(R.string.delete_corrupt_audio_file));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	if (!DicServiceFacade.getInstance().hasAnyDic(true)) {
																		items.add(getString(R.string.install_dic));
																		icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	}
																	icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	items.add(getString(R.string.report_transcript));
																	icons.add(Integer.valueOf(R.drawable.ic_check_grey));
																	moreMenu.show(view, null, items.toArray(new String[0]), null, null, false, false);
																}
															}
														}
													}
												});
												// A pending sub from notes or search wins over the
												// history page.
												if (pendingTranscriptId != null) {
													scrollToWord(Long.valueOf(pendingTranscriptId.longValue()));
													pendingTranscriptId = null;
												} else if (pendingPageIndex != null) {
													wordPager.setCurrentItem(pendingPageIndex);
													pendingPageIndex = null;
												}
												// Keeps the pager off the edge pages. After a
												// backward edge swipe the chapter opens on its last
												// real page: count − 2 when a trailing page exists,
												// else count − 1, so page 10 of a 12-page middle
												// chapter. A landing on the trailing page moves to
												// count − 2, and on the leading page to 1.
												if (wordPager.getAdapter() != null) {
													if (pageDirection != null && pageDirection && suppressPageChange) {
														wordPager.setCurrentItem(currentIndex < transcripts.size() - 1 ? wordPager.getAdapter().getCount() - 2 : wordPager.getAdapter().getCount() - 1);
													} else if (wordPager.getCurrentItem() == wordPager.getAdapter().getCount() - 1 && currentIndex != transcripts.size() - 1) {
														wordPager.setCurrentItem(wordPager.getAdapter().getCount() - 2);
													} else if (wordPager.getCurrentItem() == 0 && currentIndex != 0) {
														wordPager.setCurrentItem(1);
													}
												}
												try {
													chapterScroller.getAdapter().notifyItemChanged(chapterScroller.getCurrentItem());
												} catch (Throwable t) {
													t.printStackTrace();
												}
												// Lets onResume restart session tracking for this
												// chapter.
												hasLoaded = true;
												TranscriptSessionTracker.startReading(getCurrentTranscript());
											}
										});
									}
									return;
								}
								Toast.makeText(Transcript504Activity.this, R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						// Runs once per instance: always for series whose level is not "original",
						// and for "original" only when userFlags is divisible by 5.
						if (!seriesSynced) {
							seriesSynced = true;
							if (!series.getLevel().equalsIgnoreCase("original")) {
								SyncClient.syncTranscripts(transcripts);
							} else if (series.getUserFlags().intValue() % 5 == 0) {
								SyncClient.syncTranscripts(transcripts);
							}
						}
					} else {
						// No subs means the chapter could not be fetched; the retry prompt runs
						// loadCurrentTranscript again.
						setProgressVisible(false);
						NotificationUtils.showRetry(Transcript504Activity.this, new Runnable() {

							@Override
							public void run() {
								loadCurrentTranscript();
							}
						});
					}
				}
			} catch (Exception e) {
				// Other failures are reported; a toast shows and the activity finishes.
				e.printStackTrace();
				SyncClient.reportException(new ImpException3("transcript async loader failed", e));
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(Transcript504Activity.this, R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}

		/**
		 * Marks the series as opened once per instance, and shows the page hint while the p55
		 * preference is still true, turning it off afterwards.
		 */
		private void onLoaded() {
			if (!hasSyncedOnce) {
				hasSyncedOnce = true;
				SyncClient.markSeriesOpened(series);
			}
			// p55 is a one-shot flag: it is shown for 5000 ms once and then stored as false.
			if (UserPrefs.getBoolPrefRaw("p55")) {
				UserPrefs.setPref("p55", "false");
				NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), getString(R.string.hint_page_for_other_slides_504), 5000);
			}
		}
	}

	/**
	 * Chapter-level progress, with the current chapter counted as done: the third of eight
	 * chapters gives (2 + 1) × 100 / 8 = 37. An empty list gives 0.
	 */
	@Override
	public int getReadingProgressPercent() {
		return (transcripts != null && transcripts.size() != 0) ? (currentIndex + 1) * 100 / transcripts.size() : 0;
	}

	/**
	 * Only drops the entry; the argument is not read.
	 */
	private void clearPlayingSub(boolean removeHighlighting) {
		currentPlayingSub = null;
	}

	/**
	 * Posts changeChapter 400 ms later on the main handler, replacing any pending post, so fast
	 * strip scrolls trigger one load.
	 */
	private void scheduleChapterChange(final int index) {
		if (isFinishing()) {
			return;
		}
		// Removing the old runnable is what makes only the last scroll position count.
		if (pendingScrollRunnable != null) {
			handler.removeCallbacks(pendingScrollRunnable);
		}
		pendingScrollRunnable = new Runnable() {

			@Override
			public void run() {
				changeChapter(index);
			}
		};
		handler.postDelayed(pendingScrollRunnable, 400);
	}

	/**
	 * Switches to chapter i: out-of-range or same-index requests are ignored. selectTranscript
	 * saves the position and resets the adapter; playback stops, the intent extra is updated and
	 * the chapter loads.
	 */
	private void changeChapter(int i) {
		if (i < 0 || i >= transcripts.size() || currentIndex == i) {
			return;
		}
		selectTranscript(i, true);
		drawerMenu.setSelectedIndex(currentIndex);
		saveCurrentPosition2();
		PlaybackService.requestStop(this);
		// initViews2 and onNewIntent read this extra, so a later reload opens this chapter.
		getIntent().putExtra("transcript", getCurrentTranscript());
		// A scroll target from an earlier search or note must not apply to the chapter chosen
		// here.
		pendingTranscriptId = null;
		loadCurrentTranscript();
		// Only book series reload the drawer chapters after a switch.
		if (series.getSeriesType().equals("book")) {
			drawerMenu.reloadChapters();
		}
	}

	private void setPagerIfPlaying(int currentWord) {
		if (PlaybackService.isPlaying()) {
			wordPager.setCurrentItem(currentWord);
		}
	}

	@Override
	public int[] getChapterIndexAndCount() {
		if (transcripts == null || transcripts.size() == 0) {
			return null;
		}
		return new int[] { currentIndex, transcripts.size() };
	}

	/**
	 * Moves the pager to the word that owns the given sub, matching the main sub, synonyms, story
	 * or samples; nothing happens when no adapter is set or the index is negative.
	 */
	private void scrollToWord(Long subId) {
		if (getWordAdapter() == null) {
			return;
		}
		RuntimeWord word = findWordByRelatedId(subId);
		int index = getWordAdapter().indexOfWord(word);
		if (index >= 0) {
			wordPager.setCurrentItem(index);
		}
	}

	/**
	 * Reloads every word fragment the fragment manager holds, including offscreen neighbours; the
	 * force argument is not read.
	 */
	void refreshFragments(boolean force) {
		if (wordPager != null && getWordAdapter() != null && !isFinishing()) {
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment instanceof RuntimeWordFragment) {
						((RuntimeWordFragment) fragment).reloadWord();
					}
				}
			}
		}
	}

	/**
	 * Replaces any running grammar download. Success closes the other panels and shows the
	 * decrypted grammar HTML in the grammar panel, then refreshes the grammar if stale; failure
	 * shows a short error toast.
	 */
	private void startGrammarDownload(final SubTranscript sub, final String identifier, final String title) {
		if (grammarDownloadThread != null) {
			grammarDownloadThread.cancelled = true;
		}
		grammarDownloadThread = new GrammarDownloadThread(identifier, title, new Runnable() {

			@Override
			public void run() {
				NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
				dismissPanelIfOpen();
				getNoteView().hide(true, false, true);
				getParagraphMenu().hide(false, true);
				// The grammar is looked up again on the UI thread, after the thread found
				// non-empty content for this identifier.
				Grammar grammar = GrammarDao.findByIdentifier(identifier);
				getGrammarNoteView().display(sub, PhpStringCipher.decrypt(SyncClient.getGrammarHtml(grammar, true, false)), null);
				GrammarHtmlViewActivity.refreshGrammarIfStale(grammar);
			}
		}, new Runnable() {

			@Override
			public void run() {
				View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
				TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
				NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.error_downloading), 1500);
			}
		});
		grammarDownloadThread.start();
	}

	/**
	 * Decides the audio controls for the chapter. With the file present the download cell hides
	 * and the strip toggle shows; with declared audio but no file the cell offers the download and
	 * calls back with autoStart true when it finishes; without declared audio everything hides.
	 * Nothing changes before an adapter exists.
	 */
	@Override
	protected void onAudioFilesChanged(boolean autoStart) {
		getNoteView().hide(true, false, true);
		if (getWordAdapter() != null) {
			// Declared audio comes from transcript metadata; the file check below decides between
			// playing and downloading.
			if (hasDeclaredAudio()) {
				File file = FileStorage.getTranscriptAudioFile(getCurrentTranscript());
				if (file != null) {
					if (file.exists()) {
						cell.setTranscript(null);
						cell.setVisibility(View.GONE);
						cell.setDownloadDoneListener(null);
						if (isPlaybackAvailable()) {
							stripToggle.setVisibility(View.VISIBLE);
						} else {
							stripToggle.setVisibility(View.GONE);
						}
						// Autostart happens only when audio just appeared, that is when
						// hadAudioBefore is still false, which is the case right after a download.
						// The strip preference is forced on so the player shows.
						if (autoStart && hasAudio() && !hadAudioBefore) {
							PlaybackService.initPlayerWithInterval(this, Integer.valueOf(0), getUpdateInterval());
							UserPrefs.setPref("PREFS_PLAYER_STRIP_IS_VISIBLE", "true");
							updatePlayerStrip();
						}
						updatePlayerStrip();
					} else {
						// The listener reacts only while the cell is visible, so a finished
						// download for a chapter already left does not start playback.
						cell.setTranscript(transcripts.get(currentIndex));
						cell.setVisibility(View.VISIBLE);
						cell.setDownloadDoneListener(new TranscriptCell.DownloadDoneListener() {

							@Override
							public void onDownloadDone() {
								if (cell.getVisibility() == View.VISIBLE) {
									onAudioFilesChanged(true);
								}
							}
						});
						playerStrip.setVisibility(View.GONE);
						stripToggle.setVisibility(View.GONE);
					}
				}
			} else {
				cell.setTranscript(null);
				cell.setVisibility(View.GONE);
				cell.setDownloadDoneListener(null);
				playerStrip.setVisibility(View.GONE);
				stripToggle.setVisibility(View.GONE);
			}
		}
		// Updated on every call, including with no adapter, so the next call compares against the
		// latest state.
		hadAudioBefore = hasAudio();
	}

	/**
	 * Position of the transcript with this id. A null id, 0 or an unknown id all give 0, which
	 * callers treat as the first chapter.
	 */
	private int indexOfTranscript(Long id) {
		if (id != null && id.longValue() != 0L) {
			int i = 0;
			for (Transcript t : transcripts) {
				if (t.getId().equals(id)) {
					return i;
				}
				i++;
			}
		}
		return 0;
	}

	@Override
	public boolean dismissPanelIfOpen() {
		return super.dismissPanelIfOpen();
	}

	/**
	 * Shows a cancellable progress dialog and syncs all grammars. The callback calls
	 * showGrammarForView again with sync false, so a grammar still missing shows an error instead
	 * of syncing again.
	 */
	private void startGrammarSyncFromView(final View clicked, final String identifier, final String title) {
		DialogHelper.showProgressDialog(this, null, getString(R.string.syncing_grammars), false, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (grammarSyncThread != null) {
					grammarSyncThread.cancelled = true;
				}
				dialog.dismiss();
			}
		}, null);
		if (grammarSyncThread != null) {
			grammarSyncThread.cancelled = true;
		}
		grammarSyncThread = new GrammarSyncThread(identifier, title, new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread after the sync thread has closed the dialog.
				showGrammarForView(clicked, identifier, title, false);
			}
		});
		grammarSyncThread.start();
	}

	private void syncGrammarThenShow(final SubTranscript sub, final String identifier, final String title) {
		DialogHelper.showProgressDialog(this, null, getString(R.string.syncing_grammars), false, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (grammarSyncThread != null) {
					grammarSyncThread.cancelled = true;
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, null);
		if (grammarSyncThread != null) {
			grammarSyncThread.cancelled = true;
		}
		grammarSyncThread = new GrammarSyncThread(identifier, title, new Runnable() {

			@Override
			public void run() {
				// sync false here prevents a second sync when the grammar is still missing.
				showGrammar(sub, identifier, title, false);
			}
		});
		grammarSyncThread.start();
	}

	/**
	 * Opens the conversation screen 250 ms later, and skips it if the activity is finishing or no
	 * transcript is current by then.
	 */
	private void openConversation(SubTranscript subTranscript) {
		final SubTranscript finalSub = subTranscript;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (isFinishing() || getCurrentTranscript() == null) {
					return;
				}
				Intent intent = new Intent(Transcript504Activity.this, ConversationListActivity.class);
				intent.putExtra("subTranscript", finalSub);
				intent.putExtra("transcriptId", getCurrentTranscript().getId());
				startActivity(intent);
			}
		}, 250);
	}

	/**
	 * Closes the lookup panel, notification, grammar panel and note panel, then binds the
	 * paragraph menu to this sub.
	 */
	@Override
	public void onParagraphMenuRequested(SubTranscript sub, int position) {
		dismissPanelIfOpen();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		getGrammarNoteView().hide(false, true);
		getNoteView().hide(true, false, true);
		getParagraphMenu().bind(sub, null, position);
	}

	/**
	 * True only in single-word mode.
	 */
	@Override
	public boolean isSinglePlayActive() {
		return currentPlayingSub != null && currentPlayingSub.highlighted;
	}

	@Override
	public void onGrammarClicked(SubTranscript sub, String identifier, String title) {
		showGrammar(sub, identifier, title, true);
	}

	@Override
	public void onGrammarViewClicked(View clicked, String identifier, String title) {
		showGrammarForView(clicked, identifier, title, true);
	}

	/**
	 * Every word fragment refreshes its text states after a word tap, not just the visible one.
	 */
	@Override
	public void onRowWordClicked(final String name, int position) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof RuntimeWordFragment) {
					RuntimeWordFragment frag = (RuntimeWordFragment) fragment;
					frag.refreshTextStates();
				}
			}
		}

	}

	/**
	 * Sets the global highlight before moving so the target view draws the term. When the result
	 * is in the current chapter, moveToTranscript scrolls right away and returns false.
	 */
	@Override
	public void onResultSelected(Transcript related, SubTranscript pop, String searchTerm) {
		STextView.setGlobalSearchHighlight(searchTerm);
		boolean opened = moveToTranscript(related, pop != null ? pop.getId() : null);
		if (!opened && pop != null) {
			jumpToPage(indexOfWordFor2(pop.getId()));
		}
	}

	@Override
	public void onGrammarNoteClicked(SubTranscript sub, int index) {
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		dismissPanelIfOpen();
		getNoteView().hide(true, false, true);
		getParagraphMenu().hide(false, true);
		GrammarPanel grammarView = getGrammarNoteView();
		if (!grammarView.isShowingFor(sub)) {
			grammarView.display(sub, sub.getNote(), null);
		} else {
			grammarView.hide(true, true);
		}
	}

	/**
	 * index is relative to the current chapter: with currentIndex 4, an index of −1 gives
	 * transcript 3. Out-of-range offsets give null.
	 */
	@Override
	public Transcript getTranscriptAt(int index) {
		if (transcripts == null) {
			return null;
		}
		int indexAt = currentIndex + index;
		if (indexAt >= 0 && indexAt < transcripts.size()) {
			return transcripts.get(indexAt);
		} else {
			return null;
		}
	}

	@Override
	public void onWordClicked(int pos, String word) {
		onRowWordClicked(word, pos);
	}

	/**
	 * Returns true when it had to switch chapters. A target in the current chapter just scrolls;
	 * otherwise the sub id waits in pendingTranscriptId for the loader. Unlike changeChapter, this
	 * does not stop playback or save the reading position.
	 */
	private boolean moveToTranscript(Transcript targetTr, Long noteId) {
		boolean chapterChanged = false;
		if (getCurrentTranscript().getId().equals(targetTr.getId())) {
			scrollToWord(noteId);
		} else {
			chapterChanged = true;
			pendingTranscriptId = noteId;
			currentIndex = indexOfTranscript(targetTr.getId());
			drawerMenu.setSelectedIndex(currentIndex);
			resetPagerAdapter();
			loadCurrentTranscript();
		}
		return chapterChanged;
	}

	/**
	 * Finds the word whose main sub has this id, caching hits. Unlike findWordByRelatedId it
	 * ignores synonyms, story and sample subs, and misses are not cached.
	 */
	private RuntimeWord findWordFor(SubTranscript sub) {
		if (wordCache.get(sub.getId()) != null) {
			return wordCache.get(sub.getId());
		}
		WordPagerAdapter adapter = getWordAdapter();
		if (adapter == null) {
			return null;
		}
		// Scans the whole adapter list, edge pages included; entries without a related sub are
		// skipped.
		for (RuntimeWord word : adapter.getWords()) {
			if (word.getWordOrStorySubRelated() != null && sub.getId().equals(word.getWordOrStorySubRelated().getId())) {
				wordCache.put(sub.getId(), word);
				return word;
			}
		}
		return null;
	}

	private void onPagerBarChanged(boolean controllerToBottomRight, Boolean userHorizontalPadding, Boolean userVerticalPadding) {
		if (!isPagerBarVisible()) {
		}
	}

	/**
	 * Gives each timed word a range from its start time to one millisecond before the next timed
	 * word, with the last range open-ended. With A at 0, B at 5000, an edge page, and C at 12000,
	 * the ranges are A 0–4999, B 5000–11999 and C 12000 to Long.MAX_VALUE.
	 */
	private void buildWordRanges(List<RuntimeWord> words) {
		if (words == null) {
			return;
		}
		wordRanges.clear();
		RuntimeWord previousTimedWord = null;
		for (RuntimeWord w : words) {
			// Edge pages and words already in the map are skipped, so each word gets one range.
			if (w.isPlaceHolder() || wordRanges.get(w) != null) {
				continue;
			}
			SubTranscript sub = w.getWordOrStorySubRelated();
			if (sub == null) {
				continue;
			}
			Long start = sub.getStartTimeAsMilli();
			if (start == null) {
				continue;
			}
			wordRanges.put(w, new WordRange(start, Long.MAX_VALUE));
			if (previousTimedWord != null) {
				// Closing the previous range here means ranges stay in list order and never
				// overlap.
				wordRanges.get(previousTimedWord).end = start - 1L;
			}
			previousTimedWord = w;
		}
	}

	@Override
	public TranscriptEntry getCurrentPlayingEntry() {
		return currentPlayingSub;
	}

	@Override
	public void onChapterStep(final int offset) {
		changeChapter(currentIndex + offset);
	}

	@Override
	public SubTranscriptNotes getNotes(Transcript transcript) {
		return subNotes;
	}

	/**
	 * Runs on each progress tick. For words series it updates the play icons; in single-word mode
	 * it pauses past the word's end and rewinds; otherwise it finds the word under the playback
	 * position and follows it with the pager. Every path except the rewind ends in the base
	 * update.
	 */
	@Override
	protected void updateProgress() {
		if (series == null || isFinishing()) {
			return;
		}
		if (transcripts == null || transcripts.size() == 0 || getCurrentTranscript() == null) {
			return;
		}
		if (!hasAudio()) {
			return;
		}
		// Read once so the icons and checks below agree for this tick.
		boolean playing = PlaybackService.isPlaying();
		if (AppUtils.isWordsSeries(series)) {
			RuntimeWordFragment fragment = getCurrentFragment();
			if (fragment != null) {
				fragment.setPlayIcons(getPlayPauseIcons(fragment));
			}
			if (titlePlayPauseButton != null) {
				AppUtils.setImageIfChanged(titlePlayPauseButton, playing ? R.drawable.ic_pause_white : R.drawable.ic_play_arrow_white);
			}
			WordPagerAdapter adapter = getWordAdapter();
			if (subTranscripts != null && wordPager != null && adapter != null) {
				int position = PlaybackService.getPosition();
				// In single-word mode, once the position passes the word's end, playback pauses
				// and the player is set again at the word start, 6 ms in as playWord does, so the
				// next tap replays the word.
				if (currentPlayingSub != null && currentPlayingSub.highlighted && playing) {
					WordRange range = wordRanges.get(findWordFor(currentPlayingSub.transcript));
					if (range != null && position > range.end) {
						PlaybackService.requestPause(Transcript504Activity.this);
						// The interval is passed to init and set again, as playWord also does.
						PlaybackService.initPlayerWithInterval(this, Integer.valueOf(currentPlayingSub.transcript.getStartTimeAsMilli().intValue() + 6), getUpdateInterval());
						PlaybackService.setUpdateInterval(getUpdateInterval());
						return;
					}
				}
				// While single-word mode is on, the pager does not follow playback.
				if (currentPlayingSub != null && currentPlayingSub.highlighted) {
					super.updateProgress();
					return;
				}
				// Ranges run in list order, so the first word whose end is at or after the
				// position is the one being heard: at 6000 ms with the ranges above, that is B.
				int visibleWord = indexOfWordAt(adapter.getWords(), position);
				if (visibleWord != -1 && visibleWord < adapter.getCount()) {
					RuntimeWord word = adapter.getWords().get(visibleWord);
					// A new entry is made when there is none, its index is negative, or the heard
					// word changed; the same word keeps the existing entry.
					if (currentPlayingSub == null || currentPlayingSub.index.intValue() < 0 || !word.getWordOrStorySubRelated().getId().equals(currentPlayingSub.transcript.id)) {
						// The old mode flag carries over to the new entry.
						boolean highlight = (this.currentPlayingSub != null ? this.currentPlayingSub.highlighted : false);
						clearPlayingSub(true);
						currentPlayingSub = new TranscriptEntry();
						this.currentPlayingSub.highlighted = highlight;
						this.currentPlayingSub.index = visibleWord;
						this.currentPlayingSub.transcript = word.getWordOrStorySubRelated();
						if (isAutoPlayEnabled()) {
							String playingPath = getPlayingPath();
							// Paging happens only when the playlist is on this chapter's file;
							// another file playing leaves the pager alone.
							if (playingPath == null || PlayListService.getInstance().getCurrentItem() == null || !playingPath.equalsIgnoreCase(PlayListService.getInstance().getCurrentItem().getPath())) {
								return;
							}
							setPagerIfPlaying(visibleWord);
						}
					}
				} else {
					clearPlayingSub(true);
				}
			}
		}
		super.updateProgress();
	}

	/**
	 * Shows a grammar popup anchored at the tapped view. A missing grammar starts a sync when sync
	 * is true, or shows an error toast when it is false.
	 */
	private void showGrammarForView(final View clicked, final String identifier, final String title, boolean sync) {
		if (isFinishing()) {
			return;
		}
		Grammar grammar = GrammarDao.findByIdentifier(identifier);
		if (grammar == null) {
			if (sync) {
				startGrammarSyncFromView(clicked, identifier, title);
			} else {
				View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
				TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
				NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.error_showing_vsiiblity_grammar_404_retry), 1500);
			}
		} else {
			StripStyler.showGrammarPopup(Transcript504Activity.this, grammar, clicked);
		}
	}

	/**
	 * A missing grammar triggers one sync and retry. A grammar with customized HTML opens its own
	 * activity and marks openingCustomHtml so audio resumes on return; any other grammar has its
	 * content fetched and shown in the panel.
	 */
	private void showGrammar(final SubTranscript sub, final String identifier, final String title, boolean sync) {
		if (isFinishing()) {
			return;
		}
		Grammar g = GrammarDao.findByIdentifier(identifier);
		if (g == null) {
			if (sync) {
				syncGrammarThenShow(sub, identifier, title);
			} else {
				View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
				TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
				NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.error_showing_grammar_404), 1500);
			}
		} else {
			// Custom HTML content is shown full-screen instead of in the panel.
			if (g.getContentType().equals(Grammar.CONTENT_TYPE_CUSTOMIZED_HTML)) {
				openingCustomHtml = true;
				AppUtils.openGrammarActivity(this, g, null, true);
			} else {
				startGrammarDownload(sub, identifier, title);
			}
		}
	}

	/**
	 * Plays a word, in single-word mode when forMemoryBoost is true. Words without a start time
	 * and chapters without declared audio are ignored, and a missing file starts the download
	 * instead. The same word in the same mode toggles pause and play; otherwise playback seeks to
	 * 6 ms past the word start.
	 */
	private void playWord(boolean fromButton, RuntimeWord localWord, boolean forMemoryBoost) {
		if (localWord == null || localWord.getWordOrStorySubRelated() == null || localWord.getWordOrStorySubRelated().getStartTimeAsMilli() == null) {
			return;
		}
		if (!hasDeclaredAudio()) {
			return;
		}
		// The toast shows only when the download service already knows this audio URL; the cell
		// download is asked for either way.
		if (!hasAudio()) {
			Transcript t = getCurrentTranscript();
			if (t != null && BookDownloadService.findByUrl(ServerUrls.getAudioUrl(t.getAudioName())) != null) {
				View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
				TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
				NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.downloading_audio), 1500);

			}
			cell.clickDownload();
			return;
		}
		// Any earlier tracker stops and its pending post is removed before a new one can be
		// scheduled.
		if (progressTracker != null) {
			progressTracker.setStopped(true);
			handler.removeCallbacks(progressTracker);
		}
		WordRange range = wordRanges.get(localWord);
		// Same word and same mode acts as a toggle; resuming reschedules the end check.
		if (currentPlayingSub != null && localWord.getWordOrStorySubRelated().getId().equals(currentPlayingSub.transcript.id) && forMemoryBoost == currentPlayingSub.highlighted) {
			if (PlaybackService.isPlaying()) {
				PlaybackService.requestPause(Transcript504Activity.this);
			} else {
				PlaybackService.requestPlay(Transcript504Activity.this);
				if (range != null) {
					schedulePlaybackCheck(range.start, range.end);
				}
			}
			return;
		}
		if (currentPlayingSub != null) {
			Integer previousIndex = currentPlayingSub.index;
		}
		clearPlayingSub(true);
		if (forMemoryBoost) {
			// Normal mode leaves the entry null, and the next updateProgress creates one from the
			// playback position.
			WordPagerAdapter adapter = ((WordPagerAdapter) wordPager.getAdapter());
			if (adapter != null) {
				// The index is found at start + 5 ms, which falls inside the word's own range: a
				// start of 5000 looks up 5005, within B's 5000–11999.
				currentPlayingSub = new TranscriptEntry(Integer.valueOf(indexOfWordAt(adapter.getWords(), localWord.getWordOrStorySubRelated().getStartTimeAsMilli().intValue() + 5)), localWord.getWordOrStorySubRelated(), forMemoryBoost);
			}
			if (range != null) {
				schedulePlaybackCheck(range.start, range.end);
			}
		}
		// The seek lands 6 ms past the word's start.
		int seekTo = localWord.getWordOrStorySubRelated().getStartTimeAsMilli().intValue() + 6;
		if (PlaybackService.isPlaying()) {
			PlaybackService.seekTo(Transcript504Activity.this, seekTo);
		} else {
			// In normal mode a start within 500 ms of the end restarts from 0: with a 60000 ms
			// duration, a word at 59700 would seek to 59706, past 59500, so 0 is used.
			if (!forMemoryBoost && PlaybackService.getDuration() > 0) {
				seekTo = seekTo > PlaybackService.getDuration() - 500 ? 0 : seekTo;
			}
			AppLogger.logInfo("seek inited to " + seekTo);
			PlaybackService.initPlayerWithInterval(this, Integer.valueOf(seekTo), getUpdateInterval());
			PlaybackService.requestPlay(Transcript504Activity.this);
			AppLogger.logInfo("now playing at " + PlaybackService.getPosition());
		}
		PlaybackService.setUpdateInterval(getUpdateInterval());
		updateProgress();
	}

	/**
	 * Starts a tracker for this range after 15 ms; a null end schedules nothing.
	 */
	private void schedulePlaybackCheck(Long start, Long end) {
		if (end == null) {
			return;
		}
		progressTracker = new PlaybackTracker(start, end);
		handler.postDelayed(progressTracker, 15);
	}

	/**
	 * Switches currentIndex and resets the pager adapter. Callers start the load themselves.
	 */
	public void selectTranscript(int i, boolean fromMenu) {
		saveCurrentPosition2();
		if (fromMenu) {
			// save before changing current index
			saveCurrentPosition();
		}
		currentIndex = i;
		resetPagerAdapter();
	}

	/**
	 * Returns the pair of replay and play icon ids for a fragment. While playing and the position
	 * is inside the fragment's word range, the icon for the current mode becomes pause: replay for
	 * single-word mode and play for normal mode.
	 */
	private int[] getPlayPauseIcons(RuntimeWordFragment fragment) {
		int replayId = R.drawable.ic_replay_white;
		int nonReplayId = R.drawable.ic_play_arrow_white;
		if (currentPlayingSub != null && fragment != null && PlaybackService.isPlaying()) {
			RuntimeWord visibleWord = fragment.getRuntimeWord();
			if (visibleWord != null) {
				WordRange range = wordRanges.get(visibleWord);
				if(range != null) {
					long currentPosition = PlaybackService.getPosition();
					// The end is exclusive here, while indexOfWordAt treats it as inclusive.
					if (currentPosition >= range.start && currentPosition < range.end) {
						if (currentPlayingSub.highlighted) {
							replayId = R.drawable.ic_pause_white;
						} else {
							nonReplayId = R.drawable.ic_pause_white;
						}
					}
				}
			} else {
				AppLogger.logInfo("null XY for " + fragment.getRuntimeWord());
			}
		}
		return new int[] { replayId, nonReplayId };
	}

	@Override
	public void onNoteClicked(SubTranscript sub, int position) {
		dismissPanelIfOpen();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		getGrammarNoteView().hide(false, true);
		getParagraphMenu().hide(false, true);
		getNoteView().bind(getCurrentTranscript(), null, sub, subNotes, new FragmentRefresher(position));
	}

	@Override
	public void onPlayRowClicked(SubTranscript sub, boolean forMemoryBoost) {
		playWord(false, findWordFor(sub), forMemoryBoost);
	}

	/**
	 * Matches a sub id against each real word's main sub, synonyms, story subs and sample subs, in
	 * that order; the first match wins and edge pages are skipped.
	 */
	private RuntimeWord findWordByRelatedId(Long subId) {
		WordPagerAdapter adapter = getWordAdapter();
		if (adapter == null) {
			return null;
		}
		for (RuntimeWord word : adapter.getWords()) {
			if (word.isPlaceHolder()) {
				continue;
			}

			if (subId.equals(word.getWordOrStorySubRelated().getId())) {
				return word;
			}
			// Synonyms hold a single sub, compared by id.
			if (word.getSynonyms() != null && subId.equals(word.getSynonyms().getId())) {
				return word;
			}
			if (word.getStory() != null) {
				for (SubTranscript sub : word.getStory()) {
					if (subId.equals(sub.getId())) {
						return word;
					}
				}
			}
			if (word.getSamples() != null) {
				for (SubTranscript sub : word.getSamples()) {
					if (subId.equals(sub.getId())) {
						return word;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Needs the local audio file; playback pauses and the icons refresh 250 ms later before the
	 * recorder opens for this sub.
	 */
	@Override
	public void onRecordClicked(SubTranscript sub, View clicked) {
		if (!hasAudio()) {
			View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
			TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
			NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.first_download_audio), 3500);
			return;
		}
		// The delay gives the pause time to show before updateProgress redraws the icons.
		if (PlaybackService.isPlaying()) {
			PlaybackService.requestPause(Transcript504Activity.this);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					updateProgress();
				}
			}, 250);
		}
		SubRecorderActivity.start(this, getCurrentTranscript(), sub, clicked);
	}

	/**
	 * Plays from the sub's exact start time, without the 6 ms offset playWord adds. A declared but
	 * missing file shows a toast; no declared audio does nothing.
	 */
	@Override
	public void onPlayFromRow(SubTranscript sub) {
		if (sub == null || sub.getStartTimeAsMilli() == null) {
			return;
		}
		if (hasAudio()) {
			if (PlaybackService.isPlaying()) {
				PlaybackService.seekTo(Transcript504Activity.this, sub.getStartTimeAsMilli().intValue());
			} else {
				PlaybackService.initPlayer(this, Integer.valueOf(sub.getStartTimeAsMilli().intValue()));
				PlaybackService.requestPlay(Transcript504Activity.this);
			}
		} else if (hasDeclaredAudio()) {
			View linHintLoopStatus = findViewById(R.id.linHintLoopStatus);
			TextView textHintLoopStatus = (TextView) findViewById(R.id.textHintLoopStatus);
			NotificationUtils.showToast(linHintLoopStatus, textHintLoopStatus, getString(R.string.first_download_audio), 2500);
		}
	}

	/**
	 * Index of the first real word whose range end is at or after the position, relying on
	 * buildWordRanges giving ascending ranges in list order. Returns −1 when no timed word's end
	 * reaches the position, such as when no word has a start time.
	 */
	public int indexOfWordAt(List<RuntimeWord> words, int position) {
		for (int i = 0; i < words.size(); i++) {
			RuntimeWord word = words.get(i);
			if (!word.isPlaceHolder() && word instanceof RuntimeWord) {
				WordRange range = wordRanges.get(word);
				if (range != null && position <= range.end) {
					return i;
				}
			}
		}
		return -1;
	}

	private SubTranscript getSelectedSub() {
		return null;
	}

	private int indexOfWordFor2(Long subId) {
		return -1;
	}

	private boolean isPagerBarVisible() {
		return false;
	}

	private void jumpToPage(int position) {
	}

	@Override
	public void onRowLongClicked(View view, SubTranscript sub, int index) {
	}

	@Override
	public void onScrollToTopClicked() {
	}

	@Override
	public void onDismiss2() {
	}

	@Override
	public void onNextChapterClicked(Transcript tr) {
	}

	@Override
	public void onSeekRequested(Transcript transcript, float seconds) {
	}

	@Override
	public void onAutoScrollChanged(boolean autoScroll) {
	}

	@Override
	public Integer getPlayingRowPosition() {
		return null;
	}

	@Override
	protected boolean isPlaybackAvailable() {
		return true;
	}

	@Override
	public void onPlayerSettingsClicked() {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	protected boolean isAutoPlayEnabled() {
		return true;
	}

	protected boolean isResumeAllowed() {
		return false;
	}

	public void saveCurrentPosition2() {
	}

	/**
	 * List for the word picker: a snapshot of the pager's real words, with the word of the visible
	 * fragment marked as selected.
	 */
	private class WordListAdapter extends ArrayAdapter {
		private final ArrayList<RuntimeWord> words = new ArrayList<>();
		private RuntimeWord selected = null;

		WordListAdapter() {
			super(Transcript504Activity.this, -1);
			WordPagerAdapter adapter = (WordPagerAdapter) wordPager.getAdapter();
			if (adapter != null) {
				for (RuntimeWord word : adapter.getWords()) {
					if (!word.isPlaceHolder()) {
						words.add(word);
					}
				}
			}
			RuntimeWordFragment fragment = getCurrentFragment();
			if (fragment != null) {
				selected = fragment.getRuntimeWord();
			}
		}

		/**
		 * Index of the selected word in this filtered list, or 0 when there is none or it is not
		 * found; the picker opens scrolled there.
		 */
		public Integer getSelectedPosition() {
			if (selected == null) {
				return 0;
			}
			boolean found = false;
			int i = 0;
			for (RuntimeWord word : words) {
				if (word.equals(selected)) {
					found = true;
					break;
				}
				i++;
			}
			if (found) {
				return i;
			}
			return 0;
		}

		@Override
		public int getCount() {
			return words.size();
		}

		@Override
		public Object getItem(int position) {
			return words.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = ((LayoutInflater) Transcript504Activity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_word_504_select_from_list, parent, false);
			}
			TextView textWordName = (TextView) view.findViewById(R.id.textWordName);
			RuntimeWord item = (RuntimeWord) getItem(position);
			if (item.getWord() != null) {
				// Rows read as "number. word", or "Story: " and the sub text when the entry has no
				// word.
				textWordName.setText(item.getNumber() + ". " + item.getWord());
			} else {
				textWordName.setText("Story: " + item.getWordOrStorySubRelated().getEnCleanedUp());
			}
			if (item.equals(selected)) {
				textWordName.setTypeface(UserPrefs.getCurrentTypeface(true));
				textWordName.setTextColor(Transcript504Activity.this.getResources().getColor(R.color.colored));
			} else {
				textWordName.setTypeface(UserPrefs.getCurrentTypeface(false));
				textWordName.setTextColor(Transcript504Activity.this.getResources().getColor(R.color.text_color_third));
			}
			return view;
		}
	}

	/**
	 * One card per transcript. Binding reads wordPager and currentIndex directly, so cards are
	 * redrawn on every page and chapter change.
	 */
	private class ChapterAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			return transcripts.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((ChapterHolder) holder).bind(position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ChapterHolder(getLayoutInflater().inflate(R.layout.row_word_504_chapter_cell, parent, false));
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		private class ChapterHolder extends RecyclerView.ViewHolder {
			private final CardView card;
			private final SeekArc progressArc;
			private final TextView percentText;
			private final TextView titleText;
			private final ImageView startArrow;
			private final ImageView doneIcon;
			private final ImageView lockIcon;

			public ChapterHolder(View view) {
				super(view);
				card = (CardView) view.findViewById(R.id.cardChapterForWords);
				progressArc = (SeekArc) view.findViewById(R.id.seekArcCardsProgress);
				percentText = (TextView) view.findViewById(R.id.textProgressPercent);
				titleText = (TextView) view.findViewById(R.id.textChapterTitle);
				startArrow = (ImageView) view.findViewById(R.id.btnStartAnkiStudyArrow);
				doneIcon = (ImageView) view.findViewById(R.id.btnDoneWordChapter);
				lockIcon = (ImageView) view.findViewById(R.id.imgLockIndicatorChapter);
			}

			/**
			 * Shows the lock when the chapter is locked and the series not accessible. The current
			 * chapter gets page progress; other chapters show the start arrow. A tap on the
			 * current card opens the word picker and a tap on another card changes chapter.
			 */
			public void bind(final int position) {
				lockIcon.setVisibility(View.INVISIBLE);
				Transcript transcript = transcripts.get(position);
				if (transcript.getLocked() && !PremiumSkus.isAccessible(series)) {
					lockIcon.setVisibility(View.VISIBLE);
				}
				titleText.setText(AppUtils.getTranscriptDisplayTitle(transcript));
				PagerAdapter adapter = wordPager.getAdapter();
				// Page and total skip the edge pages. The first chapter has no leading page, so
				// one is added to the pager item; middle chapters have two extra pages and the
				// others one. A middle chapter of 12 pages at item 5 reads 5/10 and 50%; a first
				// chapter of 11 pages at item 4 reads 5/10.
				if (position == currentIndex && wordPager != null && adapter != null && adapter.getCount() > 0) {
					int page;
					if (currentIndex == 0) {
						page = wordPager.getCurrentItem() + 1;
					} else {
						page = wordPager.getCurrentItem();
					}
					int total;
					// Only middle chapters have pages at both ends.
					if (currentIndex != 0 && currentIndex != transcripts.size() - 1) {
						total = adapter.getCount() - 2;
					} else {
						total = adapter.getCount() - 1;
					}
					int percent = total == 0 ? 0 : page * 100 / total;
					AppUtils.animateProgress(progressArc, percent, 300L);
					percentText.setText(page + "/" + total);
					progressArc.setVisibility(View.VISIBLE);
					startArrow.setVisibility(View.INVISIBLE);
					// Reaching the last real page swaps the count for the done icon.
					if (page == total) {
						doneIcon.setVisibility(View.VISIBLE);
						percentText.setVisibility(View.GONE);
					} else {
						doneIcon.setVisibility(View.GONE);
						percentText.setVisibility(View.VISIBLE);
					}
				} else {
					progressArc.setProgress(0);
					progressArc.setVisibility(View.INVISIBLE);
					startArrow.setVisibility(View.VISIBLE);
					percentText.setVisibility(View.INVISIBLE);
					doneIcon.setVisibility(View.INVISIBLE);
				}
				itemView.findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Tapping another card changes chapter at once, without the 400 ms delay
						// the strip uses.
						if (currentIndex == position) {
							if (getWordAdapter() != null) {
								final WordListAdapter listAdapter = new WordListAdapter();
								DialogHelper.showAdapterDialog(Transcript504Activity.this, null, new DialogHelper.ItemSelectListener() {

									@Override
									public void onItemSelected(Object value, Dialog dialog, int which) {
										RuntimeWord item = (RuntimeWord) listAdapter.getItem(which);
										int i = 0;
										// The picked word is found in the full list, edge pages
										// included, so the loop index is the pager page.
										for (RuntimeWord word : getWordAdapter().getWords()) {
											if (word.equals(item)) {
												wordPager.setCurrentItem(i);
												break;
											}
											i++;
										}
										dialog.dismiss();
									}
								}, null, listAdapter, listAdapter.getSelectedPosition());
							}
						} else {
							changeChapter(position);
						}
					}
				});
				// Night mode uses white icons and text, while day mode uses grey icons and card
				// colours that follow the PINK theme.
				if (UserPrefs.isNightModeActive()) {
					startArrow.setImageResource(R.drawable.ic_play_arrow_white);
					doneIcon.setImageResource(R.drawable.ic_done_all_white);
					lockIcon.setImageResource(R.drawable.ic_lock_white);
					// −1 as a colour int is opaque white.
					titleText.setTextColor(-1);
					percentText.setTextColor(-1);
					card.setCardBackgroundColor(getResources().getColor(R.color.bg_night_mode_title_bg));
				} else {
					startArrow.setImageResource(R.drawable.ic_btn_play_grey);
					doneIcon.setImageResource(R.drawable.ic_done_all_grey);
					lockIcon.setImageResource(R.drawable.ic_lock_grey);
					titleText.setTextColor(getResources().getColor(R.color.text_color));
					percentText.setTextColor(getResources().getColor(R.color.text_color_grey));
					if (UserPrefs.getTheme().equals(UserPrefs.BookTheme.PINK)) {
						card.setCardBackgroundColor(getResources().getColor(R.color.theme_color_pinkish));
					} else {
						card.setCardBackgroundColor(getResources().getColor(R.color.bg_card));
					}
				}
			}
		}
	}

	/**
	 * Opens in-book search. When transcript texts are missing it first downloads them behind a
	 * progress dialog whose secondary button lets the user search in the background with what is
	 * available.
	 */
	class SearchThread extends Thread {
		boolean cancelled = false;
		boolean inBackground = false;

		private void showSearch() {
			getSearchView().startSearch(transcripts, getCurrentTranscript(), getSelectedSub(), Transcript504Activity.this);
		}

		@Override
		public void run() {
			// With texts already present the panel opens at once.
			if (SyncClient.needsTextDownload(transcripts)) {
				DialogHelper.showProgressDialog(Transcript504Activity.this, null, getString(R.string.downloading_text_for_searching) + "\n\n" + getString(R.string.downloading_text_for_searching_2), true, true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Runs once: it closes the dialog and opens the search panel, and
						// inBackground then stops progress updates and the result handling below.
						if (inBackground) {
							return;
						}
						inBackground = true;
						DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
						if (!Transcript504Activity.this.isFinishing()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showSearch();
								}
							});
						}
					}
				}, getString(R.string.in_background));
				// If the background choice came before this point, no download starts.
				if (!cancelled && !Transcript504Activity.this.isFinishing() && !inBackground) {
					ServiceError result = SyncClient.downloadTexts(transcripts, new ProgressCallback() {

						@Override
						public void onProgress(int progress) {
							if (!isCancelled()) {
								if (!inBackground) {
									DialogHelper.updateProgressValue(Transcript504Activity.this, progress);
								}
							}
						}

						@Override
						public boolean isCancelled() {
							return cancelled || Transcript504Activity.this.isFinishing();
						}
					});
					// The result is acted on only if the user is still waiting in the dialog.
					if (!cancelled && !Transcript504Activity.this.isFinishing() && !inBackground) {
						DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
						if (result.equals(ServiceError.OK)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// A successful download goes back through startSearchInside,
									// which checks for texts again and opens the panel.
									startSearchInside();
								}
							});
							return;
						}
						// On failure the user can still search the texts that are present.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogHelper.showConfirmDialog(Transcript504Activity.this, null, getString(R.string.error_downloading_text_for_search) + "\n" + getString(R.string.error_downloading_text_for_search2), getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										showSearch();
									}
								}, null);
							}
						});
						return;
					}
				}
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showSearch();
				}
			});
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Fetches grammar content for an identifier: first with the first flag true, then, if that is
	 * empty, behind a progress dialog with it false. It posts onSuccess or onError unless
	 * cancelled or finishing.
	 */
	private class GrammarDownloadThread extends Thread {
		boolean cancelled = false;
		private final String identifier;
		private Runnable onSuccess;
		private Runnable onError;

		public GrammarDownloadThread(String identifier, String title, Runnable onSuccess, Runnable onError) {
			this.identifier = identifier;
			this.onSuccess = onSuccess;
			this.onError = onError;
		}

		@Override
		public void run() {
			// Empty or null content is the signal to fetch again.
			String content = SyncClient.getGrammarHtml(GrammarDao.findByIdentifier(identifier), true, false);
			if (TextUtils.isEmpty(content)) {
				DialogHelper.showProgressDialog(Transcript504Activity.this, null, getString(R.string.downloading), false, true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (grammarDownloadThread != null) {
							grammarDownloadThread.cancelled = true;
						}
						dialog.dismiss();
					}
				}, null);
				// The dialog is closed after the second attempt whether it succeeded or not.
				content = SyncClient.getGrammarHtml(GrammarDao.findByIdentifier(identifier), false, false);
				DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
			}
			// A cancelled or closed screen gets neither callback.
			if (!cancelled && !Transcript504Activity.this.isFinishing()) {
				if (TextUtils.isEmpty(content)) {
					runOnUiThread(onError);
				} else {
					runOnUiThread(onSuccess);
				}
			}
		}
	}

	/**
	 * Syncs every grammar, closes the progress dialog, then posts the callback unless cancelled;
	 * the identifier and title are not kept.
	 */
	private class GrammarSyncThread extends Thread {
		boolean cancelled = false;
		private Runnable onDone;

		public GrammarSyncThread(String identifier, String title, Runnable onDone) {
			this.onDone = onDone;
		}

		@Override
		public void run() {
			SyncClient.syncGrammars();
			DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
			if (!cancelled && !Transcript504Activity.this.isFinishing()) {
				runOnUiThread(onDone);
			}
		}
	}

	/**
	 * Repairs a chapter's audio. The transcript metadata is refreshed first, since the server size
	 * may have changed. If the chapter is still current and the file is still corrupt, playback
	 * stops and the file is deleted 300 ms later, then downloaded again; otherwise a toast says
	 * the audio is fine.
	 */
	private class CorruptAudioThread extends Thread {
		private int index;

		public CorruptAudioThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				Transcript transcript = transcripts.get(index);
				// The refreshed row replaces the list entry, so the size check below uses the new
				// server size.
				boolean refreshed = SyncClient.refreshTranscripts(new Long[]{transcript.getId()});
				if (Transcript504Activity.this.isFinishing()) {
					return;
				}
				if (refreshed) {
					Transcript updated = TranscriptCatalog.findById(transcript.getId());
					transcripts.set(index, updated);
				}
				// If the user moved to another chapter meanwhile, nothing more is done.
				if (index != currentIndex) {
					return;
				}
				// isAudioCorrupt reads the current transcript, which this check has just shown to
				// be this index.
				if (isAudioCorrupt()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							PlaybackService.requestStop(Transcript504Activity.this);
							final File file = FileStorage.getTranscriptAudioFile(transcripts.get(index));
							if (file != null) {
								// The delete runs 300 ms after the stop request; only a successful
								// delete refreshes the controls and starts the new download.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										boolean deleted = file.delete();
										if (!deleted) {
											Toast.makeText(Transcript504Activity.this, R.string.failed_delete, Toast.LENGTH_SHORT).show();
										}
										if (deleted) {
											onAudioFilesChanged(false);
											refreshPlayerUi();
											cell.clickDownload();
										}
									}
								}, 300L);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(Transcript504Activity.this, R.string.audio_file_good_to_go, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				SyncClient.reportException(new ImpException3("while refreshing corrupt audio", e));
			}
		}
	}

	/**
	 * Polls every 15 ms during single-word playback. Past the range end it either ends the word
	 * through updateProgress or, with looping on, seeks back to the start. It exits at once for an
	 * open-ended range, as on the last timed word, and whenever single-word mode is off.
	 */
	class PlaybackTracker implements Runnable {
		private boolean stopped = false;
		private Long start;
		private Long end;

		public PlaybackTracker(Long start, Long end) {
			this.start = start;
			this.end = end;
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		@Override
		public void run() {
			// An end of Long.MAX_VALUE means no next word closes the range, so there is nothing to
			// watch for.
			if (end != null && end.longValue() != Long.MAX_VALUE && end.longValue() != -1L && !stopped && !isFinishing()) {
				if (currentPlayingSub != null && currentPlayingSub.highlighted) {
					if (PlaybackService.isPlaying()) {
						int position = PlaybackService.getPosition();
						if (end != null && position > end) {
							// Without looping, updateProgress sees the position past the end and
							// does the pause and rewind.
							if (!PlaybackService.isLoopEnabled() || start == null) {
								stopped = true;
								updateProgress();
								return;
							}
							// looping is on: jump back to the start of the word
							PlaybackService.seekTo(Transcript504Activity.this, start.intValue());
						}
					}
					// Keeps polling while single-word mode lasts, even while paused.
					handler.postDelayed(this, 15L);
					return;
				}
				// Leaving single-word mode ends the polling for good.
				stopped = true;
			}
		}
	}

	/**
	 * Run after a note changes: reloads the notes on a worker thread, then refreshes only the
	 * fragment for the pager's current page.
	 */
	class FragmentRefresher implements Runnable {
		public FragmentRefresher(int position) {
		}

		@Override
		public void run() {
			// Skipped once the activity is finishing, and checked again before posting to the UI
			// thread.
			if (!isFinishing()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						subNotes.reload();
						if (!isFinishing()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										List<Fragment> fragments = getSupportFragmentManager().getFragments();
										if (fragments != null) {
											for (Fragment fragment : fragments) {
												// Only the fragment for the visible page is
												// refreshed; neighbours update when reloaded.
												if (fragment instanceof RuntimeWordFragment && BaseFragment.getPagerPosition((BaseFragment) fragment) == wordPager.getCurrentItem()) {
													((RuntimeWordFragment) fragment).refreshSubTranscriptViews();
													break;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Collects every word of the series for the export dialog. Missing transcript texts are
	 * downloaded first behind a cancellable progress dialog, as in SearchThread, and on failure
	 * the user can retry the whole export.
	 */
	class AnkiExportThread extends Thread {
		boolean cancelled = false;

		/**
		 * Reads the subs of every transcript in turn on a new thread, keeps words with a non-empty
		 * name and hands them to the add-words dialog titled with the series names.
		 */
		private void exportWords() {
			System.gc();
			if (Transcript504Activity.this.isFinishing()) {
				return;
			}
			DialogHelper.showProgressDialog(Transcript504Activity.this, null, getString(R.string.please_wait), false, false, null, null);
			new Thread(new Runnable() {

				@Override
				public void run() {
					Long startTime = System.currentTimeMillis();
					final List<RuntimeWord> words = new ArrayList<>();
					Iterator<Transcript> iterator = transcripts.iterator();
					while (iterator.hasNext()) {
						// Every transcript's subs are fetched in turn on this thread; the total
						// time is logged in whole seconds.
						for (RuntimeWord word : RuntimeWord.populate(SyncClient.getSubTranscripts(iterator.next(), null, null, false, true))) {
							if (!TextUtils.isEmpty(word.getWord())) {
								words.add(word);
							}
						}
					}
					// Milliseconds divided by 1000 with integer division, so 2500 ms logs as 2.
					AppLogger.logInfo("runtime took populating for all subs took " + AppUtils.millisSince(startTime.longValue()) / 1000L + " seconds.");
					if (!Transcript504Activity.this.isFinishing()) {
						DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AnkiCardHelper.showAddRuntimeWordsDialog(Transcript504Activity.this, words, series.getTitle(), new String[]{series.getTitle(), series.getTitleFa()});
							}
						});
					}
				}
			}).start();
		}

		/**
		 * With texts present the export starts at once; otherwise the download must finish first.
		 */
		@Override
		public void run() {
			if (SyncClient.needsTextDownload(transcripts)) {
				DialogHelper.showProgressDialog(Transcript504Activity.this, null, getString(R.string.downloading_text_for_adding_to_leitner) + "\n\n" + getString(R.string.downloading_text_for_searching_2), true, true, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
						DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
					}
				}, getString(R.string.cancel));
				// Cancelling the dialog sets cancelled, which stops both the download and the
				// result handling.
				if (!cancelled && !Transcript504Activity.this.isFinishing()) {
					ServiceError result = SyncClient.downloadTexts(transcripts, new ProgressCallback() {

						@Override
						public void onProgress(int progress) {
							if (!isCancelled()) {
								DialogHelper.updateProgressValue(Transcript504Activity.this, progress);
							}
						}

						@Override
						public boolean isCancelled() {
							return cancelled || Transcript504Activity.this.isFinishing();
						}
					});
					if (!cancelled && !Transcript504Activity.this.isFinishing()) {
						DialogHelper.dismissCurrentDialog(Transcript504Activity.this);
						if (result.equals(ServiceError.OK)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									exportWords();
								}
							});
							return;
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogHelper.showConfirmDialog(Transcript504Activity.this, null, getString(R.string.error_downloading_text_for_search), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// Retry runs startAnkiExport, which cancels this thread
										// and starts a fresh one.
										startAnkiExport();
									}
								}, null);
							}
						});
						return;
					}
				}
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					exportWords();
				}
			});
		}

		public void cancel() {
			cancelled = true;
		}
	}

}
