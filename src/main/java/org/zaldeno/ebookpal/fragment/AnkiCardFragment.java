/*
 * Builds a lazily loaded page for one Anki card, which it reads from the fragment arguments.
 * loadItems takes one of two paths. When the inherited word list is null it shows the pronounce
 * view and the card's user note, then, if a preference is on, looks up Oxford entries on a
 * one-thread executor and appends a row for each. Otherwise it decrypts every listed word on that
 * executor and appends a row per word. Rows are built on the worker and added to the container
 * through runOnUiThread2, and the loading and loaded flags keep a load from starting twice.
 */
package org.zaldeno.ebookpal.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.XXBusinessWord;

import org.zaldeno.anki.AnkiCard;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.comp.TextViewFa;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.WordViewBuilder;

public class AnkiCardFragment extends LazyWordListFragment {

    /**
     * Card shown by this page; null until onViewCreated reads it from the PARAM_ANKI_CARD
     * argument, and loadItems dereferences it.
     */
    AnkiCard ankiCard;
    /**
     * One params object is shared by every decrypted word row: full width, height of its content.
     */
    LayoutParams cardLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    public AnkiCardFragment() {

        super();
    }

    /**
     * A single worker thread, so lookups and decrypts run one at a time off the UI thread, in
     * submit order; it is shut down in onDestroy.
     */
    ExecutorService executor2 = Executors.newFixedThreadPool(1);

    /**
     * The card goes into the Bundle as a Serializable and the lazy flag under PARAM_LAZY, so both
     * come back if the system recreates the fragment; PARAM_LAZY is not read in this class.
     */
    public static AnkiCardFragment newInstance(AnkiCard ankiCard, boolean lazy){

        AnkiCardFragment fragment = new AnkiCardFragment();

        Bundle args = new Bundle();
        args.putSerializable("PARAM_ANKI_CARD", ankiCard);
        args.putBoolean("PARAM_LAZY", lazy);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void loadItems() {


        // Returns at once while a load is in flight, after one has finished, or before the view
        // and activity are usable; loading is then set at once so a second call during the async
        // work is ignored.
        if(loading || loaded || !isViewReady()) return;

        loading = true;

        // With no word list the page shows the card's own note and optional Oxford entries instead
        // of decrypted word rows.
        if(words == null){
            layoutFactory = WordViewBuilder.create(getActivity());
            final TextView comment = new TextViewFa(getActivity());

            comment.setTextSize(UserPrefs.getAdjustedTextSize(true));
            comment.setTextColor(WordViewBuilder.getPrimaryTextColor(getActivity()));


            // Converts dp to pixels; with density 2.0 the side and bottom padding is 8 px and the
            // top padding 16 px.
            final float scale = getResources().getDisplayMetrics().density;
            int pixels = (int) (4 * scale);
            int topMargin = (int) (8 * scale);
            comment.setPadding(pixels, topMargin, pixels, pixels);

            final String uNote = ankiCard.getUserNote();

            comment.setText(uNote);
            comment.setGravity(Gravity.TOP);

            // The pronounce view is added before the note, so it sits above the note in the
            // container.
            layoutFactory.addPronounceView(getActivity(), ankiCard.getWord(), (LinearLayout) container, true);
            container.addView(comment, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The Oxford lookup runs only when this raw preference is true; otherwise the load is
            // marked finished straight away on the UI thread.
            if(UserPrefs.getBoolPrefRaw("PREFS_SHOW_OXFORD_FOR_ANKI_CUSTOM_MEANING")) {
                executor2.submit(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                setProgressVisible(true);
                            }
                        });

                        // Skips the dictionary lookup if the page has lost its view or activity
                        // since the task was queued.
                        if (!isViewReady()) return;

                        final List<Word> words = DicServiceFacade.getInstance().findOxfordWords(ankiCard.getWord());

                        if (words.size() > 0) {
                            try {
                                for (Word word : words) {
                                    // Rows are built on the worker thread and only attached to the
                                    // container on the UI thread.
                                    final LinearLayout row = layoutFactory.buildWordView(getActivity(), word, null, false, false);
                                    runOnUiThread2(new Runnable() {
                                        @Override
                                        public void run() {
                                            container.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                                        }
                                    });
                                }


                                // Queued after every row addition, so the layout request and the
                                // scroll back to the top come after all rows are in.
                                runOnUiThread2(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.requestLayout();
                                        // scroll back to the top once the added views are laid out
                                        runOnUiThread2(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!isViewReady()) return;
                                                getView().findViewById(R.id.fragmentScrollView).scrollTo(0, 0);
                                            }
                                        });
                                    }
                                });


                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs whether or not any Oxford words were found, hiding the progress
                        // indicator and marking the page loaded.
                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                if(!isViewReady()) return;
                                setProgressVisible(false);
                                loaded = true;
                                loading = false;
                            }
                        });
                    }
                });
            } else {
                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisible(false);
                        loaded = true;
                        loading = false;
                    }
                });
            }

        } else {
            // Decrypt path: each word's stored meaning is decrypted and parsed on the worker, then
            // its row is posted to the UI thread.
            executor2.submit(new Runnable() {
                @Override
                public void run() {

                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(true);
                        }
                    });

                    layoutFactory = WordViewBuilder.create(getActivity());

                    for (int i = 0; i < words.size(); i++) {

                        try {
                            Word word = words.get(i);

                            // A null result from decrypt is counted in App.decryptFailedCounter,
                            // and building the row is still attempted.
                            byte[] dec = PbeAesCipher.decrypt(word.getMean());
                            XXBusinessWord xWord = new XXBusinessWord(dec);
                            if (dec == null) App.decryptFailedCounter++;

                            // Only the first word, i == 0, is built as the main entry.
                            boolean isMain = false;
                            if (i == 0) isMain = true;
                            final LinearLayout row = layoutFactory.buildWordView(getView().getContext(), word, xWord, isMain, false);
                            runOnUiThread2(new Runnable() {
                                @Override
                                public void run() {
                                    // The view can be gone by the time the queued add runs, so
                                    // readiness is checked again here.
                                    if (!isViewReady()) return;
                                    container.addView(row, cardLayoutParams);
                                }
                            });

                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);
                        }

                    }

                    runOnUiThread2(new Runnable() {
                        @Override
                        public void run() {
                            setProgressVisible(false);
                            loaded = true;
                            loading = false;
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Stops the worker from taking new tasks; a task already submitted can still run, and
        // runOnUiThread2 drops its UI posts once the view is not ready.
        executor2.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The card is assigned first so it is set before the parent's view setup runs.
        ankiCard = (AnkiCard) getArguments().getSerializable("PARAM_ANKI_CARD");
        super.onViewCreated(view, savedInstanceState);
    }
}
