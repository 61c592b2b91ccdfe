/*
 * Lists the Leitner card backup files found in storage, newest first, and lets the user restore
 * one by tapping its row, delete one with its row button, or create a new backup with the header
 * button. Loading runs on a single-thread executor: it reads each file's header, drops files whose
 * header cannot be parsed, sorts the rest by timestamp and hands the list to a BackupAdapter on
 * the UI thread. Restore and backup each run on their own thread behind a progress dialog and
 * report back through a toast or an alert. A finished backup queues another load on the same
 * executor so the list picks up the new file, unless onDestroy has already shut that executor
 * down.
 */
package org.zaldeno.ebookpal.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zaldeno.anki.AnkiBackupHeader;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.ebookpal.service.CancelException;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.SimpleSwitch;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;

public class LeitnerBackupListActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Headers from the most recent load; each loadBackups call replaces the whole list, and the
     * adapter built from it removes entries when a file is deleted.
     */
    private ArrayList<AnkiBackupHeader> backups;
    private ListView listView;
    /**
     * With one thread, the load queued from onCreate and any reload queued after a backup run one
     * after another, never at the same time.
     */
    ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Only submitted to the executor in this class, so the file reading runs off the UI thread,
     * while every view change is posted with runOnUiThread.
     */
    private void loadBackups(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });


        File[] files = FileStorage.listLeitnerBackups();
        backups = new ArrayList<>();
        // A null array is treated like an empty folder, so the screen shows no rows rather than
        // failing.
        if(files!=null) {
            for (File file : files) {

                AnkiBackupHeader backup = AnkiCardHelper.readBackupHeader(file);
                // A null header means the file could not be parsed; it is logged and left out of
                // the list, but the file itself stays on disk.
                if(backup!=null) {
                    backups.add(backup);
                }else {
                    AppLogger.logInfo("faile parsing leitner bckup file "+file.getName());
                }
            }
        }

        // newest backups first
        Collections.sort(backups, new Comparator<AnkiBackupHeader>() {
            @Override
            public int compare(AnkiBackupHeader lhs, AnkiBackupHeader rhs) {
                // Comparing rhs to lhs reverses the natural order: timestamps 200 and 100 sort as
                // 200 then 100, so the newest backup is on top; Long.compareTo also avoids the
                // overflow that subtracting two longs could cause.
                return new Long(rhs.timestamp).compareTo(new Long(lhs.timestamp));
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh adapter is set on every load, so getBackupAdapter always returns the one
                // built over the latest list.
                listView.setAdapter(new BackupAdapter(LeitnerBackupListActivity.this, backups));
                showProgress(false);
            }
        });
    }

    /**
     * Tapping a row asks for confirmation with a message that includes the backup's word count,
     * then replaces the user's current cards with the ones stored in the chosen file.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            final AnkiBackupHeader backup = (AnkiBackupHeader) l.getItemAtPosition(position);


            DialogHelper.showConfirmDialog(
                    LeitnerBackupListActivity.this, getString(R.string.restore),
                    "تمام کارت های جاری شما حذف و کلمات فایل انتخاب شده جایگزین آن می گردد.\nفایل انتخاب شده دارای " + " "+backup.wordCount+" کلمه است.\n",
                    getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            DialogHelper.showProgressDialog(LeitnerBackupListActivity.this, null,
                                    "بازآوری نسخه پشتیبان...", false, false, null, null);

                            // Restore runs on a plain thread rather than the executor, so it does
                            // not wait behind a list load; the list is not reloaded afterwards
                            // because restoring changes the cards, not the backup files.
                            new Thread(new Runnable() {
                                public void run() {

                                    try {
                                        // The ServiceError's toString becomes the toast text shown
                                        // to the user.
                                        final ServiceError result = AnkiCardHelper.restoreCards(backup.file, null);
                                        DialogHelper.dismissCurrentDialogDelayed(LeitnerBackupListActivity.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LeitnerBackupListActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // Any exception during restore closes the progress dialog
                                        // and shows one generic alert.
                                        DialogHelper.dismissCurrentDialogDelayed(LeitnerBackupListActivity.this);
                                        DialogHelper.showAlert(LeitnerBackupListActivity.this, "",
                                               getString(R.string.error_restoring_leitner_backup));
                                    }
                                }
                            }).start();
                        }

                    }, null);

        }
    };


    /**
     * Binds each backup header to a recycled or newly inflated row showing the file name, the
     * header's summary text and its timestamp formatted as a Persian date and time.
     */
    public class BackupAdapter extends ArrayAdapter<AnkiBackupHeader>{

        public BackupAdapter(Context context, List<AnkiBackupHeader> backups) {
            // The -1 resource id is never used, because getView inflates its own row layout
            // instead of relying on ArrayAdapter's default view creation.
            super(context, -1, backups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.row_leitner_backup, parent, false);
            }
            TextView text1 = (TextView) row.findViewById(R.id.text1);
            TextView text2 = (TextView) row.findViewById(R.id.text2);
            TextView text3 = (TextView) row.findViewById(R.id.text3);
            AnkiBackupHeader item = getItem(position);
            text1.setText(item.file.getName());
            text2.setText(item.toString());
            text3.setText(AppUtils.formatPersianDateTime(item.timestamp));
            // A new listener is attached on every bind, so a recycled row's delete button acts on
            // the backup it shows now, not the one it showed before.
            row.findViewById(R.id.btnDeleteWord).setOnClickListener(new DeleteClickListener(item));
            return row;
        }


        /**
         * Remembers the header of the row it was attached to, so the confirmation dialog deletes
         * that exact backup.
         */
        class DeleteClickListener implements View.OnClickListener {

            final AnkiBackupHeader backup;

            DeleteClickListener(AnkiBackupHeader backup) {
                this.backup = backup;
            }

            @Override
            public void onClick(View v) {
                DialogHelper.showConfirmDialog(LeitnerBackupListActivity.this, getString(R.string.delete),
                        "فایل انتخاب شده حذف شود؟",
                        getString(R.string.delete), getString(R.string.cancel), new ConfirmDeleteListener(), null);
            }


            class ConfirmDeleteListener implements DialogInterface.OnDismissListener {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The file is removed from disk first, then its header from the adapter's
                    // list, and the list is redrawn.
                    backup.file.delete();
                    remove(backup);
                    getBackupAdapter().notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Returns null until the first load has set an adapter on the list.
     */
    public BackupAdapter getBackupAdapter() {
        return (BackupAdapter) listView.getAdapter();
    }

    @Override
    public void onClick(View v) {
        // Only the backup-now button is handled here; clicks from any other view do nothing.
        if (v.getId() == R.id.btnBackupLeinterBoxesNow) {
            DialogHelper.showConfirmDialog(LeitnerBackupListActivity.this, getString(R.string.backup_leitner_now),
                    getString(R.string.backup_notification) + "\n" + FileStorage.getLeitnerBackupDir() + "\n" + getString(R.string.backup_notification3) + ".\n\n" + getString(R.string.backup_notifi_local_backups_removed_on_uninstall),
                    getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // Shared between the progress dialog and backupCards: backupCards
                            // reports progress through setState, which updates the dialog, and the
                            // dialog's cancel listener sets the enabled flag on the same object.
                            final SimpleSwitch cancelSwitch = new SimpleSwitch() {
                                @Override
                                public void setState(int state) {
                                    DialogHelper.updateProgressValue(LeitnerBackupListActivity.this, state);
                                }
                            };

                            DialogHelper.showProgressDialog(LeitnerBackupListActivity.this, null,
                                    getString(R.string.backingup_leitner), true, true, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            cancelSwitch.enabled = true;
                                        }
                                    }, null);

                            new Thread(new Runnable() {
                                public void run() {

                                    // Writing to a temp file and renaming it afterwards means a
                                    // file only appears in the backup folder once backupCards has
                                    // returned; on cancel or error the temp file is deleted
                                    // instead.
                                    File backup = FileStorage.createTempFile();

                                    try {
                                        AnkiCardHelper.backupCards(backup, cancelSwitch);

                                        File file = FileStorage.createLeitnerBackupFile();
                                        backup.renameTo(file);

                                        DialogHelper.dismissCurrentDialogDelayed(LeitnerBackupListActivity.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LeitnerBackupListActivity.this, getString(R.string.file_created), Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        // The activity may have been destroyed while the backup
                                        // ran; once onDestroy has shut the executor down, no
                                        // reload is queued.
                                        if (!executor.isShutdown()) {
                                            executor.submit(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadBackups();
                                                }
                                            });
                                        }
                                    } catch (CancellationException | CancelException e) {
                                        // Cancellation ends with a short "cancelled" toast instead
                                        // of the error alert used for other failures.
                                        backup.delete();
                                        DialogHelper.dismissCurrentDialogDelayed(LeitnerBackupListActivity.this);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LeitnerBackupListActivity.this, R.string.cancelled, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        backup.delete();
                                        DialogHelper.dismissCurrentDialogDelayed(LeitnerBackupListActivity.this);
                                        DialogHelper.showAlert(LeitnerBackupListActivity.this, "", getString(R.string.error_creating__leitner_back));
                                    }
                                }
                            }
                            ).start();

                        }

                    }, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.leitner_backups_list_activity);

        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.leitner_backups));
        // listView is assigned before the first load is submitted, so that load's UI step can set
        // its adapter.
        listView = (ListView) findViewById(R.id.grid);
        listView.setOnItemClickListener(itemClickListener);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                loadBackups();
            }
        });

        findViewById(R.id.btnBackupLeinterBoxesNow).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBackupLeinterBoxesNow).setOnClickListener(this);

    }

    @Override
    public void onDestroy() {
        // Stops the loader executor so no list load stays queued after the activity goes away; the
        // backup and restore threads are not tied to it.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Can be called from any thread, because the visibility change is always posted to the UI
     * thread.
     */
    private void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progress_center).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
