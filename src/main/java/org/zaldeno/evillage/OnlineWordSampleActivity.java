/*
 * Shows server-fetched example sentences for the word passed in the launching intent under "word",
 * in a one-column RecyclerView. onCreate builds the word's search variants, then setupRecycler
 * installs an adapter holding a server header row and calls loadSamples. loadSamples either adds a
 * purchase row or starts a SampleLoader on a background thread, whose runnables change the adapter
 * on the UI thread by adding sample rows or a download row that calls loadSamples again. Each
 * bound sample has every variant of the word highlighted, and the final setText is posted through
 * the shared handler.
 */
package org.zaldeno.evillage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.video.BaseLookupActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

/**
 * Loads & displays the samples for a given word from the server
 */
public class OnlineWordSampleActivity extends BaseLookupActivity {
	/**
	 * Created in onCreate on the UI thread; HighlightThread posts its setText through it so the
	 * text is replaced after binding returns.
	 */
	private Handler handler;

	private RecyclerView recyclerView;

	/**
	 * Package-private so SampleLoader can read it for the server query; sample rows of type 2 also
	 * pass it to highlight.
	 */
	String word;
	/**
	 * Variants from AppUtils.getSearchVariants(word); HighlightThread searches for each one, so
	 * these, not word alone, decide what gets coloured.
	 */
	private List<String> words;

	/**
	 * Row kind comes from the class of each item: AnkiCard, SubTranscript or an Integer marker for
	 * header, download and purchase rows.
	 */
	class WordSampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Mixed list whose element types drive getItemViewType; the constructor replaces this
		 * initial list with the one passed in.
		 */
		protected List<Object> items = new ArrayList<Object>();

		public WordSampleAdapter(List<Object> items) {

			this.items = items;
		}

		/**
		 * RecyclerView notify calls belong on the UI thread, which is why SampleLoader reaches
		 * this through runOnUiThread.
		 */
		public void removeItem(int position) {
			items.remove(position);
			notifyItemRemoved(position);
		}

		  /**
		   * Removes at most one item, the first position whose type matches; later matches stay in
		   * the list.
		   */
		  public void removeItemsOfType(int type) {
			    int location = -1;
				synchronized (items) {
					for (int i = 0; i < items.size(); i++) {
						if (getItemViewType(i) == type) {
							location = i;
							break;
						}
					}
					if (location >= 0) {
						removeItem(location);
					}
				}
		  }

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Integers are their own type, so [R.string.anki_server_sample, a SubTranscript, 4]
			// gives types [that resource id, 2, 4]; any non-card, non-Integer item counts as 2 and
			// is cast to SubTranscript when bound.
			if (items.get(position) instanceof AnkiCard) {
				return 1;
			} else if (items.get(position) instanceof Integer) {
				return (Integer) items.get(position);
			} else {
				return 2;
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if (this.getItemViewType(position) == 1) {
				final SampleViewHolder sampleHolder = (SampleViewHolder) holder;
				AnkiCard ankiCard = (AnkiCard) items.get(position);
				// Only index 0 of AnkiCardHelper.splitSample is shown; the Persian line is hidden
				// for cards.
				sampleHolder.englishText.setTextWithSpeaker(AnkiCardHelper.splitSample(ankiCard.getSample())[0], -1, null);
				sampleHolder.englishText.disableHighlights();
				sampleHolder.englishText.setJustifyEnabled(false);
				sampleHolder.englishText.refresh(true);
				sampleHolder.englishText.setTextColor(getResources().getColor(R.color.text_color));
				sampleHolder.englishText.setVisibility(View.VISIBLE);
				sampleHolder.persianText.setVisibility(View.GONE);
				sampleHolder.englishText.setTypeface(UserPrefs.getIranSansTypeface(false));
				sampleHolder.englishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));
				// Card rows pass the card's own word, while transcript rows below pass the
				// activity's word.
				highlight(sampleHolder.englishText, ankiCard.getWord());
			} else if (this.getItemViewType(position) == 2) {
				final SampleViewHolder sampleHolder = (SampleViewHolder) holder;
				SubTranscript subTranscript = (SubTranscript) items.get(position);
				sampleHolder.englishText.setTextWithSpeaker(subTranscript.getEnCleanedUp(), -1, null);
				sampleHolder.englishText.disableHighlights();
				sampleHolder.englishText.setJustifyEnabled(false);
				sampleHolder.englishText.refresh(true);
				sampleHolder.englishText.setTextColor(getResources().getColor(R.color.text_color));
				sampleHolder.englishText.setVisibility(View.VISIBLE);
				// Persian text appears only when a decrypted translation exists and preference
				// p145 is false; otherwise the view is hidden so a recycled row drops an earlier
				// translation.
				if (subTranscript.getFaDecrypted() != null && !UserPrefs.getBoolPref("p145", false)) {
					sampleHolder.persianText.setText(subTranscript.getFaDecrypted());
					sampleHolder.persianText.setVisibility(View.VISIBLE);
				} else {
					sampleHolder.persianText.setVisibility(View.GONE);
				}
				sampleHolder.englishText.setTypeface(UserPrefs.getIranSansTypeface(false));
				sampleHolder.englishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));
				// The divider is looked up by id and may be null, so the long-press copy dialog is
				// only attached when the layout has it.
				if (sampleHolder.divider != null) {
					sampleHolder.divider.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							AppUtils.showCopyToggleDialog(OnlineWordSampleActivity.this, sampleHolder.englishText);
							// Returning false leaves the long click unconsumed.
							return false;
						}
					});
				}
				highlight(sampleHolder.englishText, word);
			} else if (this.getItemViewType(position) == R.string.anki_local_sample) {
				final HeaderViewHolder header = (HeaderViewHolder) holder;
				int titleRes = (Integer) items.get(position);
				header.faText.setText(titleRes);
				header.faText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_local_anki_grey, 0);
			} else if (this.getItemViewType(position) == R.string.anki_server_sample) {
				final HeaderViewHolder header = (HeaderViewHolder) holder;
				int titleRes = (Integer) items.get(position);
				header.faText.setText(titleRes);
				header.faText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_grey, 0);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Card and transcript rows share one layout; only binding differs.
			if (viewType == 1 || viewType == 2) {
				return new SampleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_subtranscript_for_anki_samples, viewGroup, false));
			} else if (viewType == 3) {
				return new DownloadViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_download_server_subs_for_anki_samples, viewGroup, false));
			} else if (viewType == 4) {
				return new PurchaseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_purchase_required_for_anki_samples, viewGroup, false));
			} else if (viewType == R.string.anki_local_sample || viewType == R.string.anki_server_sample) {
				return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_subtranscript_grouping_header_for_anki_samples, viewGroup, false));
			}
			// Any other view type yields null.
			return null;
		}

		/**
		 * Linear scan over every item; callers use it to keep at most one purchase row.
		 */
		public boolean hasViewType(int viewType) {
			synchronized (items) {
				for (int i = 0; i < items.size(); i++) {
					if (getItemViewType(i) == viewType) {
						return true;
					}
				}
				return false;
			}
		}

		/**
		 * Notifies the range starting at the old count, so with 2 rows and 3 new items positions 2
		 * to 4 are announced as inserted.
		 */
		public void addItems(List<Object> items) {
			int insertionPoint = getItemCount();
			this.items.addAll(items);
			if (insertionPoint >= 0) {
				notifyItemRangeInserted(insertionPoint, items.size());
			} else {
				notifyDataSetChanged();
			}
		}

		public void addItem(Object item) {
			int insertionPoint = getItemCount();
			this.items.add(item);
			if (insertionPoint >= 0) {
				notifyItemRangeInserted(insertionPoint, 1);
			} else {
				notifyDataSetChanged();
			}
		}

		private class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private final Button button;

			@Override
			public void onClick(View view) {
				InAppActivity.start2(OnlineWordSampleActivity.this, 15, null);
			}

			private PurchaseViewHolder(View view) {
				super(view);
				button = (Button) view.findViewById(R.id.btnGotoPurchase);
				button.setOnClickListener(this);
			}
		}

		private class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private final Button button;

			@Override
			public void onClick(View view) {
				loadSamples(true);
			}

			private DownloadViewHolder(View view) {
				super(view);
				button = (Button) view.findViewById(R.id.btnDownloadServerSubs);
				button.setOnClickListener(this);
			}
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {
			private final TextView faText;

			private HeaderViewHolder(View view) {
				super(view);
				faText = (TextView) view.findViewById(R.id.textFa);
			}
		}

		private class SampleViewHolder extends RecyclerView.ViewHolder {
			private final STextView englishText;
			private final TextView persianText;
			private final View divider;

			private SampleViewHolder(View view) {
				super(view);
				englishText = (STextView) view.findViewById(R.id.textEn);
				persianText = (TextView) view.findViewById(R.id.textFa);
				divider = view.findViewById(R.id.linDidiverVertical);
			}
		}

		/**
		 * Calls run() directly rather than start(), so matching runs on the calling thread during
		 * binding and only setText is deferred through the handler.
		 */
		private void highlight(STextView textView, String word) {
			SpannableStringBuilder builder = textView.getSsb();
			Thread thread = new HighlightThread(builder, textView.getMyTextTimeStamp(), textView, word);
			thread.run();
		}

		/**
		 * Highlight all the inflected variations of the word, matched case-insensitively
		 */
		private class HighlightThread extends Thread {
			private final SpannableStringBuilder spannable;
			/**
			 * Snapshot of the view's text timestamp at bind time; isStillActive compares it with
			 * the live field to detect a rebound view.
			 */
			private final long timestamp;
			private STextView textView;

			public HighlightThread(SpannableStringBuilder spannable, long timestamp, STextView textView, String word) {
				this.spannable = spannable;
				this.timestamp = timestamp;
				this.textView = textView;
			}

			@Override
			public void run() {
				try {
					// Source and each variant are lowercased so matching ignores case; spans are
					// applied to the original builder at the same offsets.
					String source = spannable.toString().toLowerCase();
					// Check all variation of the word
					for (String checkFor : words) {
						if (!isStillActive()) {
							return;
						}
						int colorStart = 0;
						// Finds every occurrence of the variant, starting each search where the
						// previous one left off.
						while ((colorStart = source.indexOf(checkFor.toLowerCase(), colorStart)) >= 0) {
							int colorEnd = colorStart + checkFor.length();

							try {
								AppUtils.applyColorSpan(spannable, getResources().getColor(R.color.colored), colorStart, colorEnd, true);
								AppUtils.applyBoldSpan(spannable, colorStart, colorEnd);
								AppUtils.applyRelativeSize(spannable, colorStart, colorEnd, 1.01f);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							// Search resumes one past the match end; for "run" in "run run"
							// matches are at 0 and, searching from 4, at 4.
							colorStart = colorEnd + 1;
						}
					}
					if (isStillActive()) {
						// Checked again inside the posted runnable because the activity may finish
						// or the row be rebound before the handler runs it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isStillActive()) {
									textView.setText(spannable, TextView.BufferType.SPANNABLE);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.logInfo("failed highlighter " + e);
				}
			}

			// Don't change the index colors when activity is finished OR the view is recycled
			private boolean isStillActive() {
				// False once the activity is finishing or the view's textTimeStamp no longer
				// equals the captured value.
				return !isFinishing() && timestamp == textView.textTimeStamp;
			}
		}

	}



	@Override
	public void closeActivity() {
		// Background is made transparent before finishing, and the exit uses a slide-down
		// animation with no enter animation.
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.transparent));
		finish();
		this.overridePendingTransition(0, R.anim.slide_out_down);  // down
	}

	@Override
	protected void setupContent() {
	}

	/**
	 * Back presses are ignored; leaving goes through closeActivity.
	 */
	@Override
	public void onBackPressed() {
		// Do Nothing
	}

	@Override
	protected boolean isSubViewOpen() {
		return false;
	}

	@Override
	protected void onWordShown() {

	}

	/**
	 * Returns the current adapter; it is null until setupRecycler() installs one.
	 */
	final WordSampleAdapter getSampleAdapter() {
		// Null until setupRecycler installs an adapter.
		return (WordSampleAdapter) recyclerView.getAdapter();
	}

	@Override
	protected void resumePlayback() {

	}

	@Override
	protected boolean isPlaying() {
		return false;
	}

	private void setupRecycler() {
		// Nothing is installed or loaded once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		// A GridLayoutManager with span count 1 lays rows out as a single column.
		this.recyclerView.setLayoutManager(new GridLayoutManager(this, 1));  // "2" for two column
		recyclerView.setAdapter(new WordSampleAdapter(new ArrayList<Object>()));
		// The server header is added first so loaded samples appear under it.
		getSampleAdapter().addItem(R.string.anki_server_sample);
		loadSamples(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 15 is the number the purchase row passes to InAppActivity.start2, so returning from
		// purchase re-runs loadSamples, which removes the purchase row once access is granted.
		if (requestCode == 15) {
			loadSamples(false);
		}
	}

	/**
	 * Remove the "purchase row" if allowed and load the samples from online
	 */
	private void loadSamples(boolean retryOrSwitch) {
		// Without premium access, show the purchase row instead of loading
		if  (!PremiumSkus.hasPremium() && UserPrefs.getSplitPrefPair() == null) {
			// Adds the purchase row only if none exists, so repeated calls without access keep a
			// single one.
			if (!getSampleAdapter().hasViewType(4)) {
				getSampleAdapter().addItem(4);
			}
			return;
		} else if (getSampleAdapter().hasViewType(4)) {
			getSampleAdapter().removeItemsOfType(4);
		}

		// Network loading runs off the UI thread; SampleLoader posts its adapter changes back
		// through runOnUiThread.
		new Thread(new SampleLoader(this, retryOrSwitch)).start();
	}

	@Override
	public void onPanelReady() {
	}

	@Override
	public void onDismiss2() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.setAutoOrientation(this);
		handler = new Handler();
		// getExtras() returns null when the intent has no extras, so starting this activity
		// without a "word" extra fails here.
		word = getIntent().getExtras().getString("word");
		words = AppUtils.getSearchVariants(word);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.anki_word_sample_activity);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// Runs after recyclerView is found and after word and words are set, since loading and
		// highlighting read them.
		setupRecycler();
		initViews();
	}
}
