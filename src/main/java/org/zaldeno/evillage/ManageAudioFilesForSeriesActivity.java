/*
 * Shows the downloaded audio of one series in a one-column RecyclerView and deletes it row by row
 * or all at once. The series arrives as a Serializable intent extra written by start(). onCreate
 * reads it and calls loadTranscripts, which hands off to loadAudioFiles because usesAudioFiles
 * returns true; that fills audioFiles from the series directory. AudioFilesAdapter binds rows from
 * the same list, AudioRowViewHolder deletes a single file after a confirm step, and the delete-all
 * dialog deletes on a worker thread and then reloads. Each change to the lists ends in
 * updateViews, which switches between the list and an empty hint.
 */
package org.zaldeno.evillage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptCatalog;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.hermes.json.model.Transcript;
import org.zaldeno.hermes.json.model.TranscriptSeries;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.talroro.play.PlayListItem;
import org.talroro.play.PlayListService;
import org.talroro.play.PlaybackService;

/**
 * Lists the downloaded audio of one series and lets the user delete files one by one or all at
 * once. Each list below is read and changed only on the UI thread, except the delete-all worker,
 * which iterates the transcripts and a copy of the files.
 */
public class ManageAudioFilesForSeriesActivity extends AppBaseActivity implements View.OnClickListener{

    private RecyclerView recyclerView;
    private TranscriptSeries series;
    /**
     * Transcripts whose audio is downloaded, filled by loadTranscripts; adapter positions index
     * into it only while usesAudioFiles is false.
     */
    private List<Transcript> transcripts = new ArrayList<Transcript>();
    /**
     * Entries of the series directory in the order listFiles returned them; adapter positions
     * index into this list while usesAudioFiles is true.
     */
    private List<File> audioFiles = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_audio_files_for_series_activity);

        // The key must match the one start() uses when it puts the series into the intent.
        series = (TranscriptSeries) getIntent().getSerializableExtra("transcriptSeries");
        recyclerView = findViewById(R.id.recycler_view);

        // A grid with a span count of 1 lays the rows out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // Taps on the outer layout close the screen only when nothing is listed; see onClick.
        findViewById(R.id.linOutside).setOnClickListener(this);

        // The load is asynchronous, so the adapter and the visibility of the views are set only
        // once the data arrives.
        loadTranscripts();
    }

    /**
     * When the active list is empty, shows the hint and hides the list, the delete-all button and
     * the folder path; otherwise it does the reverse and labels the folder.
     */
    private void updateViews() {
        if( (usesAudioFiles(series) && audioFiles.size() == 0) || (!usesAudioFiles(series) && transcripts.size() == 0)) {
            findViewById(R.id.textHintNoAudioDownloadedForThisTr).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDeleteAllAudios).setVisibility(View.GONE);
            findViewById(R.id.textBookAudioDir).setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.textHintNoAudioDownloadedForThisTr).setVisibility(View.GONE);
            findViewById(R.id.btnDeleteAllAudios).setVisibility(View.VISIBLE);
            findViewById(R.id.textBookAudioDir).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDeleteAllAudios).setOnClickListener(this);

            File seriesDir = FileStorage.getSeriesDir(series);

            if(seriesDir != null) {
                String absPath = seriesDir.getAbsolutePath();
                // Trims the path so it starts at Android/data/<package>. For example,
                // "/storage/emulated/0/Android/data/<package>/files/S1" matches at index 20 and is
                // shown as "Android/data/<package>/files/S1". The search runs on a lowercased
                // copy, but the substring is taken from absPath, so the original case is kept.
                int i = absPath.toLowerCase().indexOf("android/data/" + getPackageName());
                // Only a positive index trims; when the marker is missing, indexOf gives -1 and
                // the full absolute path is shown.
                if(i > 0) {
                    absPath = absPath.substring(i);
                }

                ((TextView)findViewById(R.id.textBookAudioDir)).setText(absPath);

            }

            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When usesAudioFiles is true this only delegates to loadAudioFiles. Otherwise it queries the
     * catalog for the series on a worker thread, keeps the downloaded transcripts and publishes
     * them on the UI thread.
     */
    private void loadTranscripts() {
        if(usesAudioFiles(series)) {
            loadAudioFiles();
            return;
        }

        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; Long.MAX_VALUE is passed for both numeric arguments of
                // the query.
                final List<Transcript> downloaded = AppUtils.filterDownloaded(
                        TranscriptCatalog.findPublishedPage(series.getId(), Long.MAX_VALUE, Long.MAX_VALUE, true)
                );
                // A closing activity skips the UI update, so its adapter and views are not touched
                // after finish.
                if(isFinishing()) return;
                setProgressVisible(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced only inside the UI-thread runnable, the same thread
                        // on which the adapter reads it.
                        transcripts.clear();
                        transcripts.addAll(downloaded);
                        // The first load creates the adapter; later loads, such as the reload
                        // after delete-all, keep it and notify a full data change.
                        if(recyclerView.getAdapter() == null) {
                            recyclerView.setAdapter(new AudioFilesAdapter());
                        } else {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        updateViews();
                    }
                });
            }
        }).start();
    }

    /**
     * The worker thread only checks isFinishing and hides the progress indicator; listing the
     * directory and refreshing the adapter both happen in the UI-thread runnable.
     */
    private void loadAudioFiles() {
        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) return;
                setProgressVisible(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        audioFiles.clear();
                        // A null directory or a null result from listFiles leaves audioFiles
                        // empty, and updateViews then shows the empty hint.
                        File bookAudioRootDir = FileStorage.getSeriesDir(series);
                        if(bookAudioRootDir != null) {
                            File[] files = bookAudioRootDir.listFiles();
                            if(files != null) {
                                audioFiles.addAll(Arrays.asList(files));
                            }
                        }
                        if(recyclerView.getAdapter() == null) {
                            recyclerView.setAdapter(new AudioFilesAdapter());
                        } else {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                        updateViews();
                    }
                });
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so leaving the screen plays no exit animation.
        overridePendingTransition(0,0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linOutside:
                // With rows showing, taps outside the panel are ignored; the screen closes only
                // when both lists are empty.
                if(transcripts.size() == 0 && audioFiles.size() == 0) {
                    finish();
                }

                break;

            case R.id.btnDeleteAllAudios:

                DialogHelper.showConfirmDialog(this, null, getString(R.string.ask_delete_all_audios), getString(R.string.delete),
                        getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                // Copied before the worker starts, because loadAudioFiles clears
                                // and refills audioFiles on the UI thread.
                                final List<File> audioFilesToDelete = new ArrayList<File>(audioFiles);
                                setProgressVisible(true);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // For each transcript, deletes its audio file; if that
                                        // delete succeeds and the parent directory is then empty
                                        // or cannot be listed, the directory is removed too.
                                        for(Transcript tr: transcripts) {
                                            File file = FileStorage.getTranscriptAudioFile(tr);
                                            boolean deleted = file.delete();
                                            if(deleted) {
                                                File[] files = file.getParentFile().listFiles();
                                                if(files == null || files.length == 0) {
                                                    file.getParentFile().delete(); // delete the dir
                                                }
                                            }
                                        }

                                        // Applies the same rule to the listed files. For example,
                                        // if a series folder holds two files, the folder is
                                        // removed after the second delete, when listFiles returns
                                        // an empty array.
                                        for(File f : audioFilesToDelete) {
                                            boolean d = f.delete();
                                            if(d) {
                                                File[] fs = f.getParentFile().listFiles();
                                                if(fs == null || fs.length == 0) {
                                                    f.getParentFile().delete(); // delete the dir
                                                }
                                            }
                                        }

                                        setProgressVisible(false);

                                        // A closing activity skips the reload; the deletions above
                                        // have already run.
                                        if(isFinishing()) return;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Reloads the lists, so the rows and the empty hint
                                                // reflect whichever deletions succeeded.
                                                loadTranscripts();
                                            }
                                        });


                                    }
                                }).start();
                            }
                        }, null);

                break;
        }

    }

    /**
     * Opens the screen for a series and does nothing when either argument is null. The series
     * travels as a Serializable extra under the key that onCreate reads.
     */
    public static void start(Context context, TranscriptSeries series) {
        if(context == null) return;
        if(series == null) return;

        Intent intent = new Intent(context, ManageAudioFilesForSeriesActivity.class);
        intent.putExtra("transcriptSeries", series);
        context.startActivity(intent);

    }

    /**
     * One row of the list. setItem receives the row's transcript or its file, with the other null,
     * and onClick deletes whatever is stored at the moment of the tap.
     */
    class AudioRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView titleView;
        private final View detailsLayout;
        private final View deleteButton;
        private final TextView detailsView;
        private File file;
        private Transcript transcript;

        public AudioRowViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.textTrName);
            detailsLayout = itemView.findViewById(R.id.linAudioDetails);
            detailsView = itemView.findViewById(R.id.textTrAudioDetails);
            deleteButton = itemView.findViewById(R.id.btnDeleteAudioFile);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnDeleteAudioFile:
                    // confirm
                    if(v.getTag() == null) {
                        // check if need to ask tutorial
                        if(UserPrefs.getBoolPref("p110", true)) {
                            // While preference p110 is still true (its default), the first delete
                            // tap shows a confirm dialog with extra info and turns the preference
                            // off. Later taps use the inline two-tap confirm instead.
                            UserPrefs.setPref("p110", "false"); // set n remove tut.
                            // The listener passed after the cancel label calls deleteItem for this
                            // row's transcript or file.
                            DialogHelper.showConfirmDialog(ManageAudioFilesForSeriesActivity.this, null,
                                    getString(R.string.ask_delete_audio) + "\n\n" + getString(R.string.manager_single_audio_del_extra_info),
                                    getString(R.string.delete), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            deleteItem(transcript, file);
                                        }
                                    }, null);
                        } else {
                            // The first tap arms the button: the tag marks it and the icon
                            // switches to a check. A second tap finds the tag set and deletes.
                            v.setTag("confirm");
                            updateDeleteIcon(v);
                        }


                    } else {
                        // The tag is already set, so this is the confirming tap.
                        deleteItem(transcript, file);
                    }
                    break;
            }

        }

        private void deleteItem(Transcript transcript, File file) {
            // A transcript row resolves its audio file through FileStorage; a file row uses the
            // listed file directly.
            File f = transcript != null ? FileStorage.getTranscriptAudioFile(transcript) : file;
            if(f == null) return;

            // If the playlist's current item has this file's path, compared ignoring case,
            // playback is stopped before the file is deleted.
            PlayListItem currentItem = PlayListService.getInstance().getCurrentItem();
            if (currentItem != null && currentItem.getPath() != null && currentItem.getPath().equalsIgnoreCase(f.getAbsolutePath())) {
                AppLogger.logInfo("stoping playback before delete item.");
                // stop playback if this item was playing
                PlaybackService.requestStop(ManageAudioFilesForSeriesActivity.this);
            }

            // The result of delete is not checked; the row is removed from the list either way.
            f.delete();

            int i;
            if(transcript != null) {
                i = AppUtils.indexOfTranscript(transcripts, transcript);
            } else {
                i = AppUtils.indexOfFile(audioFiles, file);
            }

            // When the item is found, only its row is removed and animated. For example, removing
            // index 2 of 5 leaves 4 rows, and the old rows 3 and 4 move up to 2 and 3. When it is
            // not found (-1), the whole list is rebound.
            if(i != -1) {
                if(usesAudioFiles(series)) {
                    audioFiles.remove(i);
                } else {
                    transcripts.remove(i);
                }
                recyclerView.getAdapter().notifyItemRemoved(i);
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            // Removing the last row empties the list, so updateViews swaps in the empty hint.
            updateViews();
        }

        public void setItem(Transcript transcript, File file) {
            this.transcript = transcript;
            this.file = file;
        }
    }

    /**
     * The icon follows the tag: an armed (tagged) button shows the check, and an untagged one
     * shows the delete icon.
     */
    private void updateDeleteIcon(View view) {
        ((ImageView)view).setImageResource(view.getTag() != null ? R.drawable.ic_done_grey : R.drawable.ic_delete_grey);
    }

    /**
     * getItemCount and onBindViewHolder both read the list that usesAudioFiles selects, so
     * positions line up with the stored items.
     */
    private class AudioFilesAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return usesAudioFiles(series) ? audioFiles.size() : transcripts.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            Transcript transcript = null;
            File file = null;
            if(usesAudioFiles(series)) {
                file = audioFiles.get(position);
            } else {
                transcript = transcripts.get(position);
            }

            AudioRowViewHolder h = (AudioRowViewHolder)holder;
            h.setItem(transcript, file);
            h.titleView.setText(transcript != null ? transcript.getTitle() : file.getName());
            File f = transcript != null ? FileStorage.getTranscriptAudioFile(transcript) : file;
            // Clearing the tag disarms a recycled row, so a half-confirmed delete does not carry
            // over to another item.
            h.deleteButton.setTag(null);

            // An existing file gets a visible delete button, its formatted size and colored text.
            // A missing one gets a grey title, a hidden details line and an invisible delete
            // button that still keeps its space.
            if(f.exists()) {
                h.deleteButton.setVisibility(View.VISIBLE);
                h.detailsLayout.setVisibility(View.VISIBLE);
                updateDeleteIcon(h.deleteButton);
                h.deleteButton.setOnClickListener(h);
                h.detailsView.setText(AppUtils.formatFileSize(f.length(), true));
                h.titleView.setTextColor(getResources().getColor(R.color.colored));
                h.detailsView.setTextColor(getResources().getColor(R.color.colored));
            } else {
                h.deleteButton.setVisibility(View.INVISIBLE);
                h.detailsLayout.setVisibility(View.GONE);
                h.titleView.setTextColor(getResources().getColor(R.color.text_color_grey));
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Rows are inflated with attachToRoot false, because RecyclerView attaches them
            // itself.
            return new AudioRowViewHolder(getLayoutInflater().inflate(R.layout.row_audio_for_manager, parent, false));
        }
    }

    /**
     * Returns true for every series, so each branch on it takes the directory-listing path, and
     * loadTranscripts always delegates to loadAudioFiles.
     */
    private boolean usesAudioFiles(TranscriptSeries series) {
        return true;
    }
}
