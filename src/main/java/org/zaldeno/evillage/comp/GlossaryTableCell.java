/*
 * Renders a sub-transcript's glossary as a table of word pairs and wires a button that offers all
 * pairs for adding as cards. The English and translated texts each hold pipe-separated entries
 * matched by index. set() splits both texts, rebuilds one inflated row per pair, and hands the
 * same arrays to the add-all listener. Empty or mismatched input is reported and leaves the table
 * empty.
 */
package org.zaldeno.evillage.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.comp.TextViewEnExtended;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.screens.WordEntry;
import org.zaldeno.hermes.json.model.SubTranscript;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;

public class GlossaryTableCell extends BaseCardLayout {
    /**
     * Holds the split glossary arrays from the last successful set(). On click, it pairs them by
     * index into word entries for the add-words dialog.
     */
    private class AddAllClickListener implements View.OnClickListener {
        private final String[] enWords;
        private String[] faWords;

        public AddAllClickListener(String[] enWords, String[] faWords) {
            this.enWords = enWords;
            this.faWords = faWords;
        }

        @Override
        public void onClick(View view) {
            // Builds nothing unless the English array is non-empty and matches the translated one
            // in length, so every entry has both sides.
            if (this.enWords != null && this.enWords.length > 0 && this.enWords.length == this.faWords.length) {
                List<WordEntry> entries = new ArrayList<>();
                for (int x = 0; x < this.enWords.length; x++) {
                    entries.add(new WordEntry(this.enWords[x], this.faWords[x]));
                }
                AnkiCardHelper.showAddWordsDialog(view.getContext(), entries, null, null, true);
            }
        }
    }



    public void set(SubTranscript subSub) {
        try {
            if (subSub == null) {
                throw new IllegalArgumentException("null sub sent to set() GlossaryCell");
            } else {
                ViewGroup glossaryLinearLayout = (ViewGroup) findViewById(R.id.linGlossaryTable);
                View btnAddAll = findViewById(R.id.btnAddAllGlossaryToLeitner);

                String enRaw = subSub.getEnCleanedUp();
                String faRaw = subSub.getFaDecrypted();
                // Both strings are split on a literal pipe: "cat|dog" and "x|y" give two rows,
                // with cat beside x and dog beside y. String.split drops trailing empty pieces, so
                // "a|b|" still counts as two.
                String[] serializedDataEn = enRaw.split("\\|");
                String[] serializedDataFa = faRaw.split("\\|");

                // Old rows are cleared and the background is applied before validation, so
                // rejected input leaves an empty, styled table.
                glossaryLinearLayout.removeAllViews();
                AppUtils.setSubBoxBackground(getContext(), glossaryLinearLayout, false);
                // Zero length arises when the text holds only pipes, since "|" splits to an empty
                // array. A mismatch, such as 2 English entries against 1 translation, is reported
                // the same way and nothing is drawn.
                if (serializedDataEn.length <= 0 || serializedDataEn.length != serializedDataFa.length) {
                    SyncClient.reportSilently( "Glossary zero length vocab or mismatching count for " + enRaw);
                        return;
                }

                TextView textEn, textFa;
                TableRow tableRow;

                for (int x = 0; x < serializedDataEn.length; x++) {
                    // Each row is inflated unattached and added explicitly once its texts are
                    // filled and styled.
                    tableRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.inflate_glossary_table_cell_tr, glossaryLinearLayout, false);
                    textEn = (TextView) tableRow.findViewById(R.id.textGlossaryEn);
                    // The extended view gets the untrimmed entry as spannable text, with touch
                    // enabled and touch-down consumed. A plain TextView gets the trimmed entry
                    // instead.
                    if (textEn instanceof TextViewEnExtended) {
                        ((TextViewEnExtended) textEn).setSpanText(new SpannableStringBuilder(serializedDataEn[x]));
                        ((TextViewEnExtended) textEn).setTouchEnabled(true);
                        ((TextViewEnExtended) textEn).setReturnTrueOnTouchDown(true);
                    } else {
                        textEn.setText(serializedDataEn[x].trim());
                    }
                    textFa = (TextView) tableRow.findViewById(R.id.textGlossaryFa);
                    textFa.setText(serializedDataFa[x].trim());
                    AppUtils.styleTextView(getContext(), textEn, true, false, true, false, -1);
                    AppUtils.styleTextView(getContext(), textFa, false, true, true, false, -2);
                    glossaryLinearLayout.addView(tableRow);
                }
                // The listener is replaced only when rendering reaches this point, so it keeps the
                // arrays that match the rows just drawn.
                btnAddAll.setOnClickListener(new AddAllClickListener(serializedDataEn, serializedDataFa));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            SyncClient.reportSilently("glossary exception caught, " + e.getMessage() + " for " + subSub.getEnDecrypted());
        }
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.inflate_glossary_table_cell, this);
    }

    public GlossaryTableCell(Context context) {
        super(context);
        init(null);
    }

    public GlossaryTableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(11)
    public GlossaryTableCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public GlossaryTableCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Every constructor routes here, so the cell's layout is inflated once per instance whichever
     * constructor the view system uses.
     */
    protected void init(AttributeSet attrs) {
        inflateLayout();
    }
}
