/*
 * XBoxView renders a sub-transcript's marked-up text as a stack of optionally coloured boxes, each
 * holding a vertical list of content items. populate stores the transcript pair and runs
 * parseBoxes, which splits the text returned by getFaDecrypted on "[xbox]" into BoxSection
 * objects. Each BoxSection splits its text on "--" into BoxItem entries whose flags come from
 * bracketed tags. populate then reads the title, number and "[bg]" controls and calls
 * populateBoxes, which inflates one container per section and one child view per item. The item's
 * flags pick which builder (image, table, line, audio, flow, glossary, spacer, grammar reference
 * or text) makes its view.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

import app.markup.MarkupRenderer;
import org.zaldeno.ebookpal.comp.AudioStripCell;
import org.zaldeno.ebookpal.comp.GrammarRefCell;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.SocialViewImageActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;

public class XBoxView extends LinearLayout {
	/**
	 * Background colour of a whole box; none means parseBoxes found none of the colour tags in the
	 * section.
	 */
	enum BoxColor {none,white,yellow,orange,red,blue,green};
	enum BoxTextSize {normal,small};
	/**
	 * Bare markers matched with contains; only tagWhite, tagBg, the five colour tags and tagSmall
	 * are used by this class's own code.
	 */
	public static String tagWhite="[white]";
	public static String tagBg="[bg]";
	
	public static String tagYellow="[yellow]";
	public static String tagOrange="[orange]";
	public static String tagRed="[red]";
	public static String tagBlue="[blue]";
	public static String tagGreen="[green]";

	public static String tagSmall="[small]";
	
	/**
	 * Prefix markers whose value follows the colon; TagParser.getTagValue receives these prefixes
	 * to pull that value out.
	 */
	public static String tagImage="[image:";
	public static String tagColor="[color:";
	public static String tagHeight="[height:";
	public static String tagSection="[section:";
	public static String tagSpace="[space:";
	
	
	
	/**
	 * One item of a box, produced from the text between "--" separators; its flags decide which
	 * single view populateBoxes builds for it.
	 */
	class BoxItem{
		private String source;
		String text;
		boolean light=false;
		boolean plain =false;
		private String imageUrl;
		Point offset;
		private boolean center;
		boolean leftPad=false;
		boolean table;
		private boolean line;
		private boolean flow;
		boolean bullet;
		private String audioUrl;
		private boolean glossary;
		private boolean script;
		private int spacing=0;
		private BoxTextSize textSize;
		private String grammarUrl;
		private String grammarTitle;
		
		
		/**
		 * source is the item text before tag stripping (kept for createLineView), while text is
		 * what is left after TagParser removed the recognised tags.
		 */
		public BoxItem(String source,String text,int spacing,boolean light,boolean bullet,boolean plain, Point offset,String imgUrl,boolean center,boolean leftPad, boolean table,boolean line,boolean flow,boolean glossary,
				String audioUrl,boolean script,String grammarUrl,String grammarTitle,BoxTextSize textSize) {
			super();
			this.source=source;
			this.text = text;
			this.spacing = spacing;
			this.light=light;
			this.plain=plain;
			this.offset=offset;
			// URL-like values are trimmed so surrounding spaces inside the tag do not reach the
			// loaders; null stays null.
			this.imageUrl = imgUrl!=null?imgUrl.trim():null;
			this.center = center;
			this.leftPad = leftPad;
			
			this.table=table;
			this.line= line;
			this.flow=flow;
			this.bullet=bullet;
			this.glossary=glossary;
			this.audioUrl =audioUrl!= null?audioUrl.trim():null;
			this.script=script;
			this.grammarUrl = grammarUrl != null?grammarUrl.trim():null;
			this.grammarTitle = grammarTitle != null?grammarTitle.trim():null;
			this.textSize=textSize;
			
		}
		
	}

	/**
	 * Parses one "[xbox]" section into its ordered item list; color falls back to none when the
	 * caller passes null.
	 */
	class BoxSection{
		List<BoxItem> items=new ArrayList<>();
		private BoxColor color = null;
		public BoxSection(String str,BoxColor color) {
			this.color=color;
			if (this.color==null) 
				this.color=BoxColor.none;

			// "--" separates items; an item with no text and no tags that yield content is dropped
			// by the check at the end of the loop.
			for (String line : str.split("--")) {
				// source keeps the newline-trimmed original, including the slashes and tags, for
				// builders that parse tags themselves.
				String source=MarkupRenderer.trimNewlines(line);
				line=MarkupRenderer.trimNewlines(source);
				// leading and trailing slashes add vertical spacing around the item
				int leadingSlashes=0;
				while (line.startsWith("/")) {
					line=line.substring(1);
					leadingSlashes++;
				}
				int trailingSlashes=0;
				// Trailing slashes are counted separately. Point(leadingSlashes, trailingSlashes)
				// later adds leadingSlashes*8dp above and trailingSlashes*8dp below the item, so
				// "//text/" gives 16dp above and 8dp below.
				while (line.endsWith("/")) {
					line=line.substring(0,line.length()-1);
					trailingSlashes++;

				}
				// Newlines are trimmed again because removing slashes can expose newlines that sat
				// inside them.
				line=MarkupRenderer.trimNewlines(line);
				// TagParser is queried for each tag, and getText afterwards returns the remaining
				// text; the hasTag calls below are made before getText runs.
				TagParser tagParser = new TagParser(line);
				
				boolean light=false;
				boolean plain=false;
				// "[light]" always means light with no sample symbol (plain).
				if (tagParser.hasTag("[light]")) {
					light=true;
					plain=true;
				}
				// "[sample]" also makes the item light, but shows the sample symbol unless
				// "[plain]" is present too; when both "[light]" and "[sample]" appear, this branch
				// decides plain.
				if (tagParser.hasTag("[sample]")) {
					light=true;
					plain = tagParser.hasTag("[plain]");
				}
				boolean bullet = tagParser.hasTag("[bullet]");
				boolean script= tagParser.hasTag("[script]");
				
				boolean table = tagParser.hasTag("[table]");
				boolean line_ = tagParser.hasTag("[line]");
				boolean glossary = tagParser.hasTag("[glossary]");
				String audioUrl=null;
				if (tagParser.containsTag("[audio:")) {
					audioUrl=tagParser.getTagValue("[audio:");
				}
				String grammarUrl=null;
				String grammarTitle=null;
				if (tagParser.containsTag("[grammar:")) {
					grammarUrl=tagParser.getTagValue("[grammar:");
					grammarTitle=tagParser.getTagValue("[title:");
				}
				
				boolean flow=tagParser.hasTag("[flow]");
				boolean center =tagParser.hasTag("[c]");
				BoxTextSize textSizeEnum=BoxTextSize.normal;
				// Only normal and small exist; small lowers the text size by 2 in populateBoxes.
				if (tagParser.hasTag(tagSmall)) {
					textSizeEnum=BoxTextSize.small;
				}
				boolean leftPad=tagParser.hasTag("[lpad]");
				String imgUrl=null;
				if (tagParser.containsTag(tagImage)) {
					imgUrl=tagParser.getTagValue(tagImage);
				}
				
				// "[space:N]" sets spacing to N; a non-numeric value is printed and spacing stays
				// 0, so the item is kept only if something else qualifies it.
				int spacing=0;
				if (tagParser.containsTag(tagSpace)) {
					try {
						spacing=Integer.parseInt(tagParser.getTagValue(tagSpace));
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
				
				// Text left after all recognised tags have been consumed by the parser.
				String text = tagParser.getText();
				text=MarkupRenderer.trimNewlines(text);
				// An item is kept if it has visible text or any layout-affecting flag, so an empty
				// "/" item still adds vertical space. Flags such as flow, glossary, center or
				// small alone do not keep an empty item.
				if (text.trim().length()!=0||leadingSlashes>0||trailingSlashes>0||table||line_ ||light||bullet||imgUrl!=null || !TextUtils.isEmpty(audioUrl)||!TextUtils.isEmpty(grammarUrl) ||spacing !=0)
					items.add(new BoxItem(source,text,spacing,light,bullet,plain,new Point(leadingSlashes,trailingSlashes),imgUrl,center,leftPad,table,line_,flow,glossary,audioUrl,script,grammarUrl,grammarTitle,textSizeEnum));
			}
		}
	}
	
	private TextView titleView;
	private TextView numberView;
	private LinearLayout placeholderLayout;
	private ArrayList<BoxSection> boxes;
	private Transcript transcript;
	private SubTranscript subTranscript;
	/**
	 * True when the sub-transcript controls "[bg]"; populate sets it before populateBoxes reads it
	 * for box padding and margins.
	 */
	boolean bgControl=true;

	public XBoxView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Builds a wrapping row of word chips: source is split on "|" when it contains one, otherwise
	 * on spaces, so "a b|c d" yields two chips "a b" and "c d". Returns null for a null source,
	 * which populateBoxes treats as "skip this item".
	 */
	private View createFlowView(ViewGroup gvc,String source){
		FlexboxLayout root=null;
		if (source!=null){
			boolean newInd=source.contains("|");
			String[] strs=null;
			if(newInd){
				strs=source.split("\\|");
			}else {
				strs=source.split(" ");
			}
		    // Inflated with attachToRoot false; the caller adds the returned layout to the box.
		    root=(FlexboxLayout)LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_flow,gvc, false);
			for (String str:strs){
				if (!TextUtils.isEmpty(str)) {
					TextViewEnExtended label = null;
					label = (TextViewEnExtended) LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_flow_cell_text, root, false);

					final String finalStr = str;
					root.addView(label);
					// Each chip is rendered through MarkupRenderer after being added, then given
					// touch handling, the light typeface and a size 2 below the adjusted text
					// size.
					MarkupRenderer.render(getContext(), label, finalStr.trim(), null, false);
					label.setTouchEnabled(true);
					label.setTypeface(UserPrefs.getLightTypeface());
					label.setTextSize(UserPrefs.getAdjustedTextSize(true)-2);
				}
			}			
		}
		return root;
		
	}
	
	/**
	 * Rebuilds every box view from boxes, so parseBoxes must have run first. Each item goes to the
	 * first matching branch in this order: image, table, line, audio, flow, glossary, positive
	 * spacing, grammar reference, then plain text. An item with both an image and a table tag
	 * therefore shows only the image.
	 */
	private void populateBoxes() {
		// Clearing first lets populate be called again on the same view without duplicating boxes.
		placeholderLayout.removeAllViews();
		// sep and bBotMarg are the gaps above and below a box; items use their own 8dp gaps.
		int sep = AppUtils.dpToPx(8);
		int bBotMarg = AppUtils.dpToPx(8);

		// Line spacing and base font size are read once per rebuild and shared by every text item.
		int linGap=UserPrefs.getLineSpacingPref();
		int fs = UserPrefs.getAdjustedTextSize(true);
		LayoutInflater inf = LayoutInflater.from(getContext()) ;
		int boxIndex = -1;

		for (BoxSection box:boxes) {
			boxIndex++;
			ViewGroup boxZone= (ViewGroup) inf.inflate(R.layout.inflate_xbox_empty_placeholder,placeholderLayout,false); 	

			ViewGroup.LayoutParams bLp = boxZone.getLayoutParams();
			
			// Coloured boxes always get 12dp horizontal and 8dp vertical padding. With bgControl
			// on they also get 11dp side margins and 8dp above and below. With it off the sides
			// shrink to 1dp, and the top margin of the first box and the bottom margin of the last
			// box are 0.
			if (box.color != BoxColor.none) {
				applyBoxColor(boxZone, box.color);

				if (bgControl){
					boxZone.setPadding(AppUtils.dpToPx(12), AppUtils.dpToPx(8), AppUtils.dpToPx(12), AppUtils.dpToPx(8));
					if (bLp instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) bLp).setMargins(AppUtils.dpToPx(11), sep, AppUtils.dpToPx(11), bBotMarg);
					}
				}
				else{
					boxZone.setPadding(AppUtils.dpToPx(12), AppUtils.dpToPx(8), AppUtils.dpToPx(12), AppUtils.dpToPx(8));
					if (bLp instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) bLp).setMargins(AppUtils.dpToPx(1), boxIndex>0?sep:0, AppUtils.dpToPx(1), boxIndex<boxes.size()-1?bBotMarg:0);
					}
				}
			}
			else {
				// Uncoloured boxes without bgControl get almost no padding and the same first/last
				// margin rule. With bgControl they use padding rather than margins for the 8dp
				// vertical gap.
				if (!bgControl){
					boxZone.setPadding(AppUtils.dpToPx(1), AppUtils.dpToPx(0), AppUtils.dpToPx(1), AppUtils.dpToPx(0));
					if (bLp instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) bLp).setMargins(AppUtils.dpToPx(1), boxIndex>0?sep:0, AppUtils.dpToPx(1), boxIndex<boxes.size()-1?bBotMarg:0);
					}
				}
				else
					boxZone.setPadding(AppUtils.dpToPx(12), sep, AppUtils.dpToPx(12), bBotMarg);
			}
			
			// The box is attached before its items are added.
			placeholderLayout.addView(boxZone);

			int batchIndex=-1;

			for (BoxItem item:box.items) {
				batchIndex++;
				// Items are spaced 8dp apart, but the first item has no top gap and the last no
				// bottom gap. The slash counts in offset add 8dp each, so the second of three
				// items with "//" before it gets 8 + 16 = 24dp above.
				int topMarg=batchIndex==0?0:AppUtils.dpToPx(8);
				int botMarg=batchIndex==box.items.size()-1?0:AppUtils.dpToPx(8);

				// Images load through GlideImages at a 600x400 nominal size, and a tap opens the
				// same themed URL in the image viewer.
				if (!TextUtils.isEmpty(item.imageUrl)) {
					View itemView = inf.inflate(R.layout.inflate_xbox_image_item,boxZone,false);
					StretchingImageView iv = itemView.findViewById(R.id.grammarImg);
					iv.setImageSize(600, 400);
					String url = ServerUrls.getThemeImageUrl(item.imageUrl);
					GlideImages.loadImage(getContext(), url, iv);
					boxZone.addView(itemView);
					ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
					if (layoutParams instanceof  ViewGroup.MarginLayoutParams){
						MarginLayoutParams marginLayoutParams = (MarginLayoutParams) layoutParams;
						marginLayoutParams.setMargins(
								getResources().getDimensionPixelSize(R.dimen.image_lr_pad_shrink),
								topMarg + item.offset.x*AppUtils.dpToPx(8),
								getResources().getDimensionPixelSize(R.dimen.image_lr_pad_shrink),
								botMarg + item.offset.y*AppUtils.dpToPx(8));
					}
					iv.setOnClickListener(SocialViewImageActivity.openImageOnClick(getContext(), ServerUrls.getThemeImageUrl(item.imageUrl), iv, true));
					// Each non-text branch ends with continue so an item never produces two views.
					continue;
				}
				
				if (item.table) {
					// Tables are built from the stripped text; a null result skips the item.
					View tableView = createTableView(boxZone, item.text);
					if (tableView==null)
						continue;
					boxZone.addView(tableView);
					tableView.setBackgroundResource(R.drawable.bg_rounded_stroke_nightable);
					ViewGroup.LayoutParams layoutParams = tableView.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}
				
				if (item.line) {
					// Lines use source rather than text because their colour and height live in
					// tags that TagParser strips from text.
					View tableView = createLineView(boxZone, item.source);
					if (tableView==null)
						continue;
					boxZone.addView(tableView);
					ViewGroup.LayoutParams layoutParams = tableView.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}
				
				// When "[script]" is also set, the item text becomes the strip's script instead of
				// being shown as a text row.
				if (!TextUtils.isEmpty(item.audioUrl)) {
					View audioStrip = createAudioStripView(boxZone, item);
					if (audioStrip==null)
						continue;
					boxZone.addView(audioStrip);
					ViewGroup.LayoutParams layoutParams = audioStrip.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}
				
				if (item.flow) {
					View flowView = createFlowView(boxZone,item.text);
					if (flowView==null)
						continue;
					boxZone.addView(flowView);
					ViewGroup.LayoutParams layoutParams = flowView.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}
				
				// Glossary items are built from pairs of lines in the stripped text.
				if (item.glossary) {
					View tableView = createGlossaryView(boxZone,item.text);
					if (tableView==null)
						continue;
					boxZone.addView(tableView);
					ViewGroup.LayoutParams layoutParams = tableView.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}

				// Only positive spacing builds a spacer; a negative "[space:]" value keeps the
				// item but falls through to the grammar and text branches.
				if (item.spacing>0) {
					View spacer = createSpacerView(boxZone, item.spacing);
					if (spacer==null)
						continue;
					boxZone.addView(spacer);
					ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
					if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
						((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
					}
					continue;
				}

				// A grammar reference replaces the text row; grammarTitle may be null when no
				// "[title:" tag was present.
				if (!TextUtils.isEmpty(item.grammarUrl)) {
					View grammRefView = createGrammarRefView(boxZone,item.grammarUrl, item.grammarTitle);
					if (grammRefView==null)
					    continue;
                    boxZone.addView(grammRefView);
                    ViewGroup.LayoutParams layoutParams = grammRefView.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ((MarginLayoutParams) layoutParams).setMargins(0,topMarg+item.offset.x*AppUtils.dpToPx(8),0,botMarg+item.offset.y*AppUtils.dpToPx(8));
                    }
				}
				else if (item.text.trim().length()!=0 && !MarkupRenderer.isBracketed(item.text)) {
					// Text rows are skipped when the text is blank or MarkupRenderer reports it as
					// bracketed. Their gap between items is a sixth of the usual one, so 8dp gives
					// about 1dp, while each slash still adds a full 8dp.
					final View itemView = inf.inflate(R.layout.inflate_xbox_text_item_def,boxZone,false);
					ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
					if (layoutParams instanceof  ViewGroup.MarginLayoutParams){
						MarginLayoutParams marginLayoutParams = (MarginLayoutParams) layoutParams;
						marginLayoutParams.setMargins(0,item.offset.x*AppUtils.dpToPx(8)+topMarg/6,0,item.offset.y*AppUtils.dpToPx(8)+botMarg/6);
					}
					TextViewEnExtended tv = (TextViewEnExtended) itemView.findViewById(R.id.textBoxContent);
					View sampleImg = itemView.findViewById(R.id.sampleSymbol);
					View bulletImg = itemView.findViewById(R.id.bulletSymbol);
					tv.setLineSpacing(AppUtils.dpToPx(linGap), 1);
					tv.setTextColor(item.light?getContext().getResources().getColor(R.color.text_color_third):getContext().getResources().getColor(R.color.text_color));
					// Size steps: light text is 1 smaller and small text 2 smaller, so with an
					// adjusted size of 18 a light small item gets 15.
					int fsec = (item.light) ? (fs - 1) : fs;
					if (item.textSize==BoxTextSize.small)
						fsec-=2;
					tv.setTextSize(fsec);
					tv.setTypeface(UserPrefs.getCurrentTypeface(false));
					tv.setTouchEnabled(true);
					if (item.center) {
						tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					}
					if (item.leftPad) {
						tv.setPadding(tv.getPaddingLeft()+AppUtils.dpToPx(12), tv.getPaddingTop(), tv.getPaddingRight(),
								tv.getPaddingBottom());
					}
					// Light items use the light typeface; the sample symbol shows only when the
					// item is light and not plain. Its top margin is set from computeLineGap so it
					// lines up with the first text line.
					if (item.light) {
						if (!item.plain) {
							sampleImg.setVisibility(View.VISIBLE);
							ViewGroup.LayoutParams lyLp=sampleImg.getLayoutParams();
							((LinearLayout.LayoutParams) lyLp).topMargin = computeLineGap(fs , fsec);
						}
						else {
							sampleImg.setVisibility(View.GONE);
						}
						tv.setTypeface(UserPrefs.getLightTypeface());
					}
					else
					{
						sampleImg.setVisibility(View.GONE);
					}
					if (item.bullet) {
						bulletImg.setVisibility(View.VISIBLE);
						ViewGroup.LayoutParams lyLp=bulletImg.getLayoutParams();
						((LinearLayout.LayoutParams) lyLp).topMargin = computeLineGap(fs , fsec);
					}
					else {
						bulletImg.setVisibility(View.GONE);
					}
					// Rendering happens after size, typeface and padding are set; the row is added
					// to the box last.
					MarkupRenderer.render(getContext(), tv, item.text, null, false);
					boxZone.addView(itemView);
				}
			}
		}
	}

	/**
	 * Builds a table from source: rows are separated by "||" and cells by "|", with a divider
	 * inflated before every row except the first. Returns null only when source is null.
	 */
	private  View createTableView(ViewGroup gvc, final String source){
		LinearLayout table=null;
		if (source!=null){
			table=(LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_linearlayout,gvc, false);
			int trIndex=-1;
			// "a|bb||ccc|d" gives two rows of two cells each.
			String[] trs=source.split("\\|\\|");
			String[] tds=null;
			List<Integer>colsLen=new ArrayList<Integer>();
			int cols=-1;
			List<TextViewEnExtended> cells=new ArrayList<TextViewEnExtended>();
			int colWidth=0;
			for (String tr:trs){
				trIndex++;
				if (trIndex>0&&trIndex<trs.length){
					View divider = LayoutInflater.from(getContext()).inflate(R.layout.divider_line_h, table, false);
					table.addView(divider);
				}
				LinearLayout trLayout=(LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_tr,table, false);
				table.addView(trLayout);
				tds=tr.split("\\|");
				cols=tds.length;
				int cellIndex=-1;
				for (String td:tds){
					cellIndex++;
					colWidth=trIndex>0?tds.length:colWidth;
					// colsLen holds, per column index, the longest raw cell length seen in any
					// row; a new index starts at -1 so the first cell always replaces it.
					if (colsLen.size()<=cellIndex) {
						colsLen.add(-1);
					}
					if (colsLen.get(cellIndex)<td.length()) {
						colsLen.set(cellIndex, td.length());
					}
					TextViewEnExtended label = (TextViewEnExtended) LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_table_cell_text,trLayout, false);
					MarkupRenderer.render(getContext(), label, td, null, false);
					label.setTextSize(UserPrefs.getAdjustedTextSize(true)-2);
					label.setTypeface(UserPrefs.getLightTypeface());
					label.setTouchEnabled(true);
					trLayout.addView(label);
					
					cells.add(label);
					// The column index is stored on the label so the weighting loop can read the
					// matching colsLen entry back.
					label.setExtra(cellIndex);
				}
			}				
			// sum is the total of the per-column maximum lengths, the denominator of each column's
			// share.
			int current=0,sum=0;
			for (Integer len : colsLen) {
				sum+=len;
			}
			// column weight follows the longest cell text, kept between 0.2 and 0.5
			for (int i = 0; i < cells.size(); i++) {
				TextViewEnExtended label=cells.get(i);
				// With column maxima 10, 30 and 10, sum is 50 and the shares are 0.2, 0.6 and 0.2;
				// the middle one is clamped to 0.5 below.
				float cellPerc=(float)colsLen.get((int) label.getExtra())/sum;
				// cols is the cell count of the last row parsed. When it is 2, every cell gets
				// weight 0.5 whatever its share.
				float colsDevisor=cols!=2?(cellPerc<0.2f? 0.2f :(cellPerc>0.5?0.5f:cellPerc)):0.5f;
				((LinearLayout.LayoutParams)label.getLayoutParams()).weight=colsDevisor;
			}
		}
		return table;
		
	}
	
	/**
	 * Inflates the box layout into this view and caches the title, number and placeholder views
	 * that populate and populateBoxes use; each constructor calls it.
	 */
	void initViews(Context context) {
		Handler handler = new Handler();
		LinearLayout.inflate(context, R.layout.inflate_xbox,this);
		titleView = (TextView) findViewById(R.id.textBoxTitle);
		numberView = (TextView) findViewById(R.id.textBoxNumber);
		placeholderLayout= (LinearLayout) findViewById(R.id.xplaceholder);
	}

	public XBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public XBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XBoxView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	/**
	 * Entry point: stores the pair, parses boxes, sets up the header views, then builds the boxes.
	 * Any Throwable is printed and reported with the sub-transcript id instead of being thrown, so
	 * a failure can leave the view partly filled.
	 */
	public void populate(Transcript tr,SubTranscript st) {
		this.transcript = tr;
		this.subTranscript = st;
		try
		{
			// parseBoxes reads this.subTranscript, so the fields must be assigned before this
			// call.
			this.parseBoxes();
			String title = st.getControlValueFull(tagSection);
			String number = st.getControlValueFull("[number:");
			// bgControl has to be set before populateBoxes, which uses it for every box's padding
			// and margins.
			this.bgControl=st.controls(tagBg);
			int linGap=UserPrefs.getLineSpacingPref();
			if (TextUtils.isEmpty(title)) {
				titleView.setVisibility(View.GONE);
			}else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
				titleView.setLineSpacing(AppUtils.dpToPx(linGap), 1);
				titleView.setTextSize(UserPrefs.getAdjustedTextSize(true));
				titleView.setTypeface(UserPrefs.getCurrentTypeface(true));
			}
			
			if (TextUtils.isEmpty(number)) {
				numberView.setVisibility(View.GONE);
			}else {
				numberView.setVisibility(View.VISIBLE);
				numberView.setText(number);
				numberView.setLineSpacing(AppUtils.dpToPx(linGap), 1);
				numberView.setTextSize(UserPrefs.getAdjustedTextSize(true));
				numberView.setTypeface(UserPrefs.getCurrentTypeface(false));
			}
			
			this.populateBoxes();
		}
		catch (Throwable e) {
			e.printStackTrace();
			SyncClient.reportSilently("xbox populate crashed. subid:"+st.getId()+"\n" + e.getMessage());
		}
	}

	/**
	 * Replaces boxes with a fresh list. A null sub-transcript or null text leaves it empty, so
	 * populateBoxes then draws nothing.
	 */
	private void parseBoxes() {
		boxes = new  ArrayList<BoxSection>();
		SubTranscript subTranscript = this.subTranscript;
		if (subTranscript == null)
			return;
		String str = subTranscript.getFaDecrypted();
		if (str==null)
			return;
		
		
		// Text before the first "[xbox]" also becomes a box when it is not blank.
		for (String section : str.split("\\[xbox\\]")) {
			if (section.trim().length()==0)
				continue;
			// The first colour tag found wins, checked in the order white, yellow, orange, red,
			// blue, green. A section containing both "[red]" and "[white]" is white.
			BoxColor color = BoxColor.none;
			if (section.contains(tagWhite)) {
				color = BoxColor.white;
			}
			else if (section.contains(tagYellow)) {
				color = BoxColor.yellow;
			}
			else if (section.contains(tagOrange)) {
				color = BoxColor.orange;
			}
			else if (section.contains(tagRed)) {
				color = BoxColor.red;
			}
			else if (section.contains(tagBlue)) {
				color = BoxColor.blue;
			}
			else if (section.contains(tagGreen)) {
				color = BoxColor.green;
			}
			// The colour tags are not removed from the section here; they are left to TagParser
			// and getText inside BoxSection.
			BoxSection box = new BoxSection(section, color);
			boxes.add(box);
		}
		
	}
	
	/**
	 * Top offset for the sample and bullet symbols: 0.55 of the item's font size in dp plus 30% of
	 * how far the base size exceeds 15. For base 18 and item 15 that is about 8.25dp plus 0.9dp. A
	 * base below 15 makes the second term negative.
	 */
	private int computeLineGap(int mainFs,int fs){
		int basegap = AppUtils.dpToPx(mainFs-15);
		return (int) (AppUtils.dpToPx(fs*0.55f)+(basegap*0.3));
	}
	
	/**
	 * Maps each colour to its rounded drawable; none leaves the inflated background unchanged.
	 */
	private void applyBoxColor(ViewGroup boxZone, BoxColor color) {
		switch (color) {
		case blue:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_blue_nightable_10);
			break;
		case red:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_red_nightable_10);
			break;
		case orange:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_orange_nightable_10);
			break;
		case white:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_white_nightable_10);
			break;
		case yellow:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_light_yellow_nightable_10);
			break;
		case green:
			boxZone.setBackgroundResource(R.drawable.bg_rounded_light_green_nightable_10);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws a 160dp-wide coloured bar whose height in dp comes from "[height:" and colour from
	 * "[color:", with "[c]" centring it. Any exception while parsing these tags makes it return
	 * null, and the caller then skips the item.
	 */
	private  View createLineView(ViewGroup gvc, final String source){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout root = (LinearLayout)inflater.inflate(R.layout.inflate_xbox_line,gvc, false);
		
		if (source!=null){
			try {
				TagParser tagParser = new TagParser(source);
				String color = tagParser.getTagValue(tagColor).trim();
				String height = tagParser.getTagValue(tagHeight).trim();
				boolean isMidLine = tagParser.hasTag("[c]");
				View lineView = root.findViewById(R.id.linView);
				lineView.getLayoutParams().width=AppUtils.dpToPx(160);
				// "[height:3]" gives a 3dp bar; a non-integer value throws and the item is
				// dropped.
				lineView.getLayoutParams().height= AppUtils.dpToPx(Integer.parseInt(height));
				if (isMidLine){
					root.setGravity(Gravity.CENTER);
				}
				// AppUtils.getXboxColor resolves the colour value, with the orange box colour
				// passed as its default.
				lineView.setBackgroundColor(AppUtils.getXboxColor(getContext(),color,getResources().getColor(R.color.xbox_bg_color_orange),true));

			}
			catch (Throwable e) {
				e.printStackTrace();
				root=null;
			}
		}
		return root;
	}
	
	/**
	 * Wraps a GrammarRefCell bound to the current transcript, URL and title; it never returns
	 * null.
	 */
	private  View createGrammarRefView(ViewGroup gvc, String url, String title){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout rowLay = (LinearLayout)inflater.inflate(R.layout.merge_xbox_grammar_ref,gvc, false);
		GrammarRefCell grammarRefCell = rowLay.findViewById(R.id.grammarRefCell);
		grammarRefCell.bind(transcript, url, title);
		return rowLay;
	}
	
	/**
	 * Invisible fixed-height spacer: "[space:3]" gives 3 × 8dp = 24dp, plus the item margins the
	 * caller adds.
	 */
	private  View createSpacerView(ViewGroup gvc, int size){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rowLay = inflater.inflate(R.layout.merge_xbox_empty_space,gvc, false);
		rowLay.getLayoutParams().height = size*AppUtils.dpToPx(8);
		rowLay.setVisibility(View.INVISIBLE);
		return rowLay;
	}
	
	/**
	 * Binds an AudioStripCell to the transcript and trimmed audio URL in full-wave mode. The item
	 * text is passed as the script only when "[script]" was set, otherwise null.
	 */
	private  View createAudioStripView(ViewGroup gvc, BoxItem item){
		String audioUrl = item.audioUrl;
		String scriptText= null;
		if (item.script)
			scriptText = MarkupRenderer.trimNewlines(item.text);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout stripLayout = (LinearLayout)inflater.inflate(R.layout.merge_audio_strip_gr,gvc, false);
		AudioStripCell audioStrip = stripLayout.findViewById(R.id.audioStripCellInline);
		audioStrip.bind(transcript, audioUrl, scriptText,0, AudioStripCell.DisplayMode.FULL_WAVE_WITH_REV,true);
		return stripLayout;
	}

    /**
     * Reports the "[bg]" control read by the last populate call; it is true before any call.
     */
    public boolean isBgControl() {
        return bgControl;
    }

    /**
     * Lays out glossary rows from line pairs: each even-indexed line fills textGlossaryEn and the
     * line after it fills textGlossaryFa. An odd line count, such as three lines, adds no rows.
     */
    private  View createGlossaryView(ViewGroup gvc, String source){
		TableLayout tl = (TableLayout) LayoutInflater.from(getContext()).inflate(R.layout.inflate_xbox_glossary, gvc, false);
		String[] lines = source.split("\n");
		// Clears whatever the inflated layout already contains, so only the generated rows remain.
		tl.removeAllViews();
		if (lines!=null&&lines.length>0&&lines.length%2==0) {
			for (int i = 0; i < lines.length; i+=2) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				String l_en = lines[i];
				String l_fa = lines[i + 1];
				TableRow view = (TableRow) mInflater.inflate(R.layout.inflate_glossary_table_cell_tr,tl, false);
				TextView enText = (TextView) view.findViewById(R.id.textGlossaryEn);
				if (enText instanceof TextViewEnExtended) {
					TextViewEnExtended enTextExtended = ((TextViewEnExtended) enText);
					// The extended view gets the trimmed text as a span and touch handling; a
					// plain TextView gets the untrimmed line.
					enTextExtended.setSpanText(new SpannableStringBuilder(l_en.trim()));
					enTextExtended.setTouchEnabled(true);
				}
				else
					enText.setText(l_en);
				
				TextView faText = (TextView) view.findViewById(R.id.textGlossaryFa);
				faText.setText(l_fa.trim());
				// Both cells are styled by AppUtils.styleTextView, differing only in its second
				// flag; the second cell then gets the light typeface.
				AppUtils.styleTextView(getContext(), enText, true, false, true, false, -1);
				AppUtils.styleTextView(getContext(), faText, false, false, true, false, -1);
				faText.setTypeface(UserPrefs.getLightTypeface());
				tl.addView(view);
			}
			
		}
		return tl;
	}
}
