/*
 * Shows, in a RecyclerView, a fixed list of Transcript objects handed over at construction, with
 * StreamAdapter's view types, layouts and span rules but without loading data or touching the
 * notification bar. The transcripts are copied into a new list, so later changes to the caller's
 * list do not appear here. Besides the public items field, removeItem is the only way rows change,
 * and notice rows appear only if a caller puts a String into items.
 */
package org.zaldeno.evillage.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.comp.TranscriptCell;
import org.zaldeno.hermes.json.model.Transcript;

public class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries must be Transcript or String; getItemViewType throws for any other class.
     */
    public List<Serializable> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private Boolean inArchive = false;


    public TranscriptAdapter(Activity activity, RecyclerView recyclerView, List<Transcript> transcripts, Boolean isArchive) {
        this.recyclerView = recyclerView;
        inArchive = isArchive;
        items = new ArrayList<>();
        Handler handler = new Handler();

        // Keeps the caller's order; a null list throws when iterated.
        for (Transcript t : transcripts) {
            items.add(t);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Transcript maps to 3 and String to 120; any other class throws IllegalArgumentException.
        Serializable e = items.get(position);
        if (e instanceof Transcript) {
            return TYPE_TRANSCRIPT;
        } else if (e instanceof String) {
            return TYPE_NOTICE;
        } else throw new IllegalArgumentException("");
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Requires a StaggeredGridLayoutManager; the row's params come from inflating with
        // recyclerView as parent.
        final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder
                .itemView.getLayoutParams();
        // outside the archive the first transcript spans all columns
        if (position == 0 && getItemViewType(position) == TYPE_TRANSCRIPT && (!inArchive)) {
            layoutParams.setFullSpan(true);
        } else {
            // Recycled holders keep their old params, so the span is cleared for every row other
            // than the first transcript.
            layoutParams.setFullSpan(false);
        }
        holder.itemView.setLayoutParams(layoutParams);

        if (holder instanceof TranscriptViewHolder) {
            TranscriptViewHolder transcriptHoder = (TranscriptViewHolder) holder;
            Transcript t = (Transcript) items.get(position);
            transcriptHoder.cell.setTranscript(t);
        } else if (holder instanceof NoticeViewHolder) {
            NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;

            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing a notice stores false under the mode's hint key before removing
                    // the row.
                    if (inArchive) {
                        UserPrefs.setPref("PREFS_STREAM_MESSAGE_ABOUT_REMOVING_FROM_ARCHIVE", "false");
                    } else {
                        UserPrefs.setPref("PREFS_ABOUT_STREAM_AND_SWIPE_TO_ARCHIVE", "false");
                    }
                    removeItem(position);
                }
            };

            // The button and the message text share one dismiss listener.
            noticeHolder.dismissButton.setOnClickListener(dismissListener);
            noticeHolder.message.setText((String) items.get(position));
            noticeHolder.message.setOnClickListener(dismissListener);
        }
    }

    /**
     * Same ids as in StreamAdapter; they only need to be distinct.
     */
    public static final int TYPE_TRANSCRIPT = 3;
    public static final int TYPE_NOTICE = 120;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TRANSCRIPT: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trcell_stream, recyclerView, false);
                return new TranscriptViewHolder(v);
            }

            case TYPE_NOTICE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.merge_dismissabe_message, recyclerView, false);
                return new NoticeViewHolder(v);
            }

            default:
                // Unreachable for ids produced by getItemViewType.
                return null;
        }
    }


    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView message;
        private final View dismissButton;

        private NoticeViewHolder(View view) {
            super(view);
            // Message and button must sit inside linNotif in the layout for these lookups to
            // succeed.
            container = view.findViewById(R.id.linNotif);
            message = container.findViewById(R.id.textNotif);

            dismissButton = container.findViewById(R.id.btnDismissNotif);

            container.setVisibility(View.VISIBLE);
        }
    }

    private class TranscriptViewHolder extends RecyclerView.ViewHolder {
        private final TranscriptCell cell;

        private TranscriptViewHolder(View transcriptCell) {
            super(transcriptCell);
            cell = transcriptCell.findViewById(R.id.cell);
        }
    }

    /**
     * Example: removing position 0 from [t1, t2] leaves [t2], and notifyItemChanged(0) rebinds t2
     * so it gets the full-width span outside the archive. Position must be in range.
     */
    public Serializable removeItem(int position) {
        final Serializable e = items.remove(position);
        notifyItemRemoved(position);
        if (items.size() > 0 && position == 0) notifyItemChanged(0);// rebind the new first item
        return e;
    }

}
