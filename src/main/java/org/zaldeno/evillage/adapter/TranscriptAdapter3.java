/*
 * Shows one video transcript as a vertical RecyclerView list. The constructor builds a flat list
 * of row objects: info, purchase prompt, series theme, transcript info, title, subtitle, the
 * caller's SubTranscript lines and a comments strip. The static viewTypes map turns each row
 * object's exact class into a view type. onCreateViewHolder turns that type into a matching
 * holder, whose bind reads its row back from items by position. Sub-transcript rows set their
 * text, then show it through a JustifyTask, either at once or later on the main-thread handler.
 * That task and every holder share adapter state such as textWidth, measuring, series and
 * transcript.
 */
package org.zaldeno.evillage.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.CommentsFragmentActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.fragment.SubtitleFragment;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.GrammarNoteBar;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.UserSubNoteBar;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.VideoSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.utils.AppUtils;

/**
 * Row order is fixed when the adapter is built. Each entry in items is either a small wrapper
 * defined here or a SubTranscript supplied by the caller.
 */
public class TranscriptAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys are exact runtime classes, because getItemViewType looks them up with getClass().
     * InfoItem therefore gets 7 even though it extends TranscriptItem, which maps to 1. Each value
     * must have a matching case in onCreateViewHolder.
     */
    static Map<Class, Integer> viewTypes = new HashMap<>();
    static {
        // The map is filled once, when the class is first loaded, and is shared by every adapter
        // instance.
        viewTypes.clear();
        viewTypes.put(SeriesItem.class, 0);
        viewTypes.put(TranscriptItem.class, 1);
        viewTypes.put(TitleItem.class, 2);
        viewTypes.put(SubtitleItem.class, 3);
        viewTypes.put(SubTranscript.class, 4);
        viewTypes.put(CommentsItem.class, 5);
        viewTypes.put(InfoItem.class, 7);
        viewTypes.put(PurchasePromptItem.class, 8);
    }

    /**
     * Gives access to the note store whose defaultInt marks which row gets the highlight
     * background. When it is null, no row background is changed.
     */
    private final SubtitleFragment.NoteStoreProvider selection;
    /**
     * Starts false. The first sub-transcript row whose text cannot be justified right away sets it
     * to true. From then on, rows bind with their primary text invisible and wait for the posted
     * JustifyTask.
     */
    protected boolean measuring = false;
    /**
     * Replaced in the constructor once the series is known. If the series is missing, it stays as
     * this empty list and the adapter shows no rows.
     */
    protected List<Object> items = new ArrayList<>();
    protected VideoTranscript transcript;
    /**
     * Width in pixels used to lay out sub-transcript text before the view has been measured. It is
     * cached across all holders: any holder with a real width updates it, and 0 means it has not
     * been worked out yet.
     */
    protected int textWidth = 0;

    private Activity activity;

    private final boolean showInfo;
    private final boolean showSeries;
    private final boolean showTranscript;
    private boolean showTitle;
    private boolean showSubtitle;
    protected TranscriptRowListener rowListener;
    protected SubTranscriptNotes subNotes;
    private boolean centerAligned;
    private boolean justifyEnabled;

    /**
     * Created on the thread that constructs the adapter. JustifyTask is posted to it so the text
     * is justified after the current layout pass.
     */
    protected Handler handler;



    /**
     * When true, the first header row, or the first line if there is no header, gets 60dp of top
     * padding instead of the usual amount.
     */
    protected boolean indented;

    /**
     * Builds the whole row list here. The show flags are kept in fields because the holders use
     * them again later to choose padding.
     */
    public TranscriptAdapter3(Activity activity,
                              SubtitleFragment.NoteStoreProvider selection,
                              VideoTranscript transcript, List<SubTranscript> subTranscripts,
                              boolean displayInfo,
                              boolean isPurchased,
                              boolean showSeries,
                              boolean showTranscript,
                              boolean showTitle, boolean showSubtitle, boolean showComments,
                              boolean indented,
                              TranscriptRowListener rowListener,
                              SubTranscriptNotes subNotes,
                              boolean centerAligned, boolean justifyEnabled, boolean compresToInfo) {
        this.selection = selection;
        System.gc();
        this.activity = activity;
        this.transcript = transcript;
        this.showInfo = displayInfo;
        this.showSeries = showSeries;
        this.showTranscript = showTranscript;
        this.showTitle = showTitle;
        this.showSubtitle = showSubtitle;
        this.rowListener = rowListener;
        this.subNotes = subNotes;
        this.centerAligned = centerAligned;
        this.justifyEnabled = justifyEnabled;


        // The series is read from the transcript and kept in a field. ThemeViewHolder,
        // FacadeViewHolder and SubTranscriptViewHolder all read it while binding.
        series = this.transcript.getVideoSeries();
        // A transcript whose series is not stored locally shows a toast, reports the problem and
        // stops here. handler stays null and items stays empty.
        if(series==null){
            Toast.makeText(activity, R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT).show();
            SyncClient.reportException(new ImpException3("error while setting subadapter2, no such as series for transcript series id "+this.transcript.getVideoSeriesId()));
            return;
        }

        handler = new Handler();
        items = new ArrayList<>();
        this.indented = indented;
        // The info row always comes first, whichever branch follows.
        if(displayInfo)
            this.items.add(new InfoItem(transcript));
        // When isPurchased is true, the purchase prompt is the only row added after the optional
        // info row. The series, transcript, title, subtitle, sub-transcript and comments rows are
        // all skipped.
        if(isPurchased){
            this.items.add(new PurchasePromptItem(series));
        }else{
            if(showSeries) {
                this.items.add(new SeriesItem(series));
            }
            if(showTranscript)
                this.items.add(new TranscriptItem(transcript));
            // For a multi-language series, the title row is added when either the title or the Fa
            // title is non-empty. For a single-language series, the title itself must be
            // non-empty. For example, a multi-language series with an empty title but a Fa title
            // still gets the row.
            if(showTitle && !(series.getMultiLang() && TextUtils.isEmpty(this.transcript.getTitle()) && TextUtils.isEmpty(this.transcript.getTitleFa()))  && (series.getMultiLang() || !TextUtils.isEmpty(this.transcript.getTitle())))
                this.items.add(new TitleItem(this.transcript));
            // Uses the same rule as the title row, applied to the subtitle and the Fa subtitle.
            if(showSubtitle && !(series.getMultiLang() && TextUtils.isEmpty(this.transcript.getSubtitle()) && TextUtils.isEmpty(this.transcript.getSubtitleFa()))  && (series.getMultiLang() || !TextUtils.isEmpty(this.transcript.getSubtitle())))
                this.items.add(new SubtitleItem(this.transcript));
            // The caller's SubTranscript objects are added directly, not wrapped. They map to view
            // type 4 through their own class.
            if(subTranscripts != null)
                this.items.addAll(subTranscripts);
            // The comments strip is always the last row, so its position is getItemCount() - 1.
            if(showComments)
                this.items.add(new CommentsItem(this.transcript));
        }

        onDataChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Object> getItems() {
        return items;
    }

    /**
     * Throws when an item's class is not a key of viewTypes, because the null Integer is unboxed.
     * So every object added to items must be one of the mapped classes exactly.
     */
    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(items.get(position).getClass());
    }

    /**
     * Every holder created by onCreateViewHolder extends BaseViewHolder, so binding always goes
     * through that holder's own bind(position).
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder)holder).bind(position);
    }

    public void onDataChanged(){

    }

    /**
     * SubtitleItem and SubTranscript inflate the same row_subtranscript layout, but SubtitleItem
     * binds it through the title holder. InfoItem gets VideoTranscriptViewHolder, which reuses the
     * facade binding.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case 0:
                return new ThemeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_series_theme, parent, false));
            case 1:
                return new FacadeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_series_facade, parent, false));
            case 2:
                return new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_for_title, parent, false));
            case 3:
                return new SubtitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript, parent, false));
            case 4:
                return new SubTranscriptViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript, parent, false));
            case 5:
                return new CommentsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_rate_badges, parent, false));
            case 7:
                return new VideoTranscriptViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_transcript_facade, parent, false));
            case 8:
                return new PurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchase_prompt, parent, false));
        }
        return null;
    }

    /**
     * Inner (non-static) class, so every holder reads the adapter's items, flags and shared fields
     * directly. Subclasses fetch their row with items.get(position) and cast it to the type they
     * expect.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder{
        public BaseViewHolder(View itemView) {
            super(itemView);
        }


        abstract void bind(int position);
    }

    /**
     * Reuses TranscriptItem's transcript field, so the facade binding's cast to TranscriptItem
     * also works for the info row.
     */
    class InfoItem extends TranscriptItem{
        public InfoItem(VideoTranscript transcript) {
            super(transcript);
        }
    }

    /**
     * Holds no data. The series argument only matches the call in the constructor.
     */
    class PurchasePromptItem {
        public PurchasePromptItem(VideoSeries series) {
        }
    }

    class SeriesItem{
        VideoSeries series;

        public SeriesItem(VideoSeries series) {
            this.series = series;
        }
    }

    class TranscriptItem{
        VideoTranscript transcript;

        public TranscriptItem(VideoTranscript transcript) {
            this.transcript = transcript;
        }
    }

    class TitleItem{
        VideoTranscript transcript;

        public TitleItem(VideoTranscript transcript) {
            this.transcript = transcript;
        }
    }

    class SubtitleItem{
        VideoTranscript transcript;

        public SubtitleItem(VideoTranscript transcript) {
            this.transcript = transcript;
        }
    }

    class CommentsItem{
        VideoTranscript transcript;

        public CommentsItem(VideoTranscript transcript) {
            this.transcript = transcript;
        }
    }

    /**
     * Set once in the constructor from the transcript and may be null. SubTranscriptViewHolder
     * allows for null, but FacadeViewHolder calls it without a check.
     */
    protected VideoSeries series;
    /**
     * Shows the series theme image for a SeriesItem row.
     */
    public class ThemeViewHolder extends BaseViewHolder{

        protected final StretchingImageView themeImage;

        protected ThemeViewHolder(View view) {
            super(view);
            themeImage = (StretchingImageView) view.findViewById(R.id.imgTheme);

        }

        @Override
        public void bind(int position) {
            SeriesItem seriesItem = ((SeriesItem)(items.get(position)));

            // The image size is set from the series image width and height before Glide loads the
            // URL, so the view has its dimensions before the bitmap arrives.
            if(seriesItem.series   != null) {
                themeImage.setImageSize(seriesItem.series.getImageW(), seriesItem.series.getImageH());
                GlideImages.loadImage(activity, ServerUrls.getThemeImageUrl(seriesItem.series.getImageName()), themeImage);
            }
        }
    }


    /**
     * Binds a TranscriptItem, or an InfoItem through its subclass, as a single info text line.
     */
    public class FacadeViewHolder extends BaseViewHolder{

        private final TextView facadeInfo;

        public FacadeViewHolder(View view) {
            super(view);
            facadeInfo = (TextView) itemView.findViewById(R.id.textSeriesFacadeInfo);
        }

        @Override
        public void bind(int position) {
            TranscriptItem transcriptItem = ((TranscriptItem)(items.get(position)));

            // The series Fa facade text is shown only when it is non-empty and
            // UserPrefs.isStateOffOrAuto() is true.
            if(!TextUtils.isEmpty(series.getFacadeFaInfo()) && UserPrefs.isStateOffOrAuto()) {
                facadeInfo.setVisibility(View.VISIBLE);
                facadeInfo.setText("" + series.getFacadeFaInfo());
            }
            else {
                facadeInfo.setVisibility(View.GONE);
            }
            if(isNightMode()){
                facadeInfo.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
            }else{
                facadeInfo.setTextColor(App.me.getResources().getColor(R.color.text_color_light));
            }
            // This check runs last and replaces the visibility and text set above. The row shows
            // the transcript's own Fa info when it is present and is hidden otherwise.
            if(TextUtils.isEmpty(transcriptItem.transcript.getFaInfo())){
                facadeInfo.setVisibility(View.GONE);
            }else{
                facadeInfo.setVisibility(View.VISIBLE);
                facadeInfo.setText(transcriptItem.transcript.getFaInfo());
            }
        }
    }

    private boolean isNightMode() {
        return false;
    }

    /**
     * Used for InfoItem rows and adds nothing to the facade binding.
     */
    public class VideoTranscriptViewHolder extends FacadeViewHolder{

        protected VideoTranscriptViewHolder(View view) {
            super(view);

        }

        @Override
        public void bind(int position) {

            super.bind(position);
        }
    }

    /**
     * The button listener is attached once, when the holder is created. bind has nothing to update
     * because the row carries no data.
     */
    public class PurchaseViewHolder extends BaseViewHolder{

        protected final Button purchaseButton;

        protected PurchaseViewHolder(View view) {
            super(view);
            purchaseButton = (Button) view.findViewById(R.id.btnStartPurchaseFlow);

            // Opens the in-app purchase screen from the adapter's activity.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppActivity.start2(activity, 1334, null);
                }
            });

        }

        @Override
        public void bind(int position) {

        }
    }

    /**
     * Shows the title or subtitle of a transcript as centered primary and secondary text between
     * two decorations.
     */
    public class TitleViewHolder extends BaseViewHolder{

        protected final STextView primaryText;
        protected final TextView secondaryText;
        private final View topDecoration;
        private final View bottomDecoration;
        protected final StretchingImageView image;

        protected TitleViewHolder(View view) {
            super(view);
            primaryText = (STextView) view.findViewById(R.id.text1);
            secondaryText = (TextView) view.findViewById(R.id.text2);
            topDecoration = view.findViewById(R.id.imgTopDecoration);
            bottomDecoration = view.findViewById(R.id.imgBottomDecoration);
            image = (StretchingImageView) view.findViewById(R.id.img);
        }

        @Override
        void bind(int position) {
            VideoTranscript vt = ((TitleItem)(items.get(position))).transcript;
            bindTranscript(vt,true);
        }

        /**
         * isTitle chooses between title and Fa title, or subtitle and Fa subtitle. Secondary text
         * is set and shown only in multi-language mode; otherwise it stays GONE.
         */
        protected void bindTranscript(VideoTranscript vt, boolean isTitle) {


            // Multi-language mode is on when the series is unknown or multi-language, and
            // UserPrefs.isStateOffOrAuto() is true.
            boolean multiLangAndPrefersSecondary = (vt.getVideoSeries()==null || vt.getVideoSeries().getMultiLang()) && UserPrefs.isStateOffOrAuto();
            primaryText.setTypeface(UserPrefs.getCurrentTypeface(false));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                primaryText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1f);
                secondaryText.setLineSpacing(AppUtils.dpToPx( UserPrefs.getLineHeight()), 1f);
            }

            primaryText.setGravity(Gravity.CENTER);
            secondaryText.setGravity(Gravity.CENTER);

            // Both strings are picked before any view is touched, so the same code serves the
            // title and the subtitle holders.
            final String primaryStr = (isTitle?vt.getTitle():vt.getSubtitle());
            final String secondaryStr =(isTitle?vt.getTitleFa():vt.getSubtitleFa());
            if(multiLangAndPrefersSecondary) {
                secondaryText.setText(""+secondaryStr);

                secondaryText.setTypeface(UserPrefs.getIranSansTypeface(false));
                secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
            }
            primaryText.setTextSize(UserPrefs.getAdjustedTextSize(false));


            // The adapter position is passed along with the text. Title rows are not justified
            // through JustifyTask.
            primaryText.setTextWithSpeaker(primaryStr, getAdapterPosition(), null);

            primaryText.setDented(false);
            primaryText.setTextColor(App.me.getResources().getColor(R.color.bg_menu));
            secondaryText.setTextColor(App.me.getResources().getColor(R.color.bg_menu));

            primaryText.setVisibility(View.VISIBLE);
            // The secondary view is read back after setText. An empty Fa string collapses the view
            // instead of leaving a blank gap.
            if(multiLangAndPrefersSecondary) {
                if (!TextUtils.isEmpty(secondaryText.getText()))
                    secondaryText.setVisibility(View.VISIBLE);
                else secondaryText.setVisibility(View.GONE);
            }else{
                secondaryText.setVisibility(View.GONE);
            }

            // The bottom padding is always 15dp. The top is 60dp or 10dp: for example, with
            // indented true, a title row gets 60dp, a subtitle row gets 60dp only when showTitle
            // is false, and a subtitle under a title gets 10dp.
            int pad = AppUtils.dpToPx(15);
            // the first header row of an indented list gets extra room on top
            boolean extraTop = indented && (isTitle||!showTitle) ;
            itemView.setPadding(itemView.getPaddingLeft(), AppUtils.dpToPx(extraTop?60:10), itemView.getPaddingRight(),pad );

            if(isNightMode()){
                primaryText.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
                secondaryText.setTextColor(App.me.getResources().getColor(R.color.text_night_mode_darker));
                if(topDecoration!=null) {
                    topDecoration.setBackgroundResource(R.drawable.bg_decoration_white);
                    bottomDecoration.setBackgroundResource(R.drawable.bg_decoration_rev_white);
                }
            }else{
                if(topDecoration!=null) {
                    topDecoration.setBackgroundResource(R.drawable.bg_decoration);
                    bottomDecoration.setBackgroundResource(R.drawable.bg_decoration_rev);
                }
            }

            // The shared row layout has an image slot, which title rows never use.
            image.setVisibility(View.GONE);
        }


    }
    /**
     * Same as the title row but reads SubtitleItem and uses the subtitle strings.
     */
    public class SubtitleViewHolder extends TitleViewHolder{

        protected SubtitleViewHolder(View view) {
            super(view);
        }

        @Override
        void bind(int position) {
            VideoTranscript vt = ((SubtitleItem)(items.get(position))).transcript;
            bindTranscript(vt,false);
        }
    }

    /**
     * The comments strip shows the view count, rating and rating count, and a link to the comments
     * screen.
     */
    public class CommentsViewHolder extends BaseViewHolder{

        protected final View commentsLink;
        protected final TextView downloadCount;
        private final TextView commentsLabel;
        private final TextView viewsLabel;
        protected final TextView rateText;
        protected final TextView rateCountText;
        protected final RatingBar rateBar;

        protected CommentsViewHolder(View view) {
            super(view);
            commentsLink = view.findViewById(R.id.linGotoComments);
            downloadCount = (TextView) view.findViewById(R.id.textDownloadCount);
            commentsLabel = (TextView) view.findViewById(R.id.lblComments);
            viewsLabel = (TextView) view.findViewById(R.id.lblViews);
            rateText = (TextView) view.findViewById(R.id.textRate);
            rateCountText = (TextView) view.findViewById(R.id.textRateCount);
            rateBar = (RatingBar) view.findViewById(R.id.rate);
        }

        @Override
        void bind(int position) {

            try {
                CommentsItem commentsItem = ((CommentsItem) items.get(position));

                // Writes the adapter-wide transcript field, which other holders also read. The
                // click listener below reads that field when it fires.
                transcript = commentsItem.transcript;
                // Views are shown in compact form by AppUtils.formatCompactCount.
                downloadCount.setText(AppUtils.formatCompactCount(transcript.getViews()));
                // Formatter uses the default locale, so grouping follows the device. For example,
                // 12345 shows as "12,345" under a US locale. A null count shows "0".
                rateCountText.setText("" + (
                        transcript.getRateCount()!=null? (new Formatter().format("%,d",transcript.getRateCount())).out().toString():"0"
                ));
                // The rating is scaled to five stars by dividing by rateBar.getMax() / 5, using
                // integer division. For example, a max of 10 gives a divisor of 2, so a rate of 7
                // shows as "3.5", always with a US decimal point.
                rateText.setText("" + (
                        transcript.getRate()!=null? (String.format(Locale.US, "%.1f", transcript.getRate().doubleValue() / (rateBar.getMax() / 5))  ):"0"
                ));
                // The bar takes the raw rate truncated to an int, not the scaled value shown in
                // rateText.
                rateBar.setProgress(transcript.getRate()!=null? transcript.getRate().intValue() : 0);

                // The listener is replaced on every bind. It sends the transcript held in the
                // adapter field at click time as the "videoTranscript" extra.
                commentsLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), CommentsFragmentActivity.class);
                        intent.putExtra("videoTranscript", transcript);
                        activity.startActivity(intent);
                    }
                });

                // No top padding, and a 64dp bottom margin so the last row clears the screen edge.
                itemView.setPadding(itemView.getPaddingLeft(), 0, itemView.getPaddingRight(), AppUtils.dpToPx(64));


                if(isNightMode()){
                    viewsLabel.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
                    rateCountText.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
                    viewsLabel.setCompoundDrawablesWithIntrinsicBounds(  0, 0, R.drawable.ic_visibility_white,0);
                    rateCountText.setCompoundDrawablesWithIntrinsicBounds(  0, 0, R.drawable.ic_person_white,0);
                    commentsLabel.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
                }else{
                    viewsLabel.setTextColor(App.me.getResources().getColor(R.color.text_color));
                    rateCountText.setTextColor(App.me.getResources().getColor(R.color.text_color));
                    viewsLabel.setCompoundDrawablesWithIntrinsicBounds(  0, 0, R.drawable.ic_visibility_grey,0);
                    rateCountText.setCompoundDrawablesWithIntrinsicBounds(  0, 0, R.drawable.ic_person_grey,0);
                    commentsLabel.setTextColor(App.me.getResources().getColor(R.color.text_color));
                }
            } catch (Exception e) {
                // A failure while filling the strip is printed and reported with the transcript
                // id, instead of being thrown out of onBindViewHolder.
                e.printStackTrace();
                SyncClient.reportException(new ImpException3("populate comment strip failed trid is:" + transcript.getId(), e));
            }
        }
    }




    /**
     * Binds one SubTranscript line. It sets up note bars, fonts and the text, then hands the final
     * display to a JustifyTask.
     */
    public class SubTranscriptViewHolder extends BaseViewHolder {

        protected final STextView primaryText;
        protected final TextView secondaryText;
        protected final View centerDecoration;
        protected final StretchingImageView image;


        protected final UserSubNoteBar noteBarLeft;
        private final GrammarNoteBar grammarBarLeft;


        protected SubTranscriptViewHolder(View view) {
            super(view);

            primaryText = (STextView) view.findViewById(R.id.text1);
            secondaryText = (TextView) view.findViewById(R.id.text2);
            centerDecoration = view.findViewById(R.id.imgCenterDecoration);
            image = (StretchingImageView) view.findViewById(R.id.img);


            noteBarLeft = view.findViewById(R.id.userSubNoteBarLeft);
            grammarBarLeft = view.findViewById(R.id.grammarNoteBarLeft);

        }

        /**
         * The order matters. Gravity and visibility are set before justifying, and night colours
         * and the selection highlight come last so they override the earlier colours.
         */
        @Override
        void bind(int position) {
            boolean isNightMode = isNightMode();

            SubTranscript st = (SubTranscript) items.get(position);

            // Both bars get the row position and the shared row listener, so their events refer to
            // the right line.
            noteBarLeft.bind(subNotes, st, rowListener, position);
            grammarBarLeft.bind( st, rowListener, position);

            // The same multi-language rule as the title rows, but it reads the adapter's series
            // field instead of the transcript's own series.
            boolean multiLangAndPrefersSecondary = (series==null || series.getMultiLang()) && UserPrefs.isStateOffOrAuto();


            primaryText.setTypeface(UserPrefs.getCurrentTypeface(false));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                primaryText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1f);
                secondaryText.setLineSpacing(AppUtils.dpToPx( UserPrefs.getLineHeight()), 1f);
            }

            // A new long-press listener is made on every bind so it holds this row's SubTranscript
            // and position.
            primaryText.setLongListener(new TranscriptLongClickListener(rowListener, itemView, st, position));

            if(multiLangAndPrefersSecondary) {
                secondaryText.setText(st.getFaDecrypted());
                secondaryText.setTypeface(UserPrefs.getIranSansTypeface(false));
                secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
            }
            primaryText.setTextSize(UserPrefs.getAdjustedTextSize(false));

            // This cleaned English text is what JustifyTask later compares against the view's
            // current text.
            final String primaryStr = st.getEnCleanedUp();

            st.getEnControl();

            // a row of "***" is shown as a centered decoration instead of text
            boolean specialTitle = primaryStr!=null && primaryStr.trim().equalsIgnoreCase("***");
            // Default gravity puts the primary text on the left and the secondary on the right.
            // centerAligned can still override this below for normal rows.
            if(specialTitle) {
                primaryText.setGravity(Gravity.CENTER);
                secondaryText.setGravity(Gravity.CENTER);
            }else {
                primaryText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                secondaryText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            // For example, "  *** " trims to "***" and shows only the center decoration, with both
            // texts and the image hidden.
            if(specialTitle) {
                primaryText.setVisibility(View.GONE);
                secondaryText.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                centerDecoration.setVisibility(View.VISIBLE);
                if(isNightMode){
                    centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center_rev);
                }else{
                    centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center);
                }
            }else {
                centerDecoration.setVisibility(View.GONE);
                // Applied after the left/right gravity above, so centerAligned wins for every
                // normal line.
                if(centerAligned) {
                    primaryText.setGravity(Gravity.CENTER);
                    secondaryText.setGravity(Gravity.CENTER);
                }
                // Justification is set before the text, so setTextWithSpeaker lays it out with the
                // right mode.
                primaryText.setJustifyEnabled(justifyEnabled);
                primaryText.setTextWithSpeaker(primaryStr, getAdapterPosition(), null);

                int pad = AppUtils.dpToPx(15);
                boolean showTitleOrounded = (showTitle&&!TextUtils.isEmpty(transcript.getTitle())) ||
                        (showSubtitle&&!TextUtils.isEmpty(transcript.getSubtitle()));
                boolean containsSeries = showSeries;
                boolean containsTranscriptOrInfo = showTranscript || showInfo;

                primaryText.setDented(false);
                primaryText.setTextColor(App.me.getResources().getColor(R.color.text_color));
                secondaryText.setTextColor(App.me.getResources().getColor(R.color.text_color_third));

                // While measuring, the primary text stays invisible but keeps its space, until
                // JustifyTask makes it visible.
                if(measuring) {
                    primaryText.setVisibility(View.INVISIBLE);
                }else
                    primaryText.setVisibility(View.VISIBLE);

                // Non-empty secondary text is INVISIBLE, not VISIBLE. It keeps its space until
                // JustifyTask reveals it together with the primary text.
                if(multiLangAndPrefersSecondary) {
                    if (!TextUtils.isEmpty(secondaryText.getText()))
                        secondaryText.setVisibility(View.INVISIBLE);
                    else
                        secondaryText.setVisibility(View.GONE);
                } else {
                    secondaryText.setVisibility(View.GONE);
                }


                // Captures primaryStr so the task can later tell whether this holder has been
                // rebound to another line.
                final JustifyTask justifyTask = new JustifyTask(this,st, multiLangAndPrefersSecondary, primaryStr);

                // A measured view width always refreshes the shared cache. The screen estimate is
                // used only while nothing has been cached yet.
                if(primaryText.getWidth()>0)
                    textWidth = primaryText.getWidth();
                else if(textWidth == 0){
                    textWidth = getTextWidth();
                }
                // An unmeasured view gets the cached width so the text can be laid out before the
                // first layout pass.
                if(primaryText.getWidth()<=0) {
                    primaryText.setTempWidthBeforeLayoutSet(textWidth);
                }

                // once a row had to wait for layout, later rows are justified on the handler too
                if(measuring) {
                    handler.post(justifyTask);
                } else if (primaryText.getPaint() != null && textWidth  > 0){
                    justifyTask.run();
                } else {
                    measuring = true;
                    handler.post(justifyTask);
                }



                // Only the image size is set here. The image itself is loaded by JustifyTask when
                // it shows the text.
                if(st.getImageW() != null) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageSize(st.getImageW(), st.getImageH());
                } else {
                    image.setVisibility(View.GONE);
                }


                // Position 0 is a line only when no header row comes before it. Its top is 60dp
                // when indented and neither showTitle nor showSubtitle is set, otherwise 5dp, and
                // its bottom is 45dp when extraSpacing is set, otherwise 15dp.
                if(position == 0){
                    pad = AppUtils.dpToPx(indented&&(!showTitle&&!showSubtitle)?60:5);
                    itemView.setPadding(itemView.getPaddingLeft(), pad ,itemView.getPaddingRight(),
                            !st.extraSpacing?AppUtils.dpToPx(15):AppUtils.dpToPx(45) );
                }else  if(position==getItemCount()-1) {
                    // The last row, when it is a line, gets the 64dp bottom used to clear the
                    // screen edge.
                    itemView.setPadding(itemView.getPaddingLeft(), 0 ,itemView.getPaddingRight(),
                            AppUtils.dpToPx(64));
                }else {
                    itemView.setPadding(itemView.getPaddingLeft(), 0 , itemView.getPaddingRight(),
                            !st.extraSpacing?pad:AppUtils.dpToPx(45));
                }
            }

            // These colours are applied after the ones set above, so they replace them.
            if(isNightMode){
                primaryText.setTextColor(App.me.getResources().getColor(R.color.text_night_mode));
                secondaryText.setTextColor(App.me.getResources().getColor(R.color.text_night_mode_darker));
            }

            // The row at the note store's defaultInt position is tinted. Every other row is reset
            // to transparent, so recycled holders lose an old highlight.
            if(selection != null) {

                if (position == selection.getNoteStore().defaultInt) {
                    itemView.setBackgroundColor(App.me.getResources().getColor(R.color.bg_menu_movies_very_transparent));
                } else
                    itemView.setBackgroundColor(App.me.getResources().getColor(android.R.color.transparent));

            }




        }


    }

    /**
     * Estimates the text width from the screen: display width minus twice book_pad_left_right. For
     * example, 1080px with a 48px padding gives 984.
     */
    private int getTextWidth() {
        Resources resources = App.me.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (metrics.widthPixels - (resources.getDimension(R.dimen.book_pad_left_right) * 2f));
    }



    // Shows the justified row, but only if it still holds the text it was created for.
    class JustifyTask implements Runnable{

        /**
         * The holder may be recycled for another row before a posted task runs. run checks for
         * this before changing any view.
         */
        SubTranscriptViewHolder holder;
        /**
         * Hashed once here so run only needs to hash the current text. The check also compares
         * lengths.
         */
        private final int expectedHash;
        SubTranscript subTranscript;
        private boolean hasSecondary;
        private String expectedText;

        /**
         * Builds the task from what bind already worked out: the holder, the line, whether
         * secondary text applies, and the exact text that was set.
         */
        public JustifyTask(SubTranscriptViewHolder holder, SubTranscript tr, boolean hasSecondary, String expectedText) {
            this.holder = holder;
            this.subTranscript = tr;
            this.hasSecondary = hasSecondary;
            this.expectedText = expectedText;
            expectedHash = expectedText.hashCode();
        }

        @Override
        public void run() {
            try {
                // Reads the text the view holds now, which differs from expectedText if the holder
                // has been rebound since the task was made.
                String currentText = holder.primaryText.getText().toString();

                // Length and hash must both match. A recycled holder showing a different line
                // fails this test and is left for its own task.
                if(expectedText.length() == currentText.length()
                        && expectedHash == currentText.hashCode()
                )
                {
                    // Undoes the INVISIBLE set during bind and refreshes the justified layout.
                    holder.primaryText.setVisibility(View.VISIBLE);
                    holder.primaryText.refresh(false);
                    if (hasSecondary) {
                        if(!TextUtils.isEmpty(holder.secondaryText.getText()))
                            holder.secondaryText.setVisibility(View.VISIBLE);
                        else
                            holder.secondaryText.setVisibility(View.GONE);
                    } else holder.secondaryText.setVisibility(View.GONE);

                    // The image is loaded only here, after the text check, so a recycled holder
                    // never receives another line's image.
                    if(subTranscript.getImageW() != null) {
                        holder.image.setVisibility(View.VISIBLE);
                        final String url = ServerUrls.getThemeImageUrl(subTranscript.getImageName());
                        GlideImages.loadImage(activity, url, holder.image);
                    } else {
                        holder.image.setVisibility(View.GONE);
                    }

                }else{
                    // Only logged: the newer bind has already queued or run its own task.
                    AppLogger.logInfo("text changed, ignoring justify!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
