/*
 * Lists the words saved for one transcript and lets the user open, expand or delete each of them.
 * onViewCreated reads the transcript from the arguments and calls loadWords. loadWords queries
 * TranscriptWordCatalog on a single-thread executor, then on the UI thread wraps the result in a
 * PagedList and installs a WordAdapter. The adapter pulls in more words when its last row is drawn
 * and shows sample text for positions held in expandedPositions. It deletes words from both the
 * catalog and the list and renumbers those positions. Tapping a row opens WordViewActivity for
 * that word.
 */
package org.zaldeno.evillage.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.WordViewActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.model.TranscriptWord;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.util.PagedList;
import org.zaldeno.utils.AppUtils;

public class TranscriptWordsFragment extends BaseFragment {

    private Transcript transcript;
    private ListView listView;
    public boolean ready;
    /**
     * Adapter positions whose sample section is expanded. The field belongs to the fragment, so it
     * outlives recycled rows, and deleteWord renumbers it so each entry keeps pointing at the same
     * word.
     */
    List<Integer> expandedPositions = new ArrayList<>();

    /**
     * Acts only when the adapter holds no rows, and picks the message by whether
     * DicServiceFacade.hasAnyDic(false) reports a dictionary. An adapter must already be set,
     * because getAdapter() is dereferenced.
     */
    private void showEmptyHint () {
        if (listView.getAdapter().getCount() == 0) {
            if (DicServiceFacade.getInstance().hasAnyDic(false))
                NotificationUtils.showNotificationFromResource(getView(), R.string.you_have_not_added_any_words, false);
            else
                NotificationUtils.showNotificationFromResource(getView(), R.string.you_have_not_added_any_words_no_dic, false);
        }
    }

    /**
     * One worker thread, so queued loads run one after another rather than in parallel; onDestroy
     * shuts it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private void loadWords () {
        setProgressVisible(true);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The catalog query runs on the worker; only building the adapter is posted back
                // to the UI thread.
                List<TranscriptWord> words = TranscriptWordCatalog.findWords(transcript, true);

                ready = false;
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone by the time the query returns; the words are then
                        // dropped and listView is not touched.
                        if (!isViewReady()) {
                            return;
                        }
                        // The adapter is backed by this PagedList's visible items, built with the
                        // list view and 20 as arguments; further items arrive through loadMore
                        // from getView.
                        PagedList<TranscriptWord> fragmentList = new PagedList<>(words, listView, 20);
                        listView.setAdapter(new WordAdapter(getActivity(), fragmentList));

                        setProgressVisible(false);
                        showEmptyHint();
                    }
                });
            }
        });
    }

    /**
     * Returns null until loadWords has installed an adapter, because a null adapter casts to null.
     */
    public WordAdapter getWordAdapter () {
        return (WordAdapter) listView.getAdapter();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.simple_list_fragment, container, false);
    }


    @Override
    public void onDestroy () {
        super.onDestroy();
        // A task already running still completes after shutdown; its UI step checks isViewReady
        // before it touches the list.
        executor.shutdown();
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        // The stored positions describe rows of the destroyed view, so a new view starts with
        // every row collapsed.
        expandedPositions.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int position = getArguments().getInt("position");
        transcript = (Transcript) getArguments().getSerializable("transcript");

        listView = getView().findViewById(R.id.grid);
        listView.setOnItemClickListener(itemClickListener);

        loadWords ();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent(getActivity(), WordViewActivity.class);
            // Only the word text goes into the extra, not the TranscriptWord object.
            i.putExtra("PARAM_BOOK_WORD", ((TranscriptWord) parent.getItemAtPosition(position)).getWord());
            AppUtils.startActivityNoTransition(TranscriptWordsFragment.this.getActivity(), i, view);
        }

    };

    /**
     * onViewCreated reads the transcript back under the key "transcript"; the position is stored
     * but not used by the list.
     */
    public static Fragment newInstance (int position, Transcript transcript) {
        BaseFragment fragment = new TranscriptWordsFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("position", position);
        bundle.putSerializable("transcript", transcript);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inner class so rows can reach expandedPositions, getActivity, getWordAdapter and
     * showEmptyHint of the fragment.
     */
    public class WordAdapter extends ArrayAdapter<TranscriptWord> {
        private PagedList<TranscriptWord> wordList;

        public WordAdapter(Context context, PagedList<TranscriptWord> wordList) {
            // The resource id is -1 because getView inflates row_words itself and never relies on
            // the default row layout.
            super(context, -1, wordList.getVisibleItems());
            this.wordList = wordList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the views and state of another position, so visibility, icon
            // and listeners are all set again below.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                convertView = inflater.inflate(R.layout.row_words, parent, false);
            }

            // reaching the last row pulls in the next page
            if (position == getCount()-1) {
                // loadMore receives the current count as its starting point, so each time the
                // final row is drawn it asks for the items after it.
                wordList.loadMore(getActivity(), getCount());
            }

            TextView textWord = (TextView) convertView.findViewById(R.id.textWord);
            TextView textExtraSection = (TextView) convertView.findViewById(R.id.textExtraSection);

            textWord.setText(getItem(position).getWord());
            // A null or empty sample section hides the expand button and keeps the extra text
            // collapsed, even when the position is in expandedPositions.
            boolean sampleAvailable = !TextUtils.isEmpty(getItem(position).getSampleSection());

            textExtraSection.setText(TranscriptWordCatalog.formatSamples(getItem(position).getSampleSection()));

            ImageView btnExpand = (ImageView) convertView.findViewById(R.id.btnExpand);



            // Both branches set visibility and icon explicitly, because a recycled row may still
            // show another position's expanded state.
            if (expandedPositions.contains(position) && sampleAvailable) {
                textExtraSection.setVisibility(View.VISIBLE);
                btnExpand.setImageResource(R.drawable.ic_up_grey);
            } else {
                textExtraSection.setVisibility(View.GONE);
                btnExpand.setImageResource(R.drawable.ic_down_grey_white);
            }
            btnExpand.setVisibility(sampleAvailable ? View.VISIBLE : View.GONE);

            // The listener is attached again on each bind so it captures this row's current
            // position.
            convertView.findViewById(R.id.btnDeleteWord).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row may be stale after earlier deletions
                    if (position >= 0 && position < getCount()) {
                        deleteWord (getItem(position), position);
                    }
                }
            });

            btnExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedPositions.contains(position)) {
                        // Passing an Integer object makes List.remove drop the value; remove(int)
                        // would drop by index instead.
                        expandedPositions.remove(new Integer(position));
                        textExtraSection.setVisibility(View.GONE);
                        btnExpand.setImageResource(R.drawable.ic_down_grey_white);
                    } else {
                        expandedPositions.add(position);
                        textExtraSection.setVisibility(View.VISIBLE);
                        btnExpand.setImageResource(R.drawable.ic_up_grey);
                    }
                }
            });
            return convertView;
        }

        /**
         * Deletes from the catalog, removes the item from the paged list, then shifts stored
         * positions down. Example: expanded {2,5,7}, delete position 5; removing 5 leaves {2,7},
         * and 7 > 5 becomes 6, giving {2,6}.
         */
        private void deleteWord(TranscriptWord wordToDelete, int position) {
            TranscriptWordCatalog.deleteWord(wordToDelete);
            this.wordList.removeAt(position);
            expandedPositions.remove(Integer.valueOf(position));
            for (int i = 0; i < expandedPositions.size(); i++) {
                int p = expandedPositions.get(i);
                if (p > position) {
                    expandedPositions.set(i, p - 1);
                }
            }
            // Redraws the rows from the shortened list, then shows the empty hint if the last word
            // was just removed.
            getWordAdapter().notifyDataSetChanged();
            showEmptyHint();
        }
    }


}
