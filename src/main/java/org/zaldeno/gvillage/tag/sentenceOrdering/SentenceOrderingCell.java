/*
 * Runs a sentence-ordering exercise. set() splits a transcript's English text into pieces, adds
 * any alternative pieces, shuffles them in a repeatable order and puts each into a tappable
 * container in the bottom flexbox. Tapping a bottom piece moves it to the top area through the
 * container's transferTo, and tapping a top piece sends it back. Each move calls onItemDropped
 * here, which updates the count and, once the top area holds as many pieces as the sentence,
 * checks their order. The Handler created during inflation drives both the wait for layout before
 * showing the exercise and the staggered reset.
 */
package org.zaldeno.gvillage.tag.sentenceOrdering;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.utils.AppUtils;

public class SentenceOrderingCell extends LinearLayout implements SentenceOrderDropTarget, View.OnClickListener {

    private SubTranscript subTranscript;
    /**
     * Pieces in their correct order; its size is the answer length and the limit on the top area.
     */
    private List<String> sentences;
    /**
     * Pieces as displayed: the correct ones plus any alternatives, in shuffled order.
     */
    private ArrayList<String> shuffledSentences;
    private Handler handler;

    public SentenceOrderingCell(Context context) {
        super(context);
        initView(null);
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick(View v) {
        if (!canAcceptDrop())
            return;
        if (v.getId() == R.id.btnSentenceReset) {
            // init
            final ViewGroup topPart = (ViewGroup) findViewById(R.id.topPart);
            final FlexboxLayout bottomPart = (FlexboxLayout) findViewById(R.id.bottomPart);
            // Children are copied first because each transfer removes its slot from topPart, which
            // would shift indices in a live loop.
            List<View> childViews = new ArrayList<>();
            for (int i = 0; i < topPart.getChildCount(); i++)
                childViews.add(topPart.getChildAt(i));

            int index = 0;
            for (final View child : childViews) {
                // Delays are index * 400 / 16 in integer ms, so pieces leave 25 ms apart: the
                // third starts at 50 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((SentenceOrderingMovableTextViewContainer) child).transferTo(SentenceOrderingCell.this, true, topPart, bottomPart);
                    }
                }, index * 400 / 16);
                index++;
            }
        }
    }

    public void set(SubTranscript subTranscript) {
        this.subTranscript = subTranscript;
        // Kept hidden until the sizing runnable below finds a laid-out width.
        setVisibility(INVISIBLE);

        String originalTextEn = this.subTranscript.getEnCleanedUp();
        ((TextView) findViewById(R.id.textSentenceResult)).setText("");

        TextView textSentenceOrderFaAbove = (TextView) findViewById(R.id.textSentenceOrderFaAbove);
        String faAbove = null;
        boolean showFaAbove = false;

        if (!TextUtils.isEmpty(this.subTranscript.getFaDecrypted())) {
            showFaAbove = true;
            faAbove = this.subTranscript.getFaDecrypted();
        }

        if (showFaAbove) {
            textSentenceOrderFaAbove.setVisibility(VISIBLE);
            textSentenceOrderFaAbove.setText(faAbove);
        } else
            textSentenceOrderFaAbove.setVisibility(GONE);
        textSentenceOrderFaAbove.setTextSize(UserPrefs.getAdjustedTextSize(true));

        String[] parts = originalTextEn.split("\\|\\|");
        String text = parts[0];
        String alternative = parts.length > 1 ? parts[1] : null;

        // Pieces split on '|' when present, otherwise on single spaces, so "go home now" becomes
        // three one-word pieces.
        sentences = Arrays.asList(text.contains("|") ? text.split("\\|") : text.split(" "));
        shuffledSentences = new ArrayList<>(sentences);
        if (alternative != null)
            shuffledSentences.addAll(Arrays.asList(alternative.contains("|") ? alternative.split("\\|") : alternative.split(" ")));

        ((TextView) findViewById(R.id.textSentenceResult)).setText("0/" + sentences.size());
        findViewById(R.id.btnSentenceReset).setVisibility(VISIBLE);
        findViewById(R.id.btnSentenceReset).setOnClickListener(this);

        shuffle(shuffledSentences, 1);

        // process
        final ViewGroup topPart = (ViewGroup) findViewById(R.id.topPart);
        final FlexboxLayout bottomPart = (FlexboxLayout) findViewById(R.id.bottomPart);
        topPart.removeAllViews();
        bottomPart.removeAllViews();
        topPart.setVisibility(INVISIBLE);
        bottomPart.setVisibility(INVISIBLE);

        for (String piece : shuffledSentences) {
            // Trimmed so spaces around '|' do not show on screen; the answer check trims the
            // originals the same way.
            final String trimmed = piece.trim();
            // Each piece gets its own bottom container, inflated with bottomPart for layout
            // params, and the piece records that container as its home.
            SentenceOrderingMovableTextViewContainer bottomContainer = (SentenceOrderingMovableTextViewContainer) getLayoutInflater().inflate(R.layout.sentence_order_movable_textview_container_component_layout, bottomPart, false);
            SentenceOrderTextView pieceView = (SentenceOrderTextView) getLayoutInflater().inflate(R.layout.sentence_order_movable_textview_comp, bottomContainer, false);
            pieceView.setText(trimmed);
            pieceView.setBottomOriginalContainer(bottomContainer);
            bottomContainer.setMovable(pieceView);
            bottomPart.addView(bottomContainer);
            bottomContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top area is capped at the answer length, so extra pieces can fill slots
                    // but never exceed it.
                    if (topPart.getChildCount() < sentences.size())
                        ((SentenceOrderingMovableTextViewContainer) v).transferTo(SentenceOrderingCell.this, true, topPart, bottomPart);
                }
            });
        }

        final Runnable mainRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls every 10 ms until this cell and the top area have been laid out, since
                // heights read earlier would be 0.
                if (getWidth() == 0 || topPart.getWidth() == 0) {
                    handler.postDelayed(this, 10);
                    return;
                }

                setVisibility(VISIBLE);
                topPart.setVisibility(VISIBLE);
                bottomPart.setVisibility(VISIBLE);
                int expandedDesiredHeight = bottomPart.getHeight();
                // Top height is the full bottom height plus one more piece and one flexbox
                // divider, e.g. 300 + 60 + 8 = 368 px, giving the top area room for the pieces
                // moved up.
                topPart.getLayoutParams().height = expandedDesiredHeight + bottomPart.getChildAt(0).getHeight() + bottomPart.getDividerDrawableVertical().getIntrinsicHeight();
                topPart.requestLayout();
            }
        };

        handler.postDelayed(mainRunnable, 5);
    }

    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.inflate_sentence_ordering_view, this);

        handler = new Handler();
    }

    public SentenceOrderingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * Deterministic: the seed comes only from the pieces and the pass, so the same list always
     * gets the same order. It runs two rounds of swaps with random partners. A list longer than
     * two that comes out in its original order, and holds at least two different pieces, is
     * shuffled again with pass + 1.
     */
    private void shuffle(ArrayList<String> list, int pass) {
        // Copy of the order before shuffling, used to detect an unchanged result.
        ArrayList<String> clone = new ArrayList<>();
        for (String l : list) {
            clone.add(l);
        }
        long seed = pass;
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : list) {
            stringBuilder.append(s);
            // The seed adds each piece's hash and length and the hash and length of the growing
            // concatenation, starting from pass, so a later pass gives a different seed.
            seed = seed + s.hashCode() + s.length() + stringBuilder.toString().hashCode() + stringBuilder.toString().length();
        }
        Random gen = new Random(seed);
        for (int i = 0; i < 2; i++)
            for (int k = 0; k < list.size(); k++) {
                // Each slot swaps with any index, itself included, twice over the list.
                int randomIndex = gen.nextInt(list.size());
                String tmp = list.get(k);
                list.set(k, list.get(randomIndex));
                list.set(randomIndex, tmp);
            }

        // Lists of one or two pieces are accepted even when unchanged.
        if (list.size() <= 2)
            return;

        boolean unchanged = true;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).equals(clone.get(i))) {
                unchanged = false;
                break;
            }
        }

        if (unchanged && new HashSet<>(list).size() > 1) {
            AppLogger.logInfo("redoing shuffle with bigger pass");
            shuffle(list, pass + 1);
        }
    }

    public SentenceOrderingCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SentenceOrderingCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    @Override
    public void onItemDropped(View view, ViewGroup topPart, ViewGroup bottomPart) {
        TextView textResult = ((TextView) findViewById(R.id.textSentenceResult));
        View sentenceReset = findViewById(R.id.btnSentenceReset);

        // Shown as count over answer length, e.g. 2/5, after every move in either direction.
        textResult.setText(topPart.getChildCount() + "/" + sentences.size());
        sentenceReset.setVisibility(VISIBLE);
        // Checked only once the top area is full; an extra piece placed there counts as wrong
        // unless its text equals the answer piece at that position.
        if (topPart.getChildCount() == sentences.size()) {
            sentenceReset.setVisibility(VISIBLE);

            boolean wrongAnswer = false;

            for (int i = 0; i < topPart.getChildCount(); i++) {
                SentenceOrderingMovableTextViewContainer child = (SentenceOrderingMovableTextViewContainer) topPart.getChildAt(i);
                // Position i of the top area must hold the trimmed answer piece i; any mismatch
                // marks the answer wrong.
                if (!child.getText().equals(sentences.get(i).trim()))
                    wrongAnswer = true;
            }

            if (topPart.getChildCount() == 0)
                textResult.setText("");
            else if (wrongAnswer)
                textResult.setText(AppUtils.randomEmoji(false, sentences.get(0)) + " " + getContext().getString(R.string.sentence_order_wrong_answer));
            else
                textResult.setText(AppUtils.randomEmoji(true, sentences.get(0)));
        }
    }

    /**
     * Always true, so the guards in onClick and transferTo never block a move.
     */
    @Override
    public boolean canAcceptDrop() {
        return true;
    }
}
