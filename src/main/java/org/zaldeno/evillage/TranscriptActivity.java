/*
 * Runs the reading screen for one series. loadSeries re-reads the series and either downloads its
 * chapters or picks a chapter. loadCurrentTranscript then resets the screen and starts a
 * TranscriptLoader thread, and showChapter turns that thread's result into a TranscriptAdapter2 on
 * the UI thread. Playback and the highlighted row share currentPlayingSub, which playSub and
 * updateProgress replace and the TranscriptRowListener methods expose. Chapter moves go through
 * changeChapter or moveToTranscript, which save the position first and leave pendingSubId or
 * pendingScrollPosition for showChapter. Background threads check their cancelled flags and
 * isFinishing before posting back to the UI thread.
 */
package org.zaldeno.evillage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.drawer.DrawerMenuController;
import app.drawer.MenuItem2;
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
import org.zaldeno.ebookpal.fragment.TranscriptEntry;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ProgressCallback;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PhpStringCipher;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.adapter.TranscriptAdapter2;
import org.zaldeno.evillage.chat.ConversationListActivity;
import org.zaldeno.evillage.comp.TranscriptCell;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.facade.StripStyler;
import org.zaldeno.evillage.screens.WordEntry;
import org.zaldeno.evillage.social.AddSocialPostActivity;
import org.zaldeno.grammar.GrammarHtmlViewActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.Quiz;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.Vocab;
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

/**
 * The text reader for one series: each chapter (transcript) is a list of its sentences
 * (sub-transcripts) in adapter.TranscriptAdapter2, with a drawer of chapters, the player strip of
 * BasePlayerActivity2 for the chapter's audio, and the paragraph, note, grammar and search panels.
 * Opened with the extras "transcriptSeries" and, optionally, "transcript".
 */
public class TranscriptActivity extends BasePlayerActivity2 implements TranscriptRowListener, TextSearchPanel.SearchListener {

	/**
	 * Epoch millis of the last accepted grammar request. It is written only in the paragraph
	 * menu's grammar case and is 0 until the first request.
	 */
	private static long lastGrammarRequestTime;
	/**
	 * Replaced in loadSeries by the row read from TranscriptSeriesRepository. The screen finishes
	 * when that row is gone, so the methods after it can read series without a null check.
	 */
	private TranscriptSeries series;
	/** The series' published chapters, in order; read by TranscriptDownloadTask. */
	List<Transcript> transcripts = new ArrayList<>();
	/** The sentences of the current chapter; read by ChapterDownloadCheckTask. */
	List<SubTranscript> subTranscripts;
	/**
	 * Index into transcripts of the chapter on screen. It is set before each
	 * loadCurrentTranscript, and getCurrentTranscript guards its range for readers.
	 */
	private int currentIndex;
	private RecyclerView recyclerView;
	/**
	 * Notes of the loaded chapter. Each TranscriptLoader creates it anew, refreshNotes reloads it,
	 * and it is handed to the adapter and the note panel.
	 */
	private SubTranscriptNotes subNotes;
	/**
	 * The row being played: its adapter index, its sentence, and whether it plays alone
	 * (highlighted). It is cleared on each chapter change and replaced by playSub and
	 * updateProgress.
	 */
	private TranscriptEntry currentPlayingSub;
	/**
	 * The newest chapter load. Starting another sets this one's cancelled flag, so only the latest
	 * result reaches the screen.
	 */
	private TranscriptLoader loader;
	/**
	 * Row position from the chapter's history, applied once by showChapter and then cleared. It is
	 * left null when pendingSubId is set.
	 */
	private Integer pendingScrollPosition;
	/**
	 * Sentence id to scroll to once the next chapter's rows exist. It is set by moveToTranscript
	 * and cleared by changeChapter and showChapter.
	 */
	private Long pendingSubId;
	private DrawerMenuController drawerMenu;
	protected TranscriptNotePanel noteMenu;
	protected ParagraphMenu paragraphMenu;
	protected GrammarPanel grammarNoteView;
	private TextSearchPanel searchBar;
	protected ActionPopup moreMenu;
	protected TranscriptSettingsPopup settingsPopup;
	private TranscriptCell cell;
	private View playerStrip;
	private View stripToggle;
	private View translationToggle;
	private TextView titleView;
	/**
	 * Created in onCreate on the UI thread, so openConversation's delayed runnable also runs on
	 * that thread.
	 */
	private Handler handler;
	/**
	 * The highlight pref as read at creation. onResume compares it with the current pref to detect
	 * a change made on another screen.
	 */
	private String highlightStyle;
	/**
	 * True only after showChapter finished for the current chapter. resetForTranscriptChange
	 * clears it, so onResume starts a reading session only for a chapter actually shown.
	 */
	private boolean hasLoaded = false;
	/**
	 * Set by the first loader that gets past its checks. SyncClient.syncTranscripts is then asked
	 * only once per screen instance.
	 */
	private boolean seriesSynced = false;
	private boolean hasSyncedOnce = false;
	/**
	 * Whether the chapter's audio file was on disk at the last check. onAudioFilesChanged
	 * auto-prepares playback only when the file appears while this is false.
	 */
	private boolean hadAudioBefore = false;
	/**
	 * Set when syncMismatchedTranscripts starts its download; nothing in this class sets it back,
	 * so one download per instance.
	 */
	private boolean syncingTranscripts = false;
	private boolean openingCustomHtml = false;
	private boolean seriesViewReady = false;
	/**
	 * True while the quiz button's download thread runs.
	 */
	private boolean quizLoading = false;
	/**
	 * True when AppUtils.findMissingInlineAudios finds inline audio of this chapter not on disk.
	 * Only then does showMoreMenu offer the chapter audio download.
	 */
	private boolean hasInlineAudios = false;
	/**
	 * Request code for the podcast screen started from the menu. onActivityResult matches it to
	 * resume playback, while 1334 is handled as its own case.
	 */
	private int requestCode = 1024;
	/**
	 * For each of the three thread fields, starting a new thread first sets the old one's
	 * cancelled flag, so only the latest posts its result.
	 */
	private GrammarSyncThread grammarSyncThread;
	private GrammarDownloadThread grammarDownloadThread;
	private SearchThread searchThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The search highlight is global, so a highlight from an earlier screen is cleared first.
		STextView.setGlobalSearchHighlight(null);
		// Set before super.onCreate, together with highlightStyle, so both exist before any
		// base-class callback can run.
		handler = new Handler();
		highlightStyle = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transcript_activity);
		playerStrip = findViewById(R.id.linGotoPaperPage);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// Must be a LinearLayoutManager: saveCurrentPosition casts to it to read the first visible
		// row.
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		loadSeries();
	}

	/**
	 * Runs from onCreate, after reloadSeriesAsync's download, and from onNewIntent. It ends in one
	 * of four ways: finish (series gone), the update dialog (series too new), a background
	 * download when no chapter is stored locally, or initChapters.
	 */
	private void loadSeries() {
		// The serialized series is only used for its id; the row is re-read for current flags.
		series = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
		if (series != null) {
			series = TranscriptSeriesRepository.findById(series.getId());
		}
		if (series == null) {
			AppLogger.logInfo("deleted series opened!");
			Toast.makeText(this, R.string.item_deleted, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Views are bound and listeners attached only on the first call.
		if (!seriesViewReady) {
			setupViews();
			stripToggle = findViewById(R.id.btnToggleAudioStrip);
			translationToggle = findViewById(R.id.btnToggleTranslation);
			titleView = (TextView) findViewById(R.id.textTitle);
			cell = (TranscriptCell) findViewById(R.id.cell);
			findViewById(R.id.btnWords).setOnClickListener(this);
			stripToggle.setOnClickListener(this);
			translationToggle.setOnClickListener(this);
			translationToggle.setOnLongClickListener(this);
			seriesViewReady = true;
		} else {
			// On a repeat call the views are already bound, so only the theme backgrounds are
			// applied again.
			applyStripBackgrounds();
		}
		// Both ways of leaving the update dialog, the button and cancel, finish the screen, so an
		// outdated series never shows its chapters.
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
		transcripts = loadTranscriptsFromDb();
		// With no local chapters, the series is fetched first; that path calls loadSeries again.
		if (transcripts.size() == 0) {
			reloadSeriesAsync();
		} else {
			// With local chapters the screen opens at once, and the series is synced in the
			// background alongside.
			SyncClient.syncInBackground(this, null, null, null, series, null, null, null);
			initChapters();
		}
	}

	/**
	 * Runs on each loadSeries that finds chapters. It therefore rebuilds the drawer and both
	 * popups every time before starting the chapter load.
	 */
	private void initChapters() {
		syncMismatchedTranscripts();
		// The chapter named in the intent wins; otherwise the last read chapter from history.
		currentIndex = 0;
		if (getIntent().hasExtra("transcript")) {
			Transcript t = (Transcript) getIntent().getSerializableExtra("transcript");
			currentIndex = indexOfTranscript(t.getId());
		} else {
			History h = HistoryRepo.findLatestHistory(series.getId(), TranscriptSeries.class.getSimpleName(), History.WHAT.READING, null);
			if (h != null) {
				// The series' history row stores the last read chapter's id as its progress. The
				// chapter's own history row, read in resetForTranscriptChange, stores a row
				// position instead.
				currentIndex = Math.min(indexOfTranscript(h.getProgress()), transcripts.size() - 1);
			}
		}
		// The audio download cell stays hidden until onAudioFilesChanged decides what the new
		// chapter needs.
		cell.setVisibility(View.GONE);
		cell.setTranscript(null);
		setupDrawer();
		settingsPopup = new TranscriptSettingsPopup(this, new TranscriptSettingsPopup.SettingsListener() {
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
				refreshItems(false);
			}

			@Override
			public void onPlayerSettingsRequested() {
				settingsPopup.dismiss();
				openPlayerSettings();
			}

			@Override
			public void onTranslationSettingsRequested() {
				settingsPopup.dismiss();
				openOxfordSearch();
			}

			@Override
			public void onThemeChanged() {
				applyStripBackgrounds();
			}
		});
		moreMenu = new ActionPopup(this, new ActionPopup.PopupMenuListener() {
			@Override
			public void onItemSelected(Object ref, String action, int index) {
				onMoreMenuItem(action);
			}
		});
		// Any touch on the list closes the popups. Returning false leaves scrolling and taps to
		// the list.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismissMenus();
				return false;
			}
		});
		loadCurrentTranscript();
	}

	/**
	 * Menu actions are matched by their localized labels, which onLoaded builds the menu from.
	 */
	private void onMoreMenuItem(String action) {
		if (getCurrentTranscript() == null) {
			return;
		}
		if (action.equals(getString(R.string.add_to_my_library)) || action.equals(getString(R.string.remove_from_my_library))) {
			FacadeManager.getInstance().addSeriesToLibrary(series, null);
			// Runs after addSeriesToLibrary, so the remainder test reports the state the call
			// left. A remainder of 0 is read as "in the library".
			if (series.getUserFlags().intValue() % TranscriptSeries.USER_FLAG_MY_LIBRARY == 0) {
				showHint(getString(R.string.added_to_my_lib), 1500);
			} else {
				showHint(getString(R.string.removed_from_my_lib), 1500);
			}
		} else if (action.equals(getString(R.string.play_podcast_for_series))) {
			// Playback stops before the podcast screen opens. Its result comes back under
			// requestCode, and onActivityResult may then resume playback here.
			PlaybackService.requestStop(this);
			Intent intent = new Intent(this, PodcastModeActivity.class);
			intent.putExtra("transcriptSeries", series);
			startActivityForResult(intent, requestCode);
		} else if (action.equals(getString(R.string.settings)) || action.equals(getString(R.string.settings_extra_nightmode))) {
			if (settingsPopup.isShowing()) {
				settingsPopup.dismiss();
			} else {
				settingsPopup.show(findViewById(R.id.btnMore), true);
			}
		} else if (action.equals(getString(R.string.show_farsi)) || action.equals(getString(R.string.hide_farsi))) {
			toggleFarsi();
		} else if (action.equals(getString(R.string.notes_and_bookmarks))) {
			showNotesAndBookmarks();
		} else if (action.equals(getString(R.string.goto_comments))) {
			Intent intent = new Intent(this, CommentsFragmentActivity.class);
			intent.putExtra("transcript", getCurrentTranscript());
			startActivity(intent);
		} else if (action.equals(getString(R.string.search_inside_book))) {
			startSearchInside();
		} else if (action.equals(getString(R.string.download_chapter_audios))) {
			new Thread(new ChapterDownloadCheckTask(this)).start();
		} else if (action.equals(getString(R.string.download_all_audio_files_for_this_title))) {
			// Needs both an accessible series and at least one owned SKU.
			if (!PremiumSkus.isAccessible(series) || PremiumSkus.getOwnedSkus().size() == 0) {
				InAppActivity.showActivationPrompt(this, getString(R.string.activation_needed_for_download_all_audios));
			} else {
				// sizeInfo is {file count, total bytes} as used in the message. For example, {3,
				// 5242880} reads as 3 files totalling 5242880 bytes, formatted by
				// AppUtils.formatFileSize.
				long[] sizeInfo = AppUtils.countMissingAudio(transcripts);
				DialogHelper.showConfirmDialog(this, null, sizeInfo[0] + " " + getString(R.string._files_with_size) + " " + AppUtils.formatFileSize(Long.valueOf(sizeInfo[1]), false) + " " + getString(R.string._from_this_series_will_be_downloaded), getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The listener handed to the confirm dialog syncs the chapter list and
						// then starts TranscriptDownloadTask, which reads transcripts from this
						// screen.
						SyncClient.syncTranscripts(transcripts);
						new Thread(new TranscriptDownloadTask(TranscriptActivity.this)).start();
					}
				}, null);
			}
		} else if (action.equals(getString(R.string.report_transcript))) {
			DialogHelper.showReportDialog(this, getCurrentTranscript(), null, null);
		} else if (action.equals(getString(R.string.delete_corrupt_audio_file))) {
			confirmDeleteCorruptAudio();
		} else if (action.equals(getString(R.string.install_dic))) {
			DialogHelper.showConfirmDialog(this, getString(R.string.dics), getString(R.string.ask_to_install_some_dic), getString(R.string.dics), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					startActivity(new Intent(TranscriptActivity.this, DicListActivity.class));
				}
			}, null);
		}
	}

	/**
	 * The labels are rebuilt on each show from the current series flags, pref state and audio
	 * files. onMoreMenuItem matches these same string resources, so both must change together. A
	 * second tap on the button only closes the menu.
	 */
	private void showMoreMenu(View anchor) {
		if (moreMenu.isShowing()) {
			moreMenu.dismiss();
			return;
		}
		List<String> items = new ArrayList<>();
		if (!TranscriptSeriesRepository.hasFlag(series, TranscriptSeries.USER_FLAG_ARCHIVED)) {
			// The same % USER_FLAG_MY_LIBRARY test on user flags as the toast after toggling.
			items.add(getString(series.getUserFlags().intValue() % TranscriptSeries.USER_FLAG_MY_LIBRARY == 0 ? R.string.remove_from_my_library : R.string.add_to_my_library));
		}
		if (series.getMultiLang()) {
			items.add(getString(UserPrefs.isStateOffOrAuto() ? R.string.hide_farsi : R.string.show_farsi));
		}
		// Index 0 is the file count that the download-all action would fetch, so the item appears
		// only when that count is above 0.
		if (AppUtils.countMissingAudio(transcripts)[0] > 0L) {
			items.add(getString(R.string.download_all_audio_files_for_this_title));
		}
		if (hasInlineAudios) {
			items.add(getString(R.string.download_chapter_audios));
		}
		items.add(getString(R.string.play_podcast_for_series));
		items.add(getString(R.string.search_inside_book));
		items.add(getString(R.string.notes_and_bookmarks));
		items.add(getString(R.string.goto_comments));
		items.add(getString(R.string.settings_extra_nightmode));
		// Uses the same 2048-byte size test as isAudioCorrupt, so the item shows only for the file
		// that the delete action would remove.
		if (isAudioCorrupt()) {
			items.add(getString(R.string.delete_corrupt_audio_file));
		}
		if (!DicServiceFacade.getInstance().hasAnyDic(true)) {
			items.add(getString(R.string.install_dic));
		}
		items.add(getString(R.string.report_transcript));
		moreMenu.show(anchor, null, items.toArray(new String[0]), null, false, false);
	}

	/**
	 * Downloads the series' chapter list on a new thread. On success loadSeries runs again on the
	 * UI thread; on failure a retry button calls this method once more.
	 */
	private void reloadSeriesAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(true);
				List<TranscriptSeries> list = new ArrayList<>();
				list.add(series);
				boolean ok = SyncClient.downloadTranscriptSeries(list, null);
				// A download that still leaves no chapters counts as failed, so loadSeries is not
				// called in a loop; a retry button is shown instead.
				if (ok && loadTranscriptsFromDb().size() == 0) {
					ok = false;
				}
				// Once the screen is finishing, neither the progress indicator nor any reload or
				// retry is touched.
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
						NotificationUtils.showRetry(TranscriptActivity.this, new Runnable() {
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
	 * For example, 4 local chapters of 10 declared starts one download. Its result is not read
	 * here, and the flag keeps later calls from starting another.
	 */
	private void syncMismatchedTranscripts() {
		if (syncingTranscripts) {
			return;
		}
		// Syncs only when some chapters exist locally but fewer than the series' declared count.
		if (transcripts != null && series != null && transcripts.size() > 0 && transcripts.size() < series.getTranscriptsCount().intValue()) {
			syncingTranscripts = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<TranscriptSeries> list = new ArrayList<>();
					list.add(series);
					SyncClient.downloadTranscriptSeries(list, null);
				}
			}).start();
		}
	}

	/**
	 * Published chapters of the series from local storage. An empty list sends loadSeries to the
	 * download path and reloadSeriesAsync to its retry.
	 */
	private List<Transcript> loadTranscriptsFromDb() {
		return TranscriptCatalog.findPublishedPage(series.getId().longValue(), Long.MAX_VALUE, Long.MAX_VALUE, true);
	}

	/**
	 * The drawer asks back for its rows. Each MenuItem2 carries its list index, which
	 * onChapterSelected hands to changeChapter, so drawer order must match transcripts.
	 */
	private void setupDrawer() {
		drawerMenu = new DrawerMenuController(this, new DrawerMenuController.Callbacks() {
			@Override
			public List<MenuItem2> getChapters() {
				List<MenuItem2> items = new ArrayList<MenuItem2>();
				int i = 0;
				// The lock icon shows only when the chapter is locked and the series is not
				// accessible. -1 stands for no icon.
				boolean paid = PremiumSkus.isAccessible(series);
				for (Transcript t : transcripts) {
					// getTitleFa is shown when it is not empty, else getTitle; the notes dialog
					// headers use the same rule.
					String title = !TextUtils.isEmpty(t.getTitleFa()) ? t.getTitleFa() : t.getTitle();
					items.add(new MenuItem2(i, title, null, !paid && t.getLocked() != null && t.getLocked() ? R.drawable.ic_lock_grey_white : -1, null, false, t, false));
					i++;
				}
				return items;
			}

			@Override
			public boolean isChapterListMode() {
				// Chapter-list mode is on only for series that are not multi-language.
				return series.getMultiLang() == false;
			}

			@Override
			public void onChapterSelected(MenuItem2 item) {
				if (item != null) {
					changeChapter(item.index);
				}
			}
		});
		drawerMenu.setup(R.id.drawer, R.id.listDrawer, R.id.btnOpenMenu, null);
	}

	private void hideAllPopups() {
		if (isFinishing()) {
			return;
		}
		// Posted because the chapter loader calls this from its background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissMenus();
				refreshControls();
				dismissPanelIfOpen();
			}
		});
	}

	private void dismissMenus() {
		if (moreMenu != null) {
			moreMenu.dismiss();
		}
		if (settingsPopup != null) {
			settingsPopup.dismiss();
		}
	}

	/**
	 * Shows the text in the screen's own hint strip (linHintLoopStatus) for millis, not as a
	 * system toast.
	 */
	private void showHint(String text, int millis) {
		NotificationUtils.showToast(findViewById(R.id.linHintLoopStatus), (TextView) findViewById(R.id.textHintLoopStatus), text, millis);
	}

	/**
	 * The reset throws if currentIndex is outside transcripts. Any throw here is reported, shown
	 * as a toast and finishes the screen. An older loader is flagged, not interrupted.
	 */
	public void loadCurrentTranscript() {
		try {
			resetForTranscriptChange();
			if (loader != null) {
				// An older loader keeps running but drops its result.
				loader.cancelled = true;
			}
			// The index is copied into the loader, so a later change of currentIndex cannot change
			// which chapter this loader fetches.
			loader = new TranscriptLoader(currentIndex);
			loader.start();
		} catch (final Throwable t) {
			SyncClient.reportException(t);
			t.printStackTrace();
			Toast.makeText(this, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Hides every chapter control and drops the adapter, so no row or button of the old chapter
	 * stays usable until showChapter shows the new one.
	 */
	private void resetForTranscriptChange() {
		hadAudioBefore = false;
		currentPlayingSub = null;
		hasInlineAudios = false;
		dismissMenus();
		refreshControls();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		NotificationUtils.hideRetry(this);
		hasLoaded = false;
		findViewById(R.id.btnMore).setVisibility(View.GONE);
		findViewById(R.id.btnQuiz).setVisibility(View.GONE);
		findViewById(R.id.btnWords).setVisibility(View.GONE);
		stripToggle.setVisibility(View.GONE);
		translationToggle.setVisibility(View.GONE);
		playerStrip.setVisibility(View.GONE);
		cell.setVisibility(View.GONE);
		cell.setTranscript(null);
		cell.setDownloadDoneListener(null);
		// The saved scroll position of the chapter, unless a sub is already requested.
		pendingScrollPosition = null;
		if (pendingSubId == null) {
			// The chapter's history progress is a row position. showChapter scrolls to it after
			// the rows are set.
			History h = HistoryRepo.findLatestHistory(transcripts.get(currentIndex).getId(), Transcript.class.getSimpleName(), History.WHAT.READING, null);
			if (h != null) {
				pendingScrollPosition = h.getProgress().intValue();
			}
		}
		recyclerView.setAdapter(null);
		titleView.setText(AppUtils.getDisplayTitle(series));
	}

	private void updateBottomButtons() {
		translationToggle.setVisibility(series.getMultiLang() ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnWords).setVisibility(View.VISIBLE);
		updateQuizButton();
	}

	/**
	 * current is captured when the button is bound, so a tap opens the quiz of the chapter shown
	 * at that time. showChapter rebinds it for each chapter.
	 */
	public void updateQuizButton() {
		final Transcript current = transcripts.get(currentIndex);
		if (current.getQuizId() == null) {
			findViewById(R.id.btnQuiz).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.btnQuiz).setVisibility(View.VISIBLE);
		findViewById(R.id.btnQuiz).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a quiz download is running.
				if (quizLoading) {
					return;
				}
				// A quiz already stored opens at once. Otherwise it is downloaded on a new thread,
				// and quizLoading blocks taps until that ends.
				Quiz quiz = QuizStore.findById(current.getQuizId());
				if (quiz != null) {
					AppUtils.openQuizActivity(TranscriptActivity.this, quiz);
					return;
				}
				quizLoading = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						setProgressVisible(true);
						final Quiz quiz = SyncClient.downloadQuiz(current.getQuizId());
						if (!isFinishing()) {
							setProgressVisible(false);
							if (quiz != null) {
								AppUtils.openQuizActivity(TranscriptActivity.this, quiz);
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast toast = Toast.makeText(TranscriptActivity.this, R.string.failed_download_quiz, Toast.LENGTH_SHORT);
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
		});
	}

	/**
	 * Loads one chapter's sentences in the background and builds its list on the UI thread. The
	 * cancelled flag is set when a newer load replaces this one.
	 */
	class TranscriptLoader extends Thread {
		/**
		 * Checked after the slow steps, and again inside the UI post before showChapter, because a
		 * newer load can start at any time.
		 */
		public boolean cancelled = false;
		private int index;

		public TranscriptLoader(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				// Runs before the index check, so popups close even when this load then fails.
				hideAllPopups();
				// transcripts can be replaced by loadSeries after the index was chosen. An index
				// past the end is reported and finishes the screen instead of throwing.
				if (index >= transcripts.size()) {
					SyncClient.reportException(new ImpException3("current index larger than size for transcripts, current transcript is " + series.getTitle() + ", index:" + index + ", size:" + transcripts.size()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TranscriptActivity.this, R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					return;
				}
				final Transcript transcript = transcripts.get(index);
				// A locked chapter of a series that is not accessible shows only the purchase row.
				final boolean locked = transcript.getLocked() != null && transcript.getLocked() && !PremiumSkus.isAccessible(series);
				setProgressVisible(true);
				List<SubTranscript> loaded = null;
				List<WordEntry> words = null;
				if (!locked) {
					try {
						// An OutOfMemoryError from this call finishes the screen with its own
						// message. Other exceptions reach the outer catch, which also finishes.
						loaded = SyncClient.getSubTranscripts(transcript, null, null, false, false);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(TranscriptActivity.this, R.string.outofmemory, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						return;
					}
					// Vocabulary is fetched only when the sentences loaded and the chapter
					// declares vocab. A null vocab simply leaves words null for the adapter.
					if (!cancelled && loaded != null && transcript.getHasVocab() != null && transcript.getHasVocab()) {
						Vocab vocab = SyncClient.getVocab(transcript, null, false);
						if (vocab != null) {
							words = AppUtils.buildVocabList(vocab, false);
						}
					}
				}
				// A load replaced meanwhile returns here without hiding the progress indicator,
				// which the newer loader then owns.
				if (cancelled || isFinishing()) {
					return;
				}
				setProgressVisible(false);
				if (!locked && (loaded == null || loaded.size() == 0)) {
					// An empty or missing chapter shows a retry button that runs the load again.
					NotificationUtils.showRetry(TranscriptActivity.this, new Runnable() {
						@Override
						public void run() {
							loadCurrentTranscript();
						}
					});
					return;
				}
				// Written on this thread before the UI post, so showChapter and later UI-thread
				// readers see this chapter's sentences. A locked chapter gets an empty list.
				subTranscripts = locked ? new ArrayList<SubTranscript>() : loaded;
				subNotes = SubTranscriptNotes.create(transcript, null, subTranscripts);
				// Computed here, off the UI thread, so showMoreMenu only reads the flag.
				hasInlineAudios = AppUtils.findMissingInlineAudios(transcript, subTranscripts, true).size() > 0;
				final List<WordEntry> wordsAndExpressions = words;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The chapter may change between the post and its run, so cancelled is
						// read again on the UI thread.
						if (isFinishing() || cancelled) {
							return;
						}
						showChapter(transcript, locked, wordsAndExpressions);
					}
				});
				// Runs after the UI post is queued, on this thread. Only the first successful load
				// of a screen instance syncs the chapter list.
				if (!seriesSynced) {
					seriesSynced = true;
					SyncClient.syncTranscripts(transcripts);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SyncClient.reportException(new ImpException3("transcript async loader failed", e));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TranscriptActivity.this, R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}
	}

	/**
	 * Runs on the UI thread only for a loader not cancelled. It builds the adapter, then restores
	 * audio, playback, buttons and scroll state for the chapter.
	 */
	@SuppressWarnings("unchecked")
	private void showChapter(Transcript transcript, boolean locked, List<WordEntry> wordsAndExpressions) {
		// Words series show one card per word, built from the sentences.
		List rows = AppUtils.isWordsSeries(series) ? RuntimeWord.populate(subTranscripts) : subTranscripts;
		boolean hasAudio = hasDeclaredAudio();
		// this is passed twice: once as context and once as the row listener through which the
		// adapter reports taps and reads the playing row.
		TranscriptAdapter2 adapter = new TranscriptAdapter2(this, transcript, rows,
				currentIndex == 0, locked, false, true, false, true, true,
				true, true, this, subNotes, false, true, wordsAndExpressions, hasAudio);
		recyclerView.setAdapter(adapter);
		if (!hasSyncedOnce) {
			// The series is marked opened once per screen instance.
			hasSyncedOnce = true;
			SyncClient.markSeriesOpened(series);
		}
		updateBottomButtons();
		// A corrupt file opens the delete prompt. Otherwise hadAudioBefore records whether the
		// file was already there when the chapter opened, so onAudioFilesChanged will not
		// auto-start it.
		if (isAudioCorrupt()) {
			confirmDeleteCorruptAudio();
		} else {
			hadAudioBefore = hasAudioForCurrent();
		}
		// A static holder of the open chapter, cleared in onDestroy. pagerPanelController, from
		// the base class, gets the same chapter when it exists.
		App.TranscriptHolder.transcript = transcript;
		if (pagerPanelController != null) {
			pagerPanelController.setTranscript(transcript);
		}
		resumePlaybackIfNeeded();
		findViewById(R.id.btnMore).setVisibility(View.VISIBLE);
		findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMoreMenu(view);
			}
		});
		// A requested sub, from a note or a search result, wins over the saved position.
		if (pendingSubId != null) {
			scrollToSub(pendingSubId);
			pendingSubId = null;
		} else if (pendingScrollPosition != null) {
			recyclerView.scrollToPosition(pendingScrollPosition);
			pendingScrollPosition = null;
		}
		drawerMenu.setSelectedIndex(currentIndex);
		hasLoaded = true;
		// Starts the session that saveCurrentPosition ends with stopReading, which happens on
		// pause, chapter change and exit.
		TranscriptSessionTracker.startReading(transcript);
	}

	/**
	 * Reloads the rows of the current chapter, e.g. after a text setting changed, and the audio
	 * state after downloads.
	 */
	void refreshItems(boolean force) {
		// Each row is bound again. force is passed on as onAudioFilesChanged's autoStart, so audio
		// that just arrived can be prepared.
		if (recyclerView.getAdapter() != null) {
			((TranscriptAdapter2) recyclerView.getAdapter()).resetMeasuredWidth();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		onAudioFilesChanged(force);
	}

	/**
	 * Downloads the named inline audio files of the current chapter (confirmed through
	 * ChapterDownloadCheckTask).
	 */
	void downloadInlineAudios(List<String> names) {
		// Runs BookListDownloadTask on a new thread with the given file names.
		new Thread(new BookListDownloadTask(this, names)).start();
	}

	/**
	 * Sets the one-item playlist for this chapter, prepares the player if idle, then updates the
	 * cell and strip through onAudioFilesChanged(false).
	 */
	private void resumePlaybackIfNeeded() {
		loadPlayList();
		// Prepares the player only when nothing is playing and this chapter's audio is on disk.
		if (!PlaybackService.isPlaying() && hasAudio()) {
			// pendingStartSeconds, from the base class, is set to 0 and cleared right after, so
			// the player is prepared at 0 * 1000 = 0 ms.
			pendingStartSeconds = 0;
			PlaybackService.initPlayerWithInterval(this, Integer.valueOf(pendingStartSeconds.intValue() * 1000), PlaybackService.UpdateInterval.UPDATE500);
			pendingStartSeconds = null;
		}
		onAudioFilesChanged(false);
	}

	/**
	 * A one-item playlist holding the current chapter's audio path. The progress bar goes back to
	 * 0 only when setPlayList reports true. With no path the playlist is left as it was.
	 */
	protected void loadPlayList() {
		List<PlayListItem> list = new ArrayList<PlayListItem>();
		String path = getPlayingPath();
		if (path != null) {
			list.add(new PlayListItem(path, getCurrentTranscript()));
			if (PlayListService.getInstance().setPlayList("", list, PlayListService.PlayListMode.single_transcript)) {
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * With no audio on disk the strip hides at once. Otherwise it fades to the saved
	 * PREFS_PLAYER_STRIP_IS_VISIBLE state.
	 */
	private void updatePlayerStrip() {
		if (!hasAudio()) {
			playerStrip.setVisibility(View.GONE);
		} else {
			AppUtils.fadeInOrOut(this, playerStrip, UserPrefs.getBoolPrefRaw("PREFS_PLAYER_STRIP_IS_VISIBLE"));
		}
	}

	/**
	 * With autoStart, audio that has just arrived is prepared at 0 and the strip is shown.
	 */
	@Override
	protected void onAudioFilesChanged(boolean autoStart) {
		if (recyclerView.getAdapter() != null) {
			// Three states: declared audio on disk shows the strip toggle; declared audio not on
			// disk shows the download cell; no declared audio hides all three. Without an adapter,
			// only hadAudioBefore is updated.
			if (hasDeclaredAudio()) {
				File file = FileStorage.getTranscriptAudioFile(getCurrentTranscript());
				if (file != null && file.exists()) {
					cell.setTranscript(null);
					cell.setVisibility(View.GONE);
					cell.setDownloadDoneListener(null);
					stripToggle.setVisibility(View.VISIBLE);
					// Runs only when the file has just appeared (hadAudioBefore false) and
					// autoStart is set, as from the cell's download-done callback, which passes
					// true.
					if (autoStart && !hadAudioBefore) {
						loadPlayList();
						PlaybackService.initPlayerWithInterval(this, Integer.valueOf(0), PlaybackService.UpdateInterval.UPDATE500);
						UserPrefs.setPref("PREFS_PLAYER_STRIP_IS_VISIBLE", "true");
					}
					updatePlayerStrip();
				} else if (file != null) {
					cell.setTranscript(getCurrentTranscript());
					cell.setVisibility(View.VISIBLE);
					cell.setDownloadDoneListener(new TranscriptCell.DownloadDoneListener() {
						@Override
						public void onDownloadDone() {
							// Ignored once the cell is hidden, as after a chapter change or once
							// the file is found.
							if (cell.getVisibility() == View.VISIBLE) {
								onAudioFilesChanged(true);
							}
						}
					});
					playerStrip.setVisibility(View.GONE);
					stripToggle.setVisibility(View.GONE);
				}
			} else {
				cell.setTranscript(null);
				cell.setVisibility(View.GONE);
				cell.setDownloadDoneListener(null);
				playerStrip.setVisibility(View.GONE);
				stripToggle.setVisibility(View.GONE);
			}
		}
		// Set on every call, with or without an adapter, so the next call compares against this
		// result.
		hadAudioBefore = hasAudio();
	}

	/**
	 * Returns a path whether or not the file exists; hasAudioForCurrent checks the disk. syncLock
	 * serves as both the lock and the id-to-path cache, so FileStorage is asked only on the first
	 * call per chapter id. A null file is not cached.
	 */
	protected String getPlayingPath() {
		Transcript transcript = getCurrentTranscript();
		if (transcript == null) {
			return null;
		}
		// Audio paths are cached per chapter id in the shared syncLock map.
		synchronized (syncLock) {
			String path = (String) syncLock.get(transcript.getId().longValue());
			if (path == null) {
				File file = FileStorage.getTranscriptAudioFile(transcript);
				if (file == null) {
					return null;
				}
				path = file.getAbsolutePath();
				syncLock.put(transcript.getId().longValue(), path);
			}
			return path;
		}
	}

	/**
	 * The cached path is checked against the disk on each call, so a deleted or new file shows at
	 * once.
	 */
	public boolean hasAudioForCurrent() {
		String path = getPlayingPath();
		return path != null && new File(path).exists();
	}

	/**
	 * Declared audio: a known audio size and a parent series. Whether the file exists is not
	 * checked here.
	 */
	public boolean hasDeclaredAudio() {
		Transcript entry = getCurrentTranscript();
		return entry != null && entry.getAudioSize() != null && entry.getTranscriptSeries() != null;
	}

	/** True when the chapter declares audio and its file is on disk. */
	public boolean hasAudio() {
		return hasDeclaredAudio() && hasAudioForCurrent();
	}

	/**
	 * Null when transcripts is empty or currentIndex is out of range, e.g. before any chapter is
	 * stored.
	 */
	Transcript getCurrentTranscript() {
		if (currentIndex < 0 || currentIndex >= transcripts.size()) {
			return null;
		}
		return transcripts.get(currentIndex);
	}

	/**
	 * For example, audioSize 1000000 with a file of 997000 bytes differs by 3000, which is more
	 * than 2048, so the file is corrupt. A file of 999000 bytes differs by 1000 and passes.
	 */
	public boolean isAudioCorrupt() {
		if (hasDeclaredAudio()) {
			File file = FileStorage.getTranscriptAudioFile(getCurrentTranscript());
			// Corrupt when the size differs from the server's audio size by more than 2048 bytes.
			if (file != null && file.exists() && Math.abs(file.length() - getCurrentTranscript().getAudioSize().longValue()) > 2048) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The check is repeated on dismiss, since the file may change while the dialog is open. The
	 * thread captures currentIndex at that moment.
	 */
	private void confirmDeleteCorruptAudio() {
		DialogHelper.showConfirmDialog(this, getString(R.string.correct_audio_title), getString(R.string.ask_delete_corrupt_audio_file), getString(R.string.delete_and_redownload), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (isAudioCorrupt()) {
					new CorruptAudioThread(currentIndex).start();
				}
			}
		}, null);
	}

	private int indexOfTranscript(Long id) {
		// null, 0 or an unknown id map to the first chapter.
		if (id != null && id.longValue() != 0L) {
			for (int i = 0; i < transcripts.size(); i++) {
				// Long.equals compares values, so equal ids match across separately deserialized
				// objects.
				if (transcripts.get(i).getId().equals(id)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * A negative, too-large or current index is ignored. For example, "next" on the last of 8
	 * chapters gives 8, which does nothing.
	 */
	private void changeChapter(int i) {
		if (i < 0 || i >= transcripts.size() || currentIndex == i) {
			return;
		}
		// Saved before currentIndex changes, so the position is recorded for the chapter being
		// left.
		saveCurrentPosition();
		currentIndex = i;
		// Playback stops, since the player holds the old chapter's file.
		PlaybackService.requestStop(this);
		// The chosen chapter is kept in the intent, so a later loadSeries reopens it.
		getIntent().putExtra("transcript", getCurrentTranscript());
		// A chapter picked here opens at its saved history position, not at a sentence requested
		// earlier.
		pendingSubId = null;
		loadCurrentTranscript();
	}

	/**
	 * Records the reading session of the current chapter with the first visible row as its
	 * position.
	 */
	public void saveCurrentPosition() {
		try {
			if (recyclerView.getAdapter() == null || getCurrentTranscript() == null || subTranscripts == null || subTranscripts.size() == 0) {
				return;
			}
			// findFirstVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no row is laid
			// out, and max turns that into 0.
			int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			TranscriptSessionTracker.stopReading(Math.max(0, first), getCurrentTranscript().getId());
		} catch (Throwable t) {
			// Failures are printed and dropped, because this runs from onPause, chapter changes
			// and exit, where a throw would break the lifecycle call.
			t.printStackTrace();
		}
	}

	/**
	 * Returns true only when a new chapter load started. Within the same chapter it just scrolls,
	 * and the return is false.
	 */
	private boolean moveToTranscript(Transcript target, Long subId) {
		if (getCurrentTranscript() != null && getCurrentTranscript().getId().equals(target.getId())) {
			scrollToSub(subId);
			return false;
		}
		// Another chapter: the scroll waits until its rows exist.
		saveCurrentPosition();
		pendingSubId = subId;
		currentIndex = indexOfTranscript(target.getId());
		loadCurrentTranscript();
		return true;
	}

	/**
	 * The adapter's items may include rows that are not sentences, so the list position of the
	 * match is used. An unknown id leaves the list where it is.
	 */
	private void scrollToSub(Long subId) {
		if (subId == null || recyclerView.getAdapter() == null) {
			return;
		}
		List<Object> items = ((TranscriptAdapter2) recyclerView.getAdapter()).getItems();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof SubTranscript && subId.equals(((SubTranscript) items.get(i)).getId())) {
				recyclerView.scrollToPosition(i);
				return;
			}
		}
	}

	/**
	 * Only for multi-language series. After UserPrefs.cycleState, the rows are bound again.
	 */
	protected void toggleFarsi() {
		if (!series.getMultiLang()) {
			return;
		}
		UserPrefs.cycleState();
		refreshItems(false);
	}

	/**
	 * Pauses playback and closes panels, then replaces any running search thread. The old one is
	 * flagged, not stopped.
	 */
	private void startSearchInside() {
		if (getCurrentTranscript() == null) {
			return;
		}
		if (PlaybackService.isPlaying()) {
			PlaybackService.requestPause(this);
		}
		hideAllPopups();
		if (searchThread != null) {
			searchThread.cancel();
		}
		searchThread = new SearchThread();
		searchThread.start();
	}

	/**
	 * entries holds {chapter, note} pairs, where a null note marks a chapter header. For example,
	 * chapters 0 and 2 with 2 and 1 notes give [h0, n, n, h2, n]; with currentIndex 2, currentPos
	 * is 3, the row the dialog opens at.
	 */
	private void showNotesAndBookmarks() {
		final List<Object[]> entries = new ArrayList<>();
		int currentPos = 0;
		for (int i = 0; i < transcripts.size(); i++) {
			Transcript t = transcripts.get(i);
			// One query per chapter, on the UI thread.
			List<UserSubTranscriptNote> list = UserNoteCatalog.findByTranscriptIds(t.getId());
			// Each chapter with notes gets a header row (no note) and then its note rows.
			if (list.size() > 0) {
				entries.add(new Object[]{t, null});
				if (i == currentIndex) {
					currentPos = entries.size() - 1;
				}
				for (UserSubTranscriptNote n : list) {
					entries.add(new Object[]{t, n});
				}
			}
		}
		if (entries.size() == 0) {
			// The how-to hint is shown once; after that only a short toast.
			if (UserPrefs.getBoolPrefRaw("HINT_HOW_TO_BOOKMARK")) {
				UserPrefs.setPref("HINT_HOW_TO_BOOKMARK", "false");
				DialogHelper.showAlert(this, getString(R.string.notes_and_bookmarks), getString(R.string.hint_longtouch_to_set_note_or_bookmark));
			} else {
				showHint(getString(R.string.no_note_or_bookmark_for_this_book), 1500);
			}
			return;
		}
		// ArrayAdapter works on the entries list it was given, so remove shrinks entries. A
		// changed size therefore means a note was deleted and the screen's notes need a reload.
		final int initialCount = entries.size();
		DialogHelper.showAdapterDialog(this, null, new DialogHelper.ItemSelectListener() {
			@Override
			public void onItemSelected(Object value, Dialog dialog, int position) {
				Object[] entry = entries.get(position);
				// Header rows do nothing. A note row closes the dialog and opens its sentence,
				// loading its chapter first if needed.
				if (entry[1] != null) {
					dialog.dismiss();
					moveToTranscript((Transcript) entry[0], ((UserSubTranscriptNote) entry[1]).getSubTranscriptId());
				}
				if (entries.size() != initialCount) {
					refreshNotes();
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (entries.size() != initialCount) {
					refreshNotes();
				}
			}
		}, new ArrayAdapter<Object[]>(this, -1, entries) {
			// Caches percentFor results per sentence id for the dialog's life. The -1 layout id is
			// never inflated, since getView inflates its own row.
			Map<Long, Integer> positionCache = new HashMap<>();

			private int percentFor(Long subId) {
				if (positionCache.get(subId) == null) {
					// A note's position as a percent through the loaded sentences; -1 for others.
					int percent = -1;
					for (int i = 0; subTranscripts != null && i < subTranscripts.size(); i++) {
						if (subId.equals(subTranscripts.get(i).getId())) {
							// For example, the sentence at i = 29 of 120 gives 29 * 100 / 120 =
							// 24. Only the loaded chapter is searched, so notes of other chapters
							// get no bar.
							percent = i * 100 / subTranscripts.size();
							break;
						}
					}
					positionCache.put(subId, percent);
				}
				return positionCache.get(subId);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused, so both branches set the visibility of both containers.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.row_note_or_bookmark, parent, false);
				}
				final Object[] row = getItem(position);
				Transcript t = (Transcript) row[0];
				final UserSubTranscriptNote note = (UserSubTranscriptNote) row[1];
				if (note == null) {
					convertView.findViewById(R.id.linTranscriptHeader).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.linNoteBookmark).setVisibility(View.GONE);
					((TextView) convertView.findViewById(R.id.textTranscriptHeader)).setText(!TextUtils.isEmpty(t.getTitleFa()) ? t.getTitleFa() : t.getTitle());
				} else {
					convertView.findViewById(R.id.linTranscriptHeader).setVisibility(View.GONE);
					convertView.findViewById(R.id.linNoteBookmark).setVisibility(View.VISIBLE);
					ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.bookmarkProgress);
					TextView textParag = (TextView) convertView.findViewById(R.id.textParag);
					TextView textNote = (TextView) convertView.findViewById(R.id.textNoteBookmark);
					if (!TextUtils.isEmpty(note.getParagraphExcerpt())) {
						textParag.setText(note.getParagraphExcerpt());
					} else {
						textParag.setText(R.string.bookmark_parag_text_not_avaialbale);
					}
					textNote.setText(TextUtils.isEmpty(note.getNote()) ? "" : note.getNote());
					textNote.setVisibility(TextUtils.isEmpty(note.getNote()) ? View.GONE : View.VISIBLE);
					convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletes from storage at once, then from the dialog's list. Notes on
							// screen are reloaded when the dialog ends.
							UserNoteCatalog.deleteById(note.getId());
							remove(row);
							notifyDataSetChanged();
						}
					});
					int percent = percentFor(note.getSubTranscriptId());
					// INVISIBLE, not GONE, keeps every note row the same height.
					progress.setVisibility(percent != -1 ? View.VISIBLE : View.INVISIBLE);
					if (percent != -1) {
						progress.setProgress(percent);
					}
				}
				return convertView;
			}
		}, currentPos);
	}

	/**
	 * Notes are reloaded off the UI thread, then the rows are bound again.
	 */
	private void refreshNotes() {
		if (subNotes == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// reload runs on this thread; only the rebind is posted to the UI thread.
				subNotes.reload();
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (recyclerView.getAdapter() != null) {
								recyclerView.getAdapter().notifyDataSetChanged();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Each panel getter creates its panel on first use and returns that same instance afterwards,
	 * so the other methods call the getters rather than the fields.
	 */
	public TextSearchPanel getSearchView() {
		if (searchBar == null) {
			searchBar = TextSearchPanel.create(this, findViewById(R.id.lin_subs_text_search_view));
		}
		return searchBar;
	}

	public TranscriptNotePanel getNoteView() {
		if (noteMenu == null) {
			noteMenu = TranscriptNotePanel.create(this, R.id.linNoteContainer);
		}
		return noteMenu;
	}

	public GrammarPanel getGrammarNoteView() {
		if (grammarNoteView == null) {
			grammarNoteView = GrammarPanel.create(this, R.id.linGrammarNoteContainer);
		}
		return grammarNoteView;
	}

	/**
	 * The listener reads the sentence and position from the menu at click time, so it acts on
	 * whatever sentence bind set last.
	 */
	public ParagraphMenu getParagraphMenu() {
		if (paragraphMenu == null) {
			paragraphMenu = ParagraphMenu.create(this, R.id.linParamMenuContainer, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SubTranscript sub = getParagraphMenu().getSubTranscript();
					switch (v.getId()) {
						case R.id.linAddNote: {
							// Using add-note switches off the add-bookmark hint pref.
							UserPrefs.setPref("PREFS_HINT_ADD_BOOKMARK_FOR_BOOK2", "false");
							getParagraphMenu().hide(true, true);
							onNoteClicked(sub, getParagraphMenu().getPosition());
							break;
						}
						case R.id.linPlayFromHereSideMenu: {
							getParagraphMenu().hide(true, true);
							onPlayFromRow(sub);
							break;
						}
						case R.id.linSubAskForGrammar: {
							// One request per 5 minutes, across all instances of this screen.
							if (AppUtils.millisSince(lastGrammarRequestTime) > 300000L) {
								lastGrammarRequestTime = System.currentTimeMillis();
								getParagraphMenu().hide(true, true);
								StripStyler.requestGrammar(getCurrentTranscript(), sub);
							} else {
								showHint(getString(R.string.grammar_request_exceeded_limit), 1500);
							}
							break;
						}
						case R.id.linCopyEnText: {
							// The hint shows only when copyToClipboard reports success.
							if (AppUtils.copyToClipboard(TranscriptActivity.this, sub.getEnCleanedUp().trim())) {
								showHint(getString(R.string.copied), 1500);
							}
							break;
						}
						case R.id.linAsk: {
							getParagraphMenu().hide(true, true);
							openConversation(sub);
							break;
						}
						case R.id.liSocialParagSendThisParag: {
							getParagraphMenu().hide(true, true);
							AddSocialPostActivity.start(TranscriptActivity.this, sub, getCurrentTranscript());
							break;
						}
						case R.id.linSubGrammar: {
							getParagraphMenu().hide(true, true);
							dismissPanelIfOpen();
							getGrammarNoteView().hide(false, true);
							showGrammar(sub, sub.getGrammarIdentifier2(), sub.getGrammarTitle(), true);
							break;
						}
						case R.id.linSubReportIssueForThisSub: {
							getParagraphMenu().hide(true, true);
							DialogHelper.showReportForSubDialog(TranscriptActivity.this, getCurrentTranscript(), sub, new DialogHelper.ReportCallback() {
								@Override
								public void onCancelled() {
								}

								@Override
								public void onSent() {
									showHint(getString(R.string.report_is_being_sent), 2000);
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
	 * Starts the conversation screen 250 ms later. By then the screen may be finishing or have no
	 * chapter, so both are checked again.
	 */
	private void openConversation(final SubTranscript sub) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || getCurrentTranscript() == null) {
					return;
				}
				Intent intent = new Intent(TranscriptActivity.this, ConversationListActivity.class);
				intent.putExtra("subTranscript", sub);
				intent.putExtra("transcriptId", getCurrentTranscript().getId());
				startActivity(intent);
			}
		}, 250);
	}

	/**
	 * A stored grammar shows as a popup by the tapped view. Otherwise one sync runs and this
	 * method is called again with sync false, so a grammar still missing after the sync shows a
	 * hint instead of looping.
	 */
	private void showGrammarForView(View clicked, String identifier, String title, boolean sync) {
		if (isFinishing()) {
			return;
		}
		Grammar grammar = GrammarDao.findByIdentifier(identifier);
		if (grammar != null) {
			StripStyler.showGrammarPopup(this, grammar, clicked);
		} else if (sync) {
			startGrammarSync(null, clicked, identifier, title);
		} else {
			showHint(getString(R.string.error_showing_vsiiblity_grammar_404_retry), 1500);
		}
	}

	/**
	 * Same sync-once rule as showGrammarForView. A found grammar either opens its own screen
	 * (custom HTML) or has its content loaded into the panel.
	 */
	private void showGrammar(SubTranscript sub, String identifier, String title, boolean sync) {
		if (isFinishing()) {
			return;
		}
		Grammar g = GrammarDao.findByIdentifier(identifier);
		if (g == null) {
			if (sync) {
				startGrammarSync(sub, null, identifier, title);
			} else {
				showHint(getString(R.string.error_showing_grammar_404), 1500);
			}
		} else if (g.getContentType().equals(Grammar.CONTENT_TYPE_CUSTOMIZED_HTML)) {
			// Custom HTML grammar opens its own screen; onResume restarts playback on return.
			openingCustomHtml = true;
			AppUtils.openGrammarActivity(this, g, null, true);
		} else {
			startGrammarDownload(sub, identifier, title);
		}
	}

	/**
	 * Syncs the grammar list, then shows the grammar either in the panel (sub) or as a popup
	 * (clicked view).
	 */
	private void startGrammarSync(final SubTranscript sub, final View clicked, final String identifier, final String title) {
		DialogHelper.showProgressDialog(this, null, getString(R.string.syncing_grammars), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (grammarSyncThread != null) {
					grammarSyncThread.cancelled = true;
				}
				dialog.dismiss();
			}
		}, null);
		// A sync still running is flagged, so only the newest request's callback runs.
		if (grammarSyncThread != null) {
			grammarSyncThread.cancelled = true;
		}
		grammarSyncThread = new GrammarSyncThread(new Runnable() {
			@Override
			public void run() {
				if (clicked != null) {
					showGrammarForView(clicked, identifier, title, false);
				} else {
					showGrammar(sub, identifier, title, false);
				}
			}
		});
		grammarSyncThread.start();
	}

	/**
	 * A running download is flagged. onSuccess then reads the content again on the UI thread, with
	 * the same flags as the thread's first fetch.
	 */
	private void startGrammarDownload(final SubTranscript sub, final String identifier, final String title) {
		if (grammarDownloadThread != null) {
			grammarDownloadThread.cancelled = true;
		}
		grammarDownloadThread = new GrammarDownloadThread(identifier, new Runnable() {
			@Override
			public void run() {
				NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
				getNoteView().hide(true, false, true);
				getParagraphMenu().hide(false, true);
				Grammar grammar = GrammarDao.findByIdentifier(identifier);
				// The stored grammar content is decrypted before it is shown in the panel.
				getGrammarNoteView().display(sub, PhpStringCipher.decrypt(SyncClient.getGrammarHtml(grammar, true, false)), null);
				GrammarHtmlViewActivity.refreshGrammarIfStale(grammar);
			}
		}, new Runnable() {
			@Override
			public void run() {
				showHint(getString(R.string.error_downloading), 1500);
			}
		});
		grammarDownloadThread.start();
	}

	/**
	 * Plays one sentence. single plays only this sentence and pauses at its end (updateProgress);
	 * otherwise playback goes on from it. Tapping the sentence already playing in the same mode
	 * toggles pause.
	 */
	private void playSub(SubTranscript sub, boolean single) {
		if (sub == null || sub.getStartTimeAsMilli() == null || !hasDeclaredAudio()) {
			return;
		}
		// Declared but not on disk: the cell starts the download. The hint shows only when a
		// download for this audio URL is already known to BookDownloadService.
		if (!hasAudio()) {
			Transcript t = getCurrentTranscript();
			if (BookDownloadService.findByUrl(ServerUrls.getAudioUrl(t.getAudioName())) != null) {
				showHint(getString(R.string.downloading_audio), 1500);
			}
			cell.clickDownload();
			return;
		}
		// The same sentence id in the same mode toggles pause and play. The same sentence in the
		// other mode restarts it below.
		if (currentPlayingSub != null && sub.getId().equals(currentPlayingSub.transcript.getId()) && single == currentPlayingSub.highlighted) {
			if (PlaybackService.isPlaying()) {
				PlaybackService.requestPause(this);
			} else {
				PlaybackService.requestPlay(this);
			}
			return;
		}
		Integer previous = currentPlayingSub != null ? currentPlayingSub.index : null;
		// The position in the adapter's items, which notifyRow and updateProgress use. -1 when the
		// sentence is not there, and notifyRow ignores that.
		int index = ((TranscriptAdapter2) recyclerView.getAdapter()).getItems().indexOf(sub);
		currentPlayingSub = new TranscriptEntry(Integer.valueOf(index), sub, single);
		// Starts 6 ms past the sentence's start, the offset the repeat handling uses too.
		int seekTo = sub.getStartTimeAsMilli().intValue() + 6;
		// For example, a sentence starting at 12000 ms plays from 12006. The playlist is set
		// first, so the seek or prepare applies to this chapter's file.
		loadPlayList();
		if (PlaybackService.isPlaying()) {
			PlaybackService.seekTo(this, seekTo);
		} else {
			PlaybackService.initPlayerWithInterval(this, Integer.valueOf(seekTo), PlaybackService.UpdateInterval.UPDATE500);
			PlaybackService.requestPlay(this);
		}
		// Both the previous and the new row are rebound, so only one row shows as playing.
		notifyRow(previous);
		notifyRow(index);
	}

	/**
	 * Null, negative or out-of-range positions are ignored, such as -1 from indexOf or an old
	 * index after the list changed.
	 */
	private void notifyRow(Integer position) {
		if (position != null && position >= 0 && recyclerView.getAdapter() != null && position < recyclerView.getAdapter().getItemCount()) {
			recyclerView.getAdapter().notifyItemChanged(position);
		}
	}

	/**
	 * Besides the strip, follows playback: the sentence under the player position becomes the
	 * highlighted row (and is scrolled to when auto-scroll is on). A single sentence pauses at its
	 * end and is prepared again at its start.
	 */
	@Override
	protected void updateProgress() {
		super.updateProgress();
		if (series == null || isFinishing() || recyclerView == null || recyclerView.getAdapter() == null || !hasAudio()) {
			return;
		}
		String path = getPlayingPath();
		PlayListItem item = PlayListService.getInstance().getCurrentItem();
		// Returns when the player holds a different file, such as another chapter's audio.
		if (path == null || item == null || !path.equalsIgnoreCase(item.getPath())) {
			return;
		}
		if (!PlaybackService.isPlaying()) {
			return;
		}
		int position = PlaybackService.getPosition();
		if (currentPlayingSub != null && currentPlayingSub.highlighted) {
			Long end = currentPlayingSub.transcript.getEndTimeAsMilli();
			// For example, with end 15000 and position 15200, playback pauses and the player is
			// prepared at start + 6, so the next play repeats the sentence.
			if (end != null && position > end) {
				PlaybackService.requestPause(this);
				PlaybackService.initPlayerWithInterval(this, Integer.valueOf(currentPlayingSub.transcript.getStartTimeAsMilli().intValue() + 6), PlaybackService.UpdateInterval.UPDATE500);
			}
			// In single mode the highlight never follows playback into the next sentence.
			return;
		}
		List<Object> items = ((TranscriptAdapter2) recyclerView.getAdapter()).getItems();
		// -1 when no sentence covers the position, in which case the highlight stays where it is.
		int index = AppUtils.findSubTranscriptIndexAtTime(items, position);
		// Rows are rebound and scrolled only when the row changes, not on every progress update.
		if (index != -1 && (currentPlayingSub == null || currentPlayingSub.index == null || currentPlayingSub.index.intValue() != index)) {
			Integer previous = currentPlayingSub != null ? currentPlayingSub.index : null;
			currentPlayingSub = new TranscriptEntry(Integer.valueOf(index), (SubTranscript) items.get(index), false);
			notifyRow(previous);
			notifyRow(index);
			if (UserPrefs.getBoolPrefRaw("PREFS_AUTO_SCROLL_WITH_TEXT")) {
				recyclerView.smoothScrollToPosition(index);
			}
		}
	}

	@Override
	protected boolean canUpdateUi() {
		// Player UI updates apply only while the audio strip is visible.
		return playerStrip != null && playerStrip.getVisibility() == View.VISIBLE;
	}

	@Override
	protected boolean isPlaybackAvailable() {
		return true;
	}

	@Override
	protected TranscriptSeries getTranscriptSeries() {
		return series;
	}

	/**
	 * Back closes the search panel first, then an open drawer.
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
	 * A word lookup opened the translation panel, so the sentence panels and menus close.
	 */
	@Override
	protected void onLookupFinished() {
		refreshControls();
	}

	/**
	 * Hides the note, grammar and paragraph panels and both popups. The getters create any panel
	 * not yet made.
	 */
	protected void refreshControls() {
		getNoteView().hide(true, false, true);
		getGrammarNoteView().hide(false, true);
		getParagraphMenu().hide(false, true);
		dismissMenus();
	}

	@Override
	public void onDismiss2() {
	}

	/**
	 * Night mode wins over the pink theme, and white is the fallback. The rows are rebound after
	 * the background changes.
	 */
	@Override
	protected void applyStripBackgrounds() {
		super.applyStripBackgrounds();
		View bookBg = findViewById(R.id.bookBg);
		if (UserPrefs.isNightModeActive()) {
			AppUtils.fadeInViewDefault(bookBg, getResources().getColor(R.color.bg_night_mode));
			AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_night_mode_title_bg));
		} else if (UserPrefs.getTheme() == UserPrefs.BookTheme.PINK) {
			AppUtils.fadeInViewDefault(bookBg, getResources().getColor(R.color.theme_color_pinkish));
			AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_menu));
		} else {
			AppUtils.fadeInViewDefault(bookBg, getResources().getColor(R.color.white));
			AppUtils.setStatusBarColor(this, getResources().getColor(R.color.bg_menu));
		}
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Saves the position and may start the missing-chapters download before the base class exits.
	 */
	@Override
	public void stopAndExit() {
		saveCurrentPosition();
		syncMismatchedTranscripts();
		super.stopAndExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The drawer's chapter rows are rebuilt after any returning screen.
		if (drawerMenu != null) {
			drawerMenu.reloadChapters();
		}
		if (requestCode == 1334) {
			// Back from the purchase screen: the chapter is loaded again (or the series).
			if (transcripts.size() == 0) {
				reloadSeriesAsync();
			} else {
				loadCurrentTranscript();
			}
		} else if (requestCode == this.requestCode) {
			// A result carrying a "skip" extra leaves playback as it is.
			if (data == null || !data.hasExtra("skip")) {
				resumePlaybackIfNeeded();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost overlay first; the screen closes only when nothing was open.
		if (settingsPopup != null && settingsPopup.isShowing()) {
			settingsPopup.dismiss();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnWords: {
				Transcript t = getCurrentTranscript();
				if (t != null) {
					Intent intent = new Intent(this, TranscriptWordsFragmentActivity.class);
					intent.putExtra("transcript", t);
					startActivity(intent);
				}
				break;
			}
			case R.id.btnToggleAudioStrip: {
				// The saved string pref flips between "true" and "false", and the strip then fades
				// to match.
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

	@Override
	public boolean onLongClick(View v) {
		if (v.equals(translationToggle)) {
			SettingsActivity.launch(this, R.id.linEnFaMasterModeSettings);
			return true;
		}
		return super.onLongClick(v);
	}

	/**
	 * Popups and panels close and the rows rebind for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		dismissMenus();
		refreshControls();
		refreshItems(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Kept to compare the old intent's chapter with the new one below.
		Intent previousIntent = getIntent();
		// setIntent first: loadSeries reads the series and the chapter from getIntent().
		setIntent(intent);
		super.onNewIntent(intent);
		try {
			TranscriptSeries series2 = (TranscriptSeries) intent.getSerializableExtra("transcriptSeries");
			// A full reload only for another series, a newly given chapter or another chapter.
			if (series == null || series2 == null || !series.getId().equals(series2.getId())) {
				saveCurrentPosition();
				loadSeries();
			} else if (intent.hasExtra("transcript") && (!previousIntent.hasExtra("transcript")
					|| !((Transcript) previousIntent.getSerializableExtra("transcript")).getId().equals(((Transcript) intent.getSerializableExtra("transcript")).getId()))) {
				// For example, same series with the old chapter 5 and new chapter 7 reloads; the
				// same chapter 5 again, or no chapter extra, changes nothing.
				saveCurrentPosition();
				loadSeries();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			AppLogger.log("error", t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The shared current series holds a value only while this screen is in front.
		BasePlayerActivity2.currentSeries = null;
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		// Ends the reading session; onResume starts it again when a chapter is shown.
		saveCurrentPosition();
		dismissMenus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BasePlayerActivity2.currentSeries = series;
		if (hasLoaded) {
			TranscriptSessionTracker.startReading(getCurrentTranscript());
			// Back from a custom HTML grammar page, playback resumes if audio is available.
			if (openingCustomHtml) {
				openingCustomHtml = false;
				if (hasAudio()) {
					PlaybackService.requestPlay(this);
				}
			}
		}
		// Rows are bound again only when the highlight style was changed elsewhere.
		if (!highlightStyle.equalsIgnoreCase(UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE"))) {
			highlightStyle = UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE");
			refreshItems(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the holder that showChapter set.
		App.TranscriptHolder.transcript = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismissMenus();
		return super.onTouchEvent(event);
	}

	// ---- TextSearchPanel.SearchListener

	@Override
	public void onResultSelected(Transcript related, SubTranscript pop, String searchTerm) {
		// The highlight is set before the move, so rows bound by the new chapter load or scroll
		// already show it.
		STextView.setGlobalSearchHighlight(searchTerm);
		moveToTranscript(related, pop != null ? pop.getId() : null);
	}

	@Override
	public void onNoResults() {
		STextView.setGlobalSearchHighlight(null);
	}

	@Override
	public void onClosed() {
		STextView.setGlobalSearchHighlight(null);
		refreshItems(false);
	}

	// ---- TranscriptRowListener

	/** Grammar visibility tap. */
	@Override
	public void onGrammarViewClicked(View view, String identifier, String title) {
		showGrammarForView(view, identifier, title, true);
	}

	/** A long press on a sentence opens its paragraph menu. */
	@Override
	public void onRowLongClicked(View view, SubTranscript sub, int position) {
		onParagraphMenuRequested(sub, position);
	}

	@Override
	public void onRowWordClicked(String name, int position) {
	}

	/** Plays from the sentence: a seek while playing, else a prepare there. */
	@Override
	public void onPlayFromRow(SubTranscript sub) {
		if (sub == null || sub.getStartTimeAsMilli() == null) {
			return;
		}
		if (hasAudio()) {
			loadPlayList();
			if (PlaybackService.isPlaying()) {
				// Unlike playSub, there is no 6 ms offset and currentPlayingSub is not set, so
				// updateProgress picks the highlighted row from the position.
				PlaybackService.seekTo(this, sub.getStartTimeAsMilli().intValue());
			} else {
				PlaybackService.initPlayer(this, Integer.valueOf(sub.getStartTimeAsMilli().intValue()));
				PlaybackService.requestPlay(this);
			}
		} else if (hasDeclaredAudio()) {
			showHint(getString(R.string.first_download_audio), 2500);
		}
	}

	/** The note button of a sentence: opens the note panel. */
	@Override
	public void onNoteClicked(final SubTranscript sub, final int position) {
		// Closes the other panels first; the note panel's callback reloads the notes after an
		// edit.
		dismissPanelIfOpen();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		getGrammarNoteView().hide(false, true);
		getParagraphMenu().hide(false, true);
		getNoteView().bind(getCurrentTranscript(), null, sub, subNotes, new Runnable() {
			@Override
			public void run() {
				refreshNotes();
			}
		});
	}

	/** The record button of a conversation row: opens the recorder for the sentence. */
	@Override
	public void onRecordClicked(SubTranscript sub, View clicked) {
		if (!hasAudio()) {
			showHint(getString(R.string.first_download_audio), 3500);
			return;
		}
		if (PlaybackService.isPlaying()) {
			PlaybackService.requestPause(this);
		}
		SubRecorderActivity.start(this, getCurrentTranscript(), sub, clicked);
	}

	/** Grammar title tap. */
	@Override
	public void onGrammarClicked(SubTranscript sub, String identifier, String title) {
		showGrammar(sub, identifier, title, true);
	}

	@Override
	public void onPlayRowClicked(SubTranscript sub, boolean single) {
		playSub(sub, single);
	}

	/** "Next" of the comments row. */
	@Override
	public void onNextChapterClicked(Transcript transcript) {
		// The argument is not used. On the last chapter, changeChapter ignores the step.
		changeChapter(currentIndex + 1);
	}

	/** A link box: seeks the chapter's audio to the given second. */
	@Override
	public void onSeekRequested(Transcript transcript, float seconds) {
		if (!hasAudio()) {
			showHint(getString(R.string.first_download_audio), 2500);
			return;
		}
		loadPlayList();
		if (PlaybackService.isPlaying()) {
			// For example, 12.5 seconds becomes 12500 ms; the int cast drops any fraction of a
			// millisecond.
			PlaybackService.seekTo(this, (int) (seconds * 1000));
		} else {
			PlaybackService.initPlayer(this, Integer.valueOf((int) (seconds * 1000)));
			PlaybackService.requestPlay(this);
		}
	}

	/** The auto-scroll option was changed (the adapter saved it). */
	@Override
	public void onAutoScrollChanged(boolean autoScroll) {
	}

	@Override
	public TranscriptEntry getCurrentPlayingEntry() {
		return currentPlayingSub;
	}

	/** Previous (-1) or next (1) chapter. */
	@Override
	public void onChapterStep(int offset) {
		changeChapter(currentIndex + offset);
	}

	/** The grammar note button of a sentence. */
	@Override
	public void onGrammarNoteClicked(SubTranscript sub, int position) {
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		dismissPanelIfOpen();
		getNoteView().hide(true, false, true);
		getParagraphMenu().hide(false, true);
		// The panel shows the sentence's own note, with no download. A second tap on the same
		// sentence hides it.
		if (!getGrammarNoteView().isShowingFor(sub)) {
			getGrammarNoteView().display(sub, sub.getNote(), null);
		} else {
			getGrammarNoteView().hide(true, true);
		}
	}

	/** 0 is the current chapter, -1 the previous and 1 the next; null out of range. */
	@Override
	public Transcript getTranscriptAt(int index) {
		int indexAt = currentIndex + index;
		return indexAt >= 0 && indexAt < transcripts.size() ? transcripts.get(indexAt) : null;
	}

	/** The note button's long press: opens the paragraph menu. */
	@Override
	public void onParagraphMenuRequested(SubTranscript sub, int position) {
		dismissPanelIfOpen();
		NotificationUtils.hideNotification(getWindow().getDecorView().getRootView());
		getGrammarNoteView().hide(false, true);
		getNoteView().hide(true, false, true);
		getParagraphMenu().bind(sub, null, position);
	}

	/** Reading progress as a percent of chapters, counting the current one. */
	@Override
	public int getReadingProgressPercent() {
		// For example, chapter index 2 of 8 gives (2 + 1) * 100 / 8 = 37.
		return transcripts.size() != 0 ? (currentIndex + 1) * 100 / transcripts.size() : 0;
	}

	/** The row of the sentence under playback, shown in the playing colour. */
	@Override
	public Integer getPlayingRowPosition() {
		// Null while paused, so the row loses its playing colour as soon as playback stops.
		return currentPlayingSub != null && PlaybackService.isPlaying() ? currentPlayingSub.index : null;
	}

	@Override
	public int[] getChapterIndexAndCount() {
		// {index, count}, e.g. {2, 8}; null when there are no chapters.
		return transcripts.size() == 0 ? null : new int[]{currentIndex, transcripts.size()};
	}

	/** The player settings button of the options row. */
	@Override
	public void onPlayerSettingsClicked() {
		openPlayerSettings();
	}

	@Override
	public boolean isSinglePlayActive() {
		return currentPlayingSub != null && currentPlayingSub.highlighted;
	}

	/** Scroll-to-top of the bottom navigator. */
	@Override
	public void onScrollToTopClicked() {
		recyclerView.scrollToPosition(0);
	}

	// ---- background work

	/**
	 * Searching needs the text of every chapter; missing text is downloaded first.
	 */
	class SearchThread extends Thread {
		/**
		 * Set by cancel when a newer search replaces this one. downloadTexts sees it through
		 * isCancelled.
		 */
		boolean cancelled = false;
		/**
		 * Set by the dialog's second button. Progress updates then stop, but downloadTexts runs on
		 * until its end, after which the thread returns without a result dialog.
		 */
		boolean inBackground = false;

		private void showSearch() {
			getSearchView().startSearch(transcripts, getCurrentTranscript(), null, TranscriptActivity.this);
		}

		@Override
		public void run() {
			// With all text present, the panel opens directly and no dialog is shown.
			if (!SyncClient.needsTextDownload(transcripts)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSearch();
					}
				});
				return;
			}
			DialogHelper.showProgressDialog(TranscriptActivity.this, null, getString(R.string.downloading_text_for_searching) + "\n\n" + getString(R.string.downloading_text_for_searching_2), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The second button moves the download to the background; the panel opens on the
					// text already present.
					if (inBackground) {
						return;
					}
					inBackground = true;
					DialogHelper.dismissCurrentDialog(TranscriptActivity.this);
					if (!isFinishing()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSearch();
							}
						});
					}
				}
			}, getString(R.string.in_background));
			if (cancelled || isFinishing() || inBackground) {
				return;
			}
			ServiceError result = SyncClient.downloadTexts(transcripts, new ProgressCallback() {
				@Override
				public void onProgress(int progress) {
					if (!isCancelled() && !inBackground) {
						DialogHelper.updateProgressValue(TranscriptActivity.this, progress);
					}
				}

				@Override
				public boolean isCancelled() {
					// downloadTexts polls this, and a finishing screen counts as cancelled.
					return cancelled || isFinishing();
				}
			});
			if (cancelled || isFinishing() || inBackground) {
				return;
			}
			DialogHelper.dismissCurrentDialogDelayed(TranscriptActivity.this);
			if (result.equals(ServiceError.OK)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSearch();
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After a failed download the text already present can still be searched.
					DialogHelper.showConfirmDialog(TranscriptActivity.this, null, getString(R.string.error_downloading_text_for_search) + "\n" + getString(R.string.error_downloading_text_for_search2), getString(R.string.continue_), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showSearch();
						}
					}, null);
				}
			});
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Loads a grammar's content on its own thread, then posts onSuccess or onError to the UI
	 * thread unless it was cancelled or the screen is finishing.
	 */
	private class GrammarDownloadThread extends Thread {
		boolean cancelled = false;
		private final String identifier;
		private Runnable onSuccess;
		private Runnable onError;

		public GrammarDownloadThread(String identifier, Runnable onSuccess, Runnable onError) {
			this.identifier = identifier;
			this.onSuccess = onSuccess;
			this.onError = onError;
		}

		@Override
		public void run() {
			// A second fetch, with a progress dialog, only when nothing is cached.
			String content = SyncClient.getGrammarHtml(GrammarDao.findByIdentifier(identifier), true, false);
			if (TextUtils.isEmpty(content)) {
				DialogHelper.showProgressDialog(TranscriptActivity.this, null, getString(R.string.downloading), false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
						dialog.dismiss();
					}
				}, null);
				// The progress dialog is dismissed after this call whether or not content came
				// back.
				content = SyncClient.getGrammarHtml(GrammarDao.findByIdentifier(identifier), false, false);
				DialogHelper.dismissCurrentDialogDelayed(TranscriptActivity.this);
			}
			if (!cancelled && !isFinishing()) {
				// Empty content after both tries counts as failure and runs onError.
				runOnUiThread(TextUtils.isEmpty(content) ? onError : onSuccess);
			}
		}
	}

	/**
	 * Syncs grammars, dismisses the progress dialog that startGrammarSync opened, then runs onDone
	 * on the UI thread unless cancelled.
	 */
	private class GrammarSyncThread extends Thread {
		boolean cancelled = false;
		private Runnable onDone;

		public GrammarSyncThread(Runnable onDone) {
			this.onDone = onDone;
		}

		@Override
		public void run() {
			SyncClient.syncGrammars();
			DialogHelper.dismissCurrentDialogDelayed(TranscriptActivity.this);
			if (!cancelled && !isFinishing()) {
				runOnUiThread(onDone);
			}
		}
	}

	/**
	 * Refreshes the chapter's audio size from the server; a file that is still corrupt is deleted
	 * and downloaded again.
	 */
	private class CorruptAudioThread extends Thread {
		private int index;

		public CorruptAudioThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			try {
				// index is the chapter at dialog dismissal. The refreshed row replaces it in
				// transcripts, so isAudioCorrupt compares against the new audio size.
				Transcript transcript = transcripts.get(index);
				if (SyncClient.refreshTranscripts(new Long[]{transcript.getId()})) {
					Transcript updated = TranscriptCatalog.findById(transcript.getId());
					if (updated != null) {
						transcripts.set(index, updated);
					}
				}
				// If the user moved to another chapter meanwhile, only the list update is kept.
				if (isFinishing() || index != currentIndex) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAudioCorrupt()) {
							Toast.makeText(TranscriptActivity.this, R.string.audio_file_good_to_go, Toast.LENGTH_SHORT).show();
							return;
						}
						PlaybackService.requestStop(TranscriptActivity.this);
						File file = FileStorage.getTranscriptAudioFile(transcripts.get(index));
						// Playback was stopped before the delete. A successful delete shows the
						// download cell and starts the download again.
						if (file != null && file.delete()) {
							onAudioFilesChanged(false);
							cell.clickDownload();
						} else {
							Toast.makeText(TranscriptActivity.this, R.string.failed_delete, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				SyncClient.reportException(new ImpException3("while refreshing corrupt audio", e));
			}
		}
	}
}
