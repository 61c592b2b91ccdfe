/*
 * Builds Android view trees that show a dictionary entry. An entry can include a word row with
 * save and card buttons, pronunciation, irregular-verb forms, an optional hint, and meanings
 * grouped by word type. buildWordView decrypts the stored meaning when no decoded entry is
 * supplied, then sends words flagged isEn2Fa to buildFarsiView. That method joins the top-level
 * meanings into one right-aligned text. Other words get a numbered tree built by the recursive
 * addSubMeanings. A static pronunciation cache is shared by all instances, while each instance
 * keeps its own US and UK TTS services for the pronunciation rows. A separate method fills a
 * translation layout and handles retry.
 */
package org.zaldeno.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.XExample;
import model.XMeanCollection;
import model.XWordType;
import model.XXBusinessWord;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.ebookpal.comp.PanelCallback;
import org.zaldeno.ebookpal.comp.TextViewEn;
import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.comp.TranslationPanelManager;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.catalog.VerbLookup;
import org.zaldeno.ebookpal.dal.model.IregularVerb;
import org.zaldeno.ebookpal.dal.model.Pronounce;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.service.TtsService;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.oxford.PronounceView;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.util.ModernLookupListener;

public class WordViewBuilder {

	/**
	 * Display density, read once when the class loads. Paddings multiply dp values by it and cast
	 * to int, so 4 dp at density 1.5 gives (int) 6.0 = 6 px.
	 */
	private static final float density = App.me.getResources()
			.getDisplayMetrics().density;
	/**
	 * Subtracted from the user's adjusted text size for the word, part-of-speech and meaning
	 * texts. At an adjusted size of 18 they are drawn at 16.
	 */
	private static int textSizeDelta = 2;

	/**
	 * Only reachable through create. Each instance requests one TTS service for "uk" and one for
	 * "us" and keeps them in final fields.
	 */
	private WordViewBuilder(Context mContext) {
		super();
		ukTts = TtsService.getInstance(mContext, "uk");
		usTts = TtsService.getInstance(mContext, "us");
	}
	public static int getColoredColor(Context context) {
		return context.getResources().getColor(R.color.colored);
	}
	
	/**
	 * Returns the same color resource as getColoredColor.
	 */
	public static int getAccentColor(Context context) {
		return context.getResources().getColor(R.color.colored);
	}
	public static int getSecondaryTextColor(Context context) {
		return context.getResources().getColor(R.color.text_color);
	}
	
	
	/**
	 * Each call makes a new instance, so the TTS services are requested again.
	 */
	public static WordViewBuilder create(final Context mContext) {
		return new WordViewBuilder(mContext);
	}
	
	
	private final TtsService ukTts;
	private final TtsService usTts;

	/**
	 * Appends one horizontal row: a 6 dp colored strip, the word, the save button and the card
	 * button, left to right in the order of the addView calls below.
	 */
	private void addWordRow(Context mContext, final String word, final LinearLayout layout) {
		LinearLayout wordLayout = new LinearLayout(layout.getContext());
		wordLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		wordLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// add a left VIEW
		LinearLayout viewLeft = new LinearLayout(layout.getContext());
		LayoutParams vParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The width is overridden to 6 dp and the height to MATCH_PARENT, so the strip stretches
		// to the row's height whatever the word's text size.
		vParams.width = AppUtils.dpToPx(6);
		vParams.height = LayoutParams.MATCH_PARENT;
		
		if(UserPrefs.isNightModeActive())
			viewLeft.setBackgroundColor(Color.parseColor("#f0f0f0"));
		else
			viewLeft.setBackgroundColor(layout.getContext().getResources().getColor(R.color.colored));

		TextView tvWord = new TextViewEn(layout.getContext());
		tvWord.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tvWord.setText(word);
		tvWord.setTextSize(UserPrefs.getAdjustedTextSize(false) - textSizeDelta);
		tvWord.setPadding((int) (4 * density), (int) (7 * density), (int) (5 * density),
				(int) (7 * density));
		if(UserPrefs.isNightModeActive())
			tvWord.setTextColor(getPrimaryTextColor(mContext));
		else
			tvWord.setTextColor(layout.getContext().getResources().getColor(R.color.bg_menu));
		tvWord.setMaxLines(1);

		tvWord.setTypeface(UserPrefs.getCurrentTypeface(false));
				
		final LinearLayout.LayoutParams tvWordParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the word take all width the buttons leave, which pushes both buttons to
		// the right edge.
		tvWordParams.weight = 1;
		
		tvWord.setMinHeight(AppUtils.dpToPx(38));

		/*Leitner button*/
		ImageButton btnSendToLeitner = new ImageButton(layout.getContext());
		btnSendToLeitner.setBackgroundResource(R.drawable.selector_light_unbounded);

		if(UserPrefs.isNightModeActive())
			btnSendToLeitner.setImageResource(R.drawable.ic_send_leitner_white);
		else
			btnSendToLeitner.setImageResource(R.drawable.ic_send_leitner_grey);


		btnSendToLeitner.setPadding(
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2));
		LayoutParams btnLeitnerParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLeitnerParams.setMargins(AppUtils.dpToPx(5),
				AppUtils.dpToPx(2),AppUtils.dpToPx(2),AppUtils.dpToPx(2));

		// The card button opens the add-card dialog through WordSaveClickListener. The word and
		// layout are captured now; the paragraph and series are read later, at click time.
		btnSendToLeitner.setOnClickListener(new WordSaveClickListener(this, layout, word));

		final ImageButton btnSaveWord = new ImageButton(layout.getContext());
		btnSaveWord.setBackgroundResource(R.drawable.selector_light_unbounded);

		if(UserPrefs.isNightModeActive())
			btnSaveWord.setImageResource(R.drawable.ic_save_white);
		else
			btnSaveWord.setImageResource(R.drawable.ic_save_grey);

		btnSaveWord.setPadding(
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2),
				AppUtils.dpToPx(2));
		LayoutParams btnSaveParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnSaveParams.setMargins(AppUtils.dpToPx(2),
				AppUtils.dpToPx(2),AppUtils.dpToPx(2),AppUtils.dpToPx(2));
		// The save button stores the word, with its selected paragraph, in the word list of the
		// transcript currently held by App.TranscriptHolder.
		btnSaveWord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	
				final Transcript trns = App.TranscriptHolder.transcript;
				// With no open transcript, the click does nothing: no toast, and the button stays
				// visible.
				if(trns ==null){
					return;
				}
				TranscriptWordCatalog.AddWordResult result = TranscriptWordCatalog.
						addWord(trns, word, ParagraphFinder.getInstance().getSelectedParagraph(word), true);
				
				// The button is hidden whatever the result, ERROR included, so each rendered row
				// allows only one save.
				AppUtils.setVisibilityAnimated(btnSaveWord, View.GONE, true);
				// Each known result shows its own short toast; any other value shows nothing.
				if(result == TranscriptWordCatalog.AddWordResult.ADDED)
					Toast.makeText(layout.getContext(), R.string.added,
							Toast.LENGTH_SHORT).show();
				else if(result == TranscriptWordCatalog.AddWordResult.ALREADY_ADDED)
					Toast.makeText(layout.getContext(), R.string.already_added,
							Toast.LENGTH_SHORT).show();
				else if(result == TranscriptWordCatalog.AddWordResult.SAMPLE_UPDATED)
					Toast.makeText(layout.getContext(), R.string.sample_updated,
							Toast.LENGTH_SHORT).show();
				else if(result == TranscriptWordCatalog.AddWordResult.ERROR)
					Toast.makeText(layout.getContext(), R.string.error,
							Toast.LENGTH_SHORT).show();

				// The panel listener is told to dismiss after a save, if one is registered.
				PanelCallback listener = TranslationPanelManager.listener;
				if (listener != null)
					listener.onDismiss2();
			}
		});

		wordLayout.addView(viewLeft, vParams);

		wordLayout.addView(tvWord, tvWordParams);
		wordLayout.addView(btnSaveWord, btnSaveParams);
		wordLayout.addView(btnSendToLeitner, btnLeitnerParams);
		// Top padding of 4 dp separates this row from whatever is above it in the parent.
		wordLayout.setPadding(0, (int)(4*density), 0, 0);
		layout.addView(wordLayout, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Pronunciations keyed by the lower-cased, trimmed word and shared by all instances. Eviction
	 * is all at once: the put that makes the size 21 is followed by a clear that empties the whole
	 * map.
	 */
	static Map<String, Pronounce> pronounceCache  = new LinkedHashMap<String, Pronounce>();

	/**
	 * Synchronized on the instance. Uses businessWord when it is given; otherwise decodes one from
	 * the word's encrypted meaning bytes. Any Throwable, including out-of-memory, leads to a GC
	 * request, a log entry and an empty LinearLayout, so callers always receive a view.
	 */
	public synchronized LinearLayout buildWordView(final Context mContext, final Word word,
			final XXBusinessWord businessWord, boolean showPronounce, final boolean drawWordView) {
		
		try
		{
			XXBusinessWord localBusinessWord = businessWord;
			if (localBusinessWord == null) {
				byte[] wordVal = word.getMean();
				byte[] dw = PbeAesCipher.decrypt(wordVal);
				// A null decrypt result only increments the app-wide counter; construction goes on
				// with the null bytes, and any exception that follows lands in the catch below.
				if (dw == null) {
					App.decryptFailedCounter++;
				}
				localBusinessWord = new XXBusinessWord(dw);
			}

	        
			final Map<XWordType, XMeanCollection> means = localBusinessWord
					.getMeanings();
			
			//prepare the final layout including all types of means and their meanings
			final LinearLayout subLayout = new LinearLayout(mContext);
			subLayout.setOrientation(LinearLayout.VERTICAL);
			subLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			subLayout.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			
			// Words flagged isEn2Fa take the right-aligned joined-text path, and the rest of this
			// method is skipped for them.
			if(word.isEn2Fa()){
				return buildFarsiView(showPronounce, drawWordView,
						word.getWord(), subLayout, mContext, means);
			}
	
			if(drawWordView)
				addWordRow(mContext, word.getWord(), subLayout);
			
			if (showPronounce) {
				addPronounceView(mContext, word.getWord(), subLayout, false);
				addIrregularVerbRow(mContext, word.getWord(), subLayout);
				// The double-touch hint appears only here, in the left-aligned path;
				// buildFarsiView never adds it.
				addDoubleTouchHint(mContext, subLayout);
				
			}
			
			
			// The keys are copied to an array and sorted by their text, so groups such as "noun"
			// before "verb" appear in a fixed order whatever the map's iteration order. A
			// comparator failure counts as equal, and a failed sort leaves the array in whatever
			// order it reached.
			XWordType[] meansKeySet = means.keySet().toArray(new XWordType[0]);
			try {
				Arrays.sort(meansKeySet, new Comparator<XWordType>() {
	
					@Override
					public int compare(XWordType lhs, XWordType rhs) {
						String left = lhs.getValue();
						String right = rhs.getValue();
						try {
							return left.compareTo(right);
						} catch (Throwable throwable) {
							throwable.printStackTrace();
						}
						return 0;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (final XWordType type : meansKeySet) {
				// A type whose value is "none", in any case, gets no heading, but its meanings are
				// still added below.
				if (!type.getValue().equalsIgnoreCase("none")) {
					TextViewEn tvSpeech = new TextViewEn(subLayout.getContext());
					tvSpeech.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tvSpeech.setText(type.getValue());
					tvSpeech.setTextSize(UserPrefs.getAdjustedTextSize(false)-textSizeDelta);
					tvSpeech.setTextColor(getAccentColor(mContext));
					tvSpeech.setTypeface(UserPrefs.getCurrentTypeface(false));
					tvSpeech.setOnTouchListener(new ModernLookupListener());
					subLayout.addView(tvSpeech, new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
	
				// Top-level numbering starts at 1. The map is indexed with its own keys, so each
				// lookup finds an entry.
				addSubMeanings(mContext, subLayout, means.get(type).getSubMeans(), 1);
			}
			
			return subLayout;
		}catch (Throwable t){
			System.gc();
			AppLogger.log("failed rendering", t);
			return new LinearLayout(mContext);
		}
	}
	
	
	/**
	 * Needs the raw preference flag to be true as well as the three-day wait, which is 3 ×
	 * 86,400,000 = 259,200,000 ms.
	 */
	private void addDoubleTouchHint(Context mContext, LinearLayout subLayout) {
		
		if(!UserPrefs.getBoolPrefRaw("HINT_DOUBLE_TOUCH_OXFORD_FOR_TOAST2"))
			return;
		// only shown from three days after the first launch
		if(AppUtils.millisSinceFirstLaunch() < 3 * DateUtils.DAY_IN_MILLIS){
			return;
		}
		
		
		TextViewEn tvHint = new TextViewEn(subLayout.getContext());
		tvHint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tvHint.setText(R.string.hint_doubletouch_oxford_toast);
		tvHint.setTextSize(UserPrefs.getSmallTextSize(true));
		tvHint.setPadding((int) (4 * density), (int) (6 * density), (int) (6 * density),
				(int) (6 * density));
		tvHint.setTextColor(getPrimaryTextColor(mContext));
		tvHint.setMaxLines(3);

		// Unlike the other rows, this one uses the getIranSansTypeface font rather than the
		// current typeface.
		tvHint.setTypeface(UserPrefs.getIranSansTypeface(false));
		
		subLayout.addView(tvHint, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public static int getThirdTextColor(Context context) {
		return context.getResources().getColor(R.color.text_color_third);
	}
	
	/**
	 * Looks in the static cache before querying DicServiceFacade. From HONEYCOMB on, PronounceView
	 * draws the pronunciation with both TTS services; older versions get two text rows, US then
	 * UK.
	 */
	public void addPronounceView(final Context mContext, final String word, final LinearLayout subLayout,
			final boolean rtl) {
		
		Pronounce pron = pronounceCache.get(word.toLowerCase().trim());
		if(pron == null){
			pron = DicServiceFacade.getInstance().findPronounce(word);
			pronounceCache.put(word.toLowerCase().trim(), pron);
			// The size is checked after the put, so the clear can remove the entry that was just
			// added.
			if (pronounceCache.size() > 20)
				pronounceCache.clear();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PronounceView.addPronounceView(word, subLayout, pron, usTts, ukTts);
		} else {
			addPronounceRow(mContext, word, subLayout, (pron !=null ? pron.getUs() : null),true);
			addPronounceRow(mContext, word, subLayout, (pron !=null ? pron.getUk() : null),false);
			
		}
	}

	/**
	 * Adds a row only when VerbLookup knows the word as a present form. The row shows the verb's
	 * toString on at most two lines.
	 */
	private void addIrregularVerbRow(Context mContext, String word, LinearLayout subLayout) {
		//1. check word
		IregularVerb irregularVerb = VerbLookup.findByPresentForm(word);

		//2. if irregular: show in the box
		if(irregularVerb != null){
			LinearLayout ltrsPronLayout = new LinearLayout(subLayout.getContext());
			ltrsPronLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ltrsPronLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			TextViewEn tvPron = new TextViewEn(subLayout.getContext());
			tvPron.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tvPron.setText(irregularVerb.toString());
			tvPron.setTextSize(UserPrefs.getSmallTextSize(false));
			tvPron.setPadding((int) (4 * density), (int) (6 * density), (int) (6 * density),
					(int) (6 * density));
			final LayoutParams tvPronParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvPron.setTextColor(getColoredColor(mContext));
			tvPron.setMaxLines(2);
			tvPron.setTypeface(UserPrefs.getCurrentTypeface(false), Typeface.NORMAL);

			ltrsPronLayout.addView(tvPron, tvPronParams);
			ltrsPronLayout.setPadding(0, (int) (4 * density), 0, 0);
			
			
			
			subLayout.addView(ltrsPronLayout, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		}
	}

	/**
	 * The label is "US: " or "UK: " followed by the pronunciation, or "-" when it is null or
	 * blank, so a null UK value reads "UK: -". Tapping the row speaks the word with the matching
	 * TTS service.
	 */
	private void addPronounceRow(Context mContext, String word, LinearLayout subLayout, String pron, boolean isUs) {
		LinearLayout ltrsPronLayout = new LinearLayout(subLayout.getContext());
		ltrsPronLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ltrsPronLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView tvPron = new TextViewEn(subLayout.getContext());
		tvPron.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tvPron.setText((isUs?"US: ":"UK: ") + (pron != null && pron.trim().length()>0 ? pron : "-"));
		tvPron.setTextSize(UserPrefs.getSmallTextSize(false));
		tvPron.setPadding((int) (4 * density), (int) (2 * density), (int) (2 * density),
				(int) (2 * density));
		final LayoutParams tvPronParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvPron.setTextColor(getColoredColor(mContext));
		tvPron.setMaxLines(1);
		tvPron.setTypeface(UserPrefs.getCurrentTypeface(false));

		if(UserPrefs.isNightModeActive())
			tvPron.setCompoundDrawablesWithIntrinsicBounds(subLayout.getContext().getResources()
					.getDrawable(R.drawable.ic_pronounce_white), null, null, null);
		else
			tvPron.setCompoundDrawablesWithIntrinsicBounds(subLayout.getContext().getResources()
					.getDrawable(R.drawable.ic_pronounce_grey_white), null, null, null);
		tvPron.setBackgroundResource(R.drawable.bg_img_button_reverse_rect);

		tvPron.setCompoundDrawablePadding((int) (2 * density));

		tvPron.setOnClickListener(new PronounceClickListener(isUs, word));
		ltrsPronLayout.addView(tvPron, tvPronParams);
		
		ltrsPronLayout.setPadding(0, (int) (2 * density), 0, 0);
		subLayout.addView(ltrsPronLayout, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
	}

	private LinearLayout buildFarsiView(final boolean showPronounce, final boolean drawWordRow,
			final String word, final LinearLayout subLayout, final Context mContext,
			final Map<XWordType, XMeanCollection> means) {
		// Right-aligns the whole layout, which changes the gravity of a layout buildWordView has
		// already set to left.
		subLayout.setGravity(Gravity.RIGHT | Gravity.CENTER);

		if(drawWordRow)
			addWordRow(mContext, word, subLayout);
		
		
		//show pronunciation and irregular verb rows
		if (showPronounce) {
			addPronounceView(mContext, word, subLayout, true);
			addIrregularVerbRow(mContext, word, subLayout);
		}
		
		// With no meanings, the layout returns holding only the optional word and pronunciation
		// rows.
		if(means == null || means.keySet() == null)
			return subLayout;
		
		// add rtl meanings
		XWordType[] meansKeySet = means.keySet().toArray(new XWordType[0]);
		try {
			// Keys sort by parsing their values as integers, so "2" comes before "10", unlike a
			// text sort. A pair where either value does not parse counts as equal.
			Arrays.sort(meansKeySet, new Comparator<XWordType>() {
				@Override
				public int compare(XWordType lhs, XWordType rhs) {
					String left = lhs.getValue();
					String right = rhs.getValue();

					try {
						Integer ileft = new Integer(Integer.parseInt(left));
						Integer iright = new Integer(Integer.parseInt(right));
						return ileft.compareTo(iright);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
					return 0;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the first level of sub-meanings is joined, one value per line; deeper sub-meanings
		// are not shown on this path.
		StringBuilder sb = new StringBuilder();
		for (final XWordType type : meansKeySet) {
			List<XMeanCollection> subMeans = means.get(type).getSubMeans();
			for (XMeanCollection mc : subMeans) {
				sb.append(mc.getValue() + "\n");
			}
		}
		// The trim drops the trailing newline left after the last value.
		String joinedMeanings = sb.toString().trim();
		
		String coma = mContext.getString(R.string.coma);
		String finalComa = coma + " ";
		String value;
		if (joinedMeanings.length() > 0) {
			// Adds a space after each occurrence of the R.string.coma text. replaceAll treats that
			// text as a regular expression.
			value = joinedMeanings
					.replaceAll(coma, finalComa).trim();
			
			TextView tviRtl = new TextViewFa(subLayout.getContext());
			tviRtl.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// replace works on non-overlapping pairs, so "a   b" with three spaces becomes "a  b"
			// with two, not one.
			tviRtl.setText(value != null && value.contains("  ")?
					value.replace("  "," "):value);
			// The text appearance is applied before the size and color calls, so those calls
			// override the style's values.
			tviRtl.setTextAppearance(subLayout.getContext(), android.R.style.TextAppearance_Small);
			tviRtl.setTextSize(UserPrefs.getAdjustedTextSize(true));
			tviRtl.setTextColor(getSecondaryTextColor(mContext));
			tviRtl.setTypeface(UserPrefs.getIranSansTypeface(false));

			subLayout.addView(tviRtl, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return subLayout;
	}

	/**
	 * Recursive. An entry with a number adds a row to subLayout labelled "n. ", and following
	 * unnumbered siblings go into that row's column labelled "n.m. ". For the numbers [1, null,
	 * null, 2], the labels are "1. ", "1.1. ", "1.2. ", "2. ". Unnumbered entries that come before
	 * any numbered one go straight into subLayout, numbered from the passed number.
	 */
	private void addSubMeanings(Context mContext, LinearLayout subLayout,
			List<XMeanCollection> subMeans,int number) {
		if (subMeans == null)
			return;

		int subnum = 1;
		int num = number;
		LinearLayout xsubLayout = subLayout;
		for (XMeanCollection sub : subMeans) {
			if (sub.getNumber() != null) {
				// ---- create a new row ---------
				LinearLayout newRow = new LinearLayout(subLayout.getContext());
				newRow.setPadding(1, 1, 1, 1);
				newRow.setOrientation(LinearLayout.HORIZONTAL);
				subLayout.addView(newRow, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				TextView tvTranslate;

				// add the number
				tvTranslate = new TextViewEn(subLayout.getContext());
				tvTranslate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tvTranslate.setText(sub.getNumber() + ". ");
				tvTranslate.setTextSize(
						UserPrefs.getAdjustedTextSize(false) - textSizeDelta);
				tvTranslate.setTextColor(getSecondaryTextColor(mContext));
				tvTranslate.setTypeface(UserPrefs.getCurrentTypeface(false));

				newRow.addView(tvTranslate);

				// --- create a new column ---

				LinearLayout newColumn = new LinearLayout(subLayout.getContext());
				newColumn.setPadding(1, 1, 1, 1);
				newColumn.setOrientation(LinearLayout.VERTICAL);
				newRow.addView(newColumn, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				// holds the meaning text and its examples
				LinearLayout newColumn2 = new LinearLayout(subLayout.getContext());
				newColumn2.setOrientation(LinearLayout.VERTICAL);
				newColumn2.setPadding(1, 1, 1, 1);

				tvTranslate = new TextViewEn(subLayout.getContext());
				tvTranslate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// A null value shows a single space; any other value is parsed as HTML.
				tvTranslate
						.setText(sub.getValue() != null ? Html.fromHtml(""
								+ sub.getValue()) : " ");
				tvTranslate.setTextSize(
						UserPrefs.getAdjustedTextSize(false) - textSizeDelta);
				tvTranslate.setTextColor(getSecondaryTextColor(mContext));
				tvTranslate.setTypeface(UserPrefs.getCurrentTypeface(
						false));
				newColumn2.addView(tvTranslate, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				newColumn.addView(newColumn2, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				// Touch lookup covers only the meaning text, not the number label.
				tvTranslate.setOnTouchListener(new ModernLookupListener());
				if (App.DictionaryPrefs.isOxfordSamplesEnabled())
					addExamples(mContext, sub.getExamples(), newColumn2);

				// Later unnumbered siblings and this entry's children nest inside this entry's
				// column under its number, and the sub-counter restarts at 1.
				xsubLayout = newColumn;
				num = sub.getNumber();
				subnum =1;
			}else{
				LinearLayout newRow = new LinearLayout(subLayout.getContext());
				newRow.setOrientation(LinearLayout.HORIZONTAL);
				newRow.setPadding(1, 1, 1, 1);
				xsubLayout.addView(newRow, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				// add the number
				TextView tvTranslate = new TextViewEn(subLayout.getContext());
				tvTranslate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

				// The post-increment shows the current sub-number, then advances it, so
				// consecutive unnumbered entries after "3." read "3.1. ", "3.2. ".
				tvTranslate.setText(num + "." + subnum++ + ". ");
				tvTranslate.setTextSize(
						UserPrefs.getAdjustedTextSize(false) - textSizeDelta);
				tvTranslate.setTextColor(getPrimaryTextColor(mContext));
				tvTranslate.setTypeface(UserPrefs.getCurrentTypeface(
						false));

				newRow.addView(tvTranslate);

				LinearLayout newColumn2 = new LinearLayout(subLayout.getContext());
				newColumn2.setOrientation(LinearLayout.VERTICAL);
				newColumn2.setPadding(1, 1, 1, 1);

				tvTranslate = new TextViewEn(subLayout.getContext());
				
				tvTranslate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tvTranslate.setText(sub.getValue() != null ? Html.fromHtml(""
						+ sub.getValue()) : " ");
				tvTranslate.setTextSize(
						UserPrefs.getAdjustedTextSize(false) 
								- textSizeDelta);
				tvTranslate.setTextColor(getPrimaryTextColor(mContext));
				tvTranslate.setOnTouchListener(new ModernLookupListener());
				tvTranslate.setTypeface(UserPrefs.getCurrentTypeface(
						false));
				newColumn2.addView(tvTranslate, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				newRow.addView(newColumn2, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				if (App.DictionaryPrefs.isOxfordSamplesEnabled())
					addExamples(mContext, sub.getExamples(), newColumn2);
			}

			// Children go into the current container with the current number. The recursive call
			// starts its own counter at 1, so a child of entry 2 is labelled "2.1. ".
			addSubMeanings(mContext, xsubLayout, sub.getSubMeans(), num);
		}

	}

	/**
	 * Joins every example value with "<br/>" between them but not after the last, so [a, b, c]
	 * becomes "a<br/>b<br/>c". The result is rendered as HTML in one small, tappable TextView.
	 */
	private void addExamples(Context mContext, List<XExample> examples, LinearLayout newRow) {
		if(examples == null || examples.size() == 0)
			return;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < examples.size(); i++) {
			sb.append(examples.get(i).getValue());
			if(i!=examples.size()-1)
				sb.append("<br/>");
			
		}

		LinearLayout exampleRow = new LinearLayout(newRow.getContext());
		exampleRow.setOrientation(LinearLayout.HORIZONTAL);
		exampleRow.setPadding(1, 1, 1, 1);

		
		TextView exampleText = new TextViewEn(newRow.getContext());
		exampleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		exampleText.setText(Html.fromHtml(sb.toString()));
		exampleText.setTextSize(UserPrefs.getSmallTextSize(false));
		exampleText.setTypeface(UserPrefs.getCurrentTypeface(false),
				Typeface.NORMAL);

		exampleText.setTextColor(getThirdTextColor(mContext));
		exampleText.setOnTouchListener(new ModernLookupListener());
		exampleRow.addView(exampleText, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		newRow.addView(exampleRow, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public static int getPrimaryTextColor(Context context) {
		return context.getResources().getColor(R.color.text_color);
	}
	
	/**
	 * Reuses mergeTr when it is passed, otherwise inflates merge_google_tr. The retry listener is
	 * set again on every call. An empty or null translation shows only the retry button and the
	 * original text. A non-empty one shows the translation and hides the button and progress.
	 */
	public synchronized ViewGroup inflateGoogleTranslateView(
			Context mContext, ViewGroup mergeTr, String originalText,
			String translation, final Runnable retryAction) {
		
		
		LayoutInflater inf = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		
		if(mergeTr == null)
			mergeTr = (ViewGroup) inf .inflate(R.layout.merge_google_tr, null);
		final View progressBar = mergeTr.findViewById(R.id.tiny_progress_center);
		TextView fa = (TextView) (mergeTr.findViewById(R.id.textFa));
		TextView en = (TextView) mergeTr.findViewById(R.id.textEn);
		final TextView btnRetry = (TextView) mergeTr.findViewById(R.id.btnRetry);
		btnRetry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is hidden and the progress shown before the retry runs. retryAction
				// runs synchronously on the thread that handles the click.
				btnRetry.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				retryAction.run();
			}
		});
		
		
		en.setText(originalText);
		
		if(TextUtils.isEmpty(translation)){
			btnRetry.setVisibility(View.VISIBLE);
			fa.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			btnRetry.setText(R.string.try_downloading_google_tr);
		}else{
			
			progressBar.setVisibility(View.GONE);
			btnRetry.setVisibility(View.GONE);
			fa.setVisibility(View.VISIBLE);
			fa.setText(translation);
			en.setText(originalText);
		}
		// The touch lookup is attached to the original text in both branches.
		en.setOnTouchListener(new ModernLookupListener());
		
		fa.setTextColor(getPrimaryTextColor(mContext));
		en.setTextColor(getPrimaryTextColor(mContext));
		btnRetry.setTextColor(getPrimaryTextColor(mContext));
		
		return mergeTr;
	}
	
	public void release() {
		
	}
	
	/**
	 * An inner, non-static class, so it can reach the enclosing builder's TTS services. It passes
	 * the word both as the text and as the second argument of speak.
	 */
	public class PronounceClickListener implements OnClickListener {
		private boolean mUs;
		private String word;

		public PronounceClickListener(boolean us, String word) {
			mUs = us;
			this.word = word;
		}

		@Override
		public void onClick(View v) {
			// Any Throwable from the TTS call is printed and swallowed, so a failing speak does
			// not reach the click dispatcher.
			try {
				if (mUs)
					usTts.speak(word, word, false);
				else
					ukTts.speak(word, word, false);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
