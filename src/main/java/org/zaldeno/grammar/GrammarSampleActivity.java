/*
 * Lists example subtitle lines for the Grammar passed in the intent, in a single-column
 * RecyclerView. The adapter holds a mixed list: Integer entries are their own view type, covering
 * header string resources, a download-retry row (3) and a purchase-required row (4), and every
 * other entry is a SubTranscript shown as type 2. loadSamples checks premium access, then runs
 * SampleLoader on a new thread. The loader posts runnables back to the UI thread that add or
 * remove rows. A purchase started from the purchase row returns through onActivityResult, which
 * calls loadSamples again.
 */
package org.zaldeno.grammar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.video.BaseLookupActivity;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class GrammarSampleActivity extends BaseLookupActivity {

    private RecyclerView recyclerView;

    Grammar grammar;

    @Override
    protected void resumePlayback() {

    }

    @Override
    protected boolean isPlaying() {
        return false;
    }

    @Override
    public void onDismiss2() {

    }


    /**
     * Each entry's view type comes from the entry itself, so a marker row is added by adding its
     * Integer type.
     */
    class SampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected List<Object> items = new ArrayList<>();

        public SampleAdapter(List<Object> items) {
            super();
            this.items = items;
        }

        /**
         * A linear scan by view type, used so that marker rows such as 4 are not added twice.
         */
        public boolean hasViewType(int type) {
            synchronized (items) {
                for (int i = 0; i < items.size(); i++) {
                    if (getItemViewType(i) == type) {
                        return true;
                    }
                }
            }

            return false;
        }

        public void removeItem(int pos) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }

        /**
         * Only the earliest match is removed. With [server header, 4, 4], index 1 is removed and
         * the second 4 stays.
         */
        public void removeFirstOfType(int type) {
            synchronized (items) {

                int pos = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (getItemViewType(i) == type) {
                        pos = i;
                        break;
                    }
                }

                if (pos >= 0) {
                    removeItem(pos);
                }

            }
        }

        @Override
        public int getItemCount() {
            return (items == null ? 0 : items.size());
        }

        @Override
        public int getItemViewType(int position) {
            // An Integer entry returns its own value, so a header stored as
            // R.string.anki_server_sample has that resource id as its view type. Any non-Integer
            // entry is type 2.
            if (items.get(position) instanceof Integer) {
                return (Integer) items.get(position);
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (getItemViewType(position) == 2) {
                final TranscriptViewHolder transcriptHolder = (TranscriptViewHolder) holder;
                final SubTranscript s = (SubTranscript) items.get(position);

                transcriptHolder.englishText.setTextWithSpeaker(s.getEnCleanedUp(), -1, null);
                transcriptHolder.englishText.disableHighlights();
                transcriptHolder.englishText.setJustifyEnabled(false);
                transcriptHolder.englishText.refresh(true);
                transcriptHolder.englishText.setTextColor(getResources().getColor(R.color.text_color));
                transcriptHolder.englishText.setVisibility(View.VISIBLE);

                // The Persian line is hidden when there is no decrypted text or when pref "p145"
                // is true.
                if (s.getFaDecrypted() == null || UserPrefs.getBoolPref("p145", false)) {
                    transcriptHolder.persianText.setVisibility(View.GONE);
                } else {
                    transcriptHolder.persianText.setText(s.getFaDecrypted());
                    transcriptHolder.persianText.setVisibility(View.VISIBLE);
                }

                STextView englishText = transcriptHolder.englishText;
                englishText.setTypeface(UserPrefs.getIranSansTypeface(false));
                // The size is given in pixels, because getDimension already returns pixels for the
                // dimension resource.
                englishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));
                bindText(englishText, null);
                if (transcriptHolder.dividerView != null) {
                    // The layout may lack the divider, hence the null check. The long-click opens
                    // the copy dialog and returns false, so the event is not consumed.
                    transcriptHolder.dividerView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AppUtils.showCopyToggleDialog(GrammarSampleActivity.this, transcriptHolder.englishText);
                            return false;
                        }
                    });
                }
            } else if (getItemViewType(position) == R.string.anki_local_sample) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                int title = (Integer) items.get(position);
                headerViewHolder.headerText.setText(title);
                headerViewHolder.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_local_anki_grey, 0);
            } else if (getItemViewType(position) == R.string.anki_server_sample) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                int title = (Integer) items.get(position);
                headerViewHolder.headerText.setText(title);
                headerViewHolder.headerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_grey, 0);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 1 and 2 share the transcript row layout.
            if (viewType == 1 || viewType == 2) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_for_anki_samples, parent, false);
                return new TranscriptViewHolder(v);
            } else if (viewType == 3) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_download_server_subs_for_anki_samples, parent, false);
                return new DownloadViewHolder(v);
            } else if (viewType == 4) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchase_required_for_anki_samples, parent, false);
                return new PurchaseViewHolder(v);
            } else if (viewType == R.string.anki_local_sample || viewType == R.string.anki_server_sample) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_grouping_header_for_anki_samples, parent, false);
                return new HeaderViewHolder(v);
            }

            return null;
        }

        /**
         * The old count is read before appending, so the insert range starts at the previous end.
         * Example: 2 rows plus 3 new ones notify (2, 3). Inside this method, items.size() is the
         * parameter's size.
         */
        public void addItems(List<Object> items) {
            int size = getItemCount();

            this.items.addAll(items);

            if (size >= 0) {
                notifyItemRangeInserted(size, items.size());
            } else {
                notifyDataSetChanged();
            }
        }

        public void addItem(Object item) {
            int size = getItemCount();

            this.items.add(item);

            // Same pattern for one entry: with 4 rows, the new one is reported at position 4.
            if (size >= 0) {
                notifyItemRangeInserted(size, 1);
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * dividerView may be null when the inflated layout has no such id. onBindViewHolder checks
         * for this.
         */
        private class TranscriptViewHolder extends RecyclerView.ViewHolder {

            private final STextView englishText;
            private final TextView persianText;
            private final View dividerView;

            private TranscriptViewHolder(View v) {
                super(v);
                englishText = (STextView) v.findViewById(R.id.textEn);
                persianText = (TextView) v.findViewById(R.id.textFa);
                dividerView = v.findViewById(R.id.linDidiverVertical);
            }

        }



        private class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final Button purchaseButton;

            private PurchaseViewHolder(View v) {
                super(v);
                purchaseButton = (Button) v.findViewById(R.id.btnGotoPurchase);
                purchaseButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // 15 is the request code handled in onActivityResult
                InAppActivity.start2(GrammarSampleActivity.this, 15, null);
            }
        }

        private class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final Button downloadButton;

            private DownloadViewHolder(View v) {
                super(v);
                downloadButton = (Button) v.findViewById(R.id.btnDownloadServerSubs);
                downloadButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Passing true marks the retry as user-triggered, so a second failure also shows a
                // toast.
                loadSamples(true);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView headerText;

            private HeaderViewHolder(View v) {
                super(v);
                headerText = (TextView) v.findViewById(R.id.textFa);
            }

        }


        private void bindText(STextView t, String id) {
        }
    }

    /**
     * The cast assumes setupRecycler has already installed a SampleAdapter.
     */
    final SampleAdapter getSampleAdapter() {
        return (SampleAdapter) recyclerView.getAdapter();
    }

    /**
     * The server header is added before loading, so fetched samples are appended below it. The
     * auto-collect hint shows once, because "p32" is set to false right after it is read as true.
     */
    private void setupRecycler() {
        if (isFinishing()) {
            return;
        }

        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(new SampleAdapter(new ArrayList<Object>()));

        getSampleAdapter().addItem(R.string.anki_server_sample);
        loadSamples(false);

        boolean showAutoCollectHint = UserPrefs.getBoolPrefRaw("p32");
        if (showAutoCollectHint) {
            UserPrefs.setPref("p32", "false");
            DialogHelper.showAlert(this, null, getString(R.string.hint_grammar_sampels_are_auto_colelcted));
        }
    }

    /**
     * Without premium and without a split pref pair, a single purchase row is shown and nothing is
     * fetched. Otherwise any purchase row is removed and the fetch runs off the UI thread. The
     * rebuild flag becomes the loader's forceRefresh.
     */
    private void loadSamples(boolean rebuild) {
        if (!PremiumSkus.hasPremium() && UserPrefs.getSplitPrefPair() == null) {
            if (!getSampleAdapter().hasViewType(4)) {
                getSampleAdapter().addItem(4);
            }
            return;
        } else {
            if (getSampleAdapter().hasViewType(4)) {
                getSampleAdapter().removeFirstOfType(4);
            }
        }
        new Thread(new SampleLoader(this, rebuild)).start();
    }

    @Override
    protected boolean isSubViewOpen() {
        return false;
    }

    @Override
    protected void onWordShown() {

    }

    @Override
    protected void setupContent() {

    }

    @Override
    public void closeActivity() {
        // A transparent background before finishing lets the slide-down exit animation run without
        // an opaque backdrop.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.transparent));
        finish();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 15 comes from the purchase row. Reloading removes that row if premium
        // access is now present.
        if (requestCode == 15) {
            loadSamples(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.setAutoOrientation(this);

        Handler handler = new Handler();

        // The intent must carry extras holding a serializable "grammar", because the loader later
        // passes this field to the sample request.
        grammar = (Grammar) getIntent().getExtras().getSerializable("grammar");


        super.onCreate(savedInstanceState);

        setContentView(R.layout.anki_word_sample_activity);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The recycler is set up, and loading starts, before initViews runs.
        setupRecycler();

        initViews();
    }

}
