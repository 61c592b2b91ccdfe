/*
 * Searches the installed dictionaries as the user types, lists up to 50 matches and opens a word's
 * detail screen on tap. Each text change, search key press or the initial word from the intent
 * submits a SearchResultsLoader to a single-thread executor. The loader queries DicServiceFacade
 * in the background, then swaps a new WordAdapter into the list on the UI thread. Because that
 * executor has one thread, searches finish in the order they were queued, so the last query typed
 * is the last one displayed. When no dictionary is installed, a one-time hint offers to open the
 * dictionary list.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.ebookpal.dal.model.HasWord;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.ebookpal.words.WordAdapter;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class SearchWordActivity extends AppCompatActivity implements View.OnClickListener {

    ListView resultList;
    /**
     * One thread keeps searches in submission order, so an older query's results cannot overwrite
     * a newer one's.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);
    private EditText searchEdit;
    /**
     * Empty by default, so without a PARAM_WORD extra the first search is for "" rather than null.
     */
    private String initialWord = "";


    /**
     * The list holds HasWord items; the tapped item's word is passed on as PARAM_BOOK_WORD.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            Intent i = new Intent(SearchWordActivity.this, WordViewActivity.class);
            i.putExtra("PARAM_BOOK_WORD", ((HasWord) l.getItemAtPosition(position)).getWord());
            AppUtils.startActivityNoTransition(SearchWordActivity.this, i, v);
        }
    };

    /**
     * Carries one query and its results; run fills results on the executor thread and then posts
     * ShowResultsRunnable, which reads them only after they are set.
     */
    class SearchResultsLoader implements Runnable {
        final SearchWordActivity activity;
        public List<? extends HasWord> results;
        final String query;

        SearchResultsLoader(SearchWordActivity activity, String query) {
            this.activity = activity;
            this.query = query;
        }

        @Override
        public void run() {
            // A null query yields an empty list without calling the dictionary service; 50L caps
            // how many matches come back.
            if (query != null) {
                results = DicServiceFacade.getInstance().search(query, 50L);
            } else {
                results = new ArrayList<HasWord>();
            }
            activity.runOnUiThread(new ShowResultsRunnable());
        }

        class ShowResultsRunnable implements Runnable {
            @Override
            public void run() {
                // A new adapter replaces the previous results entirely instead of merging into
                // them.
                activity.resultList.setAdapter(new WordAdapter(activity, results));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClearSearch) {
            // Clearing the text fires the TextWatcher, which queues a search for "".
            searchEdit.setText("");
            AppUtils.focusEditTextWithTouch(searchEdit);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_word_activity);

        if (getIntent().hasExtra("PARAM_WORD")) {
            initialWord = (String) getIntent().getExtras().getSerializable("PARAM_WORD");
        }



        findViewById(R.id.linSearchInTitleMenuFloating).setVisibility(View.VISIBLE);
        findViewById(R.id.textTitleLeft).setVisibility(View.GONE);

        // The hint appears only while the preference reads true and is switched to "false" before
        // the dialog opens, so it is shown at most once.
        if (!DicServiceFacade.getInstance().hasAnyDic(true)) {
            if(UserPrefs.getBoolPrefRaw("PREFS_HINT_SEARCH_WORD_ACTIVITY_NO_DIC")) {
                UserPrefs.setPref("PREFS_HINT_SEARCH_WORD_ACTIVITY_NO_DIC", "false");

                // Captured so the dismiss listener can start the dictionary list, since this
                // inside that listener refers to the listener.
                final Context activity = this;
                DialogHelper.showConfirmDialog(SearchWordActivity.this,
                        "",
                        getString(R.string.hint_install_dic_for_better_searchword),
                        getString(R.string.dics),
                        getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.startActivity(new Intent(activity, DicListActivity.class));
                            }
                        },
                        null
                );
            }
        }

        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.search_word_in_dic));
        resultList = (ListView) findViewById(R.id.grid);
        resultList.setOnItemClickListener(itemClickListener);

        searchEdit = (EditText) findViewById(R.id.editSearch);

        // Set before the TextWatcher is attached, so it does not start an extra search; the
        // initial search is queued explicitly below.
        searchEdit.setText(initialWord);
        // Called on the UI thread, so the block runs at once: it puts the cursor after the initial
        // word and focuses the field.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchEdit.setSelection(searchEdit.getText().length());
                AppUtils.focusEditTextWithTouch(searchEdit);
            }
        });

        search(initialWord);

        findViewById(R.id.linTitleMenu).setVisibility(View.GONE);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key hides the keyboard and queues a search; returning false leaves
                // the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    AppUtils.hideKeyboard(SearchWordActivity.this, searchEdit);

                    search(searchEdit.getText().toString());

                }
                return false;
            }
        });
        findViewById(R.id.btnClearSearch).setOnClickListener(this);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change queues its own search; with one executor thread, a burst of typing
                // runs each query in turn.
                search(searchEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        searchEdit.addTextChangedListener(watcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prepareActivity is only applied below Lollipop (API 21).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.prepareActivity(this);
        }
        // A light status bar is used except when night mode is active.
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued searches and interrupts the running one, so no new results are
        // queued after the activity is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Only queues the work, so it can be called from the UI thread without blocking it.
     */
    public void search(String query) {
        executor.submit(new SearchResultsLoader(this, query));
    }

}
