/*
 * Shows example sentences for the word of an AnkiCard passed in the launch intent under
 * "ankiCard", in a one-column RecyclerView whose adapter holds mixed items: Integer items serve
 * directly as their own view types (header string ids, 3 for a retry row, 4 for a purchase row),
 * AnkiCard items are the card's local sample, and SubTranscript items are server results. onCreate
 * builds the list through setupRecycler, which calls loadSamples; that either adds the purchase
 * row or starts LoadSamplesTask on a new thread, which fetches transcripts and posts rows back
 * with runOnUiThread. Each bound sentence is passed through SampleHighlighter, which marks every
 * search variant held in words.
 */
package org.zaldeno.anki;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.comp.STextView;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.video.BaseLookupActivity;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;

public class AnkiWordSampleActivity extends BaseLookupActivity {


    private RecyclerView recyclerView;

    private Handler handler;
    /**
     * Set once in onCreate from the intent extras; onCreate finishes before any other use when the
     * extra is absent.
     */
    AnkiCard ankiCard;
    /**
     * Search variants of the card's word; SampleHighlighter marks matches of each of these rather
     * than the word passed to it.
     */
    private List<String> words;
    /**
     * Guards closeActivity so a second call does not run finish and the exit transition again.
     */
    private boolean finished = false;

    /**
     * The cast holds because setupRecycler installs a SampleAdapter before anything else reads the
     * adapter.
     */
    final SampleAdapter getSampleAdapter()
    {
        return (SampleAdapter) recyclerView.getAdapter();
    }
    
    /**
     * Builds the initial rows in order: local-sample header and the card itself (only when the
     * card has a non-empty sample), then the server-sample header, then starts the server load.
     */
    private void setupRecycler()
    {

        // onCreate may already have called finish when the extra is missing, so no list is set up
        // in that state.
        if (isFinishing())
            return;
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(new SampleAdapter(new ArrayList<>()));

        if (!TextUtils.isEmpty(ankiCard.getSample()))
        {
            getSampleAdapter().addItem(R.string.anki_local_sample);
            getSampleAdapter().addItem(ankiCard);
        }

        getSampleAdapter().addItem(R.string.anki_server_sample);

        loadSamples(false);

    }

    /**
     * retry is passed through to LoadSamplesTask so an error toast is shown only for
     * user-triggered reloads from the retry row.
     */
    private void loadSamples(boolean retry)
    {

        //check premium
        if (!PremiumSkus.hasPremium() && UserPrefs.getSplitPrefPair() == null)
        {   if (!getSampleAdapter().hasItemOfType(4))
                getSampleAdapter().addItem(4);
           // A user without premium and with a null split pref pair gets one purchase row (type 4)
           // and no network load; hasItemOfType keeps repeated calls from stacking rows.
           return;
        }

        // if shit happens after purchase!!!, we remove it.
        if (getSampleAdapter().hasItemOfType(4))
        {
            // Clears a purchase row left from an earlier call once the premium check passes, for
            // example after returning from the purchase screen.
            getSampleAdapter().removeItemOfType(4);
        }

        // we finally load.
        new Thread(new LoadSamplesTask(retry)).start();

    }

    @Override
    public void closeActivity() {
        if (finished)
            return;

        finished = true;
        // The window background is made transparent before finish so the slide-down exit animation
        // shows what lies beneath.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.transparent));
        finish();
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // inapp activity start2()
        // we reload the samples when coming back from the purchase screen.
        if (requestCode == 15)
        {
            // 15 is the request code PurchaseViewHolder passes to InAppActivity.start2, so the
            // premium check and load run again after a purchase attempt.
            loadSamples(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is set before super.onCreate so it applies before the base class builds the
        // activity.
        AppUtils.setAutoOrientation(this);
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Without the card extra there is nothing to look up, so the activity closes at once and
        // skips all setup.
        if (getIntent().getExtras()==null||
                !getIntent().getExtras().containsKey("ankiCard"))
        {   finish();
            return;
        }

        ankiCard = (AnkiCard) getIntent().getExtras().getSerializable("ankiCard");
        words = AppUtils.getSearchVariants(ankiCard.getWord());
        setContentView(R.layout.anki_word_sample_activity);

        recyclerView = findViewById(R.id.recycler_view);

        setupRecycler();
        initViews();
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
    protected void resumePlayback() {

    }

    @Override
    protected boolean isPlaying() {
        return false;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDismiss2() {

    }


    /**
     * Highlights matches of the search variants inside a subtitle view's spannable text, then
     * hands the styled text back to the view on the main thread.
     */
    private class SampleHighlighter extends Thread {
        private final SpannableStringBuilder text;
        /**
         * Text timestamp of the view when the job was created; a different value later means the
         * view now shows other text.
         */
        private final long timestamp;
        private STextView subtitleView;

        public SampleHighlighter(SpannableStringBuilder text, long timestamp, STextView subtitleView, String word) {
            this.text = text;
            this.timestamp = timestamp;
            this.subtitleView = subtitleView;
        }

        @Override
        public void run() {

            try {
                String transcription_value = text.toString().toLowerCase();

                for (String word: words)
                {   if (!isStillCurrent()) {
                        return;
                    }

                    // Case-insensitive search: both text and variant are lowercased, and each
                    // match is styled in the original builder at the same offsets.
                    for (int index = 0;(index = transcription_value.indexOf(word.toLowerCase(), index)) >=0;)
                    {   int endIndex = index + word.length();

                        try {
                            AppUtils.applyColorSpan(text, getResources().getColor(R.color.colored), index, endIndex, true);
                            AppUtils.applyBoldSpan(text, index, endIndex);
                            AppUtils.applyRelativeSize(text, index, endIndex, 1.01f);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }

                        // The next search starts one character past the match end; for "run run"
                        // and variant "run" the first match spans 0–3, the search resumes at 4 and
                        // finds the second at 4.
                        index = endIndex +1;
                    }

                }


                if (isStillCurrent()) {
                    // The spans are applied off the view, and setText is posted through the
                    // activity handler; the timestamp is checked again because the view may be
                    // rebound before the post runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isStillCurrent()) {
                                subtitleView.setText(text, TextView.BufferType.SPANNABLE);
                            }
                        }
                    });
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                AppLogger.logInfo("failed highlighter " + e);
            }
        }

        // the view may have been rebound to other text in the meantime
        private boolean isStillCurrent() {
            return !isFinishing() && timestamp == subtitleView.textTimeStamp;
        }

    }

    /**
     * Item type comes from the object's class or, for Integer items, from the Integer value
     * itself, so R.string ids double as header view types.
     */
    class SampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Guarded by synchronized only in hasItemOfType and removeItemOfType; the add methods
         * change it without the lock.
         */
        protected List<Object> items = new ArrayList<>();

        public SampleAdapter(List<Object> items) {
            this.items = items;
        }


        /**
         * The highlighter's run is called directly, so matching happens synchronously on the
         * binding thread and only setText is deferred.
         */
        private void highlightWord(STextView view, String word) {
            SpannableStringBuilder ssb = view.getSsb();
            (new SampleHighlighter(ssb, view.getMyTextTimeStamp(), view, word)).run();

        }

        public void removeItem(int position) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Removes only the first row whose view type equals i, and does nothing when none matches.
         */
        public void removeItemOfType(int i) {
            int pos = -1;
            synchronized (items) {
                for (int i1 = 0; i1 < items.size(); i1++) {
                    if (getItemViewType(i1)==i) {
                        pos = i1;
                        break;
                    }
                }
                if (pos>=0)
                    removeItem(pos);
            }
        }

        @Override
        public int getItemCount() {
            if (items==null)
                return 0;
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any object that is neither AnkiCard nor Integer, in practice the SubTranscript
            // results, is reported as type 2.
            if (items.get(position) instanceof AnkiCard)
                return 1;
            else if (items.get(position) instanceof Integer) {
                return (Integer) items.get(position);

            } else
                return 2;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {


            if (getItemViewType(position)==1) {
                SubtitleViewHolder holder = (SubtitleViewHolder) holder_;
                AnkiCard entry = (AnkiCard) items.get(position);


                // Only the first part returned by AnkiCardHelper.splitSample is shown, and the
                // translation line stays hidden for local samples.
                holder.englishText.setTextWithSpeaker(AnkiCardHelper.splitSample(entry.getSample())[0], -1, null);
                holder.englishText.disableHighlights();
                holder.englishText.setJustifyEnabled(false);
                holder.englishText.refresh(true);
                holder.englishText.setTextColor(getResources().getColor(R.color.text_color));
                holder.englishText.setVisibility(View.VISIBLE);
                holder.persianText.setVisibility(View.GONE);

                holder.englishText.setTypeface(UserPrefs.getIranSansTypeface(false));
                holder.englishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));

                highlightWord(holder.englishText, entry.getWord());              
            }
            else if (getItemViewType(position)==2) {
                SubtitleViewHolder holder = (SubtitleViewHolder) holder_;
                SubTranscript entry = (SubTranscript) items.get(position);


                holder.englishText.setTextWithSpeaker(entry.getEnCleanedUp(), -1, null);
                holder.englishText.disableHighlights();
                holder.englishText.setJustifyEnabled(false);
                holder.englishText.refresh(true);
                holder.englishText.setTextColor(getResources().getColor(R.color.text_color));
                holder.englishText.setVisibility(View.VISIBLE);

                // The Persian line is shown only when a decrypted translation exists and the
                // "p145" preference is false; otherwise it is hidden so a recycled row keeps no
                // old text.
                if (entry.getFaDecrypted()!=null && !UserPrefs.getBoolPref("p145",false))
                {
                    holder.persianText.setText(entry.getFaDecrypted());
                    holder.persianText.setVisibility(View.VISIBLE);
                }
                else
                    holder.persianText.setVisibility(View.GONE);

                holder.englishText.setTypeface(UserPrefs.getIranSansTypeface(false));
                holder.englishText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fa_normal));

                highlightWord(holder.englishText, ankiCard.getWord());

                if (holder.divider!=null) {
                    holder.divider.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AppUtils.showCopyToggleDialog(AnkiWordSampleActivity.this, holder.englishText);


                            // Returning false leaves the long press unconsumed after the copy
                            // dialog opens.
                            return false;
                        }
                    });
                }
            }
            else if (getItemViewType(position)==R.string.anki_local_sample) {
                HeaderViewHolder faHolder = (HeaderViewHolder) holder_;
                int resid = ((Integer) items.get(position)).intValue();
                faHolder.faText.setText(resid);
                faHolder.faText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_local_anki_grey, 0);

            } else if (getItemViewType(position)==R.string.anki_server_sample) {
                HeaderViewHolder faHolder = (HeaderViewHolder) holder_;
                int resid = ((Integer) items.get(position)).intValue();
                faHolder.faText.setText(resid);
                faHolder.faText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_grey, 0);

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType==1 || viewType==2) {
                return new SubtitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_for_anki_samples, parent, false));
            }
            else if (viewType==3) {
                return new DownloadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_download_server_subs_for_anki_samples, parent, false));
            }
            else if (viewType==4) {
                return new PurchaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchase_required_for_anki_samples, parent, false));
            }
            else if  (viewType==R.string.anki_local_sample || viewType==R.string.anki_server_sample) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_subtranscript_grouping_header_for_anki_samples, parent, false));
            }
            // Unknown view types yield no holder, so every item type added must match one of the
            // branches above.
            return null;
        }


        private class SubtitleViewHolder extends RecyclerView.ViewHolder {

            private final STextView englishText;
            private final TextView persianText;
            private final View divider;

            private SubtitleViewHolder(View itemView) {
                super(itemView);

                englishText = itemView.findViewById(R.id.textEn);
                persianText = itemView.findViewById(R.id.textFa);
                divider = itemView.findViewById(R.id.linDidiverVertical);
            }
        }
        private class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final Button downloadButton;

            private DownloadViewHolder(View itemView) {
                super(itemView);

                downloadButton = itemView.findViewById(R.id.btnDownloadServerSubs);
                downloadButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                loadSamples(true);
            }
        }
        private class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final Button purchaseButton;

            private PurchaseViewHolder(View itemView) {
                super(itemView);

                purchaseButton = itemView.findViewById(R.id.btnGotoPurchase);
                purchaseButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                InAppActivity.start2(AnkiWordSampleActivity.this, 15, null);

            }
        }
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView faText;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                faText = itemView.findViewById(R.id.textFa);
            }
        }


        /**
         * Scans by view type, so header ids, 3 and 4 can all be looked up the same way.
         */
        public boolean hasItemOfType(int i) {
            synchronized (items) {
                for (int i1 = 0; i1 < items.size(); i1++) {
                    if (getItemViewType(i1)==i)
                        return true;
                }
            }
            return false;
        }

        /**
         * Inserts at the old end and notifies that range; with 5 rows and 2 new objects, positions
         * 5 and 6 are reported inserted.
         */
        public void addItems(List<Object> objects) {

            int count = getItemCount();
            items.addAll(objects);
            if (count>=0)
                notifyItemRangeInserted(count, objects.size());
            else
                notifyDataSetChanged();

        }

        public void addItem(Object object) {

            int count = getItemCount();
            items.add(object);
            if (count>=0)
                notifyItemRangeInserted(count, 1);
            else
                notifyDataSetChanged();

        }

    }

    /**
     * Runs on its own thread: removes any retry row, fetches transcripts for the card's word, then
     * posts either the result rows or an error row to the UI thread.
     */
    private class LoadSamplesTask implements Runnable {
        private final boolean retry;

        public LoadSamplesTask(boolean retry) {
            this.retry = retry;
        }

        @Override
        public void run() {

            setProgressVisible(true);
            runOnUiThread(new RemoveLoadingRow());
            // Blocking network fetch; a null result means failure, and an empty list means the
            // server found nothing.
            List<SubTranscript> loadSubTranscriptsByName = SyncClient.getSubTranscriptsByName(ankiCard.getWord(),false);
            // The activity may have closed during the fetch, so nothing is posted to it
            // afterwards.
            if (isFinishing())
                return;

            setProgressVisible(false);

            if (loadSubTranscriptsByName!=null)
            {
                if (isFinishing())
                    return;
                runOnUiThread(new ShowSamplesRunnable(loadSubTranscriptsByName));
            }
            else
            {
                if (isFinishing())
                    return;
                runOnUiThread(new ShowErrorRunnable());
            }

        }

        private class RemoveLoadingRow implements Runnable {
            @Override
            public void run() {
                getSampleAdapter().removeItemOfType(3);
            }
        }

        private class ShowSamplesRunnable implements Runnable {
            private final List loadSubTranscriptsByName;

            public ShowSamplesRunnable(List loadSubTranscriptsByName) {
                this.loadSubTranscriptsByName = loadSubTranscriptsByName;
            }

            @Override
            public void run() {
                // An empty result shows a "no sample" toast and adds no rows.
                if (loadSubTranscriptsByName.size()==0)
                    Toast.makeText(AnkiWordSampleActivity.this, R.string.no_sample_found, Toast.LENGTH_SHORT).show();
                else
                {
                    List<Object> objects = new ArrayList<>();
                    // Copies the raw list into a List<Object> that addItems accepts.
                    for (Object entry1: loadSubTranscriptsByName)
                        objects.add(entry1);

                    getSampleAdapter().addItems(objects);

                }
            }
        }

        private class ShowErrorRunnable implements Runnable {
            @Override
            public void run() {
                if (retry) {
                    Toast.makeText(AnkiWordSampleActivity.this, R.string.error_retry_again, Toast.LENGTH_SHORT).show();
                }

                // A type-3 row is added after every failure so the user can start a retry;
                // RemoveLoadingRow clears it at the start of the next load.
                getSampleAdapter().addItem(3);
            }
        }
    }

}
