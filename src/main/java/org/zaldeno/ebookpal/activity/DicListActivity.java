/*
 * Lists the dictionaries known to DicServiceFacade, sorted by user-set priority, and lets the user
 * enable them, toggle examples, move one up or download one that is not installed. reloadDics
 * rebuilds the shared dics list that the inner DicAdapter reads, and it runs on resume, after each
 * move and after each download. A download first confirms size or resume with the user, then runs
 * a BookDownloader under a partial wake lock, reports progress in a dialog, checks the file, moves
 * it into the dictionary folder and reloads the list. Back is refused while no dictionary is
 * active.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.DataFormatException;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.service.DicServiceFacade;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

public class DicListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The backing list for DicAdapter. It is rebuilt in place, never replaced, so the adapter
     * always sees the current contents.
     */
    private List<DicServiceFacade.Dic> dics = new ArrayList<>();
    /**
     * Held only while a download runs. It is released before a new one is taken, on back and in
     * onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Refreshes dics from the facade in descending priority order. The first call creates and
     * attaches the adapter and scrolls to position, and later calls only notify the adapter.
     */
    private void reloadDics(final int position) {
        // Locks on the list itself while it is cleared and refilled.
        synchronized (dics) {
            DicServiceFacade.Dic[] dicArray = DicServiceFacade.getInstance().getDics();

            // The facade's entries are checked against the files on disk before they are shown.
            AppUtils.validateDicFiles(dicArray);

            // The comparator compares rhs to lhs, so higher priority values come first. For
            // example, priorities 0, 2 and 1 list as 2, 1, 0. Each priority pref must hold an
            // integer string or parseInt throws.
            Arrays.sort(dicArray, new Comparator<DicServiceFacade.Dic>() {
                @Override
                public int compare(DicServiceFacade.Dic lhs, DicServiceFacade.Dic rhs) {
                    return new Integer(Integer.parseInt(UserPrefs.getPref(rhs.priorityPrefs)))
                            .compareTo(Integer.parseInt(UserPrefs.getPref(lhs.priorityPrefs)));
                }
            });

            dics.clear();
            for (DicServiceFacade.Dic dic : dicArray) {
                dics.add(dic);
            }

            // Only the first call installs the adapter and click listener, so listeners are not
            // added again on later reloads.
            if (getGridView().getAdapter() == null) {
                final ArrayAdapter arrayAdapter = new DicAdapter(this);
                GridView gv = getGridView();
                gv.setAdapter(arrayAdapter);
                gv.setOnItemClickListener(this);
                gv.setSelection(position);
            } else
                ((ArrayAdapter) getGridView().getAdapter()).notifyDataSetChanged();
        }
    }

    public GridView getGridView() {
        return (GridView) findViewById(R.id.grid);
    }

    @Override
    public void onBackPressed() {
        // Counts the active dictionaries: the Google one if enabled, the Oxford one only when the
        // dictionary is installed, and the light one only when it is not.
        int activeDicCount = 0;
        if (App.DictionaryPrefs.isGoogleDicEnabled()) {
            activeDicCount++;
        }
        if (App.DictionaryPrefs.isOxfordDicEnabled() && App.DictionaryPrefs.isDictionaryInstalled()) {
            activeDicCount++;
        }
        if (App.DictionaryPrefs.isOxfordLightDicEnabled() && !App.DictionaryPrefs.isDictionaryInstalled()) {
            activeDicCount++;
        }
        // With none active, an error dialog is shown and the activity finishes when it is
        // dismissed. The wake lock is then left to onDestroy.
        if (activeDicCount == 0) {
            DialogHelper.showMessageDialog(this, getString(R.string.error),  getString(R.string.no_active_dic_selected), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

        } else {

            super.onBackPressed();

            // Release can throw if the lock is no longer held, so any exception is only printed.
            try {
                if (wakeLock != null)
                    wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diclist_activity);
        findViewById(R.id.linTitleMenu).setVisibility(View.INVISIBLE);

        ((TextView) (findViewById(R.id.textTitle))).setText(getString(R.string.dics));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (wakeLock != null)
                wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders one row per entry in dics. Installed rows get checkboxes and a move-up button, and
     * other rows are greyed out and invite a download.
     */
    public class DicAdapter extends ArrayAdapter<DicServiceFacade.Dic> {
        public DicAdapter(Context context) {
            // Passing the shared dics list means getItem and getCount read the same list that
            // reloadDics refills.
            super(context, -1, -1, dics);
        }

        @Override
        public int getCount() {
            return dics.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(DicListActivity.this);
                v = inflater.inflate(R.layout.row_dic, parent, false);
            }

            TextView name = (TextView) v.findViewById(R.id.name);
            TextView author = (TextView) v.findViewById(R.id.author);
            CheckBox activateCheckBox = (CheckBox) v.findViewById(R.id.checkActivateDic);
            CheckBox samplesCheckBox = (CheckBox) v.findViewById(R.id.checkSamples);
            View btnMoveUp = v.findViewById(R.id.btnMoveUp);

            name.setText(getItem(position).name);


            // The options area is shown or hidden here and then set again in the branch below,
            // which decides what it finally shows.
            if (getItem(position).installed) {
                author.setText(DicListActivity.this.getString(R.string.is_installed));
                v.findViewById(R.id.linDicOptions).setVisibility(View.VISIBLE);
            } else {
                author.setText(DicListActivity.this.getString(R.string.click_download));
                v.findViewById(R.id.linDicOptions).setVisibility(View.GONE);
            }

            if (getItem(position).installed) {
                btnMoveUp.setVisibility(View.VISIBLE);

                activateCheckBox.setChecked(getItem(position).enabled);
                // Updates the in-memory entry and the pref named by the entry's prefsKey together,
                // so the choice lasts past the next reload.
                activateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        DicServiceFacade.Dic dic = getItem(position);
                        dic.enabled = isChecked;
                        UserPrefs.setPref(dic.prefsKey, isChecked ? "true" : "false");

                        getGridView().postInvalidate();
                    }
                });
                samplesCheckBox.setVisibility(View.GONE);

                // The examples checkbox appears only when the entry has a non-null hasExamples
                // value.
                if (getItem(position).hasExamples != null) {
                    samplesCheckBox.setVisibility(View.VISIBLE);
                    samplesCheckBox.setChecked(getItem(position).hasExamples);
                }

                // Whichever row it belongs to, this writes the single shared examples pref and
                // updates that row's entry.
                samplesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        UserPrefs.setPref("PREFS_OXFORD_SAMPLES", isChecked ? "true" : "false");

                        DicServiceFacade.Dic dic = getItem(position);
                        dic.hasExamples = isChecked;

                    }
                });
                v.findViewById(R.id.linDicOptions).setVisibility(View.VISIBLE);

                // Recycled rows get their listeners replaced on each bind, so every handler
                // captures the position of the row it now shows.
                btnMoveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Swaps with the row above, then rewrites every priority from the new
                        // order as size minus one minus index. With three entries, rows 0, 1 and 2
                        // get 2, 1 and 0, so the sort in reloadDics keeps this order.
                        if (position > 0) {
                            DicServiceFacade.Dic dic = dics.get(position - 1);

                            dics.set(position - 1, dics.get(position));
                            dics.set(position, dic);

                            for (int i = 0; i < dics.size(); i++) {
                                UserPrefs.setPref(dics.get(i).priorityPrefs, String.valueOf(dics.size() - 1 - i));
                            }
                            reloadDics(0);
                        }

                    }
                });

                name.setTextColor(DicListActivity.this.getResources().getColor(R.color.text_color));
                author.setTextColor(DicListActivity.this.getResources().getColor(R.color.text_color));
            } else {
                v.findViewById(R.id.linDicOptions).setVisibility(View.INVISIBLE);
                btnMoveUp.setVisibility(View.GONE);

                name.setTextColor(DicListActivity.this.getResources().getColor(R.color.text_color_grey));
                author.setTextColor(DicListActivity.this.getResources().getColor(R.color.text_color_grey));

            }
            // The first row never shows move-up, and an installed row elsewhere always does,
            // whatever was set above.
            if (position == 0) {
                btnMoveUp.setVisibility(View.INVISIBLE);
            } else if (getItem(position).installed) {
                btnMoveUp.setVisibility(View.VISIBLE);
            }
            return v;
        }

        @Override
        public DicServiceFacade.Dic getItem(int position) {
            return dics.get(position);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final DicServiceFacade.Dic dic = (DicServiceFacade.Dic) adapterView.getItemAtPosition(i);

        // Tapping an installed entry does nothing. Only entries that are not installed start a
        // download.
        if (!dic.installed) {
            downloadDic(dic);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadDics(0);
    }

    /**
     * Asks the user to confirm, then downloads the dictionary file to its temp file, checks it and
     * moves it into the dictionary folder. Progress, failure and success are reported through
     * dialogs.
     */
    private void downloadDic(final DicServiceFacade.Dic dic) {
        final File file = FileStorage.getTempFileFor(dic);


        String msg;

        // Integer division yields whole megabytes already in the temp file. For example, 5,300,000
        // bytes gives 5, and anything under 1 MB gives 0.
        long prevDownloadMegabytes = (file.length() / 1024 / 1024);
        // The resume wording is used only when at least 1 MB is already there and the server
        // config allows resuming. Otherwise the message gives the full size and asks for space.
        if (prevDownloadMegabytes == 0 || !SyncClient.ConfigHolder.getConfig().getDownloadsResumable())
            msg = getString(R.string._download_file_is) + " " + AppUtils.formatFileSize(Long.valueOf(dic.fileSizeBytes), true) + " " + getString(R.string._you_need_space);
        else
            msg = prevDownloadMegabytes + " " + getString(R.string.megabytes_received_contine_ask);

        final String url = dic.url;

        // Confirming dismisses the dialog, which starts the download, while cancelling does
        // nothing.
        DialogHelper.showConfirmDialog(DicListActivity.this, null, msg, getString(R.string.download), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (url != null) {

                            // The dictionary name's hash code is passed as the download's numeric
                            // id.
                            final BookDownload download = new BookDownload(url, dic.name.hashCode(), dic);

                            final BookDownloader bookDownloader = new BookDownloader(download, new DownloadListener2() {

                                @Override
                                public void onStatusChanged(BookDownload bookDownload) {
                                    // UPDATE refreshes the progress dialog and ABORTED is ignored.
                                    // FAILED closes the dialog and shows an error.
                                    if (bookDownload.getStatus().equals(BookDownload.DownloadStatus.UPDATE)) {
                                        DialogHelper.updateProgressDialog(DicListActivity.this, null, null, AppUtils.formatFileSize(Long.valueOf(bookDownload.file.length()), true) + "/"
                                                + AppUtils.formatFileSize(Long.valueOf(bookDownload.getDownloadId()), true), bookDownload.getProgress());

                                    } else if (bookDownload.getStatus().equals(BookDownload.DownloadStatus.ABORTED)) {

                                    } else if (bookDownload.getStatus().equals(BookDownload.DownloadStatus.FAILED)) {
                                        DialogHelper.dismissCurrentDialogDelayed(DicListActivity.this);
                                        DialogHelper.showAlert(DicListActivity.this, DicListActivity.this.getString(R.string.error), DicListActivity.this.getString(R.string.failed_download_dic));

                                    } else if (bookDownload.getStatus().equals(BookDownload.DownloadStatus.SUCCESS)) {
                                        DialogHelper.dismissCurrentDialogDelayed(DicListActivity.this);

                                        try {
                                            AppLogger.logInfo("downloaded size was " + file.length() + " bytes.");
                                            // A file that fails the check is deleted and wrapped
                                            // as a DataFormatException, so the catch below can
                                            // show the data-error message instead of the general
                                            // one.
                                            if (!AppUtils.isDicFileValid(dic, file)) {
                                                file.delete();
                                                throw new Exception(new DataFormatException("mismatching size: downloaded " + file.length() + " instead of " + dic.fileSizeBytes));
                                            }

                                            // The Oxford URL goes to the Oxford folder and every
                                            // other URL goes to the other dictionary folder.
                                            FileStorage.moveFile(file, url.equals(ServerUrls.getOxfordDicUrl()) ? FileStorage.getOxfordDir() : FileStorage.getKfaDir());
                                            file.delete();

                                            if (!DicListActivity.this.isFinishing()) {
                                                DicListActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A short confirmation toast is shown, posted to the
                                                        // UI thread and only while the activity is still
                                                        // open.
                                                        Toast.makeText(DicListActivity.this, "نصب شد.", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            if (e.getCause() != null && e.getCause() instanceof DataFormatException)
                                                DialogHelper.showAlert(DicListActivity.this, DicListActivity.this.getString(R.string.error), DicListActivity.this.getString(R.string.failed_install_dic_dataerror));
                                            else
                                                DialogHelper.showAlert(DicListActivity.this, DicListActivity.this.getString(R.string.error), DicListActivity.this.getString(R.string.failed_install_dic));
                                        }
                                        // Whether installing worked or failed, the list reloads on
                                        // the UI thread so the installed state is shown again.
                                        if (!DicListActivity.this.isFinishing()) {
                                            DicListActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    reloadDics(0);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            );

                            // Cancelling the progress dialog cancels the downloader and closes the
                            // dialog.
                            DialogHelper.showProgressDialog(DicListActivity.this, null, getString(R.string.downloading_oxford), true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    bookDownloader.cancel();
                                    DialogHelper.dismissCurrentDialogDelayed(DicListActivity.this);
                                }
                            }, null);
                            // Any lock from an earlier download is released before a new one is
                            // made, so there is at most one held at a time.
                            try {
                                if (wakeLock != null)
                                    wakeLock.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            PowerManager powerManager = (PowerManager) App.me.getSystemService(Context.POWER_SERVICE);
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "icxc");

                            // The partial wake lock keeps the CPU running while the screen is off,
                            // and the download starts asynchronously once it is held.
                            wakeLock.acquire();
                            bookDownloader.startAsync();
                        }

                    }

                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }
        );
    }

}
