/*
 * Lists the flashcards tied to one word in a grid, and lets the user open a card for study or
 * delete it. A hint panel appears when no cards remain. loadCards collects cards on a background
 * thread for every search variant of the word. On the UI thread it then replaces the contents of
 * relatedCards, the list the adapter is built on, and updates the empty state. Reloads happen when
 * the view is created, when a study screen returns with request code 15, and when the page becomes
 * visible more than three seconds after the last load.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class RelatedCardsFragment extends BaseFragment
{
    private String word;
    private GridView relatedCardsGrid;
    private AnkiCardAdapter adapter;
    private TextView titleView;
    /**
     * This is the adapter's backing list: the adapter is built on this same list. Clearing or
     * filling it here and calling remove on the adapter change one collection.
     */
    private List<AnkiCard> relatedCards = new ArrayList<>();
    /**
     * Set when a background load starts and cleared when its query finishes, so a second load
     * cannot start while one is running.
     */
    private boolean loading = false;
    /**
     * Time the last query finished. setUserVisibleHint reads it to skip reloads within three
     * seconds.
     */
    public long lastLoadTime = 0;

    private class AnkiCardAdapter extends ArrayAdapter<AnkiCard>
    {
        public AnkiCardAdapter(FragmentActivity activity)
        {
            // The resource id is -1 because getView inflates its own row layout.
            super(activity, -1, RelatedCardsFragment.this.relatedCards);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_related_anki_card, parent, false);

            Button btnAnkiCard = (Button)view.findViewById(R.id.btnAnkiCard);
            TextView textNextReviewTime = (TextView)view.findViewById(R.id.textNextReviewTime);
            View btnDeleteAnkiCard = view.findViewById(R.id.btnDeleteAnkiCard);
            final AnkiCard card = getItem(position);
            btnAnkiCard.setText(card.getWord());

            // A card of type 3 is shown as finished, with no review time.
            if (card.getType().shortValue() == 3)
            {
                textNextReviewTime.setText(getString(R.string.finished_card));
            }
            else
            {
                // The remaining time is the due date minus now, in milliseconds, so an overdue
                // card passes a negative value to formatRemainingTime.
                textNextReviewTime.setText(getString(R.string.next_review_time) + ": " +
                    AppUtils.formatRemainingTime(Long.valueOf(card.getDueDate() - System.currentTimeMillis()), getString(R.string.other))
                );
            }

            View.OnClickListener cardListener = new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ArrayList<AnkiCard> cards = new ArrayList<>();
                    cards.add(card);
                    // The study screen gets a list holding this one card. Request code 15 makes
                    // onActivityResult refresh highlights and reload the cards when it returns.
                    Intent studyIntent = AnkiCardHelper.createStudyIntent(getActivity(), cards);
                    startActivityForResult(studyIntent, 15);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                }
            };

            btnAnkiCard.setOnClickListener(cardListener);
            // The whole cell and the button share one listener, so tapping either one opens the
            // card.
            view.setOnClickListener(cardListener);

            btnDeleteAnkiCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The card is deleted from the store first, then removed from the adapter,
                    // which also drops it from relatedCards.
                    AnkiCardRouter.selectStore(true).deleteCard(card.getId());
                    remove(card);

                    // Once the last card is gone, STextView is told about the word's tap
                    // highlight.
                    if (getCount() == 0)
                        STextView.highlightTapped(getActivity(), card.getWord());

                    updateEmptyState();
                }
            });
            return view;
        }
    }

    private void loadCards() {
        if (loading)
            return;

        loading = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each search variant of the word is queried. A card returned for several variants
                // is added once, because contains checks the list built so far.
                List<String> words = AppUtils.getSearchVariants(word);
                List<AnkiCard> cards = new ArrayList<>();

                if (words != null)
                {
                    for (String word: words)
                    {
                        // Long.MAX_VALUE as the due limit asks for cards whatever their due date.
                        List<AnkiCard> cardResults = AnkiCardRouter.selectStore(true).listCardsDueBy(word, Long.MAX_VALUE);

                        if (cardResults != null)
                        {
                            for (AnkiCard card: cardResults)
                            {
                                if (!cards.contains(card))
                                    cards.add(card);
                            }
                        }
                    }
                }

                // loading is cleared here on the worker thread, so a new load may start before the
                // UI update below has run.
                loading = false;
                lastLoadTime = System.currentTimeMillis();

                runOnUiThread2(new Runnable() {

                    @Override
                    public void run()
                    {
                        // The view may be gone by the time the result arrives; in that case the
                        // results are dropped.
                        if (isViewReady())
                        {
                            // P_1 controls a one-off hint title. Tapping the title stores "false",
                            // so later loads hide it.
                            if (UserPrefs.getBoolPrefRaw("P_1")) {
                                titleView.setText(R.string.related_cards_for_this_word_selected);
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        UserPrefs.setPref("P_1", "false");
                                        AppUtils.setVisibilityAnimated(titleView, View.GONE, true);
                                    }
                                });
                            } else {
                                titleView.setVisibility(View.GONE);
                            }

                            relatedCards.clear();

                            if (cards != null)
                                 relatedCards.addAll(cards);

                            // The adapter is created on the first load only. Later loads just
                            // notify it, since it reads relatedCards directly.
                            if (adapter == null) {
                                adapter = new AnkiCardAdapter(getActivity());
                                relatedCardsGrid.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                            updateEmptyState();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Must run only after the grid has an adapter, because it reads the count from
     * relatedCardsGrid.getAdapter().
     */
    private void updateEmptyState() {
        View linEmpty = getView().findViewById(R.id.linEmpty);
        TextView textNoRelatedCard = (TextView)getView().findViewById(R.id.textNoRelatedCard);
        TextView textNoRelatedCardDetails = (TextView)getView().findViewById(R.id.textNoRelatedCardDetails);

        //empty
        if (relatedCardsGrid.getAdapter().getCount() == 0) {
            linEmpty.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.linList).setVisibility(View.GONE);
            textNoRelatedCard.setText(getString(R.string.no_related_card_for_this_word));

            String text = getString(R.string.choose_side_panels_and_click_l_to_add_leitner_start);
            String text2 = getString(R.string.choose_side_panels_and_click_l_to_add_leitner_end);
            String text3 = getString(R.string.choose_side_panels_and_click_l_to_add_leitner2);
            // The text is the start text, " L ", the end text, a blank line, then the second hint.
            final SpannableStringBuilder sb = new SpannableStringBuilder(text + " L " + text2 + "\n\n" + text3);
            ImageSpan span = new ImageSpan(getActivity(), R.drawable.ic_send_leitner_grey_white);
            // The span covers only the "L" between the two spaces, and the image replaces it. With
            // a 10-character start text, "L" sits at index 11, so the span runs from 11 to 12.
            sb.setSpan(span, text.length()+1, text.length()+3-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textNoRelatedCardDetails.setText(sb, TextView.BufferType.SPANNABLE);
        } else {
            linEmpty.setVisibility(View.GONE);
            getView().findViewById(R.id.linList).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads only when the view is ready, because the load result is written into views.
     */
    public void refresh() {
        if (isViewReady()) {
            loadCards();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 15) {
            //Anki card study
            STextView.refreshTapHighlight(getActivity());
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.related_anki_cards_fragment, container, false);
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1)
    {
        super.onViewCreated(arg0, arg1);
        // word must be set before loadCards, which reads it on the worker thread.
        word = getArguments().getString("word");
        titleView = (TextView)getView().findViewById(R.id.textTitleForRelatedAnkiGrids);
        relatedCardsGrid = (GridView)getView().findViewById(R.id.gridRelatedCards);
        loadCards();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible reloads only if the last load finished more than 3000 ms ago.
        if (isVisibleToUser) {
            // Make sure we are refreshed
            if (AppUtils.millisSince(lastLoadTime) > 3000)
                refresh();
        }
    }

    public static RelatedCardsFragment newInstance(String word, int pagerPosition) {
        RelatedCardsFragment fragment = new RelatedCardsFragment();
        setPagerPosition(fragment, pagerPosition);
        // The word goes into the arguments Bundle already attached to the fragment, and
        // onViewCreated reads it back under the key "word".
        fragment.getArguments().putString("word", word);

        return fragment;
    }
}
