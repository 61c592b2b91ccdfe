/*
 * Moves the contents of the old shared-storage folder "Zaldeno/EnglishVillage" into the app's
 * external files dir, copies dictionaries and pronunciation files beside them, and then opens the
 * dashboard. onCreate starts a MigrationThread only when needsMigration allows it; that method
 * returns false, so the activity finishes at once. The thread collects the files, deletes ".tmp"
 * files, sums the sizes and calls moveFiles on that same thread. moveFiles maps each path through
 * the target helpers, deletes the emptied source directories and ends in finishToDashboard.
 */
package org.zaldeno.evillage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

/**
 * Moves content from the old shared-storage folders under "Zaldeno" into the app's own external
 * files dir, then opens the dashboard.
 */
@Deprecated
public class MigrateAllFilesToInternalStorageActivity extends AppBaseActivity implements View.OnClickListener{

    /**
     * These source roots are built once, when the class loads, from the shared external storage
     * root; the target helpers below look for their "/Zaldeno/..." parts in absolute paths.
     */
    public static String englishVillageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zaldeno/EnglishVillage";
    public static String dicsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zaldeno/dics";
    public static String oxfordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zaldeno/oxford";
    /**
     * Set by the button and by MigrationThread during its scan, and cleared before moveFiles runs;
     * while it is true, back presses and further button taps are ignored.
     */
    private boolean migrating = false;
    MigrationThread migrationThread;

    /**
     * finish runs before the dashboard starts, so this screen does not stay on the back stack.
     */
    private void finishToDashboard() {
        finish();
        startActivity(new Intent(this, DashboardActivityClassic.class));
    }

    /**
     * Flags any earlier thread as cancelled and starts a new one, which does the full scan and
     * move.
     */
    private void startMigration() {
        if(migrationThread != null) {
            migrationThread.cancelled = true;
        }

        migrationThread = new MigrationThread();
        migrationThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migrate_all_files_to_internal_storage_activity);
        // The start button is hidden because migration starts on its own; the click listener is
        // still attached to it.
        findViewById(R.id.btnStartMigrateToInternalStorage).setVisibility(View.GONE);
        findViewById(R.id.btnStartMigrateToInternalStorage).setOnClickListener(this);

        if(!needsMigration(this)) {
            finish();
            return;
        }

        startMigration();
    }

    public static boolean needsMigration(Context context) {
        return false;
    }

    public static boolean isMigrationDone(Context context) {
        return false;
    }


    @Override
    public void onBackPressed() {
        if(migrating) return;
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnStartMigrateToInternalStorage:
                if(migrating) return;

                migrating = true;
                startMigration();

                break;
        }
    }

    class MigrationThread extends Thread {
        boolean cancelled;

        /**
         * Deletes files whose names end in ".tmp" and rewrites the list in place with the rest,
         * keeping their order. For example, [a.mp3, b.tmp, c.mp3] deletes b.tmp and leaves [a.mp3,
         * c.mp3]. The entry is dropped even if its delete fails.
         */
        private void removeTempFiles(List<File> allFiles) {
            List<File> tmp = new ArrayList<>();

            for(File file : allFiles) {
                if(file.getName().endsWith(".tmp")) {
                    file.delete();
                    AppLogger.logInfo("deleted temp file " + file);
                } else {
                    tmp.add(file);
                }
            }

            // Clearing and refilling the caller's list, rather than returning a new one, lets run
            // keep using the same variable.
            allFiles.clear();
            allFiles.addAll(tmp);
        }

        @Override
        public void run() {
            setProgressVisible(true);
            migrating = true;

            File evDir = new File(englishVillageDir);
            List<File> allFiles = new ArrayList<>();

            AppUtils.collectFilesRecursive(allFiles, evDir);

            removeTempFiles(allFiles); // delete temp files.

            // The sum is taken after temp files are removed, so the logged size covers only the
            // files that will be moved.
            long totalBytes = 0;

            for(File f : allFiles) {
                totalBytes += f.length();
            }

            migrating = false;

            // A closing activity stops here, before any file is moved.
            if(isFinishing()) return;
            setProgressVisible(false);

            if(allFiles.size() > 0) {
                final String totalBytesString = AppUtils.formatFileSize(totalBytes, true);
                AppLogger.logInfo("copy/move files: " + allFiles.size() + " -> " + totalBytesString);
                moveFiles(allFiles, totalBytes);
            } else {
                finishToDashboard();
            }
        }
    }

    /**
     * Runs on the calling MigrationThread. Each destination keeps the part of the path below
     * "/Zaldeno/EnglishVillage/". An existing target of the same size counts as already moved, and
     * only its source is deleted; any other target goes through FileStorage.moveFileSafely.
     */
    private void moveFiles(List<File> allFiles, long totalSizeBytes) {
        AppLogger.logInfo("count of all files is " + allFiles.size());
        DialogHelper.showProgressDialog(this, null, getString(R.string.moving_files) + "\n" + getString(R.string.please_wait), true, false, null, null);

        try {
            File targetExternalDir = getExternalFilesDir(null);
            String target;

            if(targetExternalDir != null) {
                int count = 0;
                for(final File f : allFiles) {
                    target = englishVillageTarget(targetExternalDir, f);
                    // Files whose path lacks the marker are skipped and not counted.
                    if(target == null) {
                        AppLogger.logInfo("null target file for " + f.getAbsolutePath());
                        continue;
                    }

                    try {
                        File dFile = new File(target);
                        if(dFile.exists()) {
                            long srcSize = f.length();
                            long dstSize = dFile.length();
                            // Equal length is taken as a finished copy; the contents are not
                            // compared.
                            if(srcSize == dstSize) {
                                AppLogger.logInfo("skipping file: " + f.getAbsolutePath());
                                f.delete();
                            } else {
                                FileStorage.moveFileSafely(f, dFile);
                            }
                        } else {
                            FileStorage.moveFileSafely(f, dFile);
                        }
                        count ++;
                        // The percent uses integer division; for example, 3 of 8 files gives 300/8
                        // = 37.
                        DialogHelper.updateProgressValue(this, (count * 100)/allFiles.size());
                    } catch (Throwable e) {
                        String msg = e.getMessage() + " for -> " + f.getAbsolutePath();
                        AppLogger.logInfo(msg);
                        e.printStackTrace();
                    }
                }
            }
            // Dictionaries are copied, not moved: the sources stay, and targets that already exist
            // are left untouched.
            File dicsTargetExternalDir = getExternalFilesDir(null);
            if(dicsTargetExternalDir != null) {
                AppLogger.logInfo("copying dics...");
                List<File> allDicsFiles = new ArrayList<>();
                AppUtils.collectFilesRecursive(allDicsFiles, new File(dicsDir));
                if(allDicsFiles.size() > 0) {
                    for(final File dicsFile : allDicsFiles) {
                        String dicsTarget = dicsTarget(dicsTargetExternalDir, dicsFile);
                        if(dicsTarget == null) continue;
                        File dicsTargetFile = new File(dicsTarget);
                        if(dicsTargetFile.exists()) continue; // dont replace.
                        FileStorage.copyFile(dicsFile, dicsTargetFile);
                    }
                }

                // Pronunciation files are copied on a separate thread that this method does not
                // wait for, so the dashboard can open before the copying ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File targetExternalDir = getExternalFilesDir(null);
                            // pronunciation files are copied in the background
                            List<File> oFiles = new ArrayList<>();
                            AppUtils.collectFilesRecursive(oFiles, new File(oxfordDir));
                            AppLogger.logInfo("transfering pronun files..." + oFiles.size());
                            if (oFiles.size() > 0) {
                                for (File oFile : oFiles) {
                                    if(targetExternalDir == null) break;
                                    String oxTarget = pronunciationTarget(targetExternalDir, oFile);
                                    // The first file outside "/Zaldeno/oxford/Words/" or the first
                                    // failed copy ends the whole loop, and later files stay
                                    // uncopied.
                                    if (oxTarget == null) break;
                                    File oxTargetFile = new File(oxTarget);
                                    if (!FileStorage.copyFile(oFile, oxTargetFile)) {
                                        break;
                                    }
                                }
                                AppLogger.logInfo("done pronun.");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }

            // Removes the source directory tree. File.delete only removes empty directories, so
            // any directory that still holds files stays.
            cleanupFolder(englishVillageDir);
            DialogHelper.dismissCurrentDialogDelayed(MigrateAllFilesToInternalStorageActivity.this);
            finishToDashboard();
        } catch (Throwable e) {
            e.printStackTrace();
            SyncClient.reportSilently("failed migrate: " + e.getMessage());
            DialogHelper.showMessageDialog(this, null, getString(R.string.failed_migrating_files), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishToDashboard();
                }
            });
        }
    }

    /**
     * Maps a file under the first "/Zaldeno/dics/" in its path into "<targetDir>/dics/". For
     * example, "/sdcard/Zaldeno/dics/en/a.db" becomes "<targetDir>/dics/en/a.db". Returns null if
     * the marker is missing.
     */
    private String dicsTarget(File targetDir, File f) {
        String replacePart = "/Zaldeno/dics/";
        String orig = f.getAbsolutePath();
        int i = orig.indexOf(replacePart);
        if(i == -1) return null;
        int replacePartlen = replacePart.length();
        // Adding i turns the marker length into the index just past the marker in orig.
        replacePartlen += i;
        return targetDir.getAbsolutePath()+ "/dics/" + orig.substring(replacePartlen);
    }

    /**
     * For example, "/sdcard/Zaldeno/EnglishVillage/S1/t.mp3" becomes "<targetDir>/S1/t.mp3".
     * Returns null if the marker is missing.
     */
    String englishVillageTarget(File targetDir, File f) {

        String replacePart = "/Zaldeno/EnglishVillage/";
        String orig = f.getAbsolutePath();
        int i = orig.indexOf(replacePart);
        if(i == -1) return null;
        int replacePartlen = replacePart.length();
        replacePartlen += i;
        return targetDir.getAbsolutePath()+ "/" + orig.substring(replacePartlen);
    }

    /**
     * The match on "Words" is case-sensitive; the target uses lowercase "words". For example,
     * ".../Zaldeno/oxford/Words/a/apple.mp3" becomes
     * "<targetDir>/pronunciations/words/a/apple.mp3".
     */
    private String pronunciationTarget(File targetDir,File f) {
        String replacePart = "/Zaldeno/oxford/Words/";
        String orig = f.getAbsolutePath();
        int i = orig.indexOf(replacePart);
        if(i == -1) return null;
        int replacePartlen = replacePart.length();
        replacePartlen += i;
        return targetDir.getAbsolutePath()+ "/pronunciations/words/" + orig.substring(replacePartlen);
    }

    /**
     * Deletes each directory that AppUtils.collectDirectories finds under the folder and logs
     * whether it went; files are not touched here.
     */
    private void cleanupFolder(String folderToCleanup) {
        List<File> dFolders = new ArrayList<>();
        File evFolder = new File(folderToCleanup);
        AppUtils.collectDirectories(dFolders, evFolder);
        AppLogger.logInfo("cleaning up folders...");
        for(File folder : dFolders) {
            boolean deleted = folder.delete();
            AppLogger.logInfo("deleted " + folder + " ? " + deleted);
        }
    }
}
