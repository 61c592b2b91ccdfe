/*
 * Shows the word and meaning pairs that SyncClient returns for a transcript or video transcript.
 * reload starts a VocabLoader thread that fetches the Vocab. On success the loader fills the
 * shared words list in case-insensitive order and calls loadWords, which installs a paged
 * VocabAdapter. On a null result it shows a retry view that calls reload again. Each reload flags
 * the previous loader as cancelled, so only the newest result is applied. Tapping a word opens
 * WordViewActivity when a dictionary is installed; otherwise it shows a dialog the first time and
 * toasts after that.
 */
package org.zaldeno.evillage.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.activity.WordViewActivity;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.json.model.Vocab;
import org.zaldeno.hermes.util.PagedList;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class VocabFragment extends BaseFragment {

    private Transcript transcript;
    private VideoTranscript videoTranscript;
    private ListView listView;
    /**
     * Loader of the latest reload; older loaders are flagged cancelled rather than stopped.
     */
    private VocabLoader loadThread;
    public boolean ready;
    private Vocab vocab;
    /**
     * Set once the no-dictionary dialog has appeared; it stays set for the life of this fragment
     * instance.
     */
    private boolean dicPromptShown;

    /**
     * Acts only when the adapter holds no rows, which happens when the server returned an empty
     * word list.
     */
    private void showEmptyHint () {
        if (listView.getAdapter().getCount() == 0) {
            NotificationUtils.showNotificationFromResource(getView(), R.string.server_has_not_added_any_words, false);
        }
    }

    /**
     * Cleared and refilled by populateWords on the loader thread while holding a lock on this
     * list, then handed to PagedList on the UI thread.
     */
    private ArrayList<WordEntry> words = new ArrayList<>();

    ExecutorService executor = Executors.newFixedThreadPool(1);
    List<Integer> pendingPositions = new ArrayList<>();
    private void loadWords () {
        pendingPositions.clear();

        setProgressVisible(true);
        // The submitted task only posts to the UI thread, so building the adapter waits behind any
        // task queued earlier on the single worker.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ready = false;

                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        PagedList<WordEntry> fragmentList = new PagedList<>(words, listView, 20);
                        listView.setAdapter(new VocabAdapter(getActivity(), fragmentList));

                        setProgressVisible(false);
                        showEmptyHint();

                        // Replaces the listener set in onViewCreated once the words are on screen.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                // The dictionary check runs at tap time, so a dictionary installed
                                // later takes effect without a reload.
                                if (DicServiceFacade.getInstance().hasAnyDic(false)) {
                                    Intent i = new Intent(getActivity(), WordViewActivity.class);
                                    i.putExtra("PARAM_BOOK_WORD", ((WordEntry) parent.getItemAtPosition(position)).word);
                                    AppUtils.startActivityNoTransition(VocabFragment.this.getActivity(), i, view);
                                } else {
                                    // the first time without a dictionary a dialog is shown, later only a toast
                                    if (!dicPromptShown) {
                                        dicPromptShown = true;
                                        DialogHelper.showNoDicFound(getActivity());
                                    } else {
                                        Toast.makeText(getActivity(), R.string.no_installed_dic, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }

                        });
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.simple_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int position = getArguments().getInt("position");
        transcript = (Transcript) getArguments().getSerializable("transcript");
        // Either key may be absent because newInstance stores only non-null transcripts;
        // getSerializable then returns null and both values go to the fetch as they are.
        videoTranscript = (VideoTranscript) getArguments().getSerializable("videoTranscript");

        listView = getView().findViewById(R.id.grid);
        listView.setOnItemClickListener(itemClickListener);

        reload();
    }

    @Override
    public void onDestroy() {
        // A load still running leaves its result unused, so nothing reaches the stopped executor.
        if (loadThread != null) {
            loadThread.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the UI thread from onViewCreated and from the retry action. It hides the retry view
     * and empties the list so old words are not shown while the new fetch runs.
     */
    public void reload() {
        NotificationUtils.hideRetryFragment(this);

        listView.setAdapter(null);

        if (loadThread != null) {
            loadThread.cancelled = true;
        }
        loadThread = new VocabLoader();
        loadThread.start();
    }

    /**
     * Pairs words and meanings by index, so getMeanings() needs at least as many entries as
     * getWords(). Example: words [b, A] and meanings [x, y] give (b,x) and (A,y); sorting compares
     * "b" with "a" and yields (A,y), (b,x).
     */
    private void populateWords(Vocab vocab) {
        words.clear();
        for (int i = 0; i < vocab.getWords().size(); i++) {
            words.add(new WordEntry(vocab.getWords().get(i), vocab.getMeanings().get(i)));
        }
        try {
            Collections.sort (words, new Comparator<WordEntry> () {
                public int compare (WordEntry a , WordEntry b) {
                    try {
                        // Lowercasing both words gives case-insensitive order; a failure here,
                        // such as a null word, is printed and the pair counts as equal.
                        return a.word.toLowerCase().compareTo(b.word.toLowerCase());
                    } catch (Throwable t) {t.printStackTrace(); return 0;}
                }
            });
        } catch (Throwable t) {t.printStackTrace();}
    }



    /**
     * A separate thread is started for each reload; it runs apart from the executor, which only
     * performs the UI handoff.
     */
    class VocabLoader extends  Thread {
        // set when a newer load replaces this one; its result is then ignored
        public volatile boolean cancelled = false;
        public void run() {
            setProgressVisible(true);
            // A null result means the fetch failed and leads to the retry branch; the result is
            // kept in the vocab field.
            vocab = SyncClient.getVocab(transcript, videoTranscript, false);
            if (!cancelled) {
                if (vocab != null){
                    synchronized (words) {
                        // Checked again under the lock, so a loader cancelled while it waited does
                        // not refill words.
                        if (cancelled) return;
                        populateWords(vocab);
                    }
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because a reload may have run
                            // between posting this task and running it.
                            if (cancelled) return;
                            setProgressVisible(false);
                            loadWords();
                        }
                    });
                } else {
                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(false);
                            // The retry action calls reload, which hides this view and starts a
                            // new loader.
                            NotificationUtils.showRetryFragment(VocabFragment.this, new Runnable() {
                                @Override
                                public void run() {
                                    reload();
                                }
                            });
                        }
                    });

                }
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    /**
     * Null transcripts are left out of the bundle, so the arguments hold only the sources that
     * were given.
     */
    public static Fragment newInstance (int position, Transcript transcript, VideoTranscript videoTranscript) {
        BaseFragment fragment = new VocabFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("position", position);
        if (transcript != null)
            bundle.putSerializable("transcript", transcript);
        if (videoTranscript != null)
            bundle.putSerializable("videoTranscript", videoTranscript);

        fragment.setArguments(bundle);
        return fragment;
    }

    public class VocabAdapter extends ArrayAdapter<WordEntry> {
        private PagedList<WordEntry> wordList;

        public VocabAdapter(Context context, PagedList<WordEntry> wordList) {
            // The resource id is -1 because getView inflates row_vocab_item itself; the
            // PagedList's visible items back the adapter.
            super(context, -1, wordList.getVisibleItems());
            this.wordList = wordList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                convertView = inflater.inflate(R.layout.row_vocab_item, parent, false);
            }

            // reaching the last row pulls in the next page
            if (position == getCount()-1) {
                // Passes the current count to loadMore, so drawing the final row requests the
                // items after it.
                wordList.loadMore(getActivity(), getCount());
            }

            TextView textWord = (TextView) convertView.findViewById(R.id.textWord);
            TextView textMeaning = (TextView) convertView.findViewById(R.id.textMeaning);

            textWord.setText(getItem(position).word);
            textMeaning.setText(getItem(position).meaning);

            // Visibility is set on each bind, so a recycled row always shows its meaning.
            textMeaning.setVisibility(View.VISIBLE);

            return convertView;
        }
    }
}
