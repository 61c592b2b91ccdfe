/*
 * Turns grammar HTML into GrammarItem trees and then into Android views. parseGrammar wraps the
 * content in a body, swaps br tags for a marker character and parses it with Jsoup. collectItems
 * reads each element's inline style into an item and builds its text; div elements recurse into
 * their children, and other elements get spans from applySpans. renderItems walks the tree: items
 * without content become container layouts that hold their rendered children, and the rest go to
 * renderItem, which picks a layout from the item's class and its container's class. Style values
 * use a simple "key: value;" syntax, and class lists are comma-separated and cached in a shared
 * static map.
 */
package org.zaldeno.grammar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stone.transition.AspectRatioCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.ClickableTextView;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.oxford.PronounceView;
import org.zaldeno.evillage.social.SocialViewImageActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class GrammarRenderer {

	/**
	 * Style keys include the colon and are found only where a declaration starts in the style
	 * attribute. Only the first such occurrence of a key is used.
	 */
	static String padKey = "pad:", marginKey = "margin:",
			backgroundKey = "background:", colorKey = "color:",
			directionKey = "direction:";
	static String heightKey = "height:";
	static String textAlignKey = "text-align:";
	/**
	 * Replaces br tags before parsing; collectItems turns it back into a newline in the item text.
	 */
	static String lineBreakMarker = "\u00f7";
	/**
	 * Maps a raw class attribute to its split names. hasStyleClass clears it once it holds more
	 * than 30 entries and then adds one, so it holds at most 31.
	 */
	static Map<String, String[]> classStylesCache = new HashMap<String, String[]>();

	/**
	 * Each direct element child of the content becomes one top-level GrammarItem. If collecting
	 * fails, the items gathered so far are still returned. The error is reported and recorded on a
	 * separate thread, unless it is an OutOfMemoryError.
	 */
	public static List<GrammarItem> parseGrammar(final Grammar g,
			String content, final Context context) {

		// The body wrapper gives the "body > *" selector below one parent for every top-level
		// element, even when the content has several roots.
		content = "<body>" + content + "</body>";
		// Only these four exact spellings become the marker; other br forms stay tags through
		// parsing.
		content = content.replace("<br/>", lineBreakMarker)
				.replace("<br>", lineBreakMarker)
				.replace("<br />", lineBreakMarker)
				.replace("<br >", lineBreakMarker);// line breaks are carried
													// through parsing as a
													// marker character
		Document doc = Jsoup.parse(content);
		// Only element children are selected, so bare text at the top level does not become an
		// item.
		Elements elements = doc.select("body > *");
		List<GrammarItem> items = new ArrayList<GrammarItem>();
		try {
			collectItems(items, elements, context);
		} catch (Throwable ex) {
			ex.printStackTrace();
			if (!(ex instanceof OutOfMemoryError))
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// If g is null, getTitle throws first, and that NullPointerException
							// is recorded instead of ex.
							SyncClient.reportSilently("Grammar render failed for " + g.getTitle()
									+ " , " + ex.getMessage());
							// The original error is thrown inside the try only to reach the catch,
							// which records it.
							throw ex;
						} catch (Throwable e) {
							// recorded, not rethrown: an uncaught error here would end the app
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}

					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
						throw (T) thrown;
					}
				}).start();

		}
		return items;
	}

	/**
	 * Reads "pad:" as one value for every side or four comma-separated values in the order left,
	 * top, right, bottom. Letters such as "dp" are stripped, and each number is converted from dp
	 * to pixels. Example: "pad: 4dp" gives dpToPx(4) on all sides. Any other count of values is
	 * ignored, and a part that is not an integer throws NumberFormatException.
	 */
	private static void applyPadding(String style, View result) {
		String pad = extractStyleValue(style, padKey, true, null);
		if (pad != null) {
			pad = pad.replaceAll("[a-zA-Z]", "");
			String[] padAry = pad.split(",");
			if (padAry.length == 4) {
				applyPaddingValues(result, dpToPx(Integer.parseInt(padAry[0]
						.trim())), dpToPx(Integer
						.parseInt(padAry[1].trim())), dpToPx(Integer
						.parseInt(padAry[2].trim())), dpToPx(Integer
						.parseInt(padAry[3].trim())));

			} else if (padAry.length == 1) {
				int val = dpToPx(Integer.parseInt(padAry[0].trim()));
				applyPaddingValues(result, val, val, val, val);
			}
		}
	}

	/**
	 * Builds one item per element and reads direction, height, text-align, class and style before
	 * any text. Spacers and divs get empty text. Other elements get their inner HTML cleaned, with
	 * br and the marker turned into newlines and &nbsp; into spaces. Divs recurse into their
	 * element children and get no spans. An exception here propagates to parseGrammar and stops
	 * collection of all remaining items.
	 */
	private static void collectItems(List<GrammarItem> items,
			Elements elements, final Context context) {

		// Allowing only br means cleaning keeps the text and line breaks but drops every other
		// tag.
		Whitelist whitelist = new Whitelist();
		whitelist.addTags("br");

		for (Element element : elements) {
			String tag = element.tagName();

			GrammarItem gi = new GrammarItem();
			gi.setAttributes(element.attributes());

			{
				String style = element.attributes().get("style");
				String className = element.attributes().get("class");

				// The default "ltr" makes the result non-null even when the element has no style.
				gi.setRtl(extractStyleValue(style, directionKey, true, "ltr")
						.equalsIgnoreCase("rtl"));

				{
					String heightStr = extractStyleValue(style, heightKey,
							true, null);
					if (heightStr != null) {
						// Letters are removed, so "12px" parses as 12. The value is used as pixels
						// without dp conversion, unlike a separator height. A decimal or empty
						// value throws NumberFormatException.
						heightStr = heightStr.replaceAll("[a-zA-Z]", "");
						gi.setSpacerHeight(Integer.parseInt(heightStr));
					}
				}
				{
					String align = extractStyleValue(style, textAlignKey, true,
							null);
					// Only left, center and right set a gravity. Other values leave it null, so
					// renderItem aligns by direction alone.
					if (align != null) {
						if (align.equalsIgnoreCase("left"))
							gi.setGravity(Gravity.LEFT);
						else if (align.equalsIgnoreCase("center"))
							gi.setGravity(Gravity.CENTER);
						else if (align.equalsIgnoreCase("right"))
							gi.setGravity(Gravity.RIGHT);
					}
				}
				gi.setClassName(className);
				gi.setStyle(style);
			}

			SpannableString ss;
			// A div's own text would repeat the text of its children, which become items of their
			// own.
			if (gi.getSpacerHeight() != null || tag.equalsIgnoreCase("div"))
				ss = new SpannableString("");
			else
				ss = new SpannableString(Jsoup
						.clean(element.html(), whitelist).replace("&nbsp;", " ")
						.replace("\n<br>", "\n").replace("<br>", "\n")
						.replace(lineBreakMarker, "\n"));

			gi.setText(ss);

			items.add(gi);

			if (tag.equalsIgnoreCase("div")) {
				gi.setChildren(new ArrayList<GrammarItem>());
				collectItems(gi.getChildren(), element.children(), context);
			} else {
				// The ranges applySpans computes come from element.text() and the element's HTML
				// but are applied to ss, so they assume both strings have the same characters at
				// the same positions.
				applySpans(element, element, ss, 0, ss.toString().length(), 0,
						gi, context);
			}
		}
	}

	/**
	 * Returns the text after the first occurrence of key that starts a declaration (at the start,
	 * or after ';' or whitespace), up to the next ';' or the end. A null
	 * style or a missing key gives defVal. Example: style "color: red; pad:4" with key "color:"
	 * gives "red". Trimming removes only the ends.
	 */
	private static String extractStyleValue(String style, String key,
			boolean removeSpaces, String defVal) {
		if (style == null)
			return defVal;
		int start = style.indexOf(key);
		// A match preceded by any other character, such as "pad:" inside "xpad:", is skipped, and
		// the search resumes one index later. A match at index 0 ends the loop at once.
		while (start > 0 && style.charAt(start - 1) != ';'
				&& !Character.isWhitespace(style.charAt(start - 1)))
			start = style.indexOf(key, start + 1);
		if (start == -1)
			return defVal;
		start += key.length();
		int end = style.indexOf(";", start);
		if (end == -1)
			end = style.length();
		String result = style.substring(start, end);
		if (removeSpaces)
			result = result.trim();
		return result;
	}

	/**
	 * In night mode with allowNight, every color becomes white. Otherwise colorStr goes to
	 * Color.parseColor, which throws IllegalArgumentException for strings it does not know. The
	 * callers catch that: applySpans adds no span, and resolveColor returns null.
	 */
	protected static int parseColor(Context c, String colorStr, boolean allowNight) {
		if (UserPrefs.isNightModeActive()) {
			if (allowNight)
				return Color.WHITE;
			c.getResources().getColor(R.color.bg_night_mode_title_bg);
		}
		return Color.parseColor(colorStr);
	}
	
	/**
	 * Recursive. [spanStart, spanEnd) is the range in the plain text covered by element. root
	 * is the top-level element whose HTML and text the ranges are measured against. htmlOffset is
	 * where in root's HTML the search for the next child starts.
	 */
	private static void applySpans(Element root, final Element element,
			SpannableString string, int spanStart, int spanEnd,
			int htmlOffset, GrammarItem gi, final Context context) {
		Tag tag = element.tag();
		List<Node> nodes = element.childNodes();
		// apply on this node
		if (tag.getName().equalsIgnoreCase("a")) {
			// The href, with %20 and &nbsp; turned into spaces, is used as a grammar identifier
			// and looked up only when clicked. A miss shows a toast, and only if App.me exists.
			final String href = element.attributes().get("href")
					.replace("%20", " ").replace("&nbsp;", " ").trim();
			ClickableUrlSpan urlSpan = new ClickableUrlSpan(href,
					new ClickableUrlSpan.OnUrlClickListener() {

						@Override
						public void onUrlClick(String url) {
							Grammar g = GrammarDao.findByIdentifier(href);
							if (g == null) {
								if (App.me != null)
									Toast.makeText(App.me,
											R.string.error_showing_grammar_404,
											Toast.LENGTH_SHORT).show();
							} else {
								AppUtils.openGrammarActivity(context, g, null,
										true);
							}
						}
					});
			string.setSpan(urlSpan, spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// renderItem checks this flag to install LinkMovementMethod, which lets the url span
			// receive taps.
			gi.setClickable(true);
		} else if (tag.getName().equalsIgnoreCase("strong")
				|| tag.getName().equalsIgnoreCase("b")) {
			string.setSpan(new StyleSpan(Typeface.BOLD), spanStart,
					spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (tag.getName().equalsIgnoreCase("i")
				|| tag.getName().equalsIgnoreCase("em")) {
			string.setSpan(new StyleSpan(Typeface.ITALIC), spanStart,
					spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (tag.getName().equalsIgnoreCase("span")) {
			// A null style makes each extractStyleValue call below return null, so only the
			// class-based size can apply.
			String style = element.attributes().get("style");
			{
				// check col
				String colorStr = extractStyleValue(style, colorKey, true, null);
				if (colorStr != null) {
					try {
						// With allowNight true, night mode makes the span white whatever colorStr
						// says. A bad color string is caught, and no color span is added.
						int col = parseColor(context, colorStr, true);
						ForegroundColorSpan colSpan = new ForegroundColorSpan(
								col);
						string.setSpan(colSpan, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

				}
				{
					String under = extractStyleValue(style,
							"text-decoration:", true, null);
					// Only the exact values "underline" and "line-through" apply; a combined value
					// such as "underline line-through" matches neither.
					if (under != null && under.equalsIgnoreCase("underline")) {
						UnderlineSpan uspan = new UnderlineSpan();
						string.setSpan(uspan, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (under != null
							&& under.equalsIgnoreCase("line-through")) {
						StrikethroughSpan uspan = new StrikethroughSpan();
						string.setSpan(uspan, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					String classNameStr = element.attributes().get("class");
					// Checks run from largest to smallest and stop at the first match, so a span
					// with both "xlarge" and "small" gets 1.3. Whole names are compared, so
					// "xxlarge" does not count as "large".
					if (hasStyleClass(classNameStr, "xxlarge")) {
						RelativeSizeSpan span = new RelativeSizeSpan(1.45f);
						string.setSpan(span, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (hasStyleClass(classNameStr, "xlarge")) {
						RelativeSizeSpan span = new RelativeSizeSpan(1.3f);
						string.setSpan(span, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if (hasStyleClass(classNameStr, "large")) {
						RelativeSizeSpan span = new RelativeSizeSpan(1.1f);
						string.setSpan(span, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (hasStyleClass(classNameStr, "small")) {
						RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
						string.setSpan(span, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (hasStyleClass(classNameStr, "tiny")) {
						RelativeSizeSpan span = new RelativeSizeSpan(0.65f);
						string.setSpan(span, spanStart, spanEnd,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		} else if (tag.getName().toLowerCase().startsWith("a")) {

		}
		// a leaf can be a "separator:" tag or an img
		if (nodes.size() == 0) {
			// The height is read from the tag name itself, which is used as the style string: a
			// name "separator:12" gives 12, converted from dp to pixels.
			if (tag.getName().toLowerCase().startsWith("separator:")) {
				String separator = extractStyleValue(tag.getName(), "separator:", true, null);
				if (separator != null) {
					gi.setSpacerHeight(dpToPx(Integer.parseInt(separator)));
				}
			} else if (tag.getName().toLowerCase().startsWith("img")) {
				gi.setSrc(root.attributes().get("src"));
				gi.setClassName(root.attributes().get("class"));
			}
		}
		for (Node node : nodes) {
			if (node instanceof Element) {
				Element child = (Element) node;
				// The image's src becomes the item's, and renderItem checks src before text, so
				// the item renders as an image. A non-integer width or height, or a height of 0,
				// throws, and collection stops.
				if (child.tagName().equals("img")) {
					gi.setSrc(child.attributes().get("src"));
					gi.setWidthRatio(Float.valueOf(Integer.parseInt(child
							.attributes().get("width"))
							/ Integer.parseInt(child.attributes().get(
									"height"))));
				} else {
					String childString = node.toString();
					String childStripedTextContent = child.text();
					// Searches root's HTML from htmlOffset onward, so a repeated fragment maps to
					// its next unclaimed occurrence. The text length of everything before it gives
					// the child's start in the plain text.
					int childStartIndex = root.toString().indexOf(childString,
							htmlOffset);
					String pre = root.toString().substring(0, childStartIndex);
					// Jsoup's text() trims and collapses whitespace, so a trailing space in the
					// prefix is lost; it is added back when the raw prefix ends in one. Example:
					// prefix "<b>go</b> " has text "go" of length 2, which becomes 3.
					int childStart = Jsoup.parse(pre).text()
							.length();
					if (pre.endsWith(" "))
						childStart++;
					{// skip spaces
						// This reads root.text(), not the span string; childStart must stay below
						// its length, or charAt throws.
						while (root.text().charAt(childStart) == ' ') {
							childStart++;
						}
					}
					// The end uses the child's own text length, so tags nested inside the child do
					// not shift the range.
					int childEnd = childStart
							+ childStripedTextContent.length();
					// The child starts its own search at the parent's current htmlOffset, not at
					// childStartIndex.
					applySpans(root, child, string, childStart,
							childEnd, htmlOffset, gi, context);
					// Moves the search past this child, so a later sibling with identical HTML
					// maps to its own position.
					htmlOffset = childStartIndex + childString.length();
				}
			}
		}
	}

	/**
	 * Items without content are containers. The class picks the layout in the order example, tip,
	 * card (wrap or match), then a plain div. Padding, margin and background from the style are
	 * applied, the view is added to parent, and the children render into it. A text item whose
	 * text is blank also lands here and adds an empty container.
	 */
	public static void renderItems(Context context, List<GrammarItem> items,
			ViewGroup parent, String parentClassName, GrammarStore gStore) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (GrammarItem item : items) {
			if (!item.hasContent()) {
				String className = item.getClassName();
				ViewGroup div = null;
				if (GrammarRenderer.hasStyleClass(className, "example")) {
					div = (ViewGroup) inflator.inflate(
							R.layout.grammar_div_examples, parent, false);
				} else if (GrammarRenderer.hasStyleClass(className, "tip")) {
					div = (ViewGroup) inflator.inflate(
							R.layout.grammar_div_tip, parent, false);
				} else if (GrammarRenderer.hasStyleClass(className, "card")) {
					if (GrammarRenderer.hasStyleClass(className, "wrap")) {
						div = (ViewGroup) inflator.inflate(
								R.layout.grammar_div_card_wrap_center, parent,
								false);
					} else {
						div = (ViewGroup) inflator.inflate(
								R.layout.grammar_div_card_match, parent, false);
					}
				} else {
					div = (ViewGroup) inflator.inflate(R.layout.grammar_div,
							parent, false);
				}
				{
					// padding
					String style = item.getStyle();
					applyPadding(style, div);
					applyMargin(style, div);
					applyBackground(context, style, div);
					parent.addView(div);
				}
				if (item.getChildren() != null) {
					// Only this container's class is passed as parentClassName, so a class such as
					// "example" affects its direct children but not deeper levels.
					renderItems(context, item.getChildren(), div,
							item.getClassName(), gStore);

				}

			} else
				renderItem(context, item, item.getClassName(), parent,
						parentClassName, gStore);
		}
	}

	/**
	 * The background value accepts the names in resolveColor or anything Color.parseColor takes;
	 * an unknown value leaves the view unchanged. A CardView draws its own surface, so its color
	 * is set through setCardBackgroundColor.
	 */
	private static void applyBackground(Context c, String style, View v) {
		String background = extractStyleValue(style, backgroundKey, true, null);
		if (background != null) {
			Integer col = resolveColor(c, background);
			if (col != null) {
				if (v instanceof CardView) {
					((CardView) v).setCardBackgroundColor(col);
				} else
					v.setBackgroundColor(col);
			}
		}
	}

	/**
	 * Named colors map to fixed hex values, and any other name goes straight to Color.parseColor.
	 * Every call passes allowNight false, so night mode does not turn backgrounds white. A parse
	 * failure returns null.
	 */
	private static Integer resolveColor(Context c, String colorName) {
		try {
			switch (colorName) {
			case "grey":
				return parseColor(c, "#dedede", false);
			case "light_grey":
				return parseColor(c, "#e2e2e2", false);
			case "dark_grey":
				return parseColor(c, "#888888", false);
			case "red":
				return parseColor(c, "#ff0000", false);
			case "yellow":
				return parseColor(c, "#ffff00", false);
			case "blue":
			case "blueish":
				return parseColor(c, "#6e90ae", false);
			case "very_white":
				return parseColor(c, "#f2f2f2", false);
			case "quite_white":
				return parseColor(c, "#efefef", false);
			default:
				return parseColor(c, colorName, false);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static int dpToPx(int dp) {

		return AppUtils.dpToPx((float) dp);
	}

	// splits text into plain parts and [bracketed] parts, in order
	public static List<String> splitBracketed(String text) {
		// Example: "a [b] c" gives "a ", "[b]", " c". Brackets stay in the bracketed parts, and
		// empty plain parts are dropped. "[]" does not match, so it stays in the plain text.
		Pattern ptr = Pattern.compile("\\[([^]]+)]");
		Matcher matcher = ptr.matcher(text);
		List<String> result = new ArrayList<>();
		int lastEnd = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			if (start < lastEnd && lastEnd != 0) {

			} else {
				String sub = text.substring(lastEnd, start);
				if (sub.length() > 0)
					result.add(sub);
				lastEnd = end;
			}
			result.add(matcher.group());
		}
		if (lastEnd < text.length()) {
			result.add(text.substring(lastEnd));
		}
		return result;
	}

	/**
	 * Inflating with parent but attachToRoot false gives the view layout params for the next line
	 * to set, and leaves adding the view to the caller. The height is taken as pixels.
	 */
	private static View inflateSpacer(Context context, int height,
			ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View spacer = inflater.inflate(R.layout.grammar_div, parent, false);
		spacer.getLayoutParams().height = height;
		return spacer;
	}

	/**
	 * Picks one layout per item in this order: image when src is set, spacer or nothing for blank
	 * text, question, phonetics, card, then example, tip or plain paragraph. Spacer, question,
	 * phonetic and card views are added inside their branches, and image and paragraph views are
	 * added at the end.
	 */
	private static void renderItem(final Context context, GrammarItem item,
			String className, ViewGroup parent, String parentClassName,
			GrammarStore gStore) {
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = null;
		// Inside a card, items render into the card's first child, which must be a ViewGroup.
		if (parent instanceof CardView) {
			parent = (ViewGroup) parent.getChildAt(0);
		}
		if (item.getSrc() != null) { // image
			// "fill" wins over "circle". The tap handler and the loader both use the theme URL
			// built from src.
			boolean fill = hasStyleClass(item.getClassName(), "fill");
			if (fill)
				itemView = inflator.inflate(R.layout.grammar_item_p_stretch_image,
						parent, false);
			else if (hasStyleClass(item.getClassName(), "circle")) {
				itemView = inflator.inflate(R.layout.grammar_item_p_image_rounded,
						parent, false);
			} else
				itemView = inflator.inflate(R.layout.grammar_item_p_image,
						parent, false);
			ImageView imgView = (ImageView) itemView.findViewById(R.id.image1);
			imgView.setOnClickListener(SocialViewImageActivity.openImageOnClick(context,
					ServerUrls.getThemeImageUrl(item.getSrc()),
					imgView, true));
			GlideImages.loadImage(context,
					ServerUrls.getThemeImageUrl(item.getSrc()), imgView);
			// With "fill", padding goes on the image's parent; margin always goes on the image
			// itself.
			applyPadding(item.getStyle(), fill ? (View) imgView.getParent()
					: imgView);
			applyMargin(item.getStyle(), imgView);
		} else {// text
			SpannableString s = item.getText();
			// Blank text adds a spacer only when a height is set; otherwise the item renders
			// nothing.
			if (s == null || s.toString().trim().length() == 0) {
				if (item.getSpacerHeight() != null) {
					parent.addView(inflateSpacer(context,
							item.getSpacerHeight(), parent));
				}
				return;
			}
			// A class on the item or on its direct container counts, and "word-box" is handled as
			// phonetics.
			boolean isPhonetic = hasStyleClass(className, "phonetics")
					|| hasStyleClass(parentClassName, "phonetics");
			boolean isQuestion = hasStyleClass(className, "q")
					|| hasStyleClass(parentClassName, "q");
			isPhonetic = isPhonetic
					|| (hasStyleClass(className, "word-box") || hasStyleClass(
							parentClassName, "word-box"));
			// The question gets the plain string of the text, without spans, plus the element's
			// "description" attribute and gStore.
			if (isQuestion) {
				itemView = inflator.inflate(R.layout.grammar_item_question,
						parent, false);
				GrammarQuestionCell cell = (GrammarQuestionCell) itemView
						.findViewById(R.id.cell);
				cell.setQuestion(item.getText().toString(),
						item.getAttribute("description"), gStore);
				parent.addView(itemView);
				return;
			} else if (isPhonetic) {
				itemView = inflator.inflate(R.layout.grammar_item_p_phonetics,
						parent, false);
				// The text is split on "|". Part 0 is shown and passed with parts 1 and 2 to the
				// pronounce view, and an optional part 3 fills the second text view. Example:
				// "w|x|y" shows "w" and hides the extra view. Fewer than three parts renders
				// nothing.
				String[] parts = s.toString().split("\\|");

				if (parts == null || (parts == null || parts.length < 3)) {
					return;
				}
				TextView text = (TextView) itemView.findViewById(R.id.text1);
				TextView farsi = (TextView) itemView
						.findViewById(R.id.textFarsi);
				PronounceView grammarPronounceView = (PronounceView) itemView
						.findViewById(R.id.grammarPronounceView);
				text.setText(parts[0]);
				if (parts.length >= 4) {
					farsi.setVisibility(View.VISIBLE);
					farsi.setText(parts[3]);
				} else
					farsi.setVisibility(View.GONE);
				grammarPronounceView.setPronounce(parts[0], parts[1], parts[2],
						null, null);
				String style = item.getStyle();
				applyPadding(style, itemView);
				applyMargin(style, itemView);
				applyBackground(context, style, itemView);
				parent.addView(itemView);
				if (text instanceof ClickableTextView) {
					((ClickableTextView) text).setTouchEnabled(true);
				}
				return;
			}
			// Only a "card" class on the item itself, not on its container, gives a card. "rect"
			// sets ratio 1, and anything else sets 0. Content is centered; text-align left or
			// right moves it to that side, still centered vertically.
			if (hasStyleClass(className, "card")) {
				itemView = inflator.inflate(R.layout.grammar_item_p_card_rect,
						parent, false);
				final TextView text = (TextView) itemView
						.findViewById(R.id.text1);
				text.setText(s);
				String style = item.getStyle();
				applyPadding(style, itemView);
				applyMargin(style, itemView);
				applyTextSize(text, className);
				boolean rect = hasStyleClass(className, "rect");

				AspectRatioCardView cardView = (AspectRatioCardView) itemView
						.findViewById(R.id.cardView);
				if (rect) {
					cardView.setRatio(1);
				} else {
					cardView.setRatio(0);
				}

				LinearLayout parentView = (LinearLayout) itemView;
				parentView.setGravity(Gravity.CENTER);

				if (item.getGravity() != null) {
					switch (item.getGravity()) {
					case Gravity.LEFT:
						parentView.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.LEFT);
						break;
					case Gravity.RIGHT:
						parentView.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.RIGHT);
						break;
					default:
						break;
					}
				}

				parent.addView(itemView);
				return;
			}

			boolean isExample = hasStyleClass(className, "example")
					|| hasStyleClass(parentClassName, "example");

			// "example" is checked before "tip". Inside a tip, only a "bulb" class on the item
			// itself shows the bulb image.
			if (isExample)
				itemView = inflator.inflate(R.layout.grammar_item_p_example,
						parent, false);
			else if (hasStyleClass(className, "tip")
					|| hasStyleClass(parentClassName, "tip")) {
				itemView = inflator.inflate(
						R.layout.grammar_item_p_with_bulb, parent, false);
				if (hasStyleClass(className, "bulb"))
					itemView.findViewById(R.id.imgGrammarBulb).setVisibility(
							View.VISIBLE);
				else
					itemView.findViewById(R.id.imgGrammarBulb).setVisibility(
							View.GONE);

			} else
				itemView = inflator.inflate(R.layout.grammar_item_p, parent,
						false);

			TextView text = (TextView) itemView.findViewById(R.id.text1);
			if (item.isClickable()) {
				text.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// Direction picks left or right alignment, and an explicit text-align replaces it;
			// both keep vertical centering.
			text.setGravity(item.isRtl() ? Gravity.CENTER_VERTICAL | Gravity.RIGHT
					: Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
			if (item.getGravity() != null)
			 text.setGravity(Gravity.CENTER_VERTICAL |item.getGravity());
			text.setText(s, TextView.BufferType.SPANNABLE);

			// Left-to-right examples for which AppUtils.isNotAllowedAsciiText returns false get
			// the default typeface and a size of fa_large plus the font index taken as dp. All
			// other text uses the class-based size.
			if (isExample && !item.isRtl()
					&& !AppUtils.isNotAllowedAsciiText(s.toString())) {

				text.setTypeface(UserPrefs.getDefaultTypeface(false));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
						.getResources().getDimension(R.dimen.fa_large)
						+ AppUtils.dpToPx((float) UserPrefs.getFontIndexFor(UserPrefs
								.getDefaultFontName())));
			} else {

				applyTextSize(text, className);
			}

			String style = item.getStyle();
			applyPadding(style, itemView);
			applyMargin(style, itemView);

			// Touch is enabled only for left-to-right examples.
			if (text instanceof ClickableTextView) {
				if (isExample && !item.isRtl()) {
					((ClickableTextView) text).setTouchEnabled(true);
				} else {
					((ClickableTextView) text).setTouchEnabled(false);
				}
			}

		}
		// Only image and paragraph views reach this point; the other branches add their own view
		// and return.
		if (itemView != null) {
			parent.addView(itemView);
		}
	}

	/**
	 * One-argument setTextSize takes sp. The first matching class wins, checked from largest down,
	 * and no match gives 15.
	 */
	private static void applyTextSize(final TextView text, String className) {
		if (hasStyleClass(className, "xxxlarge"))
			text.setTextSize(36f);
		else if (hasStyleClass(className, "xxlarge"))
			text.setTextSize(30f);
		else if (hasStyleClass(className, "xlarge"))
			text.setTextSize(24f);
		else if (hasStyleClass(className, "large")) {
			text.setTextSize(18f);
		} else if (hasStyleClass(className, "small"))
			text.setTextSize(13f);
		else if (hasStyleClass(className, "tiny"))
			text.setTextSize(11f);
		else
			text.setTextSize(15f);
	}

	/**
	 * A CardView takes its padding through setContentPadding, which applies inside the card's
	 * content area.
	 */
	private static void applyPaddingValues(View view, int l, int t, int r, int b) {
		if (view instanceof CardView) {
			((CardView) view).setContentPadding(l, t, r, b);
		} else
			view.setPadding(l, t, r, b);
	}

	/**
	 * Uses the same one-or-four value format as padding, in the order left, top, right, bottom.
	 * Views whose layout params don't support margins are skipped. The params object is changed in
	 * place, without a new setLayoutParams call.
	 */
	private static void applyMargin(String style, View v) {
		if (!(v.getLayoutParams() instanceof MarginLayoutParams))
			return;
		String marginValue = extractStyleValue(style, marginKey, true, null);
		if (marginValue != null) {
			marginValue = marginValue.replaceAll("[a-zA-Z]", "");
			String[] marginParts = marginValue.split(",");
			MarginLayoutParams margin = (MarginLayoutParams) v
					.getLayoutParams();
			if (marginParts.length == 4) {
				margin.setMargins(
						dpToPx(Integer.parseInt(marginParts[0].trim())),
						dpToPx(Integer.parseInt(marginParts[1].trim())),
						dpToPx(Integer.parseInt(marginParts[2].trim())),
						dpToPx(Integer.parseInt(marginParts[3].trim())));

			} else if (marginParts.length == 1) {
				int val = dpToPx(Integer.parseInt(marginParts[0].trim()));
				margin.setMargins(val, val, val, val);
			}
		}
	}

	/**
	 * Class lists are comma-separated, not space-separated: ";" is removed, the value is split on
	 * ",", and each part is trimmed and compared ignoring case. Example: "card, Rect;" contains
	 * "rect", while "card rect" is one name and matches neither. Null or empty input gives false.
	 */
	public static boolean hasStyleClass(String className, String wantedClass) {
		if (classStylesCache.size() > 30) {
			AppLogger.logInfo("cleared cache styles");
			classStylesCache.clear();
		}

		if (TextUtils.isEmpty(className) || TextUtils.isEmpty(wantedClass))
			return false;

		String[] classes = classStylesCache.get(className);
		if (classes == null) {
			classes = className.replaceAll(";", "").split(",");
			classStylesCache.put(className, classes);
		}
		for (String c : classes) {
			if (c != null) {
				if (wantedClass.equalsIgnoreCase(c.trim()))
					return true;
			}
		}
		return false;
	}

}
