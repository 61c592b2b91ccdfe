/*
 * Shows the grammars of one level, passed in through the intent, as swipeable cards in a
 * DiscreteScrollView. onCreate reads the level wrapper, may show a one-time hint, styles the level
 * strip and builds the recycler. The recycler opens at the card last recorded in reading history.
 * Each card change saves that grammar as the level's progress and updates an "n/total" counter.
 * While the activity exists it is registered with FacadeManager, declares interest only in the
 * DONE flag, and restyles the level strip on grammar status changes.
 */
package org.zaldeno.grammar;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.Collections;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.comp.bgs.BgBottomHalfOvalRelativeLayoutSimple;
import org.zaldeno.ebookpal.dal.catalog.HistoryRepo;
import org.zaldeno.ebookpal.dal.model.History;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.GrammarCell;
import org.zaldeno.evillage.facade.FacadeListener;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.evillage.facade.StripStyler;
import org.zaldeno.hermes.json.model.Grammar;
import org.zaldeno.hermes.json.model.GrammarsByLevelWrapper;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;

public class GrammarCardListActivity extends AppBaseActivity implements FacadeListener, View.OnClickListener {
    private GrammarsByLevelWrapper grammarsWrapper;
    private TextView progressText;
    /**
     * Always true here, so the adapter shows grammars in reverse order and position 0 holds the
     * last grammar of the wrapper's list.
     */
    private boolean reverseList = true;
    private RecyclerView recyclerView;

    private GrammarCardAdapter getCardAdapter() {
        return (GrammarCardAdapter) recyclerView.getAdapter();
    }

    /**
     * Restyles the strip from the wrapper's level, and does nothing while no wrapper is set.
     */
    private void updateLevelStrip() {
        if (grammarsWrapper != null) {
            StripStyler.applyLevelStyle(findViewById(R.id.linGrammarStrip), grammarsWrapper.getLevel(), false);
        }
    }

    private void setupRecycler() {
        DiscreteScrollView scrollView;
        // The container's top padding depends on the screen: 30 dp for portrait tablets, 20 dp for
        // other portrait screens, and none in landscape. Left, right and bottom copy the
        // recycler's own padding.
        if (AppUtils.isScreenPortrait() && AppUtils.isTabletScreen()) {
            findViewById(R.id.linRecyclerContainer).setPadding(recyclerView.getPaddingLeft(), AppUtils.dpToPx(30f), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
        } else {
            if (AppUtils.isScreenPortrait()) {
                findViewById(R.id.linRecyclerContainer).setPadding(recyclerView.getPaddingLeft(), AppUtils.dpToPx(20f), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            } else {
                findViewById(R.id.linRecyclerContainer).setPadding(recyclerView.getPaddingLeft(), 0, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
            }
        }
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(new GrammarCardAdapter(getSupportFragmentManager()));
        // History is looked up by the wrapper's id paired with its simple class name.
        History currentHistory = HistoryRepo.findLatestReading(this.grammarsWrapper.getId(), this.grammarsWrapper.getClass().getSimpleName());
        if (currentHistory != null) {
            // The saved grammar id is searched in the adapter's already reversed list, so the
            // index matches adapter positions. With no history the view opens at the last
            // position, which after reversal is the first grammar of the wrapper's list.
            recyclerView.scrollToPosition(findGrammarIndex(currentHistory.getProgress(), getCardAdapter().grammars));
        } else {
            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        }
        // The cast requires recycler_view in the layout to be a DiscreteScrollView.
        scrollView = (DiscreteScrollView) recyclerView;
        scrollView.setSlideOnFling(true);
        // The centred card is drawn at full size, and cards away from the centre shrink toward 0.8
        // of their size, pivoting on their centre.
        ScaleTransformer.Builder builder = new ScaleTransformer.Builder();
        builder.setMaxScale(1.0f);
        builder.setMinScale(0.8f);
        builder.setPivotX(Pivot.X.CENTER);
        builder.setPivotY(Pivot.Y.CENTER);
        scrollView.setItemTransformer(builder.build());
        scrollView.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder, int position) {
                try {

                    // Any exception while saving progress or updating the counter is printed and
                    // ignored.
                    HistoryRepo.saveGrammarProgress(grammarsWrapper, getCardAdapter().grammars.get(position).getId());
                    // Counts from the end because the list is reversed: with 10 grammars, position
                    // 9 shows 1/10 and position 0 shows 10/10.
                    progressText.setText(getCardAdapter().getItemCount() - position + "/" + getCardAdapter().getItemCount());

                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the hint view is handled here; a tap fades it out.
        if (view.getId() == R.id.textHintHowGrammarIsCalculated) {
            AppUtils.fadeInOrOut(this, findViewById(R.id.textHintHowGrammarIsCalculated), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Handler handler = new Handler();
        // The wrapper is read from the "grammarsByLevelWrapper" extra before super.onCreate. It
        // must be present, because the hint check, the strip and the adapter all dereference it.
        this.grammarsWrapper = (GrammarsByLevelWrapper) getIntent().getSerializableExtra("grammarsByLevelWrapper");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grammar_card_list_activity);

        progressText = (TextView) findViewById(R.id.textCurrentGrammarProgress);
        progressText.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The hint shows at most once, because the p27 pref is set to false when it appears. It
        // also appears only for non-advanced levels on a portrait screen.
        if (UserPrefs.getBoolPrefRaw("p27") && !grammarsWrapper.getLevel().equalsIgnoreCase(Grammar.GrammarLevels.advancedLevel) && AppUtils.isScreenPortrait()) {
            UserPrefs.setPref("p27", "false");
            findViewById(R.id.textHintHowGrammarIsCalculated).setVisibility(View.VISIBLE);
            findViewById(R.id.textHintHowGrammarIsCalculated).setOnClickListener(this);
        } else {
            findViewById(R.id.textHintHowGrammarIsCalculated).setVisibility(View.GONE);
        }
        ((BgBottomHalfOvalRelativeLayoutSimple) findViewById(R.id.linCenter)).setCurveColor(getResources().getColor(R.color.bgActivity));
        updateLevelStrip();
        setupRecycler();
        // Registered here and removed in onDestroy, so the listener is held only for the
        // activity's lifetime.
        FacadeManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        FacadeManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.prepareActivity(this);
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
    }

    /**
     * Linear search by id. Returns the index of the first match, or size - 1 when the id is
     * absent, which is -1 for an empty list.
     */
    public int findGrammarIndex(Long grammarId, List<Grammar> grammars) {
        int index = 0;
        for (Grammar g : grammars) {
            if (g.getId().equals(grammarId)) {
                return index;
            }
            index++;
        }
        return grammars.size() - 1;
    }

    @Override
    public boolean isInterestedIn(FacadeManager.Flag flag) {
        return flag == FacadeManager.Flag.DONE;
    }

    @Override
    public void onGrammarStatusChanged(Grammar grammar, FacadeManager.Flag flag) {
        updateLevelStrip();
    }

    @Override
    public void onSeriesStatusChanged(TranscriptSeries series, FacadeManager.Flag flag) {
    }

    @Override
    public void onFlagChanged(FacadeManager.Flag flag) {
    }

    private class GrammarCardAdapter extends RecyclerView.Adapter {
        /**
         * The field initializer runs when the adapter is created, before the constructor body
         * reverses this list in place.
         */
        private final List<Grammar> grammars = grammarsWrapper.getGrammars(true);

        public GrammarCardAdapter(FragmentManager fm) {
            if (reverseList) {
                Collections.reverse(this.grammars);
            }
        }

        @Override
        public int getItemCount() {
            return this.grammars.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GrammarCardViewHolder) {
                ((GrammarCardViewHolder) holder).cell.bind(this.grammars.get(position), false, false, false, null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GrammarCardViewHolder(getLayoutInflater().inflate(R.layout.row_grammar_cell_modern_bounded, parent, false));
        }
    }

    private class GrammarCardViewHolder extends RecyclerView.ViewHolder {
        private final GrammarCell cell;

        public GrammarCardViewHolder(View itemView) {
            super(itemView);
            this.cell = (GrammarCell) itemView.findViewById(R.id.cell);
            // Each card is the screen width divided by 1.65, cast to int; on a 1080 px wide screen
            // that is 654 px.
            itemView.getLayoutParams().width = (int) (((float) getResources().getDisplayMetrics().widthPixels) / 1.65f);
            itemView.requestLayout();
        }
    }
}
