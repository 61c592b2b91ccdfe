/*
 * Builds Android view trees for a dictionary entry and, separately, fills an inflated layout for a
 * machine translation with a retry button. renderWord decrypts the entry's meanings when none are
 * passed. Entries marked en2fa go to renderFaMeanings, which joins every first-level meaning into
 * one right-aligned block. Other entries get an optional word row, optional pronunciation,
 * irregular-verb and hint rows, then a header per word type followed by the recursive numbered
 * tree from addSubMeanings. Colours come from the static getters keyed by ColorMode. State is
 * shared through the static density, textSizeDelta and pronounceCache, and each renderer's US and
 * UK TtsService.
 */
package org.zaldeno.ut;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import org.zaldeno.ebookpal.comp.PanelCallback;
import org.zaldeno.ebookpal.comp.ParagraphFinder;
import org.zaldeno.ebookpal.comp.TextViewEn;
import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.comp.TranslationPanelManager;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog.AddWordResult;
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
import org.zaldeno.hermes.util.ModernLookupListener;
import org.zaldeno.utils.AppUtils;

/**
 * Renders {@link XXBusinessWord} to a {@link LinearLayout}.
 */
public class XBusinessWordRenderer {


	/**
	 * Read once when the class loads. Multiplying a dp value by it gives pixels, truncated by the
	 * int casts below; for example, 4dp at density 2.0 becomes 8px.
	 */
	private static final float density = App.me.getResources()
			.getDisplayMetrics().density;
	/**
	 * Subtracted from the user's adjusted text size for the word, type headers and meanings, so
	 * these render two units smaller than the reader's setting.
	 */
	private static int textSizeDelta = 2;
	/**
	 * Used by PronounceClickListener and passed to PronounceView; usTts speaks the US accent and
	 * ukTts the UK accent.
	 */
	private final TtsService usTts;
	private final TtsService ukTts;

	/**
	 * Private, so instances come only from create; each one obtains its own UK and US TtsService
	 * for the given context.
	 */
	private XBusinessWordRenderer(Context ctx) {
		super();
		ukTts = TtsService.getInstance(ctx,"uk");
		usTts = TtsService.getInstance(ctx,"us");
	}

	/**
	 * Normal_white always gives white, and Normal_Black_Consider_Nightmode gives white only while
	 * night mode is on. Every other case, including Normal_Black_DEFAULT through default, gives
	 * the bg_menu resource colour. Irregular-verb text uses this colour too.
	 */
	public static int getPronounceColor(final ColorMode cm) {

		switch (cm) {
		case Normal_white:
			return Color.parseColor("#ffffff");
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				return Color.parseColor("#ffffff");
			else
				return App.me.getResources().getColor(R.color.bg_menu);
		default:
			return App.me.getResources().getColor(R.color.bg_menu);
		}

	}
	
	/**
	 * Same mapping as getPronounceColor; used for the word-type headers in renderWord.
	 */
	public static int getTypeColor(final ColorMode cm) {

		switch (cm) {
		case Normal_white:
			return Color.parseColor("#ffffff");
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				return Color.parseColor("#ffffff");
			else
				return App.me.getResources().getColor(R.color.bg_menu);
		default:
			return App.me.getResources().getColor(R.color.bg_menu);
		}

	}
	
	/**
	 * White for Normal_white or for the night-mode variant while night mode is on; otherwise the
	 * text_color resource.
	 */
	public static int getMeaningColor(final ColorMode cm) {

		switch (cm) {
		case Normal_white:
			return Color.parseColor("#ffffff");
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				return Color.parseColor("#ffffff");
			else
				return App.me.getResources().getColor(R.color.text_color);
		default:
			return App.me.getResources().getColor(R.color.text_color);
		}

	}

	public static XBusinessWordRenderer create(Context ctx) {
		return new XBusinessWordRenderer(ctx);
	}
	
	/**
	 * Builds one horizontal row and appends it to parentLayout: a 6dp side bar, the word, the save
	 * button, then the send button. They appear left to right in the order of the addView calls
	 * below.
	 */
	private void addWordRow(final String word,ColorMode cm, final LinearLayout parentLayout) {

		// row: bar + word + buttons
		LinearLayout rowName = new LinearLayout(parentLayout.getContext());
		rowName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		rowName.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout sideBar = new LinearLayout(parentLayout.getContext());
		LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.width = AppUtils.dpToPx(6);
		p.height = LayoutParams.MATCH_PARENT;

		// The switch covers all three ColorMode values, so the bar always gets a colour. It is
		// light grey on white or night backgrounds and bg_menu otherwise.
		switch (cm) {
		case Normal_white:
			sideBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
			break;
		case Normal_Black_DEFAULT:
			sideBar.setBackgroundColor(parentLayout.getContext().getResources()
					.getColor(R.color.bg_menu));
			break;
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				sideBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
			else
				sideBar.setBackgroundColor(parentLayout.getContext().getResources()
						.getColor(R.color.bg_menu));
			break;
		}

		TextView w = new TextViewEn(parentLayout.getContext());
		w.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		w.setText(word);
		w.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
		w.setPadding((int) (4 * density), (int) (7 * density),
				(int) (5 * density), (int) (7 * density));
		// For Normal_white, and for night mode while it is on, getTextColor yields white; the dark
		// modes otherwise use bg_menu rather than text_color.
		switch (cm) {
		case Normal_white:
			w.setTextColor(getTextColor(cm));
			break;
		case Normal_Black_DEFAULT:
			w.setTextColor(parentLayout.getContext().getResources()
					.getColor(R.color.bg_menu));
			break;
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				w.setTextColor(getTextColor(cm));
			else
				w.setTextColor(parentLayout.getContext().getResources()
						.getColor(R.color.bg_menu));
			break;
		}

		w.setMaxLines(1);
		w.setTypeface(UserPrefs.getCurrentTypeface(false));

		LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 with wrap width lets the word take the row's leftover width, pushing both
		// buttons to the right end.
		wordParams.weight = 1;
		w.setMinHeight(AppUtils.dpToPx(38));
		
		ImageButton anki = new ImageButton(parentLayout.getContext());
		anki.setBackgroundResource(R.drawable.selector_light_unbounded);
		// The white icon is used on white or active night-mode backgrounds and the grey icon
		// otherwise; the save button below repeats the same test.
		anki.setImageResource(cm == ColorMode.Normal_Black_Consider_Nightmode && UserPrefs.isNightModeActive() || cm == ColorMode.Normal_white ? R.drawable.ic_send_leitner_white : R.drawable.ic_send_leitner_grey);
		anki.setPadding(AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2));
		LinearLayout.LayoutParams ankiParams =  new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ankiParams.setMargins(AppUtils.dpToPx(5), AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2));
		anki.setOnClickListener(new AnkiClickListener(XBusinessWordRenderer.this, parentLayout, word));

		final ImageButton saveToTxtTr = new ImageButton(parentLayout.getContext());
		saveToTxtTr.setBackgroundResource(R.drawable.selector_light_unbounded);
		saveToTxtTr.setImageResource(cm == ColorMode.Normal_Black_Consider_Nightmode && UserPrefs.isNightModeActive() || cm == ColorMode.Normal_white ? R.drawable.ic_save_white : R.drawable.ic_save_grey);
		saveToTxtTr.setPadding(AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2));
		LinearLayout.LayoutParams saveTxtParams =  new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		saveTxtParams.setMargins(AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2), AppUtils.dpToPx(2));
		saveToTxtTr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The transcript is read from App.TranscriptHolder at tap time, not when the row
				// was built, and the word is saved with its currently selected paragraph.
				AddWordResult result=TranscriptWordCatalog.addWord(App.TranscriptHolder.transcript, word, ParagraphFinder.getInstance().getSelectedParagraph(word), true);
				// The button is hidden whatever the result, ERROR included, so each rendered row
				// offers one save. A result other than the four tested below shows no toast.
				AppUtils.setVisibilityAnimated(saveToTxtTr, View.GONE, true);
				if (result==AddWordResult.ADDED) Toast.makeText(parentLayout.getContext(), R.string.added, Toast.LENGTH_SHORT).show();
				else if (result==AddWordResult.ALREADY_ADDED) Toast.makeText(parentLayout.getContext(), R.string.already_added, Toast.LENGTH_SHORT).show();
				else if (result==AddWordResult.SAMPLE_UPDATED) Toast.makeText(parentLayout.getContext(), R.string.sample_updated, Toast.LENGTH_SHORT).show();
				else if (result==AddWordResult.ERROR) Toast.makeText(parentLayout.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				
				// The open player's panel callback is refreshed (it resumes playback a lookup paused).
				PanelCallback txtTr=TranslationPanelManager.listener;
				// A null listener means no player panel is registered, so nothing is refreshed.
				if (txtTr!=null) txtTr.onRefresh();
				
			}
		});

		rowName.addView(sideBar, p);
		rowName.addView(w, wordParams);
		rowName.addView(saveToTxtTr, saveTxtParams);
		rowName.addView(anki, ankiParams);
		// Adds 4dp above the row to separate it from the content before it.
		rowName.setPadding(0, (int) (density * 4), 0, 0);

		parentLayout.addView(rowName, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	
	/**
	 * @param meanings decrypted from the word's mean when null
	 * @param forcePronouncedShow also adds pronunciation and irregular verb forms
	 * @param addWordRow adds the word row with its save and send buttons
	 * @return the rendered layout, or an empty one if rendering failed
	 */
	public synchronized LinearLayout renderWord(final Context ctx,
			final Word w,  XXBusinessWord meanings, boolean forcePronouncedShow, boolean addWordRow, final ColorMode cm) {

		// Any Throwable, including decrypt or layout failures, is caught below and turned into an
		// empty LinearLayout, so callers always get a view. The method is synchronized on the
		// renderer, so concurrent renders run one at a time.
		try {


	         // Meanings are decrypted from w.getMean() only when the caller passes none. A null
	         // decrypt result is counted in App.decryptFailedCounter and still handed to
	         // XXBusinessWord.
	         if (meanings==null) {
			        byte [] byteMean=PbeAesCipher.decrypt(w.getMean());
					if (byteMean==null) App.decryptFailedCounter++;
	        	    meanings=new XXBusinessWord(byteMean);
	         }
	        
			Map<XWordType, XMeanCollection> allMeans = meanings.getMeanings();

			LinearLayout fr = new LinearLayout(ctx);
			fr.setOrientation(LinearLayout.VERTICAL);
			fr.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			fr.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// The Persian path reuses fr and returns it directly, so none of the English steps
			// below run for these entries.
			if (w.isEn2Fa()) {
				return renderFaMeanings(forcePronouncedShow, addWordRow, w.getWord(), fr, ctx, allMeans, cm);
			}
		
			
			if (addWordRow) {
				addWordRow(w.getWord(),cm,fr);	
			}

			// Pronunciation, irregular forms and the hint are added in this order, all above the
			// meanings.
			if (forcePronouncedShow) {
				//pronounce
				addPronunciation(w.getWord(), cm, fr,false);	

				addIrregularVerb(w.getWord(), cm, fr);
				addDoubleTouchHint(cm, fr);
			}

			// Types are sorted alphabetically by value, so headers come out in a stable order
			// whatever the map's iteration order; for example, "adjective" comes before "noun".
			// The comparator returns 0 if a comparison throws, and the outer catch keeps whatever
			// order the sort had reached if the sort itself throws.
			XWordType[]  types = allMeans.keySet().toArray(new XWordType[0]);
			try{
				Arrays.sort(types, new Comparator<XWordType>() {

					@Override
					public int compare(XWordType lhs, XWordType rhs) {
						String lhs_ = lhs.getValue();
						String rhs_ = rhs.getValue();

						try {
							return lhs_.compareTo(rhs_);
						} catch (Throwable e) {
							e.printStackTrace();
							return 0;
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (XWordType wordType : types) {
			
				// A type whose value is "none", in any letter case, gets no header, but its
				// meanings are still added below.
				if (!wordType.getValue().equalsIgnoreCase("none")) {
					TextView tw = new TextViewEn(ctx);
					tw.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tw.setText(wordType.getValue());
					tw.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
					tw.setTextColor(getTypeColor(cm));
					tw.setTypeface(UserPrefs.getCurrentTypeface(false));
					tw.setOnTouchListener(new ModernLookupListener());

					LinearLayout.LayoutParams wordTypeParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					fr.addView(tw, wordTypeParams);
					
				}

				// Top-level numbering starts with parentNumber 1. A numbered entry replaces it
				// inside addSubMeanings.
				addSubMeanings(fr, allMeans.get(wordType).getSubMeans(), 1,cm);
			}
			return fr;
		} catch (Throwable e) {
			// Called before logging, and the empty layout is built inside the catch, so a failed
			// render never throws.
			System.gc();
			AppLogger.log("failed rendering", e);
			return new LinearLayout(ctx);
		}
	}

	/**
	 * Appends a right-aligned Persian hint of up to three lines. It appears only when the raw
	 * preference is true and the install is old enough.
	 */
	private void addDoubleTouchHint(final ColorMode cm, final LinearLayout fr) {
		if (!UserPrefs.getBoolPrefRaw("HINT_DOUBLE_TOUCH_OXFORD_FOR_TOAST2"))
			return;

		// shown only after three days
		if (AppUtils.millisSinceFirstLaunch() < 259200000L)
			return;

		TextView w = new TextViewEn(fr.getContext());
		w.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		w.setText(R.string.hint_doubletouch_oxford_toast);
		w.setTextSize(UserPrefs.getSmallTextSize(true));
		w.setPadding((int) (4 * density), (int) (6 * density),
				(int) (6 * density), (int) (6 * density));
		w.setTextColor(getTextColor(cm));
		w.setMaxLines(3);
		w.setTypeface(UserPrefs.getIranSansTypeface(false));

		LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		fr.addView(w, wordParams);
	}

	/**
	 * 
	 * @param term
	 * @param parent
	 * @param forcePronunciation not used
	 */
	@SuppressWarnings("deprecation")
	public void addPronunciation(final String term, final ColorMode cm,  final LinearLayout parent, boolean forcePronunciation) {
		// pronounce

		Pronounce pronounce= pronounceCache.get(term.toLowerCase().trim());
		// The cache key is the lowercased, trimmed term, so "Run " and "run" share an entry. A
		// null lookup result is stored too, but get cannot tell it from a miss, so that term is
		// looked up again next time. When a put pushes the size past 20, the whole map is emptied;
		// for example, the 21st distinct term clears everything.
		if (pronounce==null) {
			pronounce=DicServiceFacade.getInstance().findPronounce(term);
			pronounceCache.put(term.toLowerCase().trim(), pronounce);
			if (pronounceCache.size()>20) pronounceCache.clear();
		}


		// On Honeycomb and later, PronounceView builds the view with both TTS services. Older
		// devices get two plain text rows, US first and then UK.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			PronounceView.addPronounceView(term, parent, pronounce, usTts, ukTts);
		} else {
			addPronunciationRow(term, parent, pronounce!=null ? pronounce.getUs() : null, true, cm);
			addPronunciationRow(term, parent, pronounce!=null ? pronounce.getUk() : null, false, cm);
		}
	}

	/**
	 * Static, so all renderer instances share one cache.
	 */
	static Map<String, Pronounce> pronounceCache=new LinkedHashMap<String, Pronounce>();
	
	/**
	 * Inner rather than static so it can reach the renderer's TTS services. Any error while
	 * speaking is printed and swallowed, so a tap never propagates an exception.
	 */
	public class PronounceClickListener implements View.OnClickListener {
		private boolean us;
		private String w;

		/**
		 * 
		 * @param us
		 *            : T/F : US/UK
		 */
		public PronounceClickListener(boolean us, String w) {
			super();
			this.us = us;
			this.w = w;
		}

		@Override
		public void onClick(View v) {
			try {
				// play
				if (us)
					usTts.speak(w,w, false);
				else {
					ukTts.speak(w, w, false);
				}
			} catch (final Throwable e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Light grey (#eeeeee) on white or active night-mode backgrounds, otherwise text_color_third;
	 * used for example sentences.
	 */
	public static int getTertiaryTextColor(final ColorMode cm) {
		switch (cm) {
		case Normal_white:
			return Color.parseColor("#eeeeee");
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				return Color.parseColor("#eeeeee");
			else
				return App.me.getResources().getColor(R.color.text_color_third);
		default:
			return App.me.getResources().getColor(R.color.text_color_third);
		}
	}
	
	/**
	 * Adds a row only when VerbLookup finds the word as a present form. It shows the verb's
	 * toString in at most two lines, in the pronunciation colour.
	 */
	private void addIrregularVerb(final String word,final ColorMode cm, final LinearLayout parentLayout) {
		IregularVerb  verb=VerbLookup.findByPresentForm(word);
		if (verb!=null) {
			LinearLayout row = new LinearLayout(parentLayout.getContext());
			row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			row.setOrientation(LinearLayout.HORIZONTAL);
			TextView tw = new TextViewEn(parentLayout.getContext());
			tw.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tw.setText(verb.toString());
			tw.setTextSize(UserPrefs.getSmallTextSize(false));
			tw.setPadding((int) (4 * density), (int) (6 * density),
					(int) (6 * density), (int) (6 * density));
			tw.setTextColor(getPronounceColor(cm));
			tw.setMaxLines(2);
			tw.setTypeface(UserPrefs.getCurrentTypeface(false),Typeface.NORMAL);

			LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			row.addView(tw, wordParams);
			
			row.setPadding(0, (int) (density * 4), 0, 0);
			parentLayout.addView(row, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
		}
	}

	private void addPronunciationRow(final String word, final LinearLayout parentLayout,
			String pronounce, final boolean us, final ColorMode cm) {
		LinearLayout row = new LinearLayout(parentLayout.getContext());
		row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView tw = new TextViewEn(parentLayout.getContext());
		tw.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// A null or blank transcription shows a dash; for example, us=true with "  " displays "US:
		// -".
		tw.setText((us ? "US: " : "UK: ")
				+ (pronounce == null || pronounce.trim().length() <= 0 ? "-"
						: pronounce));
		tw.setTextSize(UserPrefs.getSmallTextSize(false));
		tw.setPadding((int) (4 * density), (int) (2 * density),
				(int) (2 * density), (int) (2 * density));
		tw.setTextColor(getPronounceColor(cm));
		tw.setMaxLines(1);
		tw.setTypeface(UserPrefs.getCurrentTypeface(false));
		
		//drawable
		switch (cm) {
		case Normal_white:
			tw.setCompoundDrawablesWithIntrinsicBounds(parentLayout.getContext().getResources().getDrawable(R.drawable.ic_pronounce_white), null, null, null);
			break;
		case Normal_Black_DEFAULT:
			tw.setCompoundDrawablesWithIntrinsicBounds(parentLayout.getContext().getResources().getDrawable(R.drawable.ic_pronounce_grey), null, null, null);
			break;
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				tw.setCompoundDrawablesWithIntrinsicBounds(parentLayout.getContext().getResources().getDrawable(R.drawable.ic_pronounce_white), null, null, null);
			else
				tw.setCompoundDrawablesWithIntrinsicBounds(parentLayout.getContext().getResources().getDrawable(R.drawable.ic_pronounce_grey), null, null, null);
			break;
		}

		tw.setBackgroundResource(R.drawable.bg_img_button_reverse_rect);
		tw.setCompoundDrawablePadding((int)(2 * density));
		tw.setOnClickListener(new PronounceClickListener(us, word));

		LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		row.addView(tw, wordParams);
		
		row.setPadding(0, (int) (density * 2), 0, 0);
		parentLayout.addView(row, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
	}
	
	
	
	/**
	 * @param w the word whose meanings are rendered
	 */
	private LinearLayout renderFaMeanings(final boolean forcePronouncedShow,final boolean addWordRow,final String w,
			final LinearLayout parentLayout, final Context ctx,
			final Map<XWordType, XMeanCollection> allMeans,final org.zaldeno.ut.XBusinessWordRenderer.ColorMode cm) {

		// Right gravity suits the right-to-left Persian text added below; the word row and
		// pronunciation rows are also placed in this layout.
		parentLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);//rtl

		if (addWordRow) {
			addWordRow(w,cm,parentLayout);	
		}

		if (forcePronouncedShow) {
			//pronounce
			addPronunciation(w, cm, parentLayout, true);	
			addIrregularVerb(w, cm, parentLayout);
		}
		
		// Checked after the word and pronunciation rows, so those still appear when the entry has
		// no meanings.
		if (allMeans==null||allMeans.keySet()==null) return parentLayout;
		
		// sort
		XWordType[]  types = allMeans.keySet().toArray(new XWordType[0]);
		try{
			Arrays.sort(types, new Comparator<XWordType>() {

				@Override
				public int compare(XWordType lhs, XWordType rhs) {
					String lhs_ = lhs.getValue();
					String rhs_ = rhs.getValue();

					// Values are compared as integers, so "10" sorts after "2", unlike string
					// order. A non-numeric value makes the comparator return 0 for that pair.
					try {// compare as integers
						return new Integer(Integer.parseInt(lhs_))
								.compareTo(Integer.parseInt(rhs_));

					} catch (Throwable e) {
						e.printStackTrace();
						return 0;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the values of each type's direct sub-means are joined, one per line. Deeper levels
		// of the tree are not read on this path.
		StringBuilder txt=new StringBuilder();
		for (XWordType wordType : types) {
			XMeanCollection xRoot = allMeans.get(wordType);
			List<XMeanCollection> rootMeans = xRoot.getSubMeans();
			for (XMeanCollection xMeanCollection : rootMeans) {
				txt.append(xMeanCollection.getValue()+"\n");
			}
		}
		
		// An empty result adds no text view, so the layout holds only the optional header rows.
		String str=txt.toString().trim();
		String coma = ctx.getString(R.string.coma);
		if (str.length()>0) {
			 // Each localized comma gets a trailing space, and one pass then shrinks each double
			 // space to one. For example, "a,b" becomes "a, b", and "a, b" becomes "a,  b" and
			 // then "a, b".
			 str=str.replaceAll(coma, coma+" ");
			 str=str.trim();
			
			TextView tw = new TextViewFa(parentLayout.getContext());
			tw.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
			if (str!=null&&str.contains("  ")) {
				str=str.replace("  ", " ");
			}
			tw.setText(str);
			// The appearance is applied before the size, colour and typeface so that those later
			// calls override it.
			tw.setTextAppearance(parentLayout.getContext(),
					android.R.style.TextAppearance_Small);
			tw.setTextSize(UserPrefs.getAdjustedTextSize(true));
			tw.setTextColor(getMeaningColor(cm));
			tw.setTypeface(UserPrefs.getIranSansTypeface(false));


			LinearLayout.LayoutParams meanParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			parentLayout.addView(tw, meanParams);
		}


		return parentLayout;
	}

	/**
	 * Renders a list of sub-means recursively. A numbered entry starts a new row in parentLayout
	 * with an "N. " label and a vertical inner layout. That inner layout then receives the
	 * following unnumbered siblings and the entry's children. Unnumbered entries are labelled
	 * parent.partial; for example, after entry 3, the next two unnumbered entries read "3.1. " and
	 * "3.2. ". Before any numbered entry, innerPLayout is parentLayout itself and parentNumber is
	 * the caller's value.
	 */
	private void addSubMeanings(final LinearLayout parentLayout,
			List<XMeanCollection> subMeans, int parentNumber, ColorMode cm) {
		if (subMeans == null)
			return;
		int partialNumber = 1;
		
		LinearLayout innerPLayout=parentLayout;
		for (XMeanCollection xMeanCollection : subMeans) {
			if (xMeanCollection.getNumber() != null) {
				LinearLayout fr = new LinearLayout(parentLayout.getContext());
				fr.setPadding(1, 1, 1, 1);
				fr.setOrientation(LinearLayout.HORIZONTAL);
				parentLayout.addView(fr, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				// meaning number
				TextView tNumber = new TextViewEn(parentLayout.getContext());
				tNumber.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				tNumber.setText(xMeanCollection.getNumber() + ". ");
				tNumber.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
				tNumber.setTextColor(getMeaningColor(cm));
				tNumber.setTypeface(UserPrefs.getCurrentTypeface(false));
				fr.addView(tNumber);

				// the mean
				innerPLayout = new LinearLayout(parentLayout.getContext());
				innerPLayout.setPadding(1, 1, 1, 1);
				innerPLayout.setOrientation(LinearLayout.VERTICAL);
				fr.addView(innerPLayout,
						new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
				// Later unnumbered siblings and this entry's children take their prefix from this
				// number.
				parentNumber = xMeanCollection.getNumber();
				
				LinearLayout meaningLayout=new LinearLayout(parentLayout.getContext());
				meaningLayout.setOrientation(LinearLayout.VERTICAL);
				meaningLayout.setPadding(1, 1, 1, 1);
				
				TextView meaning = new TextViewEn(parentLayout.getContext());
				meaning.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);//ltr
				// A null value shows a single space; otherwise the value is parsed as HTML.
				meaning.setText(xMeanCollection.getValue() != null ? Html
						.fromHtml(xMeanCollection.getValue()+"") : " ");
				meaning.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
				meaning.setTextColor(getMeaningColor(cm));
				meaning.setTypeface(UserPrefs.getCurrentTypeface(false));
				meaning.setOnTouchListener(new ModernLookupListener());
				meaningLayout.addView(meaning, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				
				
				innerPLayout.addView(meaningLayout, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				//add example
				if (App.DictionaryPrefs.isOxfordSamplesEnabled()) {
					addExamples(xMeanCollection.getExamples(),meaningLayout, cm);
				}
				// Restarts the partial count for unnumbered entries that follow this numbered one.
				partialNumber = 1;
			} else {
				LinearLayout fr = new LinearLayout(parentLayout.getContext());
				fr.setOrientation(LinearLayout.HORIZONTAL);
				fr.setPadding(1, 1, 1, 1);
				innerPLayout.addView(fr, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				TextView fullNumber = new TextViewEn(parentLayout.getContext());
				fullNumber.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// The post-increment uses the current count in the label, then advances it for the
				// next unnumbered sibling.
				fullNumber.setText((parentNumber) + "." + partialNumber++
						+ ". ");
				fullNumber.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
				fullNumber.setTextColor(getTextColor(cm));
				fullNumber.setTypeface(UserPrefs.getCurrentTypeface(false));
				fr.addView(fullNumber);

				LinearLayout meaningLayout = new LinearLayout(parentLayout.getContext());
				meaningLayout.setOrientation(LinearLayout.VERTICAL);
				meaningLayout.setPadding(1, 1, 1, 1);
				

				TextView meaning = new TextViewEn(parentLayout.getContext());
				meaning.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);// ltr
				meaning.setText(xMeanCollection.getValue() != null ? Html
						.fromHtml(xMeanCollection.getValue()+"") : " ");
				meaning.setTextSize(UserPrefs.getAdjustedTextSize(false)  - textSizeDelta);
				meaning.setTextColor(getTextColor(cm));
				meaning.setOnTouchListener(new ModernLookupListener());
				meaning.setTypeface(UserPrefs.getCurrentTypeface(false));
				meaningLayout.addView(meaning, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				fr.addView(meaningLayout, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				if (App.DictionaryPrefs.isOxfordSamplesEnabled()) {
					addExamples(xMeanCollection.getExamples(),meaningLayout, cm);
				}
			}
			// Each nested call starts its own partialNumber at 1 and inherits the current
			// innerPLayout and parentNumber. So unnumbered children of entry 3 are labelled "3.1.
			// ", "3.2. " and so on.
			addSubMeanings(innerPLayout, xMeanCollection.getSubMeans(), parentNumber, cm);
		}
	}

	
	/**
	 * 
	 * @param examples
	 * @param parentFr
	 */
	private void addExamples(List<XExample> examples, LinearLayout parentFr,final ColorMode cm) {
		// Null or empty lists add nothing. Otherwise values are joined with <br/> between them,
		// not after the last, and parsed as HTML once; for example, three examples give
		// "a<br/>b<br/>c" on three lines.
		if (examples==null||examples.size()==0) return;
		StringBuilder str=new StringBuilder();
		for (int i = 0; i < examples.size(); i++) {
			 str.append(examples.get(i).getValue());
			 if (i!=examples.size()-1)  str.append("<br/>");
		}
		
		LinearLayout exampleLayout=new LinearLayout(parentFr.getContext());
		exampleLayout.setOrientation(LinearLayout.HORIZONTAL);
		exampleLayout.setPadding(1, 1, 1, 1);
		
		TextView meaning = new TextViewEn(parentFr.getContext());
		meaning.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);//ltr
		meaning.setText(Html.fromHtml(str.toString()));
		meaning.setTextSize(UserPrefs.getSmallTextSize(false));
		meaning.setTypeface(UserPrefs.getCurrentTypeface(false),Typeface.NORMAL);
		meaning.setTextColor(getTertiaryTextColor(cm));
		meaning.setOnTouchListener(new ModernLookupListener());
		exampleLayout.addView(meaning, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		parentFr.addView(exampleLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
	}

	/**
	 * White for Normal_white or for the night-mode variant while night mode is on; otherwise the
	 * text_color resource.
	 */
	public static int getTextColor(final ColorMode cm) {
		switch (cm) {
		case Normal_white:
			return Color.parseColor("#ffffff");
		case Normal_Black_Consider_Nightmode:
			if (UserPrefs.isNightModeActive())
				return Color.parseColor("#ffffff");
			else
				return App.me.getResources().getColor(R.color.text_color);
		default:
			return App.me.getResources().getColor(R.color.text_color);
		}
		
	}

	/**
	 * Normal_Black_DEFAULT always uses the dark resource colours, Normal_white always uses white,
	 * and Normal_Black_Consider_Nightmode switches between them on UserPrefs.isNightModeActive().
	 */
	public enum ColorMode {
		Normal_Black_DEFAULT, Normal_white, Normal_Black_Consider_Nightmode
	}

	public void release() {

	}

	/**
	 * 
	 * @param txtRoot if not null, it is reused instead of inflating a new one
	 * @param word
	 * @param trans
	 * @param tryAgain
	 * @return
	 */
	public synchronized ViewGroup bindGoogleTranslation(Context ctx,ViewGroup txtRoot ,final String word, String trans,final Runnable tryAgain,ColorMode cm) {
		LayoutInflater inflater = ((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		// The layout is inflated only when no root is passed, so a caller can rebind the same
		// root, for example after a retry. The root must contain the progress, textFa, textEn and
		// btnRetry views looked up below.
		if (txtRoot==null)txtRoot = (ViewGroup)inflater.inflate(
				R.layout.merge_google_tr, null);
		final View loading=txtRoot.findViewById(R.id.tiny_progress_center);
		
		TextView txFa = (TextView) txtRoot.findViewById(R.id.textFa);
		TextView txEn = (TextView) txtRoot.findViewById(R.id.textEn);
		
		final TextView retry=(TextView) txtRoot.findViewById(R.id.btnRetry);
		// A tap hides the button, shows the spinner and runs the caller's tryAgain. The spinner
		// stays visible until this method runs again, because both branches below hide it.
		retry.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				retry.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				tryAgain.run();
			}
		});
		
		txEn.setText(word);

		
		
		// A null or empty translation hides the Persian view and offers the retry button with the
		// download prompt instead.
		if (TextUtils.isEmpty(trans)) {
			retry.setVisibility(View.VISIBLE);
			txFa.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			retry.setText(R.string.try_downloading_google_tr);
		} else {
			loading.setVisibility(View.GONE);
			retry.setVisibility(View.GONE);
			txFa.setVisibility(View.VISIBLE);
			txFa.setText(trans);
			txEn.setText(word);
		}
		
		txEn.setOnTouchListener(new ModernLookupListener());
		// The colours are applied on every call, so a reused root picks up the current ColorMode.
		txFa.setTextColor(getTextColor(cm));
		txEn.setTextColor(getTextColor(cm));
		retry.setTextColor(getTextColor(cm));
		
		return txtRoot;
	}
}
