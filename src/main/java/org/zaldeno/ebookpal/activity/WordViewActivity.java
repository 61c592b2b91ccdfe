/*
 * Shows the dictionary entries for one word. start() puts the word in the intent, and onCreate
 * trims it, displays it and shows a spinner. A background thread then looks the word up through
 * DicServiceFacade, builds one view per result with WordViewBuilder, and posts them to the UI
 * thread, which adds them and hides the spinner. Buttons open online samples or the Anki add-card
 * dialog. Back, a configuration change and destroy each close the dictionary popup, and destroy
 * also releases the builder.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.dal.model.Word;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.OverlayHelper;
import org.zaldeno.evillage.OnlineWordSampleActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.oxford.OxfordPronounceAudio;
import org.zaldeno.hermes.util.DictionaryLookupListener;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.WordViewBuilder;

public class WordViewActivity extends AppBaseActivity implements View.OnClickListener {

    private String word;
    private TextView wordView;
    private WordViewBuilder wordLayoutHelper;
    private ViewGroup placeHolder;

    /**
     * Slides the sample screen in from the bottom with no exit animation for this one.
     */
    private void openWordSample() {
        Intent intent = new Intent(WordViewActivity.this, OnlineWordSampleActivity.class);
        intent.putExtra("word", word);
        startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, 0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wordLayoutHelper = WordViewBuilder.create(this);
        setContentView(R.layout.wordview_activity);

        Bundle extras = getIntent().getExtras();
        // The intent must carry "PARAM_BOOK_WORD". It is trimmed before it is shown and looked up;
        // start passes it untrimmed.
        word = extras.getString("PARAM_BOOK_WORD").trim();

        wordView = (TextView) findViewById(R.id.textWord);
        wordView.setText(word);

        findViewById(R.id.progress_center).setVisibility(View.VISIBLE);

        findViewById(R.id.btnLeitner).setVisibility(View.VISIBLE);
        findViewById(R.id.btnLeitner).setOnClickListener(this);


        findViewById(R.id.btnToggleSample).setVisibility(View.VISIBLE);
        findViewById(R.id.btnToggleSample).setOnClickListener(this);

        placeHolder = (ViewGroup) findViewById(R.id.linPlaceHolder);

        // The lookup and view building run on a worker thread, and only adding the views and
        // hiding the spinner run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                DicServiceFacade dicService = DicServiceFacade.getInstance();
                final List<Word> words = dicService.lookup(word);

                final List<View> views = new ArrayList<>();
                try {
                    int index = 0;
                    for (Word word : words) {
                        // Only the first result gets true for the index==0 flag. For example,
                        // three results pass true, false, false.
                        LinearLayout layout = wordLayoutHelper.buildWordView(WordViewActivity.this, word, null, index==0, false);
                        index++;
                        views.add(layout);
                    }


                    // isFinishing is checked once, before posting, so results are not posted once
                    // the activity is finishing.
                    if(!isFinishing()) runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (View view : views) {
                                // Each entry view spans the full width and wraps its height.
                                placeHolder.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }

                            placeHolder.requestLayout();
                            findViewById(R.id.progress_center).setVisibility(View.GONE);
                        }
                    });

                } catch (Exception exx) {
                    // A failure while building views is only printed. No UI update is posted, so
                    // the spinner stays visible.
                    exx.printStackTrace();
                }

            }
        }).start();


    }


    /**
     * The word must be non-null, because onCreate calls trim on it.
     */
    public static void start(Context context, String word) {
        Intent intent = new Intent( context, WordViewActivity.class);
        intent.putExtra("PARAM_BOOK_WORD", word);
        context.startActivity(intent);
    }
		
		@Override
		public void onBackPressed() {
				// Back closes one layer per press: first a running overlay, then a showing
				// dictionary popup, and only then the activity.
				if (OverlayHelper.isRunning()) {
						OverlayHelper.dismissNow();
						return;
				}
				if (DictionaryLookupListener.isPopupShowing()) {
						DictionaryLookupListener.dismissPopup();
						return;
				}
                // Any Oxford pronunciation download is cancelled before the activity closes.
                OxfordPronounceAudio.cancelDownload();
				super.onBackPressed();
		}
		
		@Override
		public void onClick(View v) {

				int id = v.getId();
				switch (id) {
						case R.id.btnToggleSample:

								openWordSample();
								break;

						case R.id.btnLeitner:
								// Passes the titles of BasePlayerActivity2.currentSeries and an
								// empty callback to the Anki add-card dialog.
								AnkiCardHelper.showAddCardDialog(WordViewActivity.this, word, null, null, AppUtils.getTitles(BasePlayerActivity2.currentSeries), 
                                                () -> {
                                                    },
                                                null);
								break;

						default:
								break;
				}
		
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
				// The popup is dismissed before the new configuration is applied.
				DictionaryLookupListener.dismissPopup();
				super.onConfigurationChanged(newConfig);
		}
		
		@Override
		protected void onDestroy() {
				super.onDestroy();
				
				//usher the popup down
				DictionaryLookupListener.dismissPopup();
				// The builder is released after the popup is dismissed, once the activity is gone.
				wordLayoutHelper.release();
		}
}
