/*
 * Shows a list of words in a placeholder container, building each word's row off the UI thread.
 * The word list and a lazy flag arrive as arguments from newInstance and are read in
 * onViewCreated. Unless the flag is lazy, loading starts there; otherwise a caller triggers
 * loadItems later. The background task decrypts each word's meaning, builds a row with a
 * WordViewBuilder and hands each row to the UI thread. The loading and loaded flags keep the load
 * from running twice.
 */
package org.zaldeno.ebookpal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.XXBusinessWord;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.crypto.PbeAesCipher;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.WordViewBuilder;

public class LazyWordListFragment extends BaseFragment{

    protected ArrayList<Word> words;
    protected ViewGroup container;
    protected boolean loading;
    protected boolean loaded;
    /**
     * Each row fills the container's width and is only as tall as its content.
     */
    protected LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * One worker thread, so submitted loads run one after another; onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    @Override
    protected void setProgressVisible(boolean isVisible){

        if(getView()!=null) {
            getView().findViewById(R.id.progress_center).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void loadItems() {

        // Returns at once if a load is running or already finished. words must already be set,
        // which happens in onViewCreated.
        if(loading || loaded){
            return;
        }

        loading = true;



        executor.submit(new Runnable() {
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
                        final Word w = words.get(i);
                        final byte[] mean = PbeAesCipher.decrypt(w.getMean());
                        // A null result for a non-null stored meaning counts as a failed
                        // decryption in the app-wide counter, but the row is still built from the
                        // null meaning.
                        if(mean==null && w.getMean()!=null){
                            App.decryptFailedCounter++;
                        }
                        XXBusinessWord item = new XXBusinessWord(mean);
                        // Only the first row, i equal to 0, gets a separator.
                        final boolean addSeparator = i==0;
                        final LinearLayout row = layoutFactory.buildWordView(getView().getContext(),w,item,addSeparator,false);

                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                container.addView(row,itemParams);
                            }
                        });

                    } catch (Exception ex) {
                        // A failing word is logged and skipped, so the remaining rows still load.
                        AppLogger.log(ex.getMessage(), ex);
                    }

                }

                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {

                        setProgressVisible(false);
                        // Set only after the loop, so any later loadItems call returns at once.
                        loaded=true;
                        loading=false;

                    }

                });

            }
        });
    }

    protected WordViewBuilder layoutFactory;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.merge_translation_panel_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // layoutFactory is created only inside loadItems, so it stays null for a lazy fragment
        // that never loaded.
        if(layoutFactory!=null){
            layoutFactory.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = (ViewGroup) view.findViewById(R.id.linPlaceHolder);
        words= (ArrayList<Word>) getArguments().getSerializable("PARAM_WORD");
        boolean isLazy=getArguments().getBoolean("PARAM_LAZY");
        // If lazy is false, rows load as soon as the view exists; if true, nothing loads until
        // loadItems is called.
        if(!isLazy){
            loadItems();
        }

    }

    public static LazyWordListFragment newInstance(ArrayList<Word> word,boolean lazy) {
        LazyWordListFragment fragment = new LazyWordListFragment();
        Bundle args = new Bundle();
        args.putSerializable("PARAM_WORD", word);
        args.putBoolean("PARAM_LAZY", lazy);
        fragment.setArguments(args);
        return fragment;
    }



}
