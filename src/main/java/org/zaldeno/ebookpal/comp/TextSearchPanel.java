/*
 * Drives an in-book text search panel: startSearch stores the transcript list and starting
 * position and fades the panel in, then the Go button or the keyboard's search action runs
 * performSearch, which normalizes the query and starts a SearchThread. The thread scans every
 * sub-transcript of each transcript off the UI thread and collects pairs whose lowercased
 * cleaned-up English text contains the query. It then moves to the first hit at or after the
 * starting position on the UI thread. Prev and next step through the hits, reporting each to the
 * SearchListener with the query to highlight, and hide cancels the thread and closes the panel.
 */
package org.zaldeno.ebookpal.comp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.TranscriptPair;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class TextSearchPanel implements View.OnClickListener
{

	/**
	 * Position the search began from; it picks the first hit shown and is where the back button
	 * returns.
	 */
	private Transcript startTranscript;
	private List<Transcript> transcripts;
	/**
	 * Static, so one timestamp is shared by every panel instance. It is set when a fade-out starts
	 * and reset to -1 when it ends or on an unanimated hide, and hide uses it to ignore requests
	 * within 100 ms of a fade-out start.
	 */
	private static long lastAnimationTime = -1;
	private SubTranscript startSubTranscript;

	public interface SearchListener
	{
		void onResultSelected(Transcript t, SubTranscript st, String highlightWord);

		void onNoResults();

		void onClosed();
	}

	private final View rootView;
	private final View clearButton;
	private final EditText filterEdit;
	private final TextView progressText;
	private final TextView chapterText;
	private final View goButton;
	private final View prevButton;
	private final View nextButton;
	private final View backButton;
	// Animation
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	public void startSearch(List<Transcript> transcripts, Transcript t, SubTranscript st,
			SearchListener listener)
	{
		// Cancelling only sets a flag, so an older scan may still finish, but it then skips
		// posting its results.
		if (searchThread != null)
			searchThread.cancel();
		resetResults();
		this.transcripts = transcripts;
		this.startTranscript = t;
		this.startSubTranscript = st;
		this.listener = listener;
		// Showing is posted to the view's message queue, then the filter is focused with the
		// cursor at the end so a previous query can be edited. No search starts here; it waits for
		// Go or the keyboard search action.
		if (!isVisible())
		{
			rootView.post(new Runnable()
			{

				@Override
				public void run()
				{
					rootView.setVisibility(View.VISIBLE);
					rootView.startAnimation(getFadeInAnimation());
					AppUtils.focusEditTextWithTouch(filterEdit);
					AppUtils.moveCursorToEnd(filterEdit);
				}
			});
		}
	}

	private TextSearchPanel(Activity a, View v)
	{
		activity = a;
		fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(),
				R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(v.getContext(),
				R.anim.fade_out);
		// The listener reads rootView only when the animation ends, by which time the constructor
		// has assigned that final field below.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				lastAnimationTime = System.currentTimeMillis();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				lastAnimationTime = -1;
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						rootView.setVisibility(View.GONE);
					}
				}, 1);

				try
				{
					rootView.setVisibility(View.GONE);
				} catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		});

		rootView = v;
		clearButton = rootView.findViewById(R.id.btnClearFilter);
		filterEdit = (EditText) rootView.findViewById(R.id.editFilter);
		progressText = (TextView) rootView
				.findViewById(R.id.textSearchTextCurrentProgress);
		chapterText = (TextView) rootView
				.findViewById(R.id.textCurrentSearchChapter);
		goButton = rootView.findViewById(R.id.btnGo);
		prevButton = rootView.findViewById(R.id.btnPrevSearchResult);
		nextButton = rootView.findViewById(R.id.btnNextSearchResult);
		backButton = rootView
				.findViewById(R.id.btnGetBackToWhereSearchStarted);
		progressView = rootView.findViewById(R.id.progressTextSearch);
		navLayout = rootView.findViewById(R.id.linNavigateTextSearch);

		filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event)
			{
				// Only the search action is consumed; returning false leaves other editor actions
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch();
					return true;
				} else
				{
					return false;
				}
			}
		});
		// Prev and next buttons get their listeners later, in SearchThread.showResults.
		clearButton.setOnClickListener(this);
		goButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private SearchThread searchThread;
	private View progressView;
	private View navLayout;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnClearFilter:
			AppUtils.hideKeyboard(activity, filterEdit);
			hide(true);
			break;
		case R.id.btnGetBackToWhereSearchStarted:
			// Confirmation is asked only the first time
			if (UserPrefs.getBoolPrefRaw("p45"))
			{
				UserPrefs.setPref("p45", "false");
				DialogHelper.showConfirmDialog(
						activity,
						null,
						activity.getString(R.string.are_you_getting_back_to_where_text_seacrh_started),
						activity.getString(R.string.ok),
						activity.getString(R.string.cancel),
						new DialogInterface.OnDismissListener()
						{

							@Override
							public void onDismiss(DialogInterface dialog)
							{
								if (listener != null)
								{
									// A null highlight word is passed because this returns to the
									// start position rather than to a hit.
									listener.onResultSelected(startTranscript, startSubTranscript, null);
								}
							}
						}, null);

			} else
			{
				if (listener != null)
				{
					listener.onResultSelected(startTranscript, startSubTranscript, null);
				}
			}
			break;
		case R.id.btnGo:
			performSearch();
			break;
		}
	}

	private Animation getFadeInAnimation()
	{
		return fadeInAnimation;
	}

	private Animation getFadeOutAnimation()
	{
		return fadeOutAnimation;
	}

	public static TextSearchPanel create(Activity activity, View view)
	{
		return new TextSearchPanel(activity, view);
	}

	private void performSearch()
	{
		if (searchThread != null)
			searchThread.cancel();

		resetResults();
		// Trimming and lowercasing let the query match the lowercased sub-transcript text. For
		// example " Ab " becomes "ab", length 2, and is accepted, while " a " becomes "a" and is
		// rejected below.
		String txt = filterEdit.getText().toString().trim().toLowerCase();

		if (txt.length() < 2)
		{
			Toast.makeText(activity, R.string.text_too_short, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Blocked words are replaced by a query that matches nothing
		if (txt.equalsIgnoreCase("kiss"))
		{
			txt = "$x00$-";
		}

		if (txt.equalsIgnoreCase("sex"))
		{
			txt = "$x00$-";
		}

		if (txt.equalsIgnoreCase("boyfriend")
				|| txt.equalsIgnoreCase("girlfriend"))
		{
			txt = "$x00$-";
		}

		if (txt.equalsIgnoreCase("make love"))
		{
			txt = "$x00$-";
		}

		AppUtils.hideKeyboard(filterEdit.getContext(), filterEdit);
		searchThread = new SearchThread(txt);
		searchThread.start();
	}

	private void resetResults()
	{
		progressText.setText("");
		chapterText.setText("");
		// INVISIBLE rather than GONE keeps the navigation row's space in the layout while results
		// are pending.
		navLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs one scan. Results and currentIndex are filled by the scan, then read and moved on the
	 * UI thread after it posts showResults.
	 */
	class SearchThread extends Thread
	{

		private List<TranscriptPair> results = new ArrayList<TranscriptPair>();
		/**
		 * Captured at construction, so hide clearing the panel's list does not affect a scan
		 * already running.
		 */
		private final List<Transcript> transcripts = TextSearchPanel.this.transcripts;
		private int currentIndex = 0;
		private boolean cancelled;
		private String query;

		public SearchThread(String query)
		{
			this.query = query;
		}

		public void showResults()
		{
			navLayout.setVisibility(View.VISIBLE);
			// Resetting to 0 makes the relative step below equal to the absolute start index.
			currentIndex = 0;
			moveToResult(findStartIndex(results, startTranscript, startSubTranscript));
			// Listeners are reinstalled on every showResults, so the buttons drive the most recent
			// thread's results.
			nextButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					moveToResult(1);
				}
			});

			prevButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					moveToResult(-1);
				}
			});
		}

		@Override
		public void run()
		{
			runOnUi(new Runnable()
			{

				@Override
				public void run()
				{
					setProgressVisible(true);
				}
			});
			// The cancelled flag is not checked inside this loop; a cancelled scan still visits
			// every transcript and only skips posting at the end.
			for (Transcript t : transcripts)
			{
				// A null list from SyncClient is skipped and contributes no results.
				List<SubTranscript> l = SyncClient.getSubTranscripts(t, null,
						null, false, true);
				if (l != null)
				{
					for (SubTranscript st : l)
					{
						if (st.getEnCleanedUp().toLowerCase()
								.contains(query))
						{
							TranscriptPair p = new TranscriptPair(t, st);
							results.add(p);
						}
					}
				}
			}
			System.gc();
			// Results reach the UI thread only if this scan was not cancelled and the activity is
			// not finishing.
			if (!cancelled && isActivityAlive())
			{
				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						setProgressVisible(false);
						showResults();
					}
				});
			}
		}

		// Index of the first result at or after the position where the search started
		private int findStartIndex(List<TranscriptPair> l, Transcript tr,
				SubTranscript subTranscript)
		{
			// Hits in earlier transcripts are skipped. Within the start transcript, hits with a
			// lower sub-transcript order are skipped unless the hit's order is null. Example: hits
			// in transcripts ordered 1, 2, 2, 3 with sub orders -, 3, 7, - and a start at
			// transcript 2, sub 5: indexes 0 and 1 are skipped and 2 is returned. If no hit
			// qualifies, the fallback is 0.
			int index = -1;
			for (TranscriptPair pair : l)
			{
				index++;
				if (pair.getTranscript().getOrderIndex() < tr.getOrderIndex())
					continue;
				if (subTranscript != null
						&& !(pair.getTranscript().getOrderIndex() > tr.getOrderIndex()))
				{
					if (pair.getSubTranscript().getOrderIndex() != null
							&& pair.getSubTranscript().getOrderIndex() < subTranscript
									.getOrderIndex())
						continue;
				}
				return index;
			}
			return 0;
		}

		private void moveToResult(int i)
		{
			if (cancelled)
				return;
			// Reached from showResults when the scan found nothing, and again on any later prev or
			// next press.
			if (results.size() == 0)
			{
				progressText.setText("No result");
				listener.onNoResults();
				return;
			}
			// Steps past either end are ignored rather than wrapping; with 3 hits at index 2, next
			// gives 3 > 2 and nothing changes.
			if (currentIndex + i > results.size() - 1)
				return;
			if (currentIndex + i >= 0)
			{
				currentIndex += i;
				TranscriptPair p = results.get(currentIndex);

				if (listener != null)
				{
					listener.onResultSelected(p.getTranscript(),
							p.getSubTranscript(), query);
				}
				// Progress is shown one-based, e.g. "3/5" for index 2 of five hits.
				progressText.setText((currentIndex + 1) + "/" + results.size());
				chapterText.setText(AppUtils.getTranscriptDisplayTitle(p
						.getTranscript()));
			}
		}

		public void cancel()
		{
			cancelled = true;
		}
	}

	private boolean isActivityAlive()
	{
		return activity != null && !activity.isFinishing();
	}

	protected void setProgressVisible(boolean b)
	{
		progressView.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	Activity activity;
	SearchListener listener;

	/**
	 * Still true during a fade-out, since the view only becomes GONE when the animation ends.
	 */
	public boolean isVisible()
	{
		return rootView.getVisibility() == View.VISIBLE;
	}

	public boolean hide(boolean animated)
	{
		// Any running scan is cancelled and dropped even when the panel is already hidden.
		if (searchThread != null)
		{
			searchThread.cancel();
			searchThread = null;
		}
		// Ignore repeated hide requests while the fade-out is running
		if (isVisible() && AppUtils.millisSince(lastAnimationTime) > 100)
		{
			if (animated)
			{
				lastAnimationTime = System.currentTimeMillis();
				rootView.startAnimation(getFadeOutAnimation());
			} else
			{
				lastAnimationTime = -1;
				rootView.setVisibility(View.GONE);
			}
			// The listener hears of closing at once, before an animated fade-out finishes. The
			// method returns true only when this call started hiding.
			if (listener != null)
				listener.onClosed();
			transcripts = null;
			return true;
		}
		return false;
	}

	/**
	 * The runnable is dropped when the activity is missing or finishing.
	 */
	private void runOnUi(Runnable r)
	{
		if (isActivityAlive())
			activity.runOnUiThread(r);
	}
}
