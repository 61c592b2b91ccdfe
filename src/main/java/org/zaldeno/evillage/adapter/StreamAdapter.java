/*
 * Feeds a RecyclerView with a mixed list of Transcript rows and String notice rows for one series,
 * in archive or stream mode. The constructor clears the TranscriptLoader cache and calls
 * showHintsAndLoad, which may show a one-time hint and then loads transcripts on a new background
 * thread. Results come back through a Handler to addItems on the thread that built the adapter, so
 * items is read by the worker and changed on that thread. removeItem and reload keep the
 * NotificationBar in step with whether the list is empty.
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

import org.zaldeno.ebookpal.NotificationBar;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.TranscriptLoader;
import org.zaldeno.evillage.comp.TranscriptCell;
import org.zaldeno.hermes.json.model.Transcript;

public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Bound to the looper of the constructing thread; every UI update from the loader thread is
     * posted through it.
     */
    private final Handler handler;
    private RecyclerView recyclerView;
    private Activity activity;
    private Long seriesId;

    /**
     * Each entry must be a Transcript or a String, since getItemViewType throws for anything else.
     */
    public List<Serializable> items = new ArrayList<>();

    /**
     * Chooses which hint preference key and which empty-state string are used throughout.
     */
    private Boolean inArchive = false;

    public StreamAdapter(Activity activity, RecyclerView recyclerView, Long seriesId, Integer pos, Boolean isArchive) {
        this.seriesId = seriesId;
        TranscriptLoader.clearCache();
        this.activity = activity;
        this.recyclerView = recyclerView;
        inArchive = isArchive;
        items = new ArrayList<>();
        handler = new Handler();

        // Called last because it and the thread it starts read recyclerView, inArchive, seriesId,
        // activity and handler.
        showHintsAndLoad();

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the runtime class: a Transcript gives 3, a String gives 120,
        // anything else throws.
        Serializable e = items.get(position);
        if (e instanceof Transcript) {
            return TYPE_TRANSCRIPT;
        } else if (e instanceof String) {
            return TYPE_NOTICE;
        } else throw new IllegalArgumentException("");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because rows are inflated with recyclerView as parent, so it supplies the
        // layout manager's params.
        final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder
                .itemView.getLayoutParams();

        // outside the archive the first transcript spans all columns
        if (position == 0 && getItemViewType(position) == TYPE_TRANSCRIPT && (!inArchive)) {
            layoutParams.setFullSpan(true);
        } else {
            // Reset explicitly because holders are recycled; a holder that once showed the
            // full-width first row would otherwise stay full-width elsewhere.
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
                    // Dismissing turns off the hint preference for the current mode so the notice
                    // is not offered again, then drops the row.
                    if (inArchive) {
                        UserPrefs.setPref("PREFS_STREAM_MESSAGE_ABOUT_REMOVING_FROM_ARCHIVE", "false");
                    } else {
                        UserPrefs.setPref("PREFS_ABOUT_STREAM_AND_SWIPE_TO_ARCHIVE", "false");
                    }
                    removeItem(position);
                }
            };

            // Tapping either the button or the message text dismisses the notice.
            noticeHolder.dismissButton.setOnClickListener(dismissListener);
            noticeHolder.message.setText((String) items.get(position));
            noticeHolder.message.setOnClickListener(dismissListener);
        }
    }

    /**
     * Arbitrary ids that only need to differ; getItemViewType produces them and onCreateViewHolder
     * switches on them.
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
                // Never reached for types from getItemViewType, which yields only the two handled
                // ids.
                return null;
        }

    }


    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView message;
        private final View dismissButton;

        private NoticeViewHolder(View view) {
            super(view);
            // Message and button are looked up inside linNotif, so the layout must nest them
            // there.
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

    private void loadTranscripts() {
        if (!isActivityAlive()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Serializable> transcripts = TranscriptLoader.loadTranscripts(seriesId, inArchive);
                // An empty load into an empty list posts the empty-state message for the mode and
                // adds nothing; an empty load while rows exist falls through and adds zero items.
                if (transcripts.size() == 0 && getItemCount() == 0) {
                    if (items.size() == 0)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationBar.showNotification(recyclerView.getRootView(),
                                        inArchive ? activity.getString(R.string.archived_for_stream_series_appear_here) :
                                                activity.getString(R.string.all_stream_for_series_archived),
                                        false);
                            }
                        });
                    return;
                }
                // Checked again because the activity may have finished while the loader ran.
                if (!isActivityAlive()) return;
                handler.post(new Runnable() {
                    public void run() {
                        addItems(transcripts);
                    }
                });
            }
        }).start();
    }

    /**
     * Position must be in range or List.remove throws. Example: items [notice, t1] with removal at
     * 0 leaves [t1], and notifyItemChanged(0) rebinds t1 so it can take the full-width span.
     * Removing the last Transcript shows the empty-state message; every other removal, including
     * the last notice, hides the bar.
     */
    public Serializable removeItem(int position) {
        final Serializable e = items.remove(position);
        notifyItemRemoved(position);
        if (items.size() > 0 && position == 0) notifyItemChanged(0);// rebind the new first item
        if (items.size() == 0 && e instanceof Transcript)
            NotificationBar.showNotification(recyclerView.getRootView(),
                    inArchive ? activity.getString(R.string.archived_for_stream_series_appear_here)
                            : activity.getString(R.string.all_stream_for_series_archived), false);
        else NotificationBar.hideNotification(recyclerView.getRootView());
        return e;
    }

    /**
     * True only when an activity is set and it is not finishing.
     */
    public boolean isActivityAlive() {
        return activity != null &&
                !activity.isFinishing();
    }

    /**
     * Clears and notifies before starting a new load so old rows vanish first; the notify goes to
     * whatever adapter recyclerView holds at the time.
     */
    public void reload() {
        NotificationBar.hideNotification(recyclerView.getRootView());
        items.clear();
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        loadTranscripts();
    }

    public void showHintsAndLoad() {
        // Continues only for an empty list or a list holding just one String notice; e.g. [t1]
        // returns without loading.
        if (getItemCount() == 0 || (getItemCount() == 1 && items.get(0) instanceof String)) ;
        else return;
        // Each hint preference is set to false before its hint shows, so a hint appears once until
        // the preference is set back.
        if (!inArchive)
            if (UserPrefs.getBoolPrefRaw("PREFS_ABOUT_STREAM_AND_SWIPE_TO_ARCHIVE")) { // show hints about archiving
                UserPrefs.setPref("PREFS_ABOUT_STREAM_AND_SWIPE_TO_ARCHIVE", "false");
                NotificationBar.showNotificationRes(recyclerView.getRootView(),
                        R.string.info_about_stream_update_for_series, true);
            }
            else {}
        else if (UserPrefs.getBoolPrefRaw("PREFS_STREAM_MESSAGE_ABOUT_REMOVING_FROM_ARCHIVE")) {
            UserPrefs.setPref("PREFS_STREAM_MESSAGE_ABOUT_REMOVING_FROM_ARCHIVE", "false");
            NotificationBar.showNotificationRes(recyclerView.getRootView(), R.string.stream_unarchive_and_how_to_swipe_left_unarchive, true);
        }
        loadTranscripts();

    }

    /**
     * Appends at the end and reports inserts from the old size: with 2 rows and 3 new, positions 2
     * to 4 are inserted.
     */
    public void addItems(List<Serializable> transcripts) {
        final int prevSize = getItemCount();

        synchronized (items) {
            items.addAll(transcripts);
        }

        if (prevSize >= 0) {
            notifyItemRangeInserted(prevSize, transcripts.size());
        } else notifyDataSetChanged();
    }

}
