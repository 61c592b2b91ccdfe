package org.zaldeno.evillage.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zaldeno.ebookpal.activity.CommentsFragmentActivity;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.SeriesFacadeStretchingImageView;
import org.zaldeno.ebookpal.comp.StretchingImageView;
import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.ebookpal.dal.catalog.GrammarDao;
import org.zaldeno.ebookpal.dal.catalog.TranscriptSeriesRepository;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.ChapterBox;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.comp.GlossaryTableCell;
import org.zaldeno.evillage.comp.GrammarNoteBar;
import org.zaldeno.evillage.comp.LinkBox;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.UserSubNoteBar;
import org.zaldeno.evillage.comp.XBoxView;
import org.zaldeno.evillage.comp.subelements.JustifyTextTask;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.evillage.comp.subelements.SubTranscriptView;
import org.zaldeno.evillage.comp.subelements.WordHeaderView;
import org.zaldeno.evillage.oxford.PronounceView;
import org.zaldeno.evillage.screens.WordEntry;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SonCampaign;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.talroro.play.PlaybackService;
import app.markup.MarkupRenderer;

public class TranscriptAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements STextView.OnWordClickListener {
    /**
     * Drawable ids for speaker rows on side 1; getSpeakerColor hands them out in order to new
     * speakers, and the first entry doubles as the side-1 default returned by getDefaultColor.
     */
    static int[] WHITE_PLAYER_ICONS = {
            R.drawable.btn_parag_inline_player_white1, R.drawable.btn_parag_inline_player_white2,
            R.drawable.btn_parag_inline_player_white3, R.drawable.btn_parag_inline_player_white4
    };
    /**
     * Drawable ids for speaker rows on side 2, handed out in order like the white set; index 0 is
     * the side-2 default.
     */
    static int[] YELLOW_PLAYER_ICONS = {
            R.drawable.btn_parag_inline_player_yellow1, R.drawable.btn_parag_inline_player_yellow2,
            R.drawable.btn_parag_inline_player_yellow3, R.drawable.btn_parag_inline_player_yellow4
    };
    /**
     * Pool for rows whose side is neither 1 nor 2; it interleaves white and yellow drawables
     * starting from the fourth of each, so consecutive new speakers alternate between the two
     * tones.
     */
    static int[] PLAYER_ICONS = {
            R.drawable.btn_parag_inline_player_white4, R.drawable.btn_parag_inline_player_yellow4,
            R.drawable.btn_parag_inline_player_white3, R.drawable.btn_parag_inline_player_yellow3,
            R.drawable.btn_parag_inline_player_white2, R.drawable.btn_parag_inline_player_yellow2,
            R.drawable.btn_parag_inline_player_white1, R.drawable.btn_parag_inline_player_yellow1
    };
    /**
     * Keys are exact runtime classes because getItemViewType looks up
     * items.get(position).getClass(); a subclass needs its own entry, which is why
     * SeriesFacadeItem is listed apart from SeriesCoverItem. Values 6, 9 and 14 are not assigned,
     * and 16 to 21 are derived from type 4 in getItemViewType.
     */
    static Map<Class, Integer> VIEW_TYPE_BY_CLASS = new HashMap<>();

    static {
        VIEW_TYPE_BY_CLASS.clear();
        VIEW_TYPE_BY_CLASS.put(SeriesThemeItem.class, 0);
        VIEW_TYPE_BY_CLASS.put(SeriesCoverItem.class, 1);
        VIEW_TYPE_BY_CLASS.put(TitleItem.class, 2);
        VIEW_TYPE_BY_CLASS.put(SubtitleItem.class, 3);
        VIEW_TYPE_BY_CLASS.put(SubTranscript.class, 4);
        VIEW_TYPE_BY_CLASS.put(CommentsItem.class, 5);
        VIEW_TYPE_BY_CLASS.put(SeriesFacadeItem.class, 7);
        VIEW_TYPE_BY_CLASS.put(SeriesPromptItem.class, 8);
        VIEW_TYPE_BY_CLASS.put(SpacerItem.class, 10);
        VIEW_TYPE_BY_CLASS.put(WordsStripItem.class, 11);
        VIEW_TYPE_BY_CLASS.put(TranscriptThemeItem.class, 12);
        VIEW_TYPE_BY_CLASS.put(OptionsItem.class, 13);
        VIEW_TYPE_BY_CLASS.put(RuntimeWord.class, 15);
    }

    /**
     * Taken from the transcript in the constructor; it is null when the transcript's series is not
     * available, and in that case the constructor leaves items empty.
     */
    protected TranscriptSeries series;
    public final boolean showCover;
    public final boolean showFacade;
    public final boolean showTheme;
    public boolean showTitle;
    public boolean showSubtitle;
    private boolean showHeader;
    /**
     * When true, bindSubtranscript draws mainText as INVISIBLE and posts its JustifyTextTask
     * through handler instead of running it; bindSubtranscript sets it when the text view has no
     * paint or no usable width yet.
     */
    protected boolean textHidden = false;
    /**
     * Cache from lowercased, trimmed speaker name to the drawable id chosen by getSpeakerColor; it
     * is shared by all rows and sides, so a drawable held by one speaker is not handed to another
     * while spare ones remain.
     */
    Map<String, Integer> speakerColors = new HashMap<>();
    /**
     * Pixel size of R.dimen.dent_speaker_oppoiste_side, read once in the constructor and used as
     * the margin on the far side of a speaker balloon in SpeakerRowHolder.
     */
    private int dentWidth = 0;
    private boolean isConversation = false;
    /**
     * Expansion flag for the words strip, kept on the adapter rather than the holder so a recycled
     * or rebound WordsStripHolder comes back in the same state.
     */
    private boolean isWordsPanelExpanded = false;
    private boolean hintShown = true;
    /**
     * Created only when the series is present; it runs posted JustifyTextTask instances and is
     * passed to every SubTranscriptView.bind.
     */
    protected Handler handler;
    protected boolean dentFirstRow;
    protected TranscriptRowListener listener;
    protected SubTranscriptNotes subNotes;
    /**
     * Row models in display order; getItemViewType, onBindViewHolder and every holder read from it
     * by adapter position, so the order built in the constructor is the order on screen.
     */
    protected List<Object> items = new ArrayList<>();
    /**
     * Last known text width in pixels, shared by all SubtranscriptHolder binds; 0 means unknown,
     * in which case getContentWidth supplies an estimate.
     */
    protected int measuredWidth = 0;
    private final List<WordEntry> wordsAndExpressions;
    private List<String> speakerNames;
    private final boolean isWordsSeries;
    protected Transcript transcript;
    private Activity activity;

    /**
     * Builds items in one pass; changing flags afterwards does not rebuild the list. With
     * showPrompt false the order is: facade (showCover), series theme (showFacade), transcript
     * theme, options (isReadAloud), cover (showTheme), title, subtitle, words strip, subs,
     * comments, spacer. With showPrompt true only the facade and the prompt row are added, and the
     * subs are left out.
     */
    public TranscriptAdapter2(Activity activity, Transcript transcript, List<SubTranscript> subs,
                              boolean showCover, boolean showPrompt, boolean showFacade,
                              boolean showTranscriptTheme, boolean showTheme, boolean showTitle,
                              boolean showSubtitle, boolean showComments, boolean dentFirstRow,
                              TranscriptRowListener listener, SubTranscriptNotes subNotes,
                              boolean showMeta, boolean showHeader,
                              List<WordEntry> wordsAndExpressions, boolean isReadAloud) {
        System.gc();
        this.showHeader = showHeader;
        this.wordsAndExpressions = wordsAndExpressions;
        this.activity = activity;
        this.transcript = transcript;
        this.showCover = showCover;
        this.showFacade = showFacade;
        this.showTheme = showTheme;
        this.showTitle = showTitle;
        this.showSubtitle = showSubtitle;
        this.listener = listener;
        this.subNotes = subNotes;
        // Must be set before isWordsSeries, which is derived from it on the next line.
        this.series = this.transcript.getTranscriptSeries();
        this.isWordsSeries = AppUtils.isWordsSeries(this.series);
        // Converted to whole pixels once; SpeakerRowHolder reuses it on every bind.
        this.dentWidth = (int) (activity.getResources().getDimension(R.dimen.dent_speaker_oppoiste_side));

        // Without a series the adapter is empty but usable: items keeps its initial empty list,
        // handler stays null, a forced sync is requested, a short toast is shown and an exception
        // naming the series id is reported.
        if (this.series == null) {
            SyncClient.checkForceSync();
            Toast.makeText(activity, R.string.error_series_not_downloaded_yet, Toast.LENGTH_SHORT).show();
            SyncClient.reportException(new ImpException3("error while setting subadapter2, no such as series for transcript series id " + this.transcript.getTranscriptSeriesId()));
        } else {
            // A "conversation" series type, compared ignoring case, makes onCreateViewHolder use
            // the speaker balloon layout for plain type-4 rows.
            isConversation = this.series.getSeriesType().equalsIgnoreCase("conversation");
            this.handler = new Handler();
            items = new ArrayList<>();
            this.dentFirstRow = dentFirstRow;
            if (showCover) {
                items.add(new SeriesFacadeItem(series));
            }
            if (showPrompt) {
                items.add(new SeriesPromptItem(series));
            } else {
                if (showFacade) {
                    items.add(new SeriesThemeItem(series));
                }
                if (showTranscriptTheme) {
                    // The transcript theme row needs both an image name and a width, since
                    // TranscriptThemeHolder sizes its image from getImageW before loading it.
                    if (this.transcript.getImageName() != null && this.transcript.getImageW() != null) {
                        items.add(new TranscriptThemeItem(this.transcript));
                    }
                }
                if (isReadAloud) {
                    items.add(new OptionsItem());
                }
                if (showTheme) {
                    items.add(new SeriesCoverItem(series));
                }

                // The two nested tests reduce to: add the title when the English title is
                // non-empty, or when the series is multi-language and either title is non-empty.
                // Example: a single-language series with only a Fa title fails the inner test and
                // gets no title row; a multi-language series with the same data gets one.
                if (showTitle) {
                    if (!series.getMultiLang() ||
                            !TextUtils.isEmpty(this.transcript.getTitle()) ||
                            !TextUtils.isEmpty(this.transcript.getTitleFa())) {
                        if (series.getMultiLang() ||
                                !TextUtils.isEmpty(this.transcript.getTitle())) {
                            items.add(new TitleItem(this.transcript));
                        }
                    }

                }
                // Same rule as the title, applied to the subtitle and its Fa counterpart.
                if (showSubtitle) {
                    if (!series.getMultiLang() ||
                            !TextUtils.isEmpty(this.transcript.getSubtitle()) ||
                            !TextUtils.isEmpty(this.transcript.getSubtitleFa())) {
                        if (series.getMultiLang() ||
                                !TextUtils.isEmpty(this.transcript.getSubtitle())) {
                            items.add(new SubtitleItem(this.transcript));
                        }
                    }

                }

                // A null or empty words list adds no strip, so WordsStripHolder only binds when
                // there is at least one entry.
                if (wordsAndExpressions != null && wordsAndExpressions.size() > 0) {
                    items.add(new WordsStripItem(wordsAndExpressions));
                }
                // Subs come after every header row, so their adapter positions are offset by the
                // header count; bindSubtranscript recomputes that offset from the flags when
                // choosing the dented row.
                if (subs != null) {
                    items.addAll(subs);
                }
                // Conversation series get no comments strip even when showComments is set.
                if (showComments) {
                    if (!AppUtils.isConversationSeries(series)) {
                        items.add(new CommentsItem(this.transcript));
                    }
                }
                // The spacer is the last row and is drawn by BottomNavHolder; CommentStripHolder
                // drops its own 64dp bottom padding when showHeader is true, since this row
                // follows it.
                if (showHeader) {
                    items.add(new SpacerItem());
                }
            }

        }

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Resolves the base type from VIEW_TYPE_BY_CLASS, then splits SubTranscript (type 4) by kind.
     * The checks run in a fixed order, so a sub that is both a sub box and an xbox gets 16; a sub
     * matching none stays 4 and is drawn as a plain or speaker text row.
     */
    @Override
    public int getItemViewType(int position) {
        Integer viewType = VIEW_TYPE_BY_CLASS.get(items.get(position).getClass());
        if (viewType == 4) {
            SubTranscript st = (SubTranscript) items.get(position);
            if (st.isSubBox()) {
                return 16;
            } else if (st.isRenderedSub()) {
                return 17;
            } else if (st.isGlossaryBox()) {
                return 18;
            } else if (st.isXBox()) {
                return 19;
            } else if (st.isChapterBox()) {
                return 20;
            } else if (st.isLinkBox()) {
                return 21;
            }
        }
        return viewType;

    }

    /**
     * Every holder extends BaseHolder, so binding is one virtual call; the holder itself fetches
     * items.get(position) and casts it to the model it expects.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseHolder) holder).bind(position);
    }

    /**
     * Every value getItemViewType can return has a case here; each case inflates against parent
     * without attaching, as RecyclerView requires, and wraps the view in the matching holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_series_theme, parent, false);
                holder = new SeriesThemeHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_series_cover_and_meta, parent, false);
                holder = new SeriesCoverHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_for_title, parent, false);
                holder = new TitleHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript, parent, false);
                holder = new SubtitleHolder(view);
                break;
            case 4:
                // Plain type-4 rows depend on isConversation, fixed at construction:
                // SpeakerRowHolder, a SubtranscriptHolder subclass, draws chat balloons, while
                // SubtranscriptHolder draws running text.
                if (isConversation) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_audio_enabled_conv, parent, false);
                    holder = new SpeakerRowHolder(view);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript, parent, false);
                    holder = new SubtranscriptHolder(view);
                }

                break;
            case 5:

                // The comment strip uses the first layout only when both the series and the
                // transcript are multi-language, otherwise the "_en_ltr" variant; if reading those
                // flags throws, it falls back to the first layout.
                try {
                    if (transcript.getTranscriptSeries().getMultiLang() && transcript.getMultiLang()) {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_rate_badges_old, parent, false);
                    } else {
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_rate_badges_old_en_ltr, parent, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_rate_badges_old, parent, false);
                }

                holder = new CommentStripHolder(view);
                break;

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_series_facade, parent, false);
                holder = new SeriesFacadeHolder(view);
                break;
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchase_prompt, parent, false);
                holder = new PurchasePromptHolder(view);

                break;

            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subs_bottom_navigator, parent, false);
                holder = new BottomNavHolder(view);
                break;


            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subs_words_and_expressions_strip, parent, false);
                holder = new WordsStripHolder(view);

                break;

            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_transcript_theme, parent, false);
                holder = new TranscriptThemeHolder(view);
                break;
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tr_options_panel, parent, false);
                holder = new OptionsPanelHolder(view);
                break;


            case 15:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_runtime_word_full, parent, false);
                holder = new RuntimeWordHolder(view);
                break;
            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_box, parent, false);
                holder = new TextBoxHolder(view);
                break;
            case 17:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_rendered, parent, false);
                holder = new RenderedSubHolder(view);
                break;
            case 18:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_glossary_box_cell, parent, false);
                holder = new GlossaryHolder(view);
                break;
            case 19:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_xbox2, parent, false);
                holder = new XBoxHolder(view);
                break;
            case 20:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_chapter_box, parent, false);
                holder = new ChapterBoxHolder(view);
                break;
            case 21:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_link_box, parent, false);
                holder = new LinkBoxHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Estimates the text width before layout: screen width minus the book padding on both sides.
     * Example: a 1080 px wide screen with 48 px padding per side gives 1080 - 96 = 984 px.
     */
    private int getContentWidth() {
        Resources r = activity.getResources();
        return (int) (r.getDisplayMetrics().widthPixels
                - r.getDimension(R.dimen.book_pad_left_right) * 2);
    }

    /**
     * Clears the cached width so the next bindSubtranscript takes a fresh measurement, or a fresh
     * estimate from getContentWidth.
     */
    public void resetMeasuredWidth() {
        measuredWidth = 0;
    }

    /**
     * Returns the live list, not a copy; a caller that changes it has to notify the adapter
     * itself.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * STextView.OnWordClickListener callback; every STextView bound here registers the adapter
     * through setListener. The word goes to onRowWordClicked first and the index second, and any
     * Throwable from the listener is printed and swallowed so a tap cannot end the screen.
     */
    @Override
    public void onWordClicked(int i, String word) {
        try {
            if (listener != null) {
                listener.onRowWordClicked(word, i);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * IELTS series count as special: they keep the left-to-right facade and cover layout even when
     * multi-language.
     */
    private boolean isSpecialSeries(TranscriptSeries series) {
        return AppUtils.isIeltsSeries(series);
    }


    /**
     * Base of all row holders; each subclass casts items.get(position) to its own model, which
     * holds only because getItemViewType and onCreateViewHolder pair the same item class with the
     * same holder.
     */
    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(int position);
    }

    /**
     * Row model for the series theme image, added when showFacade is set and bound by
     * SeriesThemeHolder.
     */
    class SeriesThemeItem {
        public SeriesThemeItem(TranscriptSeries series) {
            this.series = series;
        }

        TranscriptSeries series;
    }


    /**
     * Marker row for the words strip; WordsStripHolder draws from the adapter's
     * wordsAndExpressions list, not from this object.
     */
    class WordsStripItem {
        public WordsStripItem(List<WordEntry> wordsAndExpressions) {
        }
    }

    /**
     * Subclass so that SeriesFacadeHolder, which extends SeriesCoverHolder, can pass the same item
     * to the cover bind through super.bind; it still needs view type 7 of its own because the
     * class lookup is exact.
     */
    class SeriesFacadeItem extends SeriesCoverItem {
        public SeriesFacadeItem(TranscriptSeries series) {
            super(series);
        }
    }

    /**
     * Adds a stretching facade image above the cover-and-meta content, reusing every view and the
     * whole bind of SeriesCoverHolder.
     */
    public class SeriesFacadeHolder extends SeriesCoverHolder {
        protected final StretchingImageView facadeImage;

        protected SeriesFacadeHolder(View itemView) {
            super(itemView);
            facadeImage = itemView.findViewById(R.id.imgTheme);

        }

        @Override
        public void bind(int position) {
            SeriesFacadeItem item = (SeriesFacadeItem) items.get(position);
            if (item.series != null) {
                // Only series with a stored image width get an image; the view is given its width
                // and height before the Glide load starts.
                if (item.series.getImageW() != null) {
                    facadeImage.setImageSize(item.series.getImageW(), item.series.getImageH());
                    String imageURL = ServerUrls.getThemeImageUrl(item.series.getImageName());
                    GlideImages.loadImage(activity, imageURL, facadeImage);

                    // The direction string applies only to a SeriesFacadeStretchingImageView:
                    // "right" for multi-language non-IELTS series and "left" otherwise, the same
                    // test SeriesCoverHolder uses to pick its text side.
                    if (facadeImage instanceof SeriesFacadeStretchingImageView) {
                        String dir = "left";
                        if (item.series.getMultiLang() && !isSpecialSeries(item.series)) {
                            dir = "right";
                        }
                        ((SeriesFacadeStretchingImageView) facadeImage).setDir(dir);
                    }
                }
            }

            // The cover bind runs for every facade row, even one without an image, filling title,
            // author, accent and campaign rows.
            super.bind(position);
        }


    }

    /**
     * Panel row with the auto-scroll checkbox and a player settings button; listeners are attached
     * once in the constructor, so bind only copies the stored preference into the checkbox.
     */
    public class OptionsPanelHolder extends BaseHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        private final CheckBox autoScrollCheck;
        private final View settingsButton;

        protected OptionsPanelHolder(View itemView) {
            super(itemView);
            autoScrollCheck = itemView.findViewById(R.id.checkAutoScroll);
            settingsButton = itemView.findViewById(R.id.btnPlayerSettings);
            autoScrollCheck.setOnCheckedChangeListener(this);
            settingsButton.setOnClickListener(this);
        }

        /**
         * setChecked here fires onCheckedChanged; that callback compares with the stored
         * preference, so a bind never rewrites the preference or notifies the listener.
         */
        @Override
        public void bind(int position) {
            boolean autoScroll = UserPrefs.getBoolPrefRaw("PREFS_AUTO_SCROLL_WITH_TEXT");
            autoScrollCheck.setChecked(autoScroll);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean autoScroll = UserPrefs.getBoolPrefRaw("PREFS_AUTO_SCROLL_WITH_TEXT");
            // Only a real change is saved, as the string "true" or "false", and reported through
            // onAutoScrollChanged.
            if (autoScroll != isChecked) {
                UserPrefs.setPref("PREFS_AUTO_SCROLL_WITH_TEXT", String.valueOf(isChecked));
                if (listener != null) {
                    listener.onAutoScrollChanged(isChecked);
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnPlayerSettings) {
                listener.onPlayerSettingsClicked();
            }
        }
    }

    /**
     * Shows the transcript's own theme image with the transcript title laid over it.
     */
    public class TranscriptThemeHolder extends BaseHolder {
        protected final StretchingImageView themeImage;
        private final TextView titleLabel;

        protected TranscriptThemeHolder(View itemView) {
            super(itemView);
            themeImage = itemView.findViewById(R.id.imgTheme);
            titleLabel = itemView.findViewById(R.id.textTranscriptTitleInTheme);
        }

        @Override
        public void bind(int position) {
            TranscriptThemeItem transcriptThemeItem = (TranscriptThemeItem) items.get(position);
            if (transcriptThemeItem.transcript != null) {
                themeImage.setImageSize(transcriptThemeItem.transcript.getImageW(), transcriptThemeItem.transcript.getImageH());
                GlideImages.loadImage(activity, ServerUrls.getThemeImageUrl(transcriptThemeItem.transcript.getImageName()), themeImage);
                // Prefers the Fa title and falls back to the English title when the Fa one is null
                // or empty.
                titleLabel.setText(TextUtils.isEmpty(transcriptThemeItem.transcript.getTitleFa()) ? transcriptThemeItem.transcript.getTitle() : transcriptThemeItem.transcript.getTitleFa());
            }

        }
    }

    class TranscriptThemeItem {
        public TranscriptThemeItem(Transcript transcript) {
            this.transcript = transcript;
        }

        Transcript transcript;
    }

    /**
     * Series theme image row: sizes the image from the series width and height, then loads the
     * theme image URL through Glide.
     */
    public class SeriesThemeHolder extends BaseHolder {
        protected final StretchingImageView themeImage;

        protected SeriesThemeHolder(View itemView) {
            super(itemView);
            themeImage = itemView.findViewById(R.id.imgTheme);

        }

        @Override
        public void bind(int position) {
            SeriesThemeItem item = (SeriesThemeItem) items.get(position);
            if (item.series != null) {
                themeImage.setImageSize(item.series.getImageW(), item.series.getImageH());
                String imageURL = ServerUrls.getThemeImageUrl(item.series.getImageName());
                GlideImages.loadImage(activity, imageURL, themeImage);
            }

        }


    }

    /**
     * Collapsible list of word and meaning pairs; the expand button flips the adapter-wide
     * isWordsPanelExpanded flag and updateExpanded applies it to this holder.
     */
    public class WordsStripHolder extends BaseHolder {
        private final TextView expandButton;

        protected WordsStripHolder(View itemView) {
            super(itemView);
            expandButton = itemView.findViewById(R.id.btnExapndCollapsePanel);

            // Attached once in the constructor; it toggles the shared flag and redraws only this
            // holder, without a rebind.
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWordsPanelExpanded = !isWordsPanelExpanded;
                    updateExpanded();
                }
            });
        }

        /**
         * Rebuilds the word rows on every bind, removing old children first so a recycled holder
         * never stacks a second copy of the list.
         */
        @Override
        public void bind(int position) {

            LinearLayout container = itemView.findViewById(R.id.linPlaceHolderForWords);
            container.removeAllViews();
            for (int i = 0; i < wordsAndExpressions.size(); i++) {
                WordEntry word = wordsAndExpressions.get(i);
                View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.merge_row_subs_words_and_expressions_item, container, false);
                ((TextView) view.findViewById(R.id.textWord)).setText(word.word);
                ((TextView) view.findViewById(R.id.textMeaning)).setText(word.meaning);
                // The divider is hidden only under the last entry. Example: with three entries,
                // rows 0 and 1 show a divider and row 2 does not.
                if (i == wordsAndExpressions.size() - 1) {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                container.addView(view);
            }

            // Re-applies the shared expanded state, since a recycled holder may still show the
            // other state.
            updateExpanded();
        }

        /**
         * Collapsed hides the container and shows a left-pointing arrow on the button; expanded
         * shows it with a downward arrow.
         */
        private void updateExpanded() {
            LinearLayout container = itemView.findViewById(R.id.linPlaceHolderForWords);

            if (isWordsPanelExpanded) {
                container.setVisibility(View.VISIBLE);
                expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_grey_white, 0);
            } else {
                container.setVisibility(View.GONE);
                expandButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_left_grey_white, 0);
            }


        }


    }


    /**
     * Row model for the cover-and-meta row, and the base class of SeriesFacadeItem.
     */
    class SeriesCoverItem {
        public SeriesCoverItem(TranscriptSeries series) {
            this.series = series;
        }

        TranscriptSeries series;
    }


    /**
     * Draws a RuntimeWord either as a full word card or, when it has no word but has a story, as a
     * story card; each branch hides the other card so a recycled view shows no leftover content.
     */
    public class RuntimeWordHolder extends BaseHolder {
        public RuntimeWordHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(int position) {
            RuntimeWord item = (RuntimeWord) items.get(position);
            // The word wins: when getWord is non-null the story branch is skipped even if a story
            // is present.
            if (item.getWord() != null) {
                itemView.findViewById(R.id.cardRuntimeWordFull).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.subtranscriptViewStoryContainerParentCard).setVisibility(View.GONE);
                WordHeaderView wordHeaderView = itemView.findViewById(R.id.wordHeaderView);
                // The header receives the image name only when the related sub has an image width;
                // otherwise null is passed.
                wordHeaderView.bind(item.getWord(),
                        item.getWordOrStorySubRelated().getFaDecrypted(),
                        item.getNumber(),
                        item.getWordOrStorySubRelated().getImageW() != null ? item.getWordOrStorySubRelated().getImageName() : null);

                ImageButton addToLeitnerButton = itemView.findViewById(R.id.btnAddWord504ToLeitner);
                ImageButton playButton = itemView.findViewById(R.id.btnPlayWordFromHere);
                // The word play button shows only when the related sub has a start time, and
                // starts playback from that sub.
                if (item.getWordOrStorySubRelated().getStartTimeAsMilli() != null) {
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new PlayClickListener(item.getWordOrStorySubRelated()));
                } else {
                    playButton.setVisibility(View.GONE);
                }
                // The add button gets the word, the related sub's Fa text, the first sample's
                // cleaned English and the series titles; the Fa argument is null without a related
                // sub, and the sample argument is null when samples are null or empty.
                addToLeitnerButton.setOnClickListener(new SearchClickListener(activity, item.getWord(),
                        item.getWordOrStorySubRelated() != null ? item.getWordOrStorySubRelated().getFaDecrypted() : null,
                        (item.getSamples() == null || item.getSamples().size() == 0) ? null : item.getSamples().get(0).getEnCleanedUp(),
                        AppUtils.getTitles(transcript.getTranscriptSeries())));
                TextView numberLabel = itemView.findViewById(R.id.textRuntimeWordNumber);
                if (item.getNumber() != null) {
                    numberLabel.setVisibility(View.VISIBLE);
                    numberLabel.setText(String.valueOf(item.getNumber()));
                } else {
                    numberLabel.setVisibility(View.GONE);
                }

                // Synonyms are drawn by one SubTranscriptView; grammar listeners are attached only
                // when the sub has grammar and the play listener only when it has a start time,
                // and note bars are switched off after binding.
                SubTranscriptView synonymView = itemView.findViewById(R.id.subtranscriptViewSynonyms);
                SubTranscript synonymSub = item.getSynonyms();
                if (synonymSub != null) {
                    synonymView.setVisibility(View.VISIBLE);
                    synonymView.bind(synonymSub, transcript, position, listener,
                            TranscriptAdapter2.this,
                            (synonymSub.hasGrammar() ? new GrammarClickListener(synonymSub, synonymSub.getGrammarIdentifier2(), synonymSub.getGrammarTitle()) : null),
                            (synonymSub.hasGrammar() ? new GrammarViewClickListener(itemView, synonymSub.getGrammarIdentifier2(), synonymSub.getGrammarTitle()) : null),
                            subNotes, false, AppUtils.hasStartTime(synonymSub) ? new PlayClickListener(synonymSub) : null, true, null, handler
                    );
                    synonymView.setNoteBarsVisible(false);
                } else {
                    synonymView.setVisibility(View.GONE);
                }

                // runtime pronounce
                PronounceView runtimePronounce = itemView.findViewById(R.id.runtimePronounce);
                // The pronunciation view shows when either the US or the UK value exists; the last
                // two arguments are always null here.
                if (item.getUs() != null || item.getUk() != null) {
                    runtimePronounce.setVisibility(View.VISIBLE);
                    runtimePronounce.setPronounce(item.getWord(), item.getUs(), item.getUk(), null, null);
                } else {
                    runtimePronounce.setVisibility(View.GONE);
                }


                // Samples are rebuilt on each bind as rows numbered from 1, each a
                // SubTranscriptView bound like the synonym view, with note bars off.
                ViewGroup sampleContainer = itemView.findViewById(R.id.subtranscriptViewSamplesContainer);
                if (item.getSamples() == null || item.getSamples().size() == 0) {
                    sampleContainer.setVisibility(View.GONE);
                } else {
                    sampleContainer.setVisibility(View.VISIBLE);
                    sampleContainer.removeAllViews();
                    LayoutInflater inflater = activity.getLayoutInflater();
                    int number = 0;
                    for (SubTranscript st : item.getSamples()) {
                        number++;
                        final View sampleRow = inflater.inflate(R.layout.row_runtime_sample_sub, sampleContainer, false);
                        ((TextView) sampleRow.findViewById(R.id.textSubtranscriptViewSampleNumber)).setText(String.valueOf(number));
                        SubTranscriptView sampleSubView = sampleRow.findViewById(R.id.subtranscriptViewSample);
                        sampleSubView.bind(st, transcript, position, listener,
                                TranscriptAdapter2.this,
                                st.hasGrammar() ? new GrammarClickListener(st, st.getGrammarIdentifier2(), st.getGrammarTitle()) : null,
                                st.hasGrammar() ? new GrammarViewClickListener(itemView, st.getGrammarIdentifier2(), st.getGrammarTitle()) : null,
                                subNotes, false, AppUtils.hasStartTime(st) ? new PlayClickListener(st) : null, true, null, handler
                        );
                        sampleSubView.setNoteBarsVisible(false);
                        sampleContainer.addView(sampleRow);
                    }
                }
            } else if (item.getStory() != null) {
                itemView.findViewById(R.id.cardRuntimeWordFull).setVisibility(View.GONE);
                itemView.findViewById(R.id.subtranscriptViewStoryContainerParentCard).setVisibility(View.VISIBLE);

                View storyContainerParent = itemView.findViewById(R.id.subtranscriptViewStoryContainerParentCard);
                LinearLayout storyContainer = itemView.findViewById(R.id.subtranscriptViewStoryContainer);
                storyContainer.removeAllViews();
                // The container is hidden here and shown again in the block below when a story
                // exists; the header play button starts INVISIBLE and becomes visible only for a
                // playable story title.
                storyContainerParent.setVisibility(View.GONE);
                ImageButton playStoryButton = itemView.findViewById(R.id.btnPlayWordFromHereStory);
                playStoryButton.setVisibility(View.INVISIBLE);

                if (item.getStory() != null) {
                    storyContainerParent.setVisibility(View.VISIBLE);
                    boolean foundStoryTitle = false;
                    // Only the first sub marked "[word:story-title]" can wire the header play
                    // button, and only if it has a start time; foundStoryTitle stops later
                    // title-marked subs from rewiring it.
                    for (SubTranscript st : item.getStory()) {
                        SubTranscriptView sv = new SubTranscriptView(activity);
                        if (st.controlsFull("[word:story-title]") && !foundStoryTitle) {
                            if (AppUtils.hasStartTime(st)) {
                                playStoryButton.setVisibility(View.VISIBLE);
                                playStoryButton.setOnClickListener(new PlayClickListener(st));
                            }
                            foundStoryTitle = true;
                        }
                        // The view joins the container before it is bound.
                        storyContainer.addView(sv);
                        // A title-marked sub gets no play listener of its own, since its playback
                        // sits on the header button; other subs get one when they have a start
                        // time.
                        sv.bind(st, transcript, position,
                                listener,
                                TranscriptAdapter2.this,
                                st.hasGrammar() ? new GrammarClickListener(st, st.getGrammarIdentifier2(), st.getGrammarTitle()) : null,
                                st.hasGrammar() ? new GrammarViewClickListener(itemView, st.getGrammarIdentifier2(), st.getGrammarTitle()) : null,
                                subNotes, false,
                                AppUtils.hasStartTime(st) && !st.controlsFull("[word:story-title]") ? new PlayClickListener(st) : null, true, speakerNames, handler
                        );
                        sv.setNoteBarsVisible(false);
                    }

                }
            }


            // Both cards get the night or day background after either branch, whichever of them is
            // visible.
            CardView cardViewRuntimeWordFull = itemView.findViewById(R.id.cardRuntimeWordFull);
            CardView cardViewStoryContainer = itemView.findViewById(R.id.subtranscriptViewStoryContainerParentCard);

            if (UserPrefs.isNightModeActive()) {
                cardViewRuntimeWordFull.setCardBackgroundColor(activity.getResources().getColor(R.color.bg_night_mode_title_bg));
                cardViewStoryContainer.setCardBackgroundColor(activity.getResources().getColor(R.color.bg_night_mode_title_bg));
            } else {
                cardViewRuntimeWordFull.setCardBackgroundColor(Color.WHITE);
                cardViewStoryContainer.setCardBackgroundColor(Color.WHITE);
            }
        }


    }

    /**
     * Cover-and-meta row: facade info, a campaign or bonus message with a purchase button, and the
     * series title, author and accent on the side that fits the series language.
     */
    public class SeriesCoverHolder extends BaseHolder {
        private final TextView seriesInfo;
        private final TextView campaignInfo;
        private final Button purchaseButton;
        private final View campaignRow;

        public SeriesCoverHolder(View itemView) {
            super(itemView);
            seriesInfo = itemView.findViewById(R.id.textSeriesFacadeInfo);
            campaignRow = itemView.findViewById(R.id.linCampaignInfo);
            campaignInfo = itemView.findViewById(R.id.textSeriesCampaignInfo);
            purchaseButton = itemView.findViewById(R.id.btnGotoPurchaseFromCampaign);
            // The purchase button opens InAppActivity with the code 1334 and the adapter's series
            // field, not the item's series.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppActivity.start2(activity, 1334, series);
                }
            });


        }

        @Override
        public void bind(int position) {
            SeriesCoverItem item = (SeriesCoverItem) items.get(position);

            // The facade info line shows only when its text is non-empty and
            // UserPrefs.isStateOffOrAuto() holds, the same check that allows Fa text elsewhere in
            // this adapter.
            if (TextUtils.isEmpty(series.getFacadeFaInfo()) || !UserPrefs.isStateOffOrAuto()) {
                seriesInfo.setVisibility(View.GONE);
            } else {
                seriesInfo.setVisibility(View.VISIBLE);
                seriesInfo.setText(series.getFacadeFaInfo());

            }

            // bind campaign if exists
            SonCampaign sCampaign = TranscriptSeriesRepository.getFreeCampaign(series);
            // With no free campaign the row stays hidden unless the multi-language bonus path
            // below fills and shows it.
            if (sCampaign == null) {
                campaignRow.setVisibility(View.GONE);

                try {
                    if (series.getMultiLang()) {
                        // The bonus pair's second element is the expiry timestamp formatted below;
                        // a null pair shows nothing.
                        String[] bonusInfo = UserPrefs.getSplitPrefPair();
                        if (bonusInfo != null) {
                            if (AppUtils.millisSinceFirstLaunch() > DateUtils.DAY_IN_MILLIS) {
                                // make sure we do not show bonus info too frequently
                                if (AppUtils.millisSince(UserPrefs.getLongPrefOr("p105", 0L)) > DateUtils.DAY_IN_MILLIS) {
                                    // The "p105" time is stored before the expiry is formatted, so
                                    // a full day must pass before the next try even when
                                    // formatting yields null and nothing is shown. Example: first
                                    // launch two days ago and "p105" 30 hours old passes both day
                                    // checks.
                                    UserPrefs.setLongPref("p105", System.currentTimeMillis());

                                    String expire = AppUtils.formatTimestamp(bonusInfo[1], false);
                                    if (expire != null) {
                                        campaignRow.setVisibility(View.VISIBLE);
                                        String id = activity.getString(R.string.bonus_data_is_active_till_)
                                                + " " + expire + " "
                                                + activity.getString(R.string._activated_for_you);
                                        // With a pending purchase credit the button offers the
                                        // reduced price and the message gains the matching line;
                                        // otherwise both use the plain purchase wording.
                                        if (AppUtils.hasPendingPurchaseCredit()) {
                                            purchaseButton.setText(R.string.purchase_off_price_now);
                                            id = id + "\n" + activity.getString(R.string.you_can_activate_now_off_price);
                                        } else {
                                            purchaseButton.setText(R.string.purchase);
                                            id = id + "\n" + activity.getString(R.string.you_can_activate_now);
                                        }
                                        campaignInfo.setText(id);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable in the bonus path is printed and swallowed, leaving the row as
                    // far as it had been set.
                    e.printStackTrace();
                }
            } else {
                // A free campaign always shows the row; its description replaces the text only
                // when non-empty, otherwise the text already in the view stays.
                campaignRow.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(sCampaign.getDescriptionForInsideBooks())) {
                    campaignInfo.setText(sCampaign.getDescriptionForInsideBooks());
                }
                if (AppUtils.hasPendingPurchaseCredit()) {
                    purchaseButton.setText(R.string.purchase_off_price_now);
                } else {
                    purchaseButton.setText(R.string.purchase);
                }
            }

            // Night-mode and day colours are set after both campaign branches, so they apply to
            // whatever text those branches wrote.
            if (UserPrefs.isNightModeActive()) {
                seriesInfo.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                campaignInfo.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
            } else {
                seriesInfo.setTextColor(activity.getResources().getColor(R.color.text_color_fourth));
                campaignInfo.setTextColor(activity.getResources().getColor(R.color.bg_menu));
            }


            // Multi-language non-IELTS series use the right-hand block with the Fa title and
            // author and the right icon; all other series use the left block with English values.
            // Both blocks live in the layout and the unused one is hidden.
            if (series.getMultiLang() && !isSpecialSeries(series)) {
                itemView.findViewById(R.id.linCoverDataRight).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.linCoverDataLeft).setVisibility(View.GONE);

                itemView.findViewById(R.id.iconLeft).setVisibility(View.GONE);
                itemView.findViewById(R.id.iconRight).setVisibility(View.VISIBLE);


                TextView name = itemView.findViewById(R.id.nameRight);
                TextView author = itemView.findViewById(R.id.authorRight);
                TextView extra = itemView.findViewById(R.id.extraRight);

                name.setText(item.series.getTitleFa());
                author.setText(item.series.getAuthorFa());
                // Grammar-book and IELTS series show no accent line; others show the label from
                // AppUtils.getAccentLabel, the Fa form (true) on the right and the English form
                // (false) on the left.
                if (AppUtils.isGrammarBookSeries(item.series) || AppUtils.isIeltsSeries(item.series)) {
                    extra.setVisibility(View.GONE);
                } else {
                    extra.setText(activity.getString(R.string.accent_fa) + " " + AppUtils.getAccentLabel(activity, item.series, true));
                    extra.setVisibility(View.VISIBLE);
                }
                // In day mode a US audio icon follows the accent when the series is not British;
                // night mode shows no icon.
                if (UserPrefs.isNightModeActive()) {
                    extra.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);// disable on dark mode
                } else {
                    extra.setCompoundDrawablesWithIntrinsicBounds(0, 0, (item.series.getBritish() ? 0 : R.drawable.ic_us_audio), 0);
                }
                GlideImages.loadImage(activity, ServerUrls.getThemeImageUrl(item.series.getCoverName()), (ImageView) itemView.findViewById(R.id.iconRight));

                if (UserPrefs.isNightModeActive()) {
                    name.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                    author.setTextColor(activity.getResources().getColor(R.color.text_night_mode_darker));
                    extra.setTextColor(activity.getResources().getColor(R.color.text_night_mode_darker));
                } else {
                    name.setTextColor(activity.getResources().getColor(R.color.text_color));
                    author.setTextColor(activity.getResources().getColor(R.color.text_color_grey));
                    extra.setTextColor(activity.getResources().getColor(R.color.text_color_grey));
                }

            } else {
                itemView.findViewById(R.id.linCoverDataRight).setVisibility(View.GONE);
                itemView.findViewById(R.id.linCoverDataLeft).setVisibility(View.VISIBLE);

                itemView.findViewById(R.id.iconLeft).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.iconRight).setVisibility(View.GONE);

                TextView name = itemView.findViewById(R.id.name);
                TextView author = itemView.findViewById(R.id.author);
                TextView extra = itemView.findViewById(R.id.extra);

                name.setText(item.series.getTitle());
                author.setText(item.series.getAuthor());

                if (AppUtils.isGrammarBookSeries(item.series) || AppUtils.isIeltsSeries(item.series)) {
                    extra.setVisibility(View.GONE);
                } else {
                    extra.setText(AppUtils.getAccentLabel(activity, item.series, false) + " " + activity.getString(R.string.accent_en));
                    extra.setVisibility(View.VISIBLE);
                }

                // The left branch loads the cover into both icons, though only the left one is
                // visible.
                GlideImages.loadImage(activity, ServerUrls.getThemeImageUrl(item.series.getCoverName()), (ImageView) itemView.findViewById(R.id.iconLeft));
                GlideImages.loadImage(activity, ServerUrls.getThemeImageUrl(item.series.getCoverName()), (ImageView) itemView.findViewById(R.id.iconRight));

                if (UserPrefs.isNightModeActive()) {
                    name.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                    author.setTextColor(activity.getResources().getColor(R.color.text_night_mode_darker));
                    extra.setTextColor(activity.getResources().getColor(R.color.text_night_mode_darker));
                } else {
                    name.setTextColor(activity.getResources().getColor(R.color.text_color));
                    author.setTextColor(activity.getResources().getColor(R.color.text_color_second));
                    extra.setTextColor(activity.getResources().getColor(R.color.text_color_second));
                }

            }


        }

    }

    /**
     * Returns a drawable resource id, not a colour, used as the background of the speaker strip,
     * buttons and bars. An empty speaker gets the side default without being cached; otherwise the
     * first pool entry not yet held by any speaker is cached and returned. Example on side 1: the
     * first named speaker gets white1, the second white2, and a fifth gets the default white1.
     */
    protected int getSpeakerColor(String speaker, int side) {
        if (TextUtils.isEmpty(speaker)) {
            return getDefaultColor(side);
        }
        // Normalising makes "HOST " and "host" share one cache entry.
        speaker = speaker.toLowerCase().trim();
        if (speakerColors.get(speaker) != null) {
            return speakerColors.get(speaker);
        }
        int[] icons;
        switch (side) {
            case 1:
                icons = WHITE_PLAYER_ICONS;
                break;
            case 2:
                icons = YELLOW_PLAYER_ICONS;
                break;
            default:
                icons = PLAYER_ICONS;
                break;
        }

        // containsValue scans every cached speaker, so a drawable given to a speaker on another
        // side also counts as taken.
        for (int color : icons) {
            if (!speakerColors.containsValue(color)) {
                speakerColors.put(speaker, color);
                return color;
            }
        }

        // When the pool is used up the default is cached; the recursive call then finds that cache
        // entry and returns it straight away.
        int color = getDefaultColor(side);
        speakerColors.put(speaker, color);
        return getSpeakerColor(speaker, color);
    }

    /**
     * Sides 1 and 2 default to the first white and first yellow drawable; any other side uses the
     * brown one.
     */
    private int getDefaultColor(int side) {
        if (side == 1) {
            return WHITE_PLAYER_ICONS[0];
        } else if (side == 2) {
            return YELLOW_PLAYER_ICONS[0];
        } else {
            return R.drawable.btn_parag_inline_player_brown;
        }
    }

    /**
     * Row model for the purchase prompt; PurchasePromptHolder works from the adapter's series.
     */
    class SeriesPromptItem {
        public SeriesPromptItem(TranscriptSeries series) {
        }
    }

    class SubtitleItem {
        public SubtitleItem(Transcript transcript) {
            this.transcript = transcript;
        }

        Transcript transcript;
    }

    class TitleItem {
        public TitleItem(Transcript transcript) {
            this.transcript = transcript;
        }

        Transcript transcript;
    }

    /**
     * Last row when showHeader is set; it is drawn by BottomNavHolder.
     */
    class SpacerItem {
        public SpacerItem() {

        }
    }

    /**
     * Marker row for the read-aloud options panel bound by OptionsPanelHolder.
     */
    class OptionsItem {
        public OptionsItem() {
        }
    }

    class CommentsItem {
        public CommentsItem(Transcript transcript) {
            this.transcript = transcript;
        }

        Transcript transcript;
    }

    /**
     * Conversation variant of the text row: each sub becomes a balloon on the left (side 1), on
     * the right (side 2), or a full-width row otherwise, with a speaker strip, single-play and
     * record buttons. It reuses SubtranscriptHolder's views but replaces bind entirely and never
     * calls bindSubtranscript.
     */
    public class SpeakerRowHolder extends SubtranscriptHolder implements View.OnClickListener {

        protected final View speakerRow;
        protected final ImageButton playSingleButton;
        protected final ImageView recordButton;
        private final TextView speakerLabel;
        protected final ImageView playInlineIcon;
        protected final View inlinePlayerRow;

        /**
         * The super constructor also wires SubtranscriptHolder's section play button when the
         * layout has one.
         */
        protected SpeakerRowHolder(View itemView) {
            super(itemView);
            speakerLabel = itemView.findViewById(R.id.textSpeaker);
            playInlineIcon = itemView.findViewById(R.id.btnPlayInLine);
            speakerRow = itemView.findViewById(R.id.linSpeakerAndPlay);
            playSingleButton = itemView.findViewById(R.id.btnPlaySingleInLine);
            recordButton = (ImageButton) itemView.findViewById(R.id.btnRecord);
            inlinePlayerRow = itemView.findViewById(R.id.linInlinePlayerForPara);
        }

        /**
         * Runs in this order: model tweaks, language flags, grammar, text setup, heading controls,
         * text and justification, speaker styling, player strip, playing state, balloon side, then
         * colour and centring overrides.
         */
        @Override
        void bind(int position) {
            subtranscript = (SubTranscript) items.get(position);
            final boolean hasStartTime = subtranscript.getStartTimeAsMilli() != null;
            // Clears the image fields on the shared SubTranscript model itself; the image check at
            // the end of bind reads these same fields.
            subtranscript.setImageName(null);
            subtranscript.setImageW(null);
            subtranscript.setImageH(null);

            // The user note bar is hidden in conversation rows rather than bound as in
            // bindSubtranscript.
            userNoteLeft.hide();


            // Parsed as (series == null || multiLang) ? isStateOffOrAuto() : false, so a
            // single-language series never shows Fa text.
            boolean showFa = series == null || series.getMultiLang() ? UserPrefs.isStateOffOrAuto() : false;
            boolean showEn = UserPrefs.isStateOffOrOn();

            String en = subtranscript.getEnCleanedUp();


            mainText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1.0f);
            secondaryText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineHeight()), 1.0f);


            if (subtranscript.hasGrammar()) {
                subtranscript.setNote(null);
                Grammar grammar = GrammarDao.findByIdentifier(subtranscript.getGrammarIdentifier2());
                // Grammar shows when no Grammar record exists or its don't-show-until time has
                // passed; the sub's note is cleared first whenever it has grammar.
                boolean showGrammar = grammar == null || grammar.getUserDontShowUntil() < System.currentTimeMillis();
                if (showGrammar) {
                    grammarTitleRow.setVisibility(View.VISIBLE);
                    grammarButton.setText(subtranscript.getGrammarTitle());
                    grammarButton.setOnClickListener(new GrammarClickListener(subtranscript, subtranscript.grammarIdentifier2, subtranscript.grammarTitle));
                    grammarButtonVisibility.setOnClickListener(new GrammarViewClickListener(itemView, subtranscript.grammarIdentifier2, subtranscript.grammarTitle));
                }

            } else {
                grammarTitleRow.setVisibility(View.GONE);
            }
            // The grammar bar is bound on every row, with or without grammar.
            grammarBar.bind(subtranscript, listener, position);
            mainText.setLongListener(new TranscriptLongClickListener(listener, itemView, subtranscript, position));
            mainText.setTextSize(UserPrefs.getAdjustedTextSize(false));

            String speaker = subtranscript.getSpeaker();
            // Each language shows only when its text is non-empty, whatever the preference says.
            showEn = TextUtils.isEmpty(en) ? false : showEn;
            showFa = TextUtils.isEmpty(subtranscript.getFaDecrypted()) ? false : showFa;
            if (showFa) {
                String fa = subtranscript.getFaDecrypted();
                secondaryText.setText(fa);
                secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
            }


            // Both widths go back to WRAP_CONTENT because a recycled centred row may still carry
            // the MATCH_PARENT set further down.
            mainText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            secondaryText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;


            boolean isCenterDecoration = false;
            // A sub whose English is just "***" after trimming becomes a centre ornament: texts
            // and image hidden, Fa forced off.
            if (en != null && en.trim().equalsIgnoreCase("***")) {
                isCenterDecoration = true;
                mainText.setGravity(Gravity.CENTER);
                secondaryText.setGravity(Gravity.CENTER);
                showFa = false;
            } else {
                mainText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                secondaryText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            if (isCenterDecoration) {
                mainText.setVisibility(View.GONE);
                secondaryText.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                centerDecoration.setVisibility(View.VISIBLE);
                centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center);
            } else {
                boolean isColored = subtranscript.controls("[colored]");
                boolean isCentered = subtranscript.isCentered();
                // hide audio
                boolean hideAudio = subtranscript.controls("[no audio]");
                // add section names
                boolean isSection = subtranscript.controls("[section:]");
                boolean isSubSection = subtranscript.controls("[subsection:]");
                // "[conv-text]" turns a sub into a heading: English starting with "Listening"
                // becomes a section, anything else a subsection, and the row is centred with both
                // texts and the audio strip hidden.
                boolean isText = subtranscript.controls("[conv-text]");
                if (isText) {
                    if (en != null) {
                        if (en.startsWith("Listening")) {
                            isSection = true;
                        } else {
                            isSubSection = true;
                        }
                    }
                    isCentered = true;
                    showFa = false;
                    showEn = false;
                    hideAudio = true;
                }
                boolean isBoldFull = false;
                if (isSection) {
                    String sectionTitle = subtranscript.getControlValue("[section:]");
                    // Without a control value the heading comes from the English with one trailing
                    // period removed. Example: "Part 1." gives "Part 1", while a lone "." stays as
                    // is because the length must exceed 1.
                    if (sectionTitle == null) {
                        if (en != null && en.endsWith(".") && en.length() > 1) {
                            sectionTitle = en.substring(0, en.length() - 1);
                        } else {
                            sectionTitle = en;
                        }
                    }
                    sectionName.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(sectionTitle)) {
                        sectionName.setText(sectionTitle);
                    } else {
                        sectionName.setVisibility(View.GONE);
                    }
                    sectionDesc.setText(en);
                    sectionNameRow.setVisibility(View.VISIBLE);
                    if (isCentered) {
                        sectionNameRow.setGravity(Gravity.CENTER);
                    } else {
                        sectionNameRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    // Sections use the dark rounded badge; subsections below use the light one.
                    sectionName.setBackgroundResource(R.drawable.bg_conv_dark_rounded);


                    // Side padding of 8dp applies only to titles longer than one character, so a
                    // single-character badge gets none.
                    int paddingSide = 0;
                    if (sectionTitle.length() > 1) {
                        paddingSide = AppUtils.dpToPx(8);
                    }
                    sectionName.setPadding(paddingSide, sectionName.getPaddingTop(), paddingSide, sectionName.getPaddingBottom());
                    isBoldFull = true;
                    isColored = true;
                } else if (isSubSection) {
                    String subSectionTitle = subtranscript.getControlValue("[subsection:]");
                    if (subSectionTitle == null) {
                        if (en != null && en.endsWith(".") && en.length() > 1) {
                            subSectionTitle = en.substring(0, en.length() - 1);
                        } else {
                            subSectionTitle = en;
                        }
                    }
                    sectionName.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(subSectionTitle)) {
                        sectionName.setText(subSectionTitle);
                    } else {
                        sectionName.setVisibility(View.GONE);
                    }
                    sectionDesc.setText(en);
                    sectionNameRow.setVisibility(View.VISIBLE);
                    if (isCentered) {
                        sectionNameRow.setGravity(Gravity.CENTER);
                    } else {
                        sectionNameRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    sectionName.setBackgroundResource(R.drawable.bg_conv_light_rounded);

                    int paddingSide = 0;
                    if (subSectionTitle.length() > 1) {
                        paddingSide = AppUtils.dpToPx(8);
                    }
                    sectionName.setPadding(paddingSide, sectionName.getPaddingTop(), paddingSide, sectionName.getPaddingBottom());
                    isBoldFull = true;
                    isColored = true;

                } else {
                    sectionNameRow.setVisibility(View.GONE);
                }
                // Section and subsection rows are bold and coloured whatever their "[bold]" and
                // "[colored]" controls say.
                final boolean isBold = isBoldFull || subtranscript.controls("[bold]");

                mainText.setTypeface(UserPrefs.getCurrentTypeface(isBold));

                secondaryText.setTypeface(UserPrefs.getIranSansTypeface(isBold));

                centerDecoration.setVisibility(View.GONE);
                mainText.setJustifyEnabled(false);
                // Conversation rows hand no speaker to the text view and never justify; the
                // speaker name goes to speakerLabel instead.
                long mainTextToken = mainText.setTextWithSpeaker(en, getAdapterPosition(), null);
                mainText.setListener(TranscriptAdapter2.this);
                mainText.setDented(false);
                mainText.setVisibility(showEn ? View.VISIBLE : View.GONE);
                // Fa text starts INVISIBLE rather than VISIBLE so it keeps its space;
                // JustifyTextTask, run next, receives both views and the showFa and showEn flags.
                if (showFa) {
                    if (!TextUtils.isEmpty(secondaryText.getText())) {
                        secondaryText.setVisibility(View.INVISIBLE);
                    } else {
                        secondaryText.setVisibility(View.GONE);
                    }

                } else {
                    secondaryText.setVisibility(View.GONE);

                }



                // Unlike bindSubtranscript, the task is run directly on this thread with no width
                // check.
                JustifyTextTask justifyTextTask = new JustifyTextTask(activity, handler, subtranscript, mainText, secondaryText, image, showFa, showEn, en, true, mainTextToken);
                justifyTextTask.run();
                if (TextUtils.isEmpty(speaker)) {
                    speakerLabel.setVisibility(View.GONE);
                } else {
                    String speakerTitle = AppUtils.toTitleCase(speaker);
                    speakerLabel.setText(speakerTitle);
                    speakerLabel.setVisibility(View.VISIBLE);
                }
                // One drawable backs the speaker strip, both buttons, the note bar and the grammar
                // bar, so rows of the same speaker look alike.
                final int speakerColor = getSpeakerColor(speaker, subtranscript.getSide());
                speakerRow.setBackgroundResource(speakerColor);
                playSingleButton.setBackgroundResource(speakerColor);
                recordButton.setBackgroundResource(speakerColor);
                userNoteLeft.setBackgroundResource(speakerColor);
                grammarBar.setBackgroundResource(speakerColor);
                // Conversation rows get 10dp of padding above and below, replacing any earlier
                // vertical padding.
                itemView.setPadding(itemView.getPaddingLeft(), AppUtils.dpToPx(10), itemView.getPaddingRight(), AppUtils.dpToPx(10));

                inlinePlayerRow.setVisibility(View.GONE);

                playSingleButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                // Balloon rows on either side always show the player strip; other rows hide it for
                // no-audio and heading rows, show it with a start time, and otherwise hide it
                // together with both buttons.
                if (subtranscript.getSide() == 1) {
                    inlinePlayerRow.setVisibility(View.VISIBLE);
                } else if (subtranscript.getSide() == 2) {
                    inlinePlayerRow.setVisibility(View.VISIBLE);
                } else if (hideAudio || isSection || isSubSection) {
                    inlinePlayerRow.setVisibility(View.GONE);
                } else if (hasStartTime) {
                    inlinePlayerRow.setVisibility(View.VISIBLE);
                    playSingleButton.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                } else {
                    inlinePlayerRow.setVisibility(View.GONE);
                    playSingleButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.GONE);
                }

                speakerRow.setOnClickListener(this);
                playSingleButton.setOnClickListener(this);
                recordButton.setOnClickListener(this);

                // The row under the reading position gets the tinted background. While playback
                // runs, listener.isSinglePlayActive() decides which control shows pause: the single-play
                // button when true, the inline icon when false.
                boolean isActive = false;
                if (listener.getCurrentPlayingEntry() != null) {
                    isActive = position == listener.getCurrentPlayingEntry().index;
                }
                if (listener != null) {

                    if (isActive) {
                        itemView.setBackgroundColor(activity.getResources().getColor(R.color.bg_menu_movies_very_transparent));
                        AppUtils.setImageIfChanged(playInlineIcon, R.drawable.ic_play_arrow_white);
                        AppUtils.setImageIfChanged(playSingleButton, R.drawable.ic_replay_white);
                        if (PlaybackService.isPlaying()) {
                            if (listener.isSinglePlayActive()) {
                                AppUtils.setImageIfChanged(playSingleButton, R.drawable.ic_pause_white);
                            } else {
                                AppUtils.setImageIfChanged(playInlineIcon, R.drawable.ic_pause_white);
                            }
                        }

                    } else {
                        itemView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

                        AppUtils.setImageIfChanged(playInlineIcon, R.drawable.ic_play_arrow_white);
                        AppUtils.setImageIfChanged(playSingleButton, R.drawable.ic_replay_white);
                    }
                }


                mainText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                secondaryText.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

                // Side 1 balloons align left with dentWidth as right margin; side 2 mirrors that;
                // other rows span the width with 10dp margins and no balloon.
                if (subtranscript.getSide() == 1) {
                    innerContent.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    outerContent.setGravity(Gravity.LEFT);
                    innerContent.setBackgroundResource(R.drawable.bg_balloon_left_shadowed_white_new);
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).rightMargin = dentWidth;
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).leftMargin = AppUtils.dpToPx(5);
                    mainText.setTextColor(activity.getResources().getColor(R.color.text_color));
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.text_color_second));

                } else if (subtranscript.getSide() == 2) {
                    innerContent.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    outerContent.setGravity(Gravity.RIGHT);
                    innerContent.setBackgroundResource(R.drawable.bg_balloon_right_shadowed_yellow_darker_new);
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).rightMargin = AppUtils.dpToPx(5);
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).leftMargin = dentWidth;
                    mainText.setTextColor(activity.getResources().getColor(R.color.text_color));
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.text_color_second));

                } else {
                    innerContent.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    outerContent.setGravity(Gravity.LEFT);
                    innerContent.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    outerContent.setGravity(Gravity.LEFT);
                    innerContent.setBackgroundColor(Color.TRANSPARENT);
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).leftMargin = AppUtils.dpToPx(10);
                    ((LinearLayout.LayoutParams) innerContent.getLayoutParams()).rightMargin = AppUtils.dpToPx(10);
                    mainText.setTextColor(activity.getResources().getColor(R.color.text_color));
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.text_color_second));

                }

                // Coloured rows replace the side colours set just above, so this block has to
                // follow the side block.
                if (isColored) {
                    mainText.setTextColor(activity.getResources().getColor(R.color.colored));
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.colored));
                }

                // Centred text also gets MATCH_PARENT width, since centre gravity shows no effect
                // inside a WRAP_CONTENT view.
                if (isCentered) {
                    mainText.setGravity(Gravity.CENTER);
                    secondaryText.setGravity(Gravity.CENTER);
                    mainText.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    secondaryText.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                }


                if (subtranscript.getImageW() != null) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageSize(subtranscript.getImageW(), subtranscript.getImageH());
                } else {
                    image.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tapping the speaker row sends false and the single-play button sends true to
            // onPlayRowClicked. The record button passes its view to onRecordClicked.
            if (id == R.id.linSpeakerAndPlay) {
                listener.onPlayRowClicked(subtranscript, false);
            } else if (id == R.id.btnPlaySingleInLine) {
                listener.onPlayRowClicked(subtranscript, true);
            } else if (id == R.id.btnRecord) {
                listener.onRecordClicked(subtranscript, v);
            }
        }
    }

    /**
     * Default text row: English in an STextView with word taps and optional justification, an
     * optional Fa line, inline grammar title, usage hints, section headings, image, and
     * position-based padding and colour rules. SpeakerRowHolder reuses these views.
     */
    public class SubtranscriptHolder extends BaseHolder implements View.OnClickListener {
        /**
         * The sub from the latest bind, read by onClick when the section play button is tapped.
         */
        protected SubTranscript subtranscript;
        protected final TextView sectionName;
        protected final TextView sectionDesc;
        protected final LinearLayout sectionNameRow ;
        protected final ImageButton playSectionButton;
        protected final STextView mainText;
        protected final TextView secondaryText;
        protected final LinearLayout outerContent;
        protected final View innerContent;
        protected final View centerDecoration;
        protected final StretchingImageView image;
        protected final UserSubNoteBar userNoteLeft;
        protected final GrammarNoteBar grammarBar;
        protected final View grammarTitleRow;
        private final TextView hintText;
        protected final Button grammarButton;
        protected final View grammarButtonVisibility;

        protected SubtranscriptHolder(View itemView) {
            super(itemView);
            sectionName = itemView.findViewById(R.id.textSectionName);
            sectionDesc = itemView.findViewById(R.id.textSectionDesc);
            playSectionButton = itemView.findViewById(R.id.imgPlaySectionOn);
            sectionNameRow = itemView.findViewById(R.id.linSectionName);
            mainText = itemView.findViewById(R.id.text1);
            secondaryText = itemView.findViewById(R.id.text2);
            outerContent = itemView.findViewById(R.id.linSubtranscriptOuterContent);
            innerContent = itemView.findViewById(R.id.linSubtranscriptInnerContent);
            centerDecoration = itemView.findViewById(R.id.imgCenterDecoration);
            image = itemView.findViewById(R.id.img);
            userNoteLeft = itemView.findViewById(R.id.userSubNoteBarLeft);
            grammarBar = itemView.findViewById(R.id.grammarNoteBarLeft);
            grammarTitleRow = itemView.findViewById(R.id.linInlineGrammarTitle);
            hintText = itemView.findViewById(R.id.textInlineHintForSub);
            grammarButton = itemView.findViewById(R.id.btnInlineGrammarForSub);
            grammarButtonVisibility = itemView.findViewById(R.id.btnInlineGrammarForSubVisibility);
            itemView.findViewById(R.id.linWordStrip);

            // The section play button may be absent from the layout, so the listener is set only
            // when it exists.
            if (playSectionButton != null) playSectionButton.setOnClickListener(this);

        }

        @Override
        void bind(int position) {
            bindSubtranscript((SubTranscript) items.get(position), position);
        }

        /**
         * The section play button forwards the bound sub to onPlayFromRow.
         */
        @Override
        public void onClick(final View v) {
            int id = v.getId();
            if (id == R.id.imgPlaySectionOn) {
                if (listener != null) {
                    listener.onPlayFromRow(subtranscript);
                }
            }
        }

        /**
         * Fills the row in stages: language flags, grammar and hints, note bars, heading controls,
         * text with justification and padding, then colour. Colour is settled last in three
         * passes, control and heading colours, then the playing row, then night mode, each
         * replacing the one before.
         */
        public void bindSubtranscript(SubTranscript subtranscript, int position) {
            this.subtranscript = subtranscript;
            boolean isNightMode = UserPrefs.isNightModeActive();
            // Same precedence as in SpeakerRowHolder: a single-language series never shows Fa.
            boolean showFa = series == null || series.getMultiLang() ? UserPrefs.isStateOffOrAuto() : false;
            boolean showEn = UserPrefs.isStateOffOrOn();

            mainText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1.0f);
            secondaryText.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineHeight()), 1.0f);

            mainText.setLongListener(new TranscriptLongClickListener(listener, itemView, subtranscript, position));

            mainText.setTextSize(UserPrefs.getAdjustedTextSize(false));

            String en = subtranscript.getEnCleanedUp();
            String speaker = subtranscript.getSpeaker();
            // Each language shows only when its text is non-empty.
            showEn = TextUtils.isEmpty(en) ? false : showEn;
            showFa = TextUtils.isEmpty(subtranscript.getFaDecrypted()) ? false : showFa;
            if (showFa) {
                String fa = subtranscript.getFaDecrypted();
                secondaryText.setText(fa);
                secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
            }

            // A "***" sub becomes a centre ornament, with a reversed ornament drawable in night
            // mode further down.
            boolean isCenterDecoration = false;
            if (en != null && en.trim().equalsIgnoreCase("***")) {
                isCenterDecoration = true;
                mainText.setGravity(Gravity.CENTER);
                secondaryText.setGravity(Gravity.CENTER);
                showFa = false;
            } else {
                mainText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                secondaryText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            // Justification is off for words series and for centered subs.
            boolean shouldJustify = !isWordsSeries && !subtranscript.isCentered();


            // Both are reset before the grammar check so a recycled row keeps no hint or grammar
            // title from its previous sub.
            hintText.setVisibility(View.GONE);
            grammarTitleRow.setVisibility(View.GONE);
            boolean showGrammar = false;
            if (subtranscript.hasGrammar()) {
                subtranscript.setNote(null);
                Grammar grammar = GrammarDao.findByIdentifier(subtranscript.getGrammarIdentifier2());
                // Grammar shows when no Grammar record exists or its don't-show-until time has
                // passed.
                showGrammar = grammar == null || grammar.getUserDontShowUntil() < System.currentTimeMillis();
                if (showGrammar) {
                    if (!hintShown && UserPrefs.getBoolPrefRaw("P23") && PremiumSkus.hasPremium() && AppUtils.millisSincePrefsUpdated() > 2 * DateUtils.DAY_IN_MILLIS) {
                        hintShown = true; // otherwise remains spammy
                        hintText.setVisibility(View.VISIBLE);
                        hintText.setText(R.string.hint_inline_grammar_ask_for);
                        hintText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserPrefs.setPref("P23", "false");
                                AppUtils.fadeInOrOut(activity, v, false);
                            }
                        });
                    } else {
                        hintText.setVisibility(View.GONE);
                        hintShown = true;
                    }
                    grammarTitleRow.setVisibility(View.VISIBLE);
                    grammarButton.setText(subtranscript.getGrammarTitle());
                    grammarButton.setOnClickListener(new GrammarClickListener(subtranscript, subtranscript.grammarIdentifier2, subtranscript.grammarTitle));
                    grammarButtonVisibility.setOnClickListener(new GrammarViewClickListener(itemView, subtranscript.grammarIdentifier2, subtranscript.grammarTitle));
                }

            } else {
                grammarTitleRow.setVisibility(View.GONE);
            }

            // Usage hints appear only in the row at adapter position 5, and only when it shows no
            // grammar title and is not an ornament.
            if (!showGrammar && position == 5 && !isCenterDecoration) {
                showHints(hintText);
            }

            // Both bars are bound for every row, ornaments included.
            userNoteLeft.bind(subNotes, subtranscript, listener, position);
            grammarBar.bind(subtranscript, listener, position);

            // Defaults for ornament rows; for those only the playing and night-mode passes below
            // can change the colours.
            boolean isColored = false;
            boolean isBold = false;
            boolean isCentered = false;
            boolean isSection = false;
            boolean isSubSection = false;
            int mainColor = Color.BLACK;
            int secondaryColor = Color.BLACK;

            if (isCenterDecoration) {
                mainText.setVisibility(View.GONE);
                secondaryText.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                centerDecoration.setVisibility(View.VISIBLE);


                if (isNightMode) {
                    centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center_rev);

                } else {
                    centerDecoration.setBackgroundResource(R.drawable.bg_decoration_center);
                }

            } else {


                isBold = subtranscript.controls("[bold]");
                isColored = subtranscript.controls("[colored]");
                isCentered = subtranscript.isCentered();
                isSection = subtranscript.controls("[section:]");
                isSubSection = subtranscript.controls("[subsection:]");

                // Hidden first, and shown below only for a section that has a start time.
                playSectionButton.setVisibility(View.GONE);
                // Unlike the conversation variant, titles here come only from the control value;
                // an empty value hides the title badge but the English still appears as the
                // description.
                if (isSection) {
                    sectionName.setVisibility(View.VISIBLE);
                    String title = subtranscript.getControlValue("[section:]");
                    if (!TextUtils.isEmpty(title)) {
                        sectionName.setText(title);
                    } else {
                        sectionName.setVisibility(View.GONE);

                    }
                    sectionDesc.setText(en);
                    sectionNameRow.setVisibility(View.VISIBLE);
                    if (isCentered) {
                        sectionNameRow.setGravity(Gravity.CENTER);
                    } else {
                        sectionNameRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    // Sections and subsections each use their own rounded badge background.
                    sectionName.setBackgroundResource(R.drawable.bg_section_textview_rounded);

                    int paddingSide = 0;
                    if (title.length() > 1) {
                        paddingSide = AppUtils.dpToPx(8);
                    }
                    sectionName.setPadding(paddingSide, sectionName.getPaddingTop(), paddingSide, sectionName.getPaddingBottom());

                    if (subtranscript.getStartTimeAsMilli() != null) {
                        playSectionButton.setVisibility(View.VISIBLE);
                    }
                    // Heading rows drop "[bold]", so their text is drawn at regular weight.
                    isBold = false;
                } else if (isSubSection) {
                    sectionName.setVisibility(View.VISIBLE);
                    String title = subtranscript.getControlValue("[subsection:]");
                    if (!TextUtils.isEmpty(title)) {
                        sectionName.setText(title);
                    } else {
                        sectionName.setVisibility(View.GONE);

                    }
                    sectionDesc.setText(en);
                    sectionNameRow.setVisibility(View.VISIBLE);
                    if (isCentered) {
                        sectionNameRow.setGravity(Gravity.CENTER);
                    } else {
                        sectionNameRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    sectionName.setBackgroundResource(R.drawable.bg_subsection_textview_rounded);

                    int paddingSide = 0;
                    if (title.length() > 1) {
                        paddingSide = AppUtils.dpToPx(8);
                    }
                    sectionName.setPadding(paddingSide, sectionName.getPaddingTop(), paddingSide, sectionName.getPaddingBottom());
                    isBold = false;
                } else {
                    sectionNameRow.setVisibility(View.GONE);
                }

            }

            if (!isCenterDecoration) {
                centerDecoration.setVisibility(View.GONE);
                if (isCentered) {
                    mainText.setGravity(Gravity.CENTER);
                    secondaryText.setGravity(Gravity.CENTER);
                }
                mainText.setJustifyEnabled(shouldJustify);
                // A null English is passed as "", and the speaker name travels with the text,
                // unlike the conversation variant.
                long mainTextToken = mainText.setTextWithSpeaker(en == null ? "" : en, getAdapterPosition(), speaker);
                mainText.setListener(TranscriptAdapter2.this);
                // Counts header rows from the constructor flags to find the first sub's position.
                // Example: a non-empty title with showFacade on and the other three flags off
                // gives index 2, so the row at position 2 is dented. Only these five flags are
                // counted.
                final boolean hasTitleRow = showTitle && !TextUtils.isEmpty(transcript.getTitle());
                final boolean hasSubtitleRow = showSubtitle && !TextUtils.isEmpty(transcript.getSubtitle());
                int index = 0;
                if (hasTitleRow) {
                    index++;
                }
                if (hasSubtitleRow) {
                    index++;
                }
                if (showFacade) {
                    index++;
                }
                if (showTheme) {
                    index++;
                }
                if (showCover) {
                    index++;
                }

                // The dent applies only at that index, and only when the series is not IELTS, not
                // AppUtils.isSeries, not a grammar book and not a words series, and the Leitner
                // highlight style is not "1".
                mainText.setDented(position == index && !AppUtils.isIeltsSeries(series) && !AppUtils.isSeries(series) && !AppUtils.isGrammarBookSeries(series) && !isWordsSeries
                        && !UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("1"));

                // First match wins: "[no audio]", then "[colored]", section, subsection, and
                // finally the default English and Fa colours.
                if (subtranscript.controls("[no audio]")) {
                    mainColor = activity.getResources().getColor(R.color.text_color_fourth);
                    secondaryColor = activity.getResources().getColor(R.color.text_color_fourth);
                } else if (isColored) {
                    mainColor = activity.getResources().getColor(R.color.bg_menu_dark);
                    secondaryColor = activity.getResources().getColor(R.color.bg_menu_dark);
                } else if (isSection) {
                    mainColor = activity.getResources().getColor(R.color.section);
                    secondaryColor = activity.getResources().getColor(R.color.section);
                } else if (isSubSection) {
                    mainColor = activity.getResources().getColor(R.color.subsection);
                    secondaryColor = activity.getResources().getColor(R.color.subsection);
                } else {
                    mainColor = activity.getResources().getColor(R.color.text_color);
                    secondaryColor = activity.getResources().getColor(R.color.text_color_third);
                }


                mainText.setTypeface(UserPrefs.getCurrentTypeface(isBold));

                secondaryText.setTypeface(UserPrefs.getIranSansTypeface(isBold));

                // While textHidden is set, English is drawn INVISIBLE so it keeps its space.
                if (textHidden) {
                    mainText.setVisibility(View.INVISIBLE);
                } else {
                    mainText.setVisibility(View.VISIBLE);
                }
                if (showFa) {
                    if (!TextUtils.isEmpty(secondaryText.getText())) {
                        secondaryText.setVisibility(View.INVISIBLE);
                    } else {
                        secondaryText.setVisibility(View.GONE);
                    }

                } else {
                    secondaryText.setVisibility(View.GONE);

                }

                // The task gets both text views, the image, both language flags, the English and
                // the token returned by setTextWithSpeaker.
                JustifyTextTask justifyTextTask = new JustifyTextTask(activity, handler, subtranscript, mainText, secondaryText, image, showFa, showEn,
                        en, true, mainTextToken);
                // A laid-out view supplies its real width, which is cached in measuredWidth for
                // later rows; otherwise the cached width, or the screen estimate when none is
                // cached, is given to the view as a temporary width.
                if (mainText.getWidth() > 0) {
                    measuredWidth = mainText.getWidth();
                } else {
                    if (measuredWidth == 0) {
                        measuredWidth = getContentWidth();
                    }
                    mainText.setTempWidthBeforeLayoutSet(measuredWidth);
                }
                // Three paths: with textHidden set the task is posted; with a paint and a positive
                // width it runs now; otherwise textHidden is set and the task is posted.
                if (textHidden) {
                    handler.post(justifyTextTask);
                } else if (mainText.getPaint() != null && measuredWidth > 0) {
                    justifyTextTask.run();
                } else {
                    textHidden = true;
                    handler.post(justifyTextTask);
                }

                // The inner content background is cleared on every bind.
                itemView.findViewById(R.id.linSubtranscriptInnerContent).setBackgroundColor(Color.TRANSPARENT);

                if (subtranscript.getImageW() != null) {
                    image.setVisibility(View.VISIBLE);
                    image.setImageSize(subtranscript.getImageW(), subtranscript.getImageH());
                } else {
                    image.setVisibility(View.GONE);
                }

                // The default bottom gap is 15dp, or 45dp when the sub asks for extra spacing.
                int pad = AppUtils.dpToPx(15);

                // Position 0 gets 60dp on top only when dentFirstRow is set and neither title nor
                // subtitle is shown, else 5dp; the last item gets 64dp at the bottom regardless of
                // extraSpacing.
                if (position == 0) {

                    itemView.setPadding(itemView.getPaddingLeft(),
                            AppUtils.dpToPx(dentFirstRow && !showTitle && !showSubtitle ? 60 : 5),
                            itemView.getPaddingRight(),
                            subtranscript.extraSpacing? AppUtils.dpToPx(45): pad);

                } else if (position == getItemCount() - 1) {
                    itemView.setPadding(itemView.getPaddingLeft(),
                            0,
                            itemView.getPaddingRight(),
                            AppUtils.dpToPx(64));
                } else {
                    itemView.setPadding(itemView.getPaddingLeft(),
                            0,
                            itemView.getPaddingRight(),
                            subtranscript.extraSpacing? AppUtils.dpToPx(45): pad);
                }
            }

            // A row whose position matches getPlayingRowPosition takes the playing colour; a null
            // or negative position marks no row.
            boolean pointedToByTTS = false;
            if(listener != null) {
                Integer currentPosition = listener.getPlayingRowPosition();
                if(currentPosition != null && currentPosition >= 0) {
                    pointedToByTTS = position == currentPosition;
                    if(pointedToByTTS) {
                        mainColor = activity.getResources().getColor(R.color.text_color_playing);
                        secondaryColor = activity.getResources().getColor(R.color.text_color_playing);
                    }
                }
            }

            // Night mode is applied last and replaces every colour chosen above, the playing
            // colour included.
            if (isNightMode) {
                mainColor = activity.getResources().getColor(R.color.text_night_mode);
                secondaryColor = activity.getResources().getColor(R.color.text_night_mode_darker);
            }

            mainText.setTextColor(mainColor);
            secondaryText.setTextColor(secondaryColor);


        }

        /**
         * Tries hints in a fixed order and shows only the first whose conditions hold; each later
         * showHint runs only when the earlier ones returned false.
         */
        private void showHints(TextView hintText) {
            if (!showHint(hintText, R.string.hint_touch_to_view_meaning, "PREFS_HINT_TOUCH_FOR_MEANING", false, DateUtils.HOUR_IN_MILLIS, false)) {
                if (!showHint(hintText, R.string.hint_longtouch_to_see_sub_menu, "PREFS_HINT_LONGTOUCH_FOR_SUBTRANSCRIPT_MENU", false, DateUtils.DAY_IN_MILLIS, true)) {
                    if (!showHint(hintText, R.string.hint_touch_right_margin_for_pager_panel, "PREFS_HINT_TOUCH_RIGHT_MARGIN_FOR_PAGER", false, DateUtils.MINUTE_IN_MILLIS * 40, true)) {
                        // The highlight hint is skipped when the Leitner highlight style is "-1"
                        // or its own flag is off; when it does show, the method returns before the
                        // later hints.
                        if (!UserPrefs.getPref("HIGHLIGHT_LEITNER_STYLE").equals("-1")) {
                            if (UserPrefs.getBoolPrefRaw("HINT_HIGHLIGHT_LEITNER")) {
                                if (showHint(hintText, R.string.hint_highlight_words_by_ading_them, "HINT_HIGHLIGHT_LEITNER_IN_TR", false, DateUtils.MINUTE_IN_MILLIS * 10, false)) {
                                    return;
                                }
                            }

                        }
                        // Example: two hours after first launch, if the meaning hint's flag is
                        // already false, the one-day hint fails its time check and the 40-minute
                        // margin hint is tried next; the 3-day "p37" hint also needs premium.
                        if (!showHint(hintText, R.string.hint_challenge_yourself_by_not_looking_at_fa, "p37", true, DateUtils.DAY_IN_MILLIS * 3, true)) {
                            if (!showHint(hintText, R.string.hint_report_issue_for_sub_by_long_click, "p28", false, DateUtils.DAY_IN_MILLIS * 2, true)) {
                                if (!showHint(hintText, R.string.hint_add_bookmark_from_left_side, "PREFS_HINT_ADD_BOOKMARK_FOR_BOOK2", false, DateUtils.DAY_IN_MILLIS, true)) {
                                    showHint(hintText, R.string.hint_read_aloud, "p38", true, DateUtils.DAY_IN_MILLIS * 4, true);
                                }
                            }
                        }
                    }
                }
            }

        }

        /**
         * Shows a hint only when time since first launch is at least ago (or ago is null), premium
         * is held when pro is set, and the property flag is still true. With once set the flag is
         * cleared as the hint appears; otherwise the hint returns on later binds until tapped,
         * since a tap always clears the flag and fades it out.
         */
        private boolean showHint(TextView hintText, int messageId, String property, boolean pro, Long ago, boolean once) {
            if (ago == null || AppUtils.millisSinceFirstLaunch() >= ago) {
                if (!pro || PremiumSkus.hasPremium()) {
                    if (UserPrefs.getBoolPrefRaw(property)) {
                        if (once) {
                            UserPrefs.setPref(property, "false");
                        }
                        hintText.setVisibility(View.VISIBLE);
                        hintText.setText(messageId);
                        hintText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserPrefs.setPref(property, "false");
                                AppUtils.fadeInOrOut(activity, v, false);
                            }
                        });
                        return true;
                    }
                }


            }


            return false;
        }
    }

    /**
     * Grammar title tap: forwards the sub with its grammar id and title to onGrammarClicked.
     */
    private class GrammarClickListener implements View.OnClickListener {
        private final String identifier;
        private final String title;
        private SubTranscript subtranscript;

        public GrammarClickListener(SubTranscript subtranscript, String identifier, String title) {
            this.subtranscript = subtranscript;
            this.identifier = identifier;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onGrammarClicked(subtranscript, identifier, title);
            }
        }
    }

    /**
     * Starts playback from the given sub through onPlayFromRow; a null sub or a null listener does
     * nothing.
     */
    public class PlayClickListener implements View.OnClickListener {
        private SubTranscript subtranscript;

        public PlayClickListener(SubTranscript subtranscript) {
            this.subtranscript = subtranscript;
        }

        @Override
        public void onClick(View v) {
            if (listener != null && subtranscript != null) {
                listener.onPlayFromRow(subtranscript);
            }
        }
    }


    /**
     * Grammar visibility tap: forwards the row view, the id and the title to onGrammarViewClicked.
     */
    private class GrammarViewClickListener implements View.OnClickListener {
        private final String identifier;
        private final String title;
        private View view;

        public GrammarViewClickListener(View itemView, String identifier, String title) {
            this.view = itemView;
            this.identifier = identifier;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onGrammarViewClicked(view, identifier, title);
            }
        }
    }

    /**
     * The purchase prompt has nothing to bind; its button opens InAppActivity with the code 1334
     * and the adapter's series.
     */
    public class PurchasePromptHolder extends BaseHolder {
        protected final Button purchaseButton;

        protected PurchasePromptHolder(View itemView) {
            super(itemView);
            purchaseButton = itemView.findViewById(R.id.btnStartPurchaseFlow);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InAppActivity.start2(activity, 1334, series);
                }
            });
        }

        @Override
        public void bind(int position) {

        }

    }

    /**
     * Title row: centred English in an STextView with the Fa text below, framed by top and bottom
     * decorations themed for night mode; SubtitleHolder reuses it with title false.
     */
    public class TitleHolder extends BaseHolder {
        protected final STextView text1;
        protected final TextView text2;
        private final View topDecoration;
        private final View bottomDecoration;
        protected final StretchingImageView image;

        protected TitleHolder(View itemView) {
            super(itemView);
            text1 = (STextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
            topDecoration = itemView.findViewById(R.id.imgTopDecoration);
            bottomDecoration = itemView.findViewById(R.id.imgBottomDecoration);
            image = itemView.findViewById(R.id.img);
        }

        @Override
        void bind(int position) {
            TitleItem item = (TitleItem) items.get(position);
            bindTranscript(item.transcript, true);

        }

        /**
         * The title flag picks the title or subtitle strings, a bold typeface for the title and
         * the darker menu colour; the subtitle gets regular weight and normal text colours.
         */
        protected void bindTranscript(Transcript transcript, boolean title) {

            // This local series shadows the adapter field and comes from the passed transcript.
            TranscriptSeries series = transcript.getTranscriptSeries();
            boolean showFa = series == null || transcript.getTranscriptSeries().getMultiLang() ?
                    UserPrefs.isStateOffOrAuto() : false;
            boolean showEn = UserPrefs.isStateOffOrOn();

            text1.setTypeface(UserPrefs.getCurrentTypeface(title));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                text1.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1.0f);
                text2.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineHeight()), 1.0f);
            }
            text1.setGravity(Gravity.CENTER);
            text2.setGravity(Gravity.CENTER);

            String en = title ? transcript.getTitle() : transcript.getSubtitle();
            String fa = title ? transcript.getTitleFa() : transcript.getSubtitleFa();
            text2.setText(fa);

            text2.setTypeface(UserPrefs.getIranSansTypeface(title));
            text2.setTextSize(UserPrefs.getAdjustedTextSize(true));
            text1.setTextSize(UserPrefs.getAdjustedTextSize(false));
            // The English gets word-tap wiring like a sub but no dent and no justification, and is
            // refreshed once its settings are in place.
            text1.setTextWithSpeaker(en, getAdapterPosition(), null);
            text1.setListener(TranscriptAdapter2.this);
            text1.setDented(false);
            text1.setJustifyEnabled(false);
            text1.refresh(false);

            if (title) {
                text1.setTextColor(activity.getResources().getColor(R.color.bg_menu_dark));
                text2.setTextColor(activity.getResources().getColor(R.color.bg_menu_dark));

            } else {
                text1.setTextColor(activity.getResources().getColor(R.color.text_color));
                text2.setTextColor(activity.getResources().getColor(R.color.text_color_second));

            }

            // Fa shows only when allowed and non-empty; English shows whenever the preference
            // allows, even when empty.
            if (showFa) {
                if (!TextUtils.isEmpty(text2.getText())) {
                    text2.setVisibility(View.VISIBLE);
                } else {
                    text2.setVisibility(View.GONE);
                }

            } else {
                text2.setVisibility(View.GONE);
            }

            if (showEn) {
                text1.setVisibility(View.VISIBLE);
            } else {
                text1.setVisibility(View.GONE);
            }
            int pad = AppUtils.dpToPx(15);
            // The 60dp top pad goes to the first header text row: the title when dentFirstRow is
            // set, or the subtitle when no title row is configured. Example: dentFirstRow with
            // showTitle false gives the subtitle 60dp; with showTitle true the subtitle gets 10dp.
            boolean dented = TranscriptAdapter2.this.dentFirstRow &&
                    (title || !showTitle);

            itemView.setPadding(itemView.getPaddingLeft(),
                    AppUtils.dpToPx(dented ? 60 : 10),
                    itemView.getPaddingRight(),
                    pad);
            if (UserPrefs.isNightModeActive()) {
                text1.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                text2.setTextColor(activity.getResources().getColor(R.color.text_night_mode_darker));
                // The layout may lack the decorations, so they are themed only when the top one
                // exists.
                if (topDecoration != null) {
                    topDecoration.setBackgroundResource(R.drawable.bg_decoration_white);
                    bottomDecoration.setBackgroundResource(R.drawable.bg_decoration_rev_white);

                }

            } else {
                if (topDecoration != null) {
                    topDecoration.setBackgroundResource(R.drawable.bg_decoration);
                    bottomDecoration.setBackgroundResource(R.drawable.bg_decoration_rev);

                }

            }

            // The image view is hidden on every title and subtitle bind.
            image.setVisibility(View.GONE);
        }


    }

    /**
     * End-of-chapter strip with two cards: comments, which opens CommentsFragmentActivity, and
     * next chapter, which asks the listener to advance.
     */
    public class CommentStripHolder extends BaseHolder {

        private final View commentsSelector;
        private final View nextSelector;
        private final CardView commentsCard;
        private final TextView commentsLabel;
        private final TextView nextLabel;
        private final CardView gotoNextCard;

        protected CommentStripHolder(View itemView) {
            super(itemView);
            gotoNextCard = itemView.findViewById(R.id.cardViewGotoNext);
            commentsCard = itemView.findViewById(R.id.cardViewGotoComments);
            commentsSelector = itemView.findViewById(R.id.cardSelectorGoToComments);
            nextSelector = itemView.findViewById(R.id.cardSelectorGoToNext);
            commentsLabel = itemView.findViewById(R.id.lblComments);
            nextLabel = itemView.findViewById(R.id.lblNext);
        }

        @Override
        void bind(int position) {
            try {
                final CommentsItem item = (CommentsItem) items.get(position);
                // Writes the item's transcript into the adapter field, so later binds and clicks
                // in every holder use it.
                transcript = item.transcript;

                commentsSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), CommentsFragmentActivity.class);
                        intent.putExtra("transcript", transcript);
                        activity.startActivity(intent);
                    }
                });
                nextSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-checks the chapter range at click time; a null range or the last
                        // chapter does nothing. Example: index 2 of 4 advances, index 3 of 4 does
                        // not.
                        int[] range = listener.getChapterIndexAndCount();
                        if (range == null) {
                            return;
                        }
                        int chapterIndex = range[0];
                        int chapterCount = range[1];
                        if (chapterIndex < chapterCount - 1) {
                            listener.onNextChapterClicked(transcript);

                        }
                    }
                });

                // No bottom padding when a spacer row follows (showHeader), otherwise 64dp.
                itemView.setPadding(itemView.getPaddingLeft(), 0, itemView.getPaddingRight(), AppUtils.dpToPx(showHeader ? 0 : 64));


                if (UserPrefs.isNightModeActive()) {
                    commentsCard.setCardBackgroundColor(activity.getResources().getColor(R.color.bg_night_mode_title_bg));
                    gotoNextCard.setCardBackgroundColor(activity.getResources().getColor(R.color.bg_night_mode_title_bg));
                    commentsLabel.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                    nextLabel.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                } else {
                    commentsCard.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
                    gotoNextCard.setCardBackgroundColor(activity.getResources().getColor(R.color.white));
                    commentsLabel.setTextColor(activity.getResources().getColor(R.color.text_color));
                    nextLabel.setTextColor(activity.getResources().getColor(R.color.text_color));
                }


                // Same range rule as the click: when no next chapter exists the label is dimmed,
                // though the card keeps its click listener.
                boolean enableNext = false;
                int[] range = listener.getChapterIndexAndCount();
                if (range != null) {
                    int chapterIndex = range[0];
                    int chapterCount = range[1];
                    if (chapterIndex < chapterCount - 1) {
                        enableNext = true;
                    }
                }
                if (!enableNext) {

                    if (UserPrefs.isNightModeActive()) {
                        nextLabel.setTextColor(activity.getResources().getColor(R.color.white_trans));
                    } else {
                        nextLabel.setTextColor(activity.getResources().getColor(R.color.text_color_grey_trans));

                    }
                }
            } catch (Exception e) {
                // Any failure is printed and reported with the transcript id; views keep whatever
                // was bound before the failure.
                e.printStackTrace();
                SyncClient.reportException(new ImpException3("populate comment strip failed trid is:" + transcript.getId(), e));
            }


        }


    }

    /**
     * Binds the subtitle through TitleHolder with title false.
     */
    public class SubtitleHolder extends TitleHolder {

        protected SubtitleHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(int position) {
            SubtitleItem item = (SubtitleItem) items.get(position);
            bindTranscript(item.transcript, false);

        }


    }

    /**
     * Box row for subs flagged as sub boxes: optional number and title badges, a note bar, and the
     * Fa body rendered through MarkupRenderer.
     */
    public class TextBoxHolder extends BaseHolder {
        protected final TextViewEnExtended textBoxContent;
        protected final TextView textBoxTitle;
        protected final TextView textBoxNumber;
        protected final View innerContent;
        private final UserSubNoteBar noteBar;

        protected TextBoxHolder(View itemView) {
            super(itemView);
            textBoxContent = itemView.findViewById(R.id.textBoxContent);
            textBoxTitle = itemView.findViewById(R.id.textBoxTitle);
            textBoxNumber = itemView.findViewById(R.id.textBoxNumber);
            innerContent = itemView.findViewById(R.id.linInnerContentForBox);
            noteBar = itemView.findViewById(R.id.userSubNoteBarLeft);


        }

        @Override
        void bind(int position) {
            bindTextBox((SubTranscript) items.get(position), position);
        }

        /**
         * Reads number, title and type from control prefixes; "[colored]" selects the box
         * background and "[clickable]" enables touch on the content.
         */
        public void bindTextBox(SubTranscript item, int position) {
            String number = item.getControlValueFull("[number:");
            String title = item.getControlValueFull("[title:");
            boolean span = item.controls("[clickable]");

            boolean bgColored = item.controls("[colored]");
            String type = item.getControlValueFull("[type:");
            AppUtils.setSubBoxBackground(activity, innerContent, bgColored);


            // Line spacing has a floor of 3 before conversion to pixels. Example: a preference of
            // 1 uses 3dp, while 5 stays 5dp.
            int lineSpacing = UserPrefs.getLineSpacingPref();
            if (lineSpacing < 3) {
                lineSpacing = 3;
            }
            textBoxContent.setLineSpacing(AppUtils.dpToPx(lineSpacing), 1.0f);
            textBoxContent.setTextColor(activity.getResources().getColor(R.color.text_color));
            textBoxContent.setTextSize(UserPrefs.getAdjustedTextSize(true));
            textBoxContent.setTypeface(UserPrefs.getIranSansTypeface(false));
            textBoxContent.setTouchEnabled(span);
            noteBar.bind(subNotes, item, listener, position);


            if (TextUtils.isEmpty(number)) {
                textBoxNumber.setVisibility(View.GONE);
            } else {
                textBoxNumber.setVisibility(View.VISIBLE);
                // A "quiz" type, ignoring case, colours the number and the title green; any other
                // type uses the standard colour.
                if ("quiz".equalsIgnoreCase(type)) {
                    textBoxNumber.setTextColor(activity.getResources().getColor(R.color.colored_green));
                } else {
                    textBoxNumber.setTextColor(activity.getResources().getColor(R.color.colored));

                }
                textBoxNumber.setText(number);
                textBoxNumber.setLineSpacing(AppUtils.dpToPx(lineSpacing), 1.0f);
                // The number is 18 units larger than the adjusted Fa text size.
                textBoxNumber.setTextSize(18 + UserPrefs.getAdjustedTextSize(true));
                textBoxNumber.setTypeface(UserPrefs.getIranSansTypeface(true));
            }

            if (TextUtils.isEmpty(title)) {
                textBoxTitle.setVisibility(View.GONE);
            } else {
                textBoxTitle.setVisibility(View.VISIBLE);
                if ("quiz".equalsIgnoreCase(type)) {
                    textBoxTitle.setTextColor(activity.getResources().getColor(R.color.colored_green));
                } else {
                    textBoxTitle.setTextColor(activity.getResources().getColor(R.color.colored));

                }
                textBoxTitle.setText(title);
                textBoxTitle.setLineSpacing(AppUtils.dpToPx(lineSpacing), 1.0f);
                textBoxTitle.setTextSize(UserPrefs.getAdjustedTextSize(true));
                textBoxTitle.setTypeface(UserPrefs.getIranSansTypeface(true));
            }

            // The box body comes from the Fa text only.
            String text = item.getFaDecrypted();
            MarkupRenderer.render(activity, textBoxContent, text, null, false);
        }

    }

    /**
     * Row for subs flagged as rendered: English through MarkupRenderer with touch off, an optional
     * Fa line and the note bar.
     */
    public class RenderedSubHolder extends BaseHolder {
        protected final TextViewEnExtended textContent;
        protected final TextView secondaryText;
        private final UserSubNoteBar noteBar;

        protected RenderedSubHolder(View itemView) {
            super(itemView);
            textContent = itemView.findViewById(R.id.text1);
            secondaryText = itemView.findViewById(R.id.text2);
            itemView.findViewById(R.id.linSubtranscriptInnerContent);
            noteBar = itemView.findViewById(R.id.userSubNoteBarLeft);
            itemView.findViewById(R.id.grammarNoteBarLeft);

        }

        @Override
        void bind(int position) {
            bindRendered((SubTranscript) items.get(position), position);
        }

        public void bindRendered(SubTranscript item, int position) {
            textContent.setLineSpacing(AppUtils.dpToPx(UserPrefs.getLineSpacingPref()), 1.0f);
            textContent.setTouchEnabled(false);
            textContent.setTextColor(activity.getResources().getColor(R.color.text_color));
            textContent.setTextSize(UserPrefs.getAdjustedTextSize(false));
            textContent.setTypeface(UserPrefs.getCurrentTypeface(false));
            String text = item.getEnCleanedUp();
            MarkupRenderer.render(activity, textContent, text, null, true);
            secondaryText.setTypeface(UserPrefs.getIranSansTypeface(false));

            boolean showFa = series == null || series.getMultiLang() ? UserPrefs.isStateOffOrAuto() : false;

            // Fa shows only when allowed, non-empty and not exactly "===", which is treated as no
            // text.
            if (showFa && !TextUtils.isEmpty(item.getFaDecrypted()) && !item.getFaDecrypted().equals("===")) {
                String fa = item.getFaDecrypted();
                secondaryText.setVisibility(View.VISIBLE);
                secondaryText.setText(fa);
                secondaryText.setTextSize(UserPrefs.getAdjustedTextSize(true));
                if (UserPrefs.isNightModeActive()) {
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.text_night_mode));
                } else {
                    secondaryText.setTextColor(activity.getResources().getColor(R.color.text_color_second));
                }
            } else {
                secondaryText.setVisibility(View.GONE);

            }


            noteBar.bind(subNotes, item, listener, position);
        }
    }

    /**
     * Hands the whole sub to GlossaryTableCell on each bind.
     */
    public class GlossaryHolder extends BaseHolder {
        GlossaryTableCell glossaryCell;

        protected GlossaryHolder(View itemView) {
            super(itemView);
            glossaryCell = itemView.findViewById(R.id.cell);
        }

        @Override
        void bind(int position) {
            glossaryCell.set((SubTranscript) items.get(position));

        }


    }

    /**
     * Row for xbox subs: binds the note bar, lets XBoxView fill itself from the transcript and
     * sub, then applies the box background when XBoxView reports a background control.
     */
    public class XBoxHolder extends BaseHolder {

        protected final XBoxView xBox;
        protected final View innerContent;
        private final UserSubNoteBar noteBar;

        protected XBoxHolder(View itemView) {
            super(itemView);
            xBox = itemView.findViewById(R.id.xBoxView);
            innerContent = itemView.findViewById(R.id.linInnerContentForBox);
            noteBar = itemView.findViewById(R.id.userSubNoteBarLeft);

        }

        @Override
        void bind(int position) {
            bindXBox((SubTranscript) items.get(position), position);
        }

        public void bindXBox(SubTranscript item, int position) {
            noteBar.bind(subNotes, item, listener, position);
            xBox.populate(transcript, item);
            if (xBox.isBgControl()) {
                AppUtils.setSubBoxBackground(activity, innerContent, true);
            }
        }
    }

    /**
     * Chapter box row: always on the box background, with the note bar and ChapterBox bound to the
     * transcript and sub.
     */
    public class ChapterBoxHolder extends BaseHolder {
        protected final View innerContent;
        private final UserSubNoteBar noteBar;
        protected final ChapterBox chapterBox;

        protected ChapterBoxHolder(View itemView) {
            super(itemView);
            chapterBox = itemView.findViewById(R.id.chapterBox);
            innerContent = itemView.findViewById(R.id.linInnerContentForBox);
            noteBar = itemView.findViewById(R.id.userSubNoteBarLeft);

        }

        @Override
        void bind(int position) {
            bindChapter((SubTranscript) items.get(position), position);
        }

        public void bindChapter(SubTranscript item, int position) {
            AppUtils.setSubBoxBackground(activity, innerContent, true);
            noteBar.bind(subNotes, item, listener, position);
            chapterBox.bind(transcript, item);

            boolean dented = dentFirstRow;
        }
    }

    /**
     * Link row: LinkBox binds itself from the transcript, the sub and the listener.
     */
    public class LinkBoxHolder extends BaseHolder {

        protected final LinkBox linkBox;

        protected LinkBoxHolder(View itemView) {
            super(itemView);
            linkBox = itemView.findViewById(R.id.linkBox);
            itemView.findViewById(R.id.linInnerContentForBox);

        }

        @Override
        void bind(int position) {
            bindLink((SubTranscript) items.get(position), position);
        }

        public void bindLink(SubTranscript item, int position) {
            linkBox.bind(transcript, item, listener);
        }
    }

    /**
     * Bottom navigator drawn for SpacerItem: previous and next chapter rows, a scroll-to-top
     * button and a reading progress bar, all backed by the listener.
     */
    public class BottomNavHolder extends BaseHolder {

        private final View prevChapterRow;
        private final View nextChapterRow;
        private final TextView prevLabel;
        private final TextView nextLabel;
        private final ProgressBar progressBar;

        protected BottomNavHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.navBottomProgress);
            prevChapterRow = itemView.findViewById(R.id.linPrevChapter);
            nextChapterRow = itemView.findViewById(R.id.linNextChapter);
            prevLabel = itemView.findViewById(R.id.textPrevChapter);
            nextLabel = itemView.findViewById(R.id.textNextChapter);
            // Chapter rows pass relative steps, -1 and +1, to onChapterStep.
            prevChapterRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChapterStep(-1);
                    }
                }
            });
            nextChapterRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChapterStep(1);
                    }
                }
            });
            itemView.findViewById(R.id.btnBottomNavigatorScrollToTop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onScrollToTopClicked();
                    }
                }
            });

        }

        @Override
        public void bind(int position) {
            if (listener != null) {
                // getTranscriptAt takes the same relative offsets; a null neighbour turns its row
                // INVISIBLE rather than GONE, so the other row keeps its place.
                Transcript prevTr = listener.getTranscriptAt(-1);
                if (prevTr != null) {
                    prevLabel.setText("" + prevTr.getTitle());
                    prevChapterRow.setVisibility(View.VISIBLE);
                } else {
                    prevChapterRow.setVisibility(View.INVISIBLE);

                }
                Transcript nextTr = listener.getTranscriptAt(1);
                if (nextTr != null) {
                    nextLabel.setText("" + nextTr.getTitle());
                    nextChapterRow.setVisibility(View.VISIBLE);
                } else {
                    nextChapterRow.setVisibility(View.INVISIBLE);
                }


                // The bar shows the listener's reading percentage, refreshed on each bind.
                progressBar.setProgress(listener.getReadingProgressPercent());
            }
        }
    }
}
