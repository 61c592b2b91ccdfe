/*
 * Shows one pager page for a RuntimeWord, either as a word card or as a story list, built from the
 * arguments set in newInstance. onCreate reads the transcript, word, word index and chapter word
 * list back from those arguments. onViewCreated looks up the two play buttons inside the parallax
 * box and then calls bindWord, which fills every view. The hosting activity must implement
 * TranscriptRowListener, STextView.OnWordClickListener and TranscriptAdapterProvider, because
 * bindWord casts getActivity() to each. The public refresh, reload and icon methods do nothing
 * while isViewReady() is false.
 */
package org.zaldeno.evillage.words;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.comp.select.ObservableScrollView;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.SearchClickListener;
import org.zaldeno.evillage.adapter.SubTranscriptNotes;
import org.zaldeno.evillage.comp.TranscriptRowListener;
import org.zaldeno.evillage.comp.subelements.RuntimeWord;
import org.zaldeno.evillage.comp.subelements.SubTranscriptView;
import org.zaldeno.evillage.comp.subelements.WordHeaderView;
import org.zaldeno.evillage.oxford.PronounceView;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.ShowcaseHelper;

public class RuntimeWordFragment extends BaseFragment {

    private Transcript transcript;
    private RuntimeWord runtimeWord;
    /**
     * Created in onCreate and passed to every SubTranscriptView that bindWord binds.
     */
    private Handler handler;
    private int wordIndex;
    /**
     * Passed only to the story adapter, in the story branch of bindWord.
     */
    private ArrayList<String> wordsInChapter;
    /**
     * Last icon resource set on each play button: index 0 is play-from-here and index 1 is
     * play-to-end. Starting at -1 makes the first setPlayIcons call apply any id other than -1.
     */
    int[] lastIconResIds = {-1, -1,};

    public RuntimeWordFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are written straight after setPagerPosition, so getArguments() must be non-null by
     * then. pagerPosition is the position later read back by getPagerPosition.
     */
    public static RuntimeWordFragment newInstance(Transcript transcript, RuntimeWord runtimeWord, int wordIndex, ArrayList<String> wordsOfWordsInThisChapterLower, int pagerPosition) {
        RuntimeWordFragment fragment = new RuntimeWordFragment();
        setPagerPosition(fragment, pagerPosition);

        // These keys must match the ones read in onCreate and getRuntimeWord; a mismatched key
        // reads back as null, or as 0 for wordIndex, with no error.
        fragment.getArguments().putSerializable("transcript", transcript);
        fragment.getArguments().putSerializable("runtimeWord", runtimeWord);
        fragment.getArguments().putStringArrayList("wordsOfWordsInThisChapterLower", wordsOfWordsInThisChapterLower);
        fragment.getArguments().putInt("wordIndex", wordIndex);
        return fragment;
    }

    /**
     * Sets every visibility explicitly in each branch because reloadWord runs this again on an
     * already bound view. It also uses the play-button fields, so it must not run before
     * onViewCreated assigns them.
     */
    private void bindWord() {
        ObservableScrollView scrollView = (ObservableScrollView) getView().findViewById(R.id.scrollviewCardRuntimeWordFull);
        // With saving disabled, the framework does not restore this scroll view's own state, such
        // as its scroll position, when the view is recreated.
        scrollView.setSaveEnabled(false);

        // Placeholder pages are hidden with INVISIBLE, which keeps their layout space, and the
        // method returns before any listeners are attached.
        if (runtimeWord.isPlaceHolder()) {
            getView().setVisibility(View.INVISIBLE);
            return;
        } else {
            getView().setVisibility(View.VISIBLE);
            ParallaxBox parallaxBox = (ParallaxBox) getView().findViewById(R.id.parallaxBox);
            parallaxBox.setVisibility(View.VISIBLE);
            parallaxBox.bind(scrollView, runtimeWord);
        }

        // Each of these casts throws ClassCastException if the activity does not implement the
        // interface.
        final TranscriptRowListener listener = (TranscriptRowListener) getActivity();
        final STextView.OnWordClickListener clickListener = (STextView.OnWordClickListener) getActivity();
        final TranscriptAdapterProvider provider = (TranscriptAdapterProvider) getActivity();
        View fragView = getView();

        ImageButton addButton = (ImageButton) (fragView.findViewById(R.id.parallaxBox)).findViewById(R.id.btnAddWord504ToLeitner);
        final View scrollViewInside = fragView.findViewById(R.id.scrollviewCardRuntimeWordFull);

        final View cardInside = scrollViewInside.findViewById(R.id.cardRuntimeWordFull);
        // For example, on a 1920-pixel-tall screen where 96 dp is 288 px, the card is at least
        // 1632 px tall.
        cardInside.setMinimumHeight(AppUtils.getScreenHeightPixels(getActivity()) - AppUtils.dpToPx(96.0F));
        if (runtimeWord.getWord() != null) {

            final CardView cardAndStuff = (CardView) fragView.findViewById(R.id.cardViewWordAndStuff);
            final CardView cardHeader = (CardView) fragView.findViewById(R.id.cardWordAndMeanHeaderTop);
            // Night mode takes precedence over the theme; otherwise PINK gets the pinkish color
            // and every other theme gets the default card color, always the same on both cards.
            if (UserPrefs.isNightModeActive()) {
                cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.bg_night_mode_title_bg));
                cardHeader.setCardBackgroundColor(getResources().getColor(R.color.bg_night_mode_title_bg));
            } else {
                switch (UserPrefs.getTheme()) {
                    case PINK:
                        cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.theme_color_pinkish));
                        cardHeader.setCardBackgroundColor(getResources().getColor(R.color.theme_color_pinkish));
                        break;
                    default:
                        cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.bg_card));
                        cardHeader.setCardBackgroundColor(getResources().getColor(R.color.bg_card));
                }
            }

            // A word page shows the scrolling card and hides the story container.
            scrollViewInside.setVisibility(View.VISIBLE);
            View storyCardContainer = fragView.findViewById(R.id.subtranscriptViewStoryContainerParentCard);
            storyCardContainer.setVisibility(View.GONE);

            WordHeaderView headerView = (WordHeaderView) fragView.findViewById(R.id.wordHeaderView);
            // An image name is passed only when getImageW() is non-null; otherwise the header gets
            // null.
            headerView.bind(runtimeWord.getWord(), runtimeWord.getWordOrStorySubRelated().getFaDecrypted(), runtimeWord.getNumber(),
                    runtimeWord.getWordOrStorySubRelated().getImageW() != null ? runtimeWord.getWordOrStorySubRelated().getImageName() : null);

            addButton.setVisibility(View.VISIBLE);
            // The play buttons appear only when the word's sub-transcript has a start time. The
            // listener's true flag plays from here, and false plays to the end.
            if (runtimeWord.getWordOrStorySubRelated().getStartTimeAsMilli() != null) {
                playFromHereButton.setVisibility(View.VISIBLE);
                playToEndButton.setVisibility(View.VISIBLE);
                playFromHereButton.setOnClickListener(new SubTranscriptClickListener(listener, runtimeWord.getWordOrStorySubRelated(), true));
                playToEndButton.setOnClickListener(new SubTranscriptClickListener(listener, runtimeWord.getWordOrStorySubRelated(), false));
            } else {
                playFromHereButton.setVisibility(View.GONE);
                playToEndButton.setVisibility(View.GONE);
            }

            // The search listener gets the first sample's cleaned English text when at least one
            // sample exists, and null otherwise.
            addButton.setOnClickListener(new SearchClickListener(getActivity(), runtimeWord.getWord(),
                    runtimeWord.getWordOrStorySubRelated() != null ? runtimeWord.getWordOrStorySubRelated().getFaDecrypted() : null, runtimeWord.getSamples() != null && runtimeWord.getSamples().size() > 0 ? runtimeWord.getSamples().get(0).getEnCleanedUp() : null, AppUtils.getTitles(transcript.getTranscriptSeries())));

            TextView textNumber = (TextView) fragView.findViewById(R.id.textNumber);
            View badgeNumberBackCornerColor = fragView.findViewById(R.id.badgeNumberBackCornerColor);
            // INVISIBLE rather than GONE keeps the badge's space in the layout when there is no
            // number.
            if (runtimeWord.getNumber() != null) {
                textNumber.setVisibility(View.VISIBLE);
                badgeNumberBackCornerColor.setVisibility(View.VISIBLE);
                textNumber.setText(String.valueOf(runtimeWord.getNumber()));
            } else {
                textNumber.setVisibility(View.INVISIBLE);
                badgeNumberBackCornerColor.setVisibility(View.INVISIBLE);
            }

            SubTranscriptView synonyms = (SubTranscriptView) fragView.findViewById(R.id.subtranscriptViewSynonyms);
            SubTranscript synSub = runtimeWord.getSynonyms();
            // Grammar listeners are created only when the synonyms sub-transcript has grammar;
            // otherwise null is passed for both.
            if (synSub != null) {
                synonyms.setVisibility(View.VISIBLE);
                synonyms.bind(synSub, transcript, wordIndex, listener, clickListener, synSub.hasGrammar() ? new GrammarClickListener(listener, synSub, synSub.getGrammarIdentifier2(), synSub.getGrammarTitle()) : null, synSub.hasGrammar() ? new ViewGrammarClickListener(listener, fragView, synSub.getGrammarIdentifier2(), synSub.getGrammarTitle()) : null, provider.getNotes(transcript), false, null, true, null, handler);
            } else {
                synonyms.setVisibility(View.GONE);
            }

            PronounceView pronounceView = (PronounceView) fragView.findViewById(R.id.runtimePronounce);
            // The pronunciation view is hidden only when both the US and UK values are missing.
            if (runtimeWord.getUs() == null && runtimeWord.getUk() == null) {
                pronounceView.setVisibility(View.GONE);
            } else {
                pronounceView.setVisibility(View.VISIBLE);
                pronounceView.setPronounce(runtimeWord.getWord(), runtimeWord.getUs(), runtimeWord.getUk(), null, null);
            }

            ViewGroup samplesContainer = (ViewGroup) fragView.findViewById(R.id.subtranscriptViewSamplesContainer);

            if (runtimeWord.getSamples() == null || runtimeWord.getSamples().size() == 0) {
                samplesContainer.setVisibility(View.GONE);
            } else {
                samplesContainer.setVisibility(View.VISIBLE);
                // Clearing first matters because bindWord can run again; without it every reload
                // would append a second copy of each sample row.
                samplesContainer.removeAllViews();
                LayoutInflater inflater = getActivity().getLayoutInflater();
                int n = 0;

                for (SubTranscript sample : runtimeWord.getSamples()) {

                    // Numbering is 1-based, so the first sample row shows "1".
                    n++;
                    // The container is passed as the parent so the row gets its layout parameters;
                    // attachToRoot is false because addView attaches it below.
                    View child = inflater.inflate(R.layout.row_runtime_sample_sub, samplesContainer, false);
                    ((TextView) child.findViewById(R.id.textSubtranscriptViewSampleNumber)).setText(String.valueOf(n));
                    ((SubTranscriptView) child.findViewById(R.id.subtranscriptViewSample)).bind(sample, transcript, wordIndex, listener, clickListener, sample.hasGrammar() ? new GrammarClickListener(listener, sample, sample.getGrammarIdentifier2(), sample.getGrammarTitle()) : null, sample.hasGrammar() ? new ViewGrammarClickListener(listener, fragView, sample.getGrammarIdentifier2(), sample.getGrammarTitle()) : null, provider.getNotes(transcript), false, null, true, null, handler);
                    samplesContainer.addView(child);
                }
            }

            // HOUR_IN_MILLIS is 3,600,000, which is one hour if getFirstLaunchTimeAgo counts
            // milliseconds. The hint appears only on the first pager page, and only when both play
            // buttons are visible.
            if (getPagerPosition(this) == 0 && AppUtils.millisSinceFirstLaunch() > DateUtils.HOUR_IN_MILLIS) {
                // In the word branch both buttons are visible only when the word has a start time,
                // so this limits the showcase to words that can be played.
                if (playToEndButton.getVisibility() == View.VISIBLE && playFromHereButton.getVisibility() == View.VISIBLE) {

                    // Views, titles and hint texts are matched by index: the first hint goes with
                    // playToEndButton and the second with playFromHereButton.
                    ShowcaseHelper.showShowcase(getActivity(), new View[]{
                                    playToEndButton,
                                    playFromHereButton,},
                            null,
                            new int[]{
                                    R.string.empty_string,
                                    R.string.empty_string,
                            },
                            new int[]{
                                    R.string.hint_playing_from_parag_selected_words504,
                                    R.string.hint_playing_single_parag_selected_words504,
                            }
                            ,
                            "MShowcaseHelper.p9");
                }
            }

        } else if (runtimeWord.getStory() != null && runtimeWord.getStory().size() > 0) {

            // Story pages have no word to add, so the add button is hidden.
            addButton.setVisibility(View.GONE);

            scrollViewInside.setVisibility(View.GONE);
            View storyCardContainer = fragView.findViewById(R.id.subtranscriptViewStoryContainerParentCard);
            storyCardContainer.setVisibility(View.VISIBLE);

            final CardView cardAndStuff = (CardView) fragView.findViewById(R.id.cardViewStoryAndStuff);
            if (UserPrefs.isNightModeActive()) {
                cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.bg_night_mode_title_bg));
            } else {
                switch (UserPrefs.getTheme()) {
                    case PINK:
                        cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.theme_color_pinkish));
                        break;
                    default:
                        cardAndStuff.setCardBackgroundColor(getResources().getColor(R.color.bg_card));
                }
            }

            View storyContainer = fragView.findViewById(R.id.subtranscriptViewStoryContainerParentCard);
            storyContainer.setVisibility(View.GONE);

            // The buttons are hidden first so they stay hidden when no story title with a start
            // time is found below.
            playFromHereButton.setVisibility(View.GONE);
            playToEndButton.setVisibility(View.GONE);

            storyContainer.setVisibility(View.VISIBLE);

            // the play buttons follow the first story title that has a start time
            for (SubTranscript subTranscript : runtimeWord.getStory()) {
                // Only the first qualifying story title is used; break keeps later titles from
                // replacing its listeners.
                if (subTranscript.controlsFull("[word:story-title]") && AppUtils.hasStartTime(subTranscript)) {
                    playFromHereButton.setVisibility(View.VISIBLE);
                    playToEndButton.setVisibility(View.VISIBLE);
                    playFromHereButton.setOnClickListener(new SubTranscriptClickListener(listener, subTranscript, true));
                    playToEndButton.setOnClickListener(new SubTranscriptClickListener(listener, subTranscript, false));
                    break;
                }
            }

            RecyclerView recycler = (RecyclerView) getView().findViewById(R.id.recyclerStory);
            int firstVisiblePosition = 0;
            if (recycler.getAdapter() != null) {
                firstVisiblePosition = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            recycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            recycler.setAdapter(new SubTranscriptAdapter(getActivity(), transcript, runtimeWord.getStory(), false, listener, clickListener, false, provider, wordsInChapter));

            // Restores the position read above; on a first bind it is 0.
            recycler.scrollToPosition(firstVisiblePosition);
        }
    }

    public RuntimeWord getRuntimeWord() {
        // Reads the word from the arguments lazily, so it works even before onCreate has run; it
        // returns null when there are no arguments.
        if (runtimeWord == null && getArguments() != null) {
            this.runtimeWord = (RuntimeWord) getArguments().getSerializable("runtimeWord");
        }
        return runtimeWord;
    }

    /**
     * Re-runs updateTextStates on every SubTranscriptView currently in the view tree, which covers
     * the synonyms, the sample rows and any attached story rows.
     */
    public void refreshTextStates() {
        if (!isViewReady()) {
            return;
        }

        List<SubTranscriptView> subTranscripViews = new ArrayList<SubTranscriptView>();
        // Only views attached at this moment are collected, so story rows the RecyclerView has
        // detached are not reached.
        collectSubTranscriptViews(getView(), subTranscripViews);
        for (SubTranscriptView subTranscriptView : subTranscripViews) {
            subTranscriptView.updateTextStates();
        }
    }

    /**
     * Rebinds each collected view's note bar with notes fetched again from the activity; getNotes
     * is called once per view.
     */
    public void refreshSubTranscriptViews() {
        if (!isViewReady()) {
            return;
        }

        List<SubTranscriptView> subTranscripViews = new ArrayList<SubTranscriptView>();
        collectSubTranscriptViews(getView(), subTranscripViews);
        for (SubTranscriptView subTranscriptView : subTranscripViews) {
            subTranscriptView.bindNoteBar(((RuntimeWordFragment.TranscriptAdapterProvider) getActivity()).getNotes(transcript));
        }
    }

    /**
     * Rebuilds the whole page from the current runtimeWord, for example after the word data has
     * changed.
     */
    public void reloadWord() {
        if (!isViewReady()) {
            return;
        }
        bindWord();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler() binds to the looper of the calling thread, which for onCreate is the main
        // thread, so posted work runs on the UI thread.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        runtimeWord = getRuntimeWord();
        // getArguments() must be non-null here; newInstance ensures this, and the system restores
        // arguments when it recreates the fragment.
        this.transcript = (Transcript) getArguments().getSerializable("transcript");
        this.wordIndex = getArguments().getInt("wordIndex");
        this.wordsInChapter = getArguments().getStringArrayList("wordsOfWordsInThisChapterLower");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.runtime_word_fragment, container, false);
    }

    /**
     * Assigned in onViewCreated before bindWord runs, and used by bindWord and setPlayIcons.
     */
    private ImageButton playFromHereButton, playToEndButton;

    @Override
    public void onViewCreated(View fragView, Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);
        // Both buttons live inside the parallax box's inflated layout, so the lookup goes through
        // the box.
        playFromHereButton = (ImageButton) fragView.findViewById(R.id.parallaxBox).findViewById(R.id.btnPlayWordFromHere);
        playToEndButton = (ImageButton) fragView.findViewById(R.id.parallaxBox).findViewById(R.id.btnPlayWordFromHereToEnd);
        bindWord();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public String toString() {
        return runtimeWord + ", " + super.toString();
    }

    /**
     * Implemented by the hosting activity to supply the notes for a transcript; bindWord and
     * refreshSubTranscriptViews call it.
     */
    public interface TranscriptAdapterProvider {
        SubTranscriptNotes getNotes(Transcript transcript);
    }

    /**
     * Depth-first walk that stops at each SubTranscriptView, so views nested inside one are not
     * collected separately.
     */
    private void collectSubTranscriptViews(View view, List<SubTranscriptView> subTranscriptViews) {
        if (view instanceof SubTranscriptView) {
            subTranscriptViews.add((SubTranscriptView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSubTranscriptViews(((ViewGroup) view).getChildAt(i), subTranscriptViews);
            }
        }
    }

    /**
     * resIds must have at least two entries: index 0 is play-from-here and index 1 is play-to-end.
     * An icon is set only when its id differs from the one last applied.
     */
    public void setPlayIcons(int[] resIds) {
        if (!isViewReady()) {
            return;
        }
        // only set icons that changed
        if (lastIconResIds[0] != resIds[0]) {
            lastIconResIds[0] = resIds[0];
            this.playFromHereButton.setImageResource(resIds[0]);
        }
        if (lastIconResIds[1] != resIds[1]) {
            lastIconResIds[1] = resIds[1];
            this.playToEndButton.setImageResource(resIds[1]);
        }
    }
}
