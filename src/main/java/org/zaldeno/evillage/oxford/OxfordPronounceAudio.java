/*
 * Plays pronunciation audio for a word and accent, taking the record from a per-word cache file or
 * else from an HTTP POST to the Oxford facade URL; it also bulk-fills that cache and shows a
 * settings dialog. requestPronounce stops the shared MediaPlayer, clears temp files and cancels
 * the running PronounceDownloader before starting a new one. That thread's run loads or fetches
 * the JSON record, writeAudioFile decodes its Base64 audio into a temp file, and playFile plays
 * it. One downloader, one player and the temp-file list are static and shared across calls, and
 * release() cancels the downloader and frees the player.
 */
package org.zaldeno.evillage.oxford;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.spinner.ItemArrayAdapter;
import org.zaldeno.ebookpal.activity.DicListActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.activity.SettingsActivity;
import org.zaldeno.ebookpal.activity.SpinnerItem;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.StringPair;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.CrashLogger;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;

public class OxfordPronounceAudio {

	public static String britishAccent = "gb";
	public static String americanAccent = "us";

	/**
	 * Callbacks for each stage of a request; those raised from PronounceDownloader.run and
	 * fetchPronounce fire on the downloader thread, and onPlayFinished fires from the MediaPlayer
	 * completion callback. Errors arrive as onError or onDownloadError with a string resource id,
	 * normally followed by onFailed.
	 */
	interface PronounceListener {

		void onPlayStarted(String word, String accent);

		void onPlayFinished(String word, String accent);

		void onDownloaded(String word, String accent);

		void onFailed(String word, String accent);

		void onFetchStarted(String word, String accent);

		void onRequestStarted(String word, String accent);

		void onError(String word, String accent, int strId);

		void onDownloadError(String word, String accent, int suggestionTextId);

		void onCancelled(String word, String accent);
	}

	/**
	 * The current downloader thread; a new request cancels it before replacing it.
	 */
	private static PronounceDownloader downloadThread;
	private static MediaPlayer player;
	/**
	 * Decoded audio files awaiting deletion, guarded by its own monitor because the downloader
	 * thread adds to it while other threads or the completion callback clear it.
	 */
	private static final List<File> tempFiles = new ArrayList<File>();
	/**
	 * Time of the last started download, used by startDownload to drop starts less than 50 ms
	 * apart.
	 */
	private static long lastStartTime;

	/**
	 * The size check outside the lock is only a shortcut; iteration and clearing happen under the
	 * lock so writeAudioFile cannot add while the list is walked.
	 */
	private static void deleteTempFiles() {
		if (tempFiles.size() > 0) {
			synchronized (tempFiles) {
				Iterator<File> it = tempFiles.iterator();
				while (it.hasNext()) {
					File f = it.next();
					f.delete();
				}
				tempFiles.clear();
			}
		}
	}

	/**
	 * Runs on a new thread each call. Preference p42 holds the limit in MB, and 0 or less means no
	 * limit. Files are sorted newest first and summed, and once the running total has passed the
	 * limit every later, older file is deleted. Because the check comes before the add, the file
	 * that crosses the limit survives: with 10 MB (10485760 bytes) and three 6 MB files, the first
	 * two are kept (12 MB) and the third is deleted.
	 */
	public static void enforceDiskLimit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int maxSizeInMb = UserPrefs.getIntPref("p42");
				if (maxSizeInMb <= 0) {
					return;
				}
				long startTime = System.currentTimeMillis();
				int maxSizeInBytes = maxSizeInMb * 1024 * 1024;
				File wordsDir = new File(FileStorage.getPronunciationsWordsDir());
				File[] files = wordsDir.listFiles();
				if (files != null) {
					try {
						// newest files first, so the oldest ones get deleted once the limit is reached
						Arrays.sort(files, new Comparator<File>() {

							// Orders by descending lastModified: diff > 0 means f1 is newer, so it
							// sorts first. Returning only the sign avoids narrowing the long
							// difference to int.
							public int compare(File f1, File f2) {
								try {
									long d1 = f1.lastModified();
									long d2 = f2.lastModified();
									long diff = d1 - d2;
									if (diff == 0) {
										return 0;
									} else if (diff > 0) {
										return -1;
									} else {
										return 1;
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
								return 0;
							}
						});
						long currentSize = 0;
						for (File f : files) {
							if (currentSize > maxSizeInBytes) {
								f.delete();
								continue;
							}
							currentSize += f.length();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						AppLogger.logInfo("enforcing limit size of disk usage on oxford audios took " + AppUtils.millisSince(startTime));
					}
				}
			}
		}).start();
	}

	/**
	 * Returns null when the path resolves outside the words directory, when no cache file exists,
	 * or when reading or parsing fails; in the last case the file is deleted so the next request
	 * fetches it again.
	 */
	private static SonOxfordPronounce loadCachedPronounce(String word, String accent) {
		File file = null;
		try {
			file = cacheFile(word, accent);
			if (!isInWordsDir(file)) {
				file = null;
				return null;
			}
			if (file.exists()) {
				return parsePronounce(new String(SyncClient.readZipped(file)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * Returns true only when p39 is enabled and a cached record with audio exists. Playback is
	 * posted to the main looper as a listener-less requestPronounce, which loads the same cache
	 * file again on the downloader thread.
	 */
	public static boolean playCachedIfAvailable(final String word, final String accent) {
		if (!UserPrefs.getBoolPrefRaw("p39")) {
			return false;
		}
		SonOxfordPronounce pron = loadCachedPronounce(word, accent);
		if (pron != null) {
			if (pron.getAudio() != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						requestPronounce(word, accent, null);
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Errors from stop() are ignored; reset() returns the player to the idle state that
	 * setDataSource in playFile needs. If reset fails, the player is released and dropped so
	 * playFile builds a new one.
	 */
	private static void stopPlayback() {
		if (OxfordPronounceAudio.player != null) {
			try {
				OxfordPronounceAudio.player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			try {
				OxfordPronounceAudio.player.reset();
			} catch (Exception e) {
				e.printStackTrace();
				OxfordPronounceAudio.player.release();
				OxfordPronounceAudio.player = null;
			}
		}
	}

	public static boolean isUsAccent(String accent) {
		return "us".equalsIgnoreCase(accent);
	}

	/**
	 * Unlike requestPronounce, this also clears the reference and deletes temp files.
	 */
	public static void cancelDownload() {
		if (!(downloadThread == null)) {
			downloadThread.cancel();
			downloadThread = null;
			deleteTempFiles();
		}
	}

	/**
	 * Cancels only when the running download has the same word and accent; the comparison is
	 * case-sensitive against the downloader's normalized accent, "us" or "gb".
	 */
	public static void cancelDownloadFor(String word, String accent) {
		if (downloadThread != null) {
			downloadThread.cancelIfMatches(word, accent);
		}
	}

	static void clearTempFiles() {
		deleteTempFiles();
	}

	/**
	 * Returns silently if another download started under 50 ms ago, in which case the new listener
	 * receives no callback at all.
	 */
	private static void startDownload(String word, String accent, PronounceListener listener) {
		if (AppUtils.millisSince(lastStartTime) < 50) {
			return;
		}
		lastStartTime = System.currentTimeMillis();
		downloadThread = new PronounceDownloader(word, accent, listener);
		downloadThread.start();
	}

	public static List<SonOxfordPronounce> parsePronounceList(String json) {
		Type listType = new TypeToken<List<SonOxfordPronounce>>() {
		}.getType();
		return new Gson().fromJson(json, listType);
	}

	/**
	 * Null or empty words are ignored. Playback, temp files and the previous download are all
	 * cleared before the p39 check, so a request made while p39 is off still stops what is
	 * playing; the listener then receives only onFailed.
	 */
	public static void requestPronounce(String word, String accent, PronounceListener listener) {
		if (TextUtils.isEmpty(word)) {
			return;
		}
		stopPlayback();
		deleteTempFiles();
		if (downloadThread != null) {
			downloadThread.cancel();
		}
		if (!UserPrefs.getBoolPrefRaw("p39")) {
			if (listener != null) {
				listener.onFailed(word, accent);
			}
			return;
		}
		startDownload(word, accent, listener);
	}

	/**
	 * A zero-length file counts as absent; unlike loadCachedPronounce, the path is not checked
	 * against the words directory.
	 */
	public static boolean hasCachedPronounce(String word, String accent) {
		File file = cacheFile(word, accent);
		return file.exists() && file.length() > 0;
	}

	/**
	 * Worker for one request. Cancellation is a flag checked between steps, so a blocking network
	 * read is not interrupted, but its result is discarded.
	 */
	private static class PronounceDownloader extends Thread {

		private final String word;
		private final String accent;
		private PronounceListener listener;
		private boolean cancelled = false;

		/**
		 * Any accent other than "us" (case-insensitive), including null, becomes "gb".
		 */
		PronounceDownloader(String word, String accent, PronounceListener listener) {
			if (isUsAccent(accent)) {
				this.accent = americanAccent;
			} else {
				this.accent = britishAccent;
			}
			this.word = word;
			this.listener = listener;
		}

		/**
		 * Posts dispatch=get_pronun with the word and accent. Status 404, 410 and 510 each map to
		 * their own message, and any other status goes on to read the body. The raw JSON is cached
		 * only when it parses and carries audio, and only inside the words directory. A record
		 * without audio reports the 404 message and an unparsable body the download-failed one. An
		 * exception reports a network error, except FileNotFoundException, which is logged to
		 * crash reporting and reported as a disk write error. Once cancelled, nothing is reported.
		 */
		@SuppressWarnings("deprecation")
		private SonOxfordPronounce fetchPronounce() {
			if (listener != null) {
				listener.onRequestStarted(word, accent);
			}
			HttpURLConnection connection = null;
			InputStream stream = null;
			try {
				List<StringPair> parms = SyncClient.buildBaseParams();
				parms.add(new StringPair("dispatch", "get_pronun"));
				parms.add(new StringPair("word", word));
				parms.add(new StringPair("accent", accent));
				connection = SyncClient.openPostConnection(ServerUrls.getOxfordFacadeUrl(), parms, 5000, 8000, true);
				connection.connect();
				int code = connection.getResponseCode();
				if (cancelled) {
					return null;
				}
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					if (listener != null) {
						listener.onError(word, accent, R.string.error_oxford_404);
						listener.onFailed(word, accent);
					}
					return null;
				} else if (code == 410) {
					if (listener != null) {
						listener.onError(word, accent, R.string.error_oxford_410_old_version);
						listener.onFailed(word, accent);
					}
					return null;
				}else if (code == 510) {
					if (listener != null) {
						listener.onError(word, accent, R.string.error_oxford_510_temp_offline);
						listener.onFailed(word, accent);
					}
					return null;
				}
				stream = connection.getInputStream();
				if (cancelled) {
					return null;
				}
				String jsonStr = SyncClient.readStream(stream);
				SonOxfordPronounce pron = parsePronounce(jsonStr);
				if (pron != null && pron.getAudio() != null) {
					File target = cacheFile(word, accent);
					if (isInWordsDir(target)) {
						SyncClient.zipBytes(jsonStr.getBytes("utf-8"), target);
					}
					if (cancelled) {
						return null;
					}
					if (listener != null) {
						listener.onDownloaded(word, accent);
					}
					return pron;
				} else {
					if (pron != null) {
						if (cancelled) {
							return null;
						}
						if (listener != null) {
							listener.onError(word, accent, R.string.error_oxford_404);
							listener.onFailed(word, accent);
						}
						return null;
					} else {
						if (!cancelled) {
							if (listener != null) {
								listener.onError(word, accent, R.string.error_oxford_download_failed);
								listener.onFailed(word, accent);
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				if (!cancelled) {
					if (listener != null) {
						if (t instanceof FileNotFoundException) {
							CrashLogger.logCrash(t);
							FirebaseCrashlytics.getInstance().recordException(t);
							listener.onError(word, accent, R.string.error_oxford_failed_write_disk);
						} else {
							listener.onError(word, accent, R.string.error_oxford_network);
						}
						listener.onFailed(word, accent);
					}
				}
			} finally {
				SyncClient.disconnectQuietly(connection);
			}
			return null;
		}

		/**
		 * Sets the flag and notifies the listener at once; run may send onCancelled again when it
		 * notices the flag.
		 */
		public void cancel() {
			cancelled = true;
			if (listener != null) {
				listener.onCancelled(word, accent);
			}
		}

		/**
		 * Cache first, network second. The flag is checked after the fetch and again after the
		 * audio file is written, so a cancel during either step keeps playback from starting. A
		 * null record means fetchPronounce has already reported the outcome, so nothing more is
		 * sent.
		 */
		public void run() {
			if (listener != null) {
				listener.onFetchStarted(word, accent);
			}
			SonOxfordPronounce pron = loadCachedPronounce(word, accent);
			if (pron == null) {
				pron = fetchPronounce();
			}
			if (cancelled) {
				if (listener != null) {
					listener.onCancelled(word, accent);
				}
				return;
			}
			if (pron == null) {
				return;
			}
			// A decode or write failure comes back as null and is reported with the disk-write
			// message.
			final File audioFile = writeAudioFile(pron);
			if (audioFile == null || !audioFile.exists()) {
				if (listener != null) {
					listener.onDownloadError(word, accent, R.string.error_oxford_failed_write_disk);
					listener.onFailed(word, accent);
				}
				return;
			}
			if (cancelled) {
				if (listener != null) {
					listener.onCancelled(word, accent);
				}
				return;
			}
			playFile(audioFile, word, accent, listener);
		}

		public void cancelIfMatches(String word2, String accent2) {
			if (word.equals(word2) && accent.equals(accent2)) {
				cancel();
			}
		}
	}

	/**
	 * Word and accent are joined into the name, e.g. "apple" and "gb" give "<words
	 * dir>/apple__gb.pn". The word is not escaped, so callers pair this with isInWordsDir.
	 */
	private static File cacheFile(String word, String accent) {
		return new File(FileStorage.getPronunciationsWordsDir() + "/" + word + "__" + accent + ".pn");
	}

	/**
	 * Compares canonical paths, so a word containing "/" or ".." that resolves outside the words
	 * directory or into a subfolder is rejected. Any I/O error also counts as outside.
	 */
	private static boolean isInWordsDir(File file) {
		try {
			File base = new File(FileStorage.getPronunciationsWordsDir() + "/").getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(base);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only "uk" and "gb" map to "gb"; everything else, including null and upper-case "GB", maps to
	 * "us". The downloader does the opposite and defaults unknown accents to "gb".
	 */
	public static String normalizeAccent(String accent) {
		if (accent != null) {
			switch (accent) {
			case "uk":
			case "gb":
				return britishAccent;
			}
		}
		return americanAccent;
	}

	/**
	 * Malformed JSON makes Gson throw; every caller in this class runs it inside a try block.
	 */
	public static SonOxfordPronounce parsePronounce(String json) {
		Type listType = new TypeToken<SonOxfordPronounce>() {
		}.getType();
		return new Gson().fromJson(json, listType);
	}

	/**
	 * Together with wordsOf, builds parallel arrays in list order, the form downloadBatch takes.
	 */
	public static String[] accentsOf(List<WordAccentPair> list) {
		List<String> accents = new ArrayList<String>();
		for (WordAccentPair p : list) {
			accents.add(p.getAccent());
		}
		return accents.toArray(new String[] {});
	}

	public static String[] wordsOf(List<WordAccentPair> list) {
		List<String> words = new ArrayList<String>();
		for (WordAccentPair p : list) {
			words.add(p.getWord());
		}
		return words.toArray(new String[] {});
	}

	/**
	 * Builds the dialog on DialogHelper's handler. If show() throws, the method returns before any
	 * view is looked up or wired.
	 */
	public static void showSettingsDialog(final Context ctx, final Runnable onClosed) {
		DialogHelper.createHandler(ctx).post(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = new Dialog(new ContextThemeWrapper(ctx, DialogHelper.dialogTheme));
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				try {
					dialog.show();
				} catch (Throwable t) {
					return;
				}
				dialog.setContentView(R.layout.dialogpal_oxford_pronounce_settings);
				dialog.setCancelable(true);
				View btnGotoDics = dialog.findViewById(R.id.btnGotoDics);
				btnGotoDics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctx.startActivity(new Intent(ctx, DicListActivity.class));
					}
				});
				final CheckBox checkEnableOxfordOnlinePronounce = (CheckBox) dialog.findViewById(R.id.checkEnableOxfordOnlinePronounce);
				dialog.findViewById(R.id.btnGotoAnkiHighlightSettings).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingsActivity.launch(ctx, R.id.linHighlightStyle);
					}
				});
				dialog.findViewById(R.id.btnGotoResumeOxfordAudioDownload).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PremiumSkus.hasPremium()) {
							ctx.startActivity(new Intent(ctx, OxfordDownloadAudioMonitoringActivity.class));
						} else {
							InAppActivity.showActivationPrompt(ctx, ctx.getString(R.string.purchase_required_for_downloading_oxford_audio_pack));
						}
					}
				});
				SeekBar volumeBar = (SeekBar) dialog.findViewById(R.id.seekOxfordVolume);
				volumeBar.setProgress(UserPrefs.getIntPref("p44"));
				volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Values below 5 are stored as 5, so a volume written from this bar is at
					// least 5, though the bar still shows its raw position.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						int volume = seekBar.getProgress();
						if (volume < 5) {
							volume = 5;
						}
						UserPrefs.setPref("p44", String.valueOf(volume));
					}
				});
				// The listener is attached before setChecked, so initializing the box can write
				// the current p39 value back unchanged.
				checkEnableOxfordOnlinePronounce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						UserPrefs.setPref("p39", String.valueOf(isChecked));
					}
				});
				checkEnableOxfordOnlinePronounce.setChecked(UserPrefs.getBoolPrefRaw("p39"));
				Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerOxfordOnlinePronounceMemoryUsage);
				// Each item carries the MB value written to p42; 0 stands for no limit, which
				// enforceDiskLimit treats as skip.
				ItemArrayAdapter spinAdapter = new ItemArrayAdapter(ctx, new SpinnerItem[] { new SpinnerItem(10, ctx.getString(R.string.ten_mb)), new SpinnerItem(20, ctx.getString(R.string.twenty_mb)), new SpinnerItem(50, ctx.getString(R.string.fifty_mb)), new SpinnerItem(0, ctx.getString(R.string.unlimited)) });
				spinner.setAdapter(spinAdapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onNothingSelected(AdapterView<?> arg0) {
					}

					public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
						SpinnerItem p = (SpinnerItem) parent.getItemAtPosition(position);
						UserPrefs.setPref("p42", String.valueOf(p.value));
					}
				});
				// initialize for old values
				int disk = Integer.parseInt(UserPrefs.getPref("p42"));
				// Any stored value other than 10, 20 or 50 selects the last item. setSelection can
				// also fire onItemSelected, which then writes that item's value to p42, e.g. a
				// stored 30 becomes 0.
				if (disk == 10) {
					spinner.setSelection(0);
				} else if (disk == 20) {
					spinner.setSelection(1);
				} else if (disk == 50) {
					spinner.setSelection(2);
				} else  {
					spinner.setSelection(3);
				}
			}
		});
	}

	/**
	 * Words and accents are sent as comma-joined lists, so index i of each array forms one pair.
	 * Status 410 gives APP_UPDATE_REQUIRED, 510 HTTP_OFFLINE, any other non-200 GENERAL, and a
	 * null list or any exception NET_ERROR. Each returned record is re-serialized with Gson and
	 * stored in its cache file; records that would land outside the words directory are skipped.
	 * The first write failure stops the loop with LOCAL_IO_ERROR, leaving earlier records written.
	 */
	public static ServiceError downloadBatch(String[] words, String[] accents) {
		HttpURLConnection connection = null;
		try {
			List<StringPair> parms = SyncClient.buildBaseParams();
			parms.add(new StringPair("dispatch", "get_pronuns_batch"));
			parms.add(new StringPair("words", TextUtils.join(",", words)));
			parms.add(new StringPair("accents", TextUtils.join(",", accents)));
			connection = SyncClient.openPostConnection(ServerUrls.getOxfordFacadeUrl(), parms, 5000, 20000, false);
			connection.connect();
			int code = connection.getResponseCode();
			if (code == 410) {
				return ServiceError.APP_UPDATE_REQUIRED;
			}
			else if (code == 510) {
				return ServiceError.HTTP_OFFLINE;
			}
			else if (code != HttpURLConnection.HTTP_OK) {
				return ServiceError.GENERAL;
			}
			String json = SyncClient.readStream(connection.getInputStream());
			List<SonOxfordPronounce> list = parsePronounceList(json);
			if (list == null) {
				return ServiceError.NET_ERROR;
			}
			for (SonOxfordPronounce p : list) {
				File target = cacheFile(p.getWord(), p.getAccent());
				if (!isInWordsDir(target)) {
					continue;
				}
				try {
					SyncClient.zipBytes(new Gson().toJson(p).getBytes("utf-8"), target);
				} catch (Throwable t) {
					return ServiceError.LOCAL_IO_ERROR;
				}
			}
			return ServiceError.OK;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			SyncClient.disconnectQuietly(connection);
		}
		return ServiceError.NET_ERROR;
	}

	/**
	 * The temp file is registered before any data is written, so later cleanup removes it even if
	 * decoding or writing fails. Any failure returns null.
	 */
	private static File writeAudioFile(SonOxfordPronounce pron) {
		try {
			String strAudio = pron.getAudio();
			File tempFile = FileStorage.createTempFile();
			synchronized (tempFiles) {
				tempFiles.add(tempFile);
			}
			byte fileArr[] = null;
			try {
				fileArr = Base64.decode(strAudio, Base64.DEFAULT);
			} catch (Throwable t) {
				t.printStackTrace();
				tempFile.delete();
				// A record whose audio does not decode is removed from the cache so the next
				// request refetches it instead of failing again.
				File cached = cacheFile(pron.word, pron.accent);
				boolean suc = isInWordsDir(cached) && cached.delete();
				AppLogger.logInfo("base64 decode failed. deleting failed json file? " + suc);
				throw t;
			}
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(fileArr);
				fos.flush();
			} finally {
				fos.close();
			}
			return tempFile;
		} catch (Throwable t) {
			t.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(t);
			CrashLogger.logCrash(t);
			return null;
		}
	}

	/**
	 * Reuses the single static player, created on first use for the music stream, and relies on
	 * stopPlayback having reset it before a new data source is set. prepare() is synchronous, so
	 * it runs on the calling downloader thread.
	 */
	private static void playFile(final File playFile, final String word, final String accent, final PronounceListener listener) {
		if (playFile == null || !playFile.exists()) {
			return;
		}
		if (listener != null) {
			listener.onPlayStarted(word, accent);
		}
		try {
			if (player == null) {
				OxfordPronounceAudio.player = new MediaPlayer();
				OxfordPronounceAudio.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			int userVolume = UserPrefs.getIntPref("p44");
			float volumeRatio;
			// logarithmic mapping of the 0..100 volume setting
			if (userVolume == 100) {
				volumeRatio = 1.0f;
			} else {
				volumeRatio = (float) (1 - (Math.log(100 - userVolume) / Math.log(100)));
			}
			player.setVolume(volumeRatio, volumeRatio);
			// Temp files are deleted only when playback completes or fails, since the player reads
			// the file while playing.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					OxfordPronounceAudio.clearTempFiles();
					if (listener != null) {
						listener.onPlayFinished(word, accent);
					}
				}
			});
			player.setDataSource(playFile.getAbsolutePath());
			player.prepare();
			OxfordPronounceAudio.player.start();
		} catch (Throwable t) {
			t.printStackTrace();
			if (listener != null) {
				listener.onDownloadError(word, accent, R.string.error_oxford_playback_failed);
				listener.onFailed(word, accent);
			}
			deleteTempFiles();
		}
	}

	/**
	 * Cancels the download without deleting temp files, stops playback and frees the player; the
	 * next playFile creates a new one.
	 */
	public static void release() {
		if (!(downloadThread == null)) {
			downloadThread.cancel();
			downloadThread = null;
		}
		stopPlayback();
		if (player != null) {
			try {
				player.release();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			player = null;
		}
	}
}
