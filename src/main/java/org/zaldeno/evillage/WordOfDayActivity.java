/*
 * Shows one word of the day with its sample sentences, plus a drawer for switching among all
 * stored words. onCreate reads the word from the intent, starts a background thread that loads
 * every word and then builds the drawer on the UI thread, and calls showCurrentWord(). That method
 * starts a WordLoaderThread, which fetches the word's sub-transcripts and hands them through the
 * subTranscripts field to refresh(), where they are bound to the RecyclerView. Choosing a word in
 * the drawer replaces currentWord and repeats showCurrentWord(). A loader that has been replaced
 * is flagged cancelled, so its late result is dropped.
 */
package org.zaldeno.evillage;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.catalog.WordOfDayDal;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.WordOfDay;
import org.zaldeno.utils.AppUtils;
import app.drawer.DrawerMenuController;
import app.drawer.MenuItem2;

public class WordOfDayActivity extends AppBaseActivity {

	private WordOfDay currentWord;
	private TextView titleView;
	private RecyclerView recyclerView;

	/**
	 * Resets the screen for currentWord. It is called on creation, on configuration changes, on
	 * drawer selection and from the retry prompt, so it clears the list first to keep the samples
	 * of the previous word from showing.
	 */
	public void showCurrentWord() {
		NotificationUtils.hideRetry(this);

		((TextView) findViewById(R.id.textWord)).setText(currentWord.getWord());


		recyclerView.setAdapter(null);
		// This only sets a flag: the old thread finishes its fetch but then discards the result.
		if (loaderThread != null) {
			loaderThread.cancelled = true;
		}
		loaderThread = new WordLoaderThread();
		loaderThread.start();

		SyncClient.reportStat(this, null, null, currentWord, null, null, null, null);
	}

	DrawerMenuController menu;

	@Override
	public void onBackPressed() {
		// the drawer menu is created only after the words have been loaded
		if (menu != null && menu.closeDrawer()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showCurrentWord();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.prepareActivity(this);
		// Read before super.onCreate; showCurrentWord() needs this to be non-null, while words
		// stays null until the background load finishes.
		currentWord = (WordOfDay) getIntent().getSerializableExtra("wordOfDay");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.word_of_day_activity);

		titleView = (TextView) findViewById(R.id.textTitle);
		titleView.setText(R.string.word_of_day);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		loadWords();

		showCurrentWord();
	}

	private List<WordOfDay> words;
	private int selectedIndex;

	private void loadWords() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The range from 0 to Long.MAX_VALUE loads every stored word, off the UI thread.
				words = WordOfDayDal.loadWordsOfDay(0L, Long.MAX_VALUE);

				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.btnOpenMenu).setVisibility(View.VISIBLE);

							// The menu is created only here, which is why onBackPressed checks it
							// for null.
							menu = new DrawerMenuController(WordOfDayActivity.this, new DrawerMenuController.Callbacks() {

								@Override
								public List<MenuItem2> getChapters() {
									List<MenuItem2> list = new ArrayList<>();
									int i = 0;
									for (WordOfDay p : words) {
										MenuItem2 item = new MenuItem2(i, p.getWord(), -1, null, false);
										list.add(item);
										// Words are matched by id; if none matches, selectedIndex
										// keeps its previous value, which starts at 0.
										if (currentWord.getId().equals(p.getId())) {
											selectedIndex = i;
										}
										i++;
									}
									menu.setSelectedIndex(selectedIndex);
									return list;
								}

								@Override
								public void onChapterSelected(MenuItem2 item) {
									// Selecting the word already shown does nothing, so no reload
									// is started.
									if (selectedIndex != item.index) {
										selectedIndex = item.index;
										menu.setSelectedIndex(selectedIndex);
										currentWord = words.get(selectedIndex);
										// The chosen word is written back to the intent, so a
										// later read of the intent in onCreate shows it rather
										// than the word first passed in.
										getIntent().putExtra("wordOfDay", currentWord);

										showCurrentWord();
									}
								}

								@Override
								public boolean isChapterListMode() {
									return true;
								}
							});

							menu.setup(R.id.drawer, R.id.listDrawer, R.id.btnOpenMenu, null);

						}
					});
				}
			}

		}).start();

	}

	private WordLoaderThread loaderThread;

	class WordLoaderThread extends Thread {

		public volatile boolean cancelled = false;

		/**
		 * The word is captured when the thread is created, so a later change of currentWord cannot
		 * change what this loader fetches or records.
		 */
		private final WordOfDay word = currentWord;

		@Override
		public void run() {
			setProgressVisible(true);

			// A null result means the fetch failed and leads to the retry prompt below; an empty
			// list still counts as a result.
			final List<SubTranscript> transcripts = SyncClient.getSubTranscripts(null, word, null, false, false);

			// Checked after the blocking fetch, since the word may have been replaced or the
			// activity closed meanwhile.
			if (cancelled || isFinishing()) {
				return;
			}

			if (transcripts != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked again on the UI thread, because cancellation can happen between
						// posting this runnable and running it.
						if (cancelled) {
							return;
						}
						subTranscripts = transcripts;
						setProgressVisible(false);
						refresh();
					}
				});

				// The reading session is recorded from this background thread as soon as the
				// result is posted, not after the list is shown.
				HistoryRepo.startSession(word.getId(), word.getClass().getSimpleName(), History.WHAT.READING, 0, 0, null);
			} else {
				setProgressVisible(false);
				NotificationUtils.showRetry(WordOfDayActivity.this, new Runnable() {

					@Override
					public void run() {
						// The retry loads currentWord at the time of the retry, which may differ
						// from the word that failed.
						showCurrentWord();
					}
				});
			}

		}

	}

	private List<SubTranscript> subTranscripts;

	/**
	 * Lists the current word's samples once loaded, each English line with its Persian below.
	 */
	private void refresh() {
		if (subTranscripts == null) {
			return;
		}
		// Kept in a local variable so the adapter keeps this list even if the field is later
		// replaced by another load.
		final List<SubTranscript> subs = subTranscripts;
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public int getItemCount() {
				return subs.size();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_for_anki_samples, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				SubTranscript sub = subs.get(position);
				STextView englishText = (STextView) holder.itemView.findViewById(R.id.textEn);
				englishText.setTextWithSpeaker(sub.getEnCleanedUp(), -1, null);
				englishText.setJustifyEnabled(false);
				englishText.refresh(true);
				TextView persianText = (TextView) holder.itemView.findViewById(R.id.textFa);
				persianText.setText(sub.getFaDecrypted());
				// Rows whose Persian text is null hide that view instead of showing it blank.
				persianText.setVisibility(sub.getFaDecrypted() != null ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds the list on resume; before the first load finishes, refresh() does nothing.
		refresh();
	}

	@Override
	protected void setProgressVisible(final boolean visible) {
		// Posted to the UI thread so the loader thread can call this directly.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

}
