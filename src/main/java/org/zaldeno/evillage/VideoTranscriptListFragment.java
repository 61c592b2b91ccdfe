/*
 * Lists video transcripts chosen only by the archive flag, not by series, showing archived or live
 * ones depending on the "archivedItems" argument. onViewCreated sets an empty adapter and calls
 * reload, which clears it and runs loadTranscripts on a background thread; it then attaches a
 * swipe handler. loadTranscripts filters by USER_FLAG_ARCHIVED and posts the result to the adapter
 * on the UI thread. A left swipe removes the row, applies the archive flag through the catalog,
 * and refreshes the empty state and the notification bar.
 */
package org.zaldeno.evillage;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.NotificationBar;
import org.zaldeno.ebookpal.dal.catalog.VideoTranscriptCatalog;
import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.evillage.comp.VideoTranscriptCell;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.hermes.json.model.VideoTranscript;
import org.zaldeno.hermes.views.ActionPopup;

public class VideoTranscriptListFragment extends BaseFragment {
    private RecyclerView recyclerView;

    // popup menu
    private ActionPopup popup;


    /**
     * Decides which flag filter is loaded and which swipe label is drawn.
     */
    private boolean isArchived(){
        return getArguments().getBoolean("archivedItems");
    }


    private void updateEmptyView() {
        // we cant reach this if adapter is not issued
        if (getTranscriptAdapter() == null)
            return;

        // There is no header row here, so the panel shows only when the list is truly empty.
        if (getTranscriptAdapter().getItemCount() == 0) {
            getView().findViewById(R.id.linNoItemInHistory).setVisibility(View.VISIBLE);
            TextView txt = (TextView) getView().findViewById(R.id.linNoItemInHistory).findViewById(R.id.textEmpty);
            if (isArchived())
                txt.setText(R.string.archived_movies_appear_here);
            else
                txt.setText(R.string.all_items_archived_already);
        } else
            getView().findViewById(R.id.linNoItemInHistory).setVisibility(View.GONE);
    }

    /**
     * Holds one VideoTranscript per row with a single view type; removeItem also drives the
     * notification bar.
     */
    class TranscriptListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected final List<VideoTranscript> items = new ArrayList<>();

        public TranscriptListAdapter(List<VideoTranscript> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        /**
         * Removes the row with an item-level notification so the swipe animation plays. When that
         * leaves the list empty, it shows a message chosen by archive mode; otherwise it hides any
         * shown notification. An out-of-range position throws from List.remove.
         */
        public  VideoTranscript removeItem(int position) {
            VideoTranscript item = this.items.remove(position);
            notifyItemRemoved(position);

            if(items.size()==0 && item instanceof VideoTranscript){

                Activity activity = VideoTranscriptListFragment.this.activity;
                View rootView= recyclerView.getRootView();

                NotificationBar.showNotification(rootView,
                        isArchived() ? activity.getString(R.string.no_archived_stream_transcripts_here)
                                : activity.getString(R.string.no_stream_transcripts_here),
                        false);
            }
            else
            NotificationBar.hideNotification(recyclerView.getRootView());
            return item;
        }

        /**
         * Replaces the contents and rebinds everything; onSwiped locks the same list object.
         */
        public void setItems(List<VideoTranscript> items) {
            synchronized (this.items) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Notifies only when something was removed, so clearing an already empty list triggers no
         * rebind.
         */
        public void clearItems() {
           if(this.items.size()>0) {
               this.items.clear();
               notifyDataSetChanged();
           }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

             if(holder instanceof TranscriptListViewHolder){
                TranscriptListViewHolder transcriptViewHolder = (TranscriptListViewHolder) holder;

                VideoTranscript transcript = items.get(position);

                transcriptViewHolder.cell.bind(transcript,VideoTranscriptListFragment.this.getView());


            }

        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // getItemViewType returns 0 for every position, so case 0 is the only path taken.
            switch (viewType) {
                case 0:
                    return new TranscriptListViewHolder(LayoutInflater.from(getActivity())
                            .inflate(R.layout.row_video_transcript, recyclerView, false));
            }

            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }




        private class TranscriptListViewHolder extends RecyclerView.ViewHolder {
            private final VideoTranscriptCell cell;

            private TranscriptListViewHolder(View itemView) {
                super(itemView);

                cell = (VideoTranscriptCell) itemView.findViewById(R.id.cell);
                View overLayout = itemView.findViewById(R.id.overlay);
            }
        }
    }

    private TranscriptListAdapter getTranscriptAdapter() {
        if (getView() == null || recyclerView==null)
            return null;
        return ((TranscriptListAdapter) recyclerView.getAdapter());
    }

    /**
     * The archived view passes the flag as the first filter argument and the live view passes it
     * as the second. The query runs off the UI thread and its results are applied through
     * runOnUiThread2.
     */
    private void loadTranscripts() {
        setProgressVisible(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<VideoTranscript> transcripts;
                if(isArchived())
                    transcripts = VideoTranscriptCatalog.findByFlagFilter(VideoTranscript.USER_FLAG_ARCHIVED, null);
                else
                    transcripts = VideoTranscriptCatalog.findByFlagFilter(null, VideoTranscript.USER_FLAG_ARCHIVED);


                runOnUiThread2(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update if the view was destroyed while the query ran.
                        if (getTranscriptAdapter()==null)
                            return;
                        getTranscriptAdapter().setItems(transcripts);
                        setProgressVisible(false);
                        updateEmptyView();
                    }
                });
            }
        }).start();


    }

    /**
     * Needs the adapter installed by onViewCreated before it runs.
     */
    private void reload(){

if(getView()==null)
    return;

        if (getActivity()==null)
            return;

        getTranscriptAdapter().clearItems();

        loadTranscripts();
    }

    /**
     * Installs an ItemTouchHelper so rows can be swiped away. Dragging is off, since no drag flags
     * are given and onMove returns false.
     */
    private void setupSwipeToArchive(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){


            ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                // The constructor allows both directions, but this override narrows every valid
                // row to LEFT. It returns 0 for a holder without an adapter position, such as one
                // being removed.
                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // only transcript items can be swiped
                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && ((getTranscriptAdapter().items.get(viewHolder.getAdapterPosition()) instanceof VideoTranscript)))
                        return ItemTouchHelper.LEFT;
                    else
                        return 0;
                }
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    VideoTranscript transcript;

                    // The position is read before removal, and the flag update then goes to the
                    // catalog for the transcript that removeItem returned.
                    int position = viewHolder.getAdapterPosition();
                    TranscriptListAdapter adapter = getTranscriptAdapter();
                    if (adapter.items.get(position) instanceof VideoTranscript) {
                        // Locks the list during the removal and the flag update; setItems takes
                        // the same lock.
                        synchronized (adapter.items) {
                            transcript = adapter.removeItem(position);
                            if (transcript != null) {

                                // scaleUserFlags receives USER_FLAG_ARCHIVED in both the archived
                                // and live views, while the swipe label reads unarchive or archive
                                // depending on the mode.
                                VideoTranscriptCatalog.scaleUserFlags(transcript, VideoTranscript.USER_FLAG_ARCHIVED); // ARCH BIT
                            }


                            // Shows the empty panel when this swipe removed the last row.
                            updateEmptyView();

                        }
                    }
                }

                // Moves only the inner cardSelector view rather than the whole row, so the
                // background holding textSwipeInfoOnBg stays in place and is revealed as the card
                // slides. The label is set from archive mode on each frame.
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Any failure, such as a row lacking these views, is printed instead of
                    // breaking the draw pass.
                    try{

                        View view = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);

                        ((TextView)viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg)).setText(
                                (isArchived()? R.string.unarchive_it : R.string.archive)
                        );
                        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }

                // Resets the translation applied to cardSelector when the swipe ends or is
                // cancelled.
                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    try{

                        View view = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);
                        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(view);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Mirrors onChildDraw for the drawing pass that runs after the children are drawn.
                @Override
                public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    try{

                        View view = viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.cardSelector);


                        ((TextView)viewHolder.itemView.findViewById(R.id.cell).findViewById(R.id.textSwipeInfoOnBg)).setText(
                                (isArchived()? R.string.unarchive_it : R.string.archive)
                        );

                        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                }
                @Override
                public boolean onMove(RecyclerView listView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }
            };
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        super.onViewCreated(view, savedInstanceState);


        // The listener only checks whether the chosen transcript is still listed. findPosition
        // scans items in order, compares ids with equals, and returns -1 when the transcript is
        // absent or the view is gone.
        popup = new ActionPopup(getActivity(), new ActionPopup.PopupMenuListener() {

            @Override
            public void onItemSelected(Object rel, String key, int index) {
                VideoTranscript transcript = VideoTranscriptCatalog.findById(((TranscriptSeries) rel).getId());
                if (findPosition(transcript) == -1)
                    return; // its removed
            }

            private int findPosition(VideoTranscript book) {
                if (getTranscriptAdapter()==null)
                    return -1;


                for (int i = 0; i < getTranscriptAdapter().getItemCount(); i++) {
                    if (getTranscriptAdapter().items.get(i).getId().
                            equals(book.getId()))
                        return i;
                }
                return -1;
            }
        });


        recyclerView = (RecyclerView)getView().
                findViewById(R.id.recycler_view);




        // Any touch dismisses an open popup. Returning false leaves scrolling and swiping to the
        // list and to ItemTouchHelper.
        recyclerView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                dismissOpenPopup();

                return false;
            }
        });

        // Set before reload, which calls clearItems on this adapter.
        recyclerView.setAdapter(new TranscriptListAdapter(new ArrayList<>()));

        reload();

        // Attached after the adapter is set, because getSwipeDirs and onSwiped read it through
        // getTranscriptAdapter.
        setupSwipeToArchive();

    }



    /**
     * Reports true when this call closed an open popup.
     */
    @Override
    public boolean isPageActive() {
        return dismissOpenPopup();
    }


    @Override
    public boolean dismissOpenPopup() {

        // dismiss a pending popup
        if (popup!=null && popup.isShowing()) {

            popup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Reloads only when the list has no rows; with rows present it returns without touching the
     * list.
     */
    @Override
    public void saveScrollPosition() {

        if (getView()==null)
            return;
        if (getTranscriptAdapter()!=null && getTranscriptAdapter().getItemCount()!=0) {
            if (getTranscriptAdapter()==null || getTranscriptAdapter().getItemCount()==0) {


                // Waits 200 ms on a separate thread, then reloads on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread2(new Runnable() {
                            @Override
                            public void run() {
                                reload();
                            }
                        });
                    }
                }).start();
            }
            return;
        }
        reload();
    }

    /**
     * getArguments() is used right after setPagerPosition, so that call must leave a Bundle in
     * place for the archive flag.
     */
    public static Fragment newInstance(int position, boolean archivedBook) {

        VideoTranscriptListFragment bookListFragment = new VideoTranscriptListFragment();
        BaseFragment.setPagerPosition(bookListFragment, position);
        bookListFragment.getArguments().putBoolean("archivedItems", archivedBook);
        return bookListFragment;
    }
}
