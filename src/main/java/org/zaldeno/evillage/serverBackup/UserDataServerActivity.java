/*
 * Shows the signed-in account's backup state on the server and lets the user restore Anki cards,
 * transcript words, user notes or the library from it, or force an upload of local data. onCreate
 * checks two server-config gates and wires the views. refreshSignInState then either resets to the
 * signed-out UI or calls clearPasswordFields, which starts loadUserFile on a worker thread to
 * fetch the server record into userFile and reveal the matching buttons. The three file restores
 * share one path: checkServerAppVersion, a confirm dialog, a BookDownloader download, a size
 * check, unzip into a temp file, the restore call, then a toast. Force sync goes through premium,
 * upload-count, one-hour and summary-dialog checks before uploadUserFiles runs, and after a
 * successful upload the record is fetched again.
 */
package org.zaldeno.evillage.serverBackup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.anki.AnkiCardHelper;
import org.zaldeno.anki.AnkiCardRouter;
import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.InAppActivity;
import org.zaldeno.ebookpal.dal.catalog.TranscriptWordCatalog;
import org.zaldeno.ebookpal.dal.catalog.UserNoteCatalog;
import org.zaldeno.ebookpal.download.BookDownload;
import org.zaldeno.ebookpal.download.BookDownloader;
import org.zaldeno.ebookpal.download.DownloadListener2;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.ebookpal.util.Switchable;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.NotificationUtils;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.adapter.ImpException3;
import org.zaldeno.evillage.comp.GlideImages;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.SonAccount;
import org.zaldeno.hermes.json.model.SonUserFile;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.json.model.UserAccount;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;
import org.zaldeno.utils.ServiceError;

/**
 * Extends the sign-in screen, so the sign-in modes, isSignedIn, getSignedInAccount, signOut and
 * the base onClick come from SignInActivity. This class adds the backup panel and acts as click
 * listener for its own buttons, passing any id it does not handle on to super.onClick.
 */
public class UserDataServerActivity extends SignInActivity implements View.OnClickListener{

    /**
     * Server record from the last completed loadUserFile call. It is null before the first fetch
     * returns, after a fetch that returned null, and when a sign-out happened during the fetch.
     * checkServerAppVersion and the force-sync click both treat null as a special case.
     */
    private SonUserFile userFile;
    private TextView ankiUploadDetails, wordsUploadDetails, userNotesUploadDetails;
    private TextView gmailView;
    private Button downloadAnkiButton, downloadWordsButton, downloadUserNotesButton, downloadMyLibButton;
    private View forceSyncButton,signOutButton;
    /**
     * Set on the first force-sync click and never reset, so SyncClient.syncUpUserData runs at most
     * once per activity instance however often the button is pressed.
     */
    private boolean syncStarted;

    /**
     * Counts successful uploads made through uploadUserFiles in this instance. onClick refuses
     * another force sync once it reaches 1, so each visit to the screen allows one manual upload.
     */
    int uploadCount = 0;
    /**
     * Local item counts, read in onClick just before the upload summary is built. They stay null
     * until a force sync passes all of its checks.
     */
    private Long ankiCardCount = null;
    private Long wordsCount = null;
    private Long userNotesCount = null;

    /**
     * Restores Anki cards from the server copy. After the version gate and a confirm dialog, it
     * downloads the zip with BookDownloader and compares its size with the expected one. It then
     * unzips the file into a temp file, passes that to AnkiCardHelper.restoreCards and shows the
     * returned ServiceError text as a toast.
     */
    private void promptDownloadAnki() {
        // Stops when the server files came from a newer app version; checkServerAppVersion shows
        // its own toast in that case.
        if (!checkServerAppVersion()){
            return;
        }
        final String msg = getString(R.string.ask_download_install_anki);
        final String url=ServerUrls.getAnkiDownloadUrl();
        // The dismiss listener carries the confirm action. The empty cancel listener at the end
        // means backing out does nothing.
        DialogHelper.showConfirmDialog(this, getString(R.string.download), msg, null,
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A null URL skips the download silently, with no dialog or toast.
                        if (url != null) {
                            BookDownload dt =
                                    new BookDownload(url, url.hashCode(), null);
                            // The listener is called on each status change, and each branch maps
                            // one status to a dialog action. ABORTED changes nothing here, because
                            // the progress dialog's cancel listener closes the dialog itself.
                            final BookDownloader downloader = new BookDownloader(dt, new DownloadListener2() {

                                @Override
                                public void onStatusChanged(BookDownload bkDwld) {
                                    if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.UPDATE)){
                                        // getDownloadId() is formatted as a size beside the bytes
                                        // already on disk, so the text reads received/expected,
                                        // for example 1.2 MB/3.4 MB. getProgress() drives the bar.
                                        DialogHelper.updateProgressDialog(UserDataServerActivity.this, null,
                                                null, AppUtils.formatFileSize(bkDwld.file.length(), true) + "/" +
                                                        AppUtils.formatFileSize(bkDwld.getDownloadId(), true),
                                                bkDwld.getProgress());
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.ABORTED)){

                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.FAILED)){
                                        // For FAILED, the message is built from the download's own
                                        // state, and the progress dialog is closed after the alert
                                        // is shown.
                                        String msg = AppUtils.getDownloadErrorMessage(UserDataServerActivity.this, bkDwld);
                                        DialogHelper.showAlert(UserDataServerActivity.this, getString(R.string.error),
                                                msg);
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.SUCCESS)){
                                        // Closes the download dialog before the installing dialog
                                        // takes its place.
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);

                                        try {
                                            // getDownloadId() is the expected size. A file that is
                                            // empty or differs from it, such as 1,900,000 bytes on
                                            // disk against 2,048,000 expected, is deleted before
                                            // any unzip is tried.
                                            if(bkDwld.file.length() != bkDwld.getDownloadId() || bkDwld.file.length() == 0){
                                                bkDwld.file.delete();
                                                // Wrapping a DataFormatException as the cause lets
                                                // the catch block tell a size mismatch apart from
                                                // unzip or restore errors, and pick the data-error
                                                // message for it.
                                                throw new Exception(new DataFormatException("Mismatching size!"));
                                            }

                                            // A second progress dialog, with no cancel listener,
                                            // covers the unzip and restore steps.
                                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.installing)
                                                    ,true, false, null, null);

                                            File check = bkDwld.file;
                                            File temp = FileStorage.createTempFile();
                                            // The download is a zip. Its contents go into the
                                            // fresh temp file, and that temp file is what the
                                            // restore call reads.
                                            SyncClient.unzipFile(check, temp);
                                            // setState forwards each progress value from the
                                            // restore into the open dialog. isOn always answers
                                            // false.
                                            final ServiceError restoreResult = AnkiCardHelper.restoreCards(temp, new Switchable() {
                                                @Override
                                                public void setState(int state) {
                                                    DialogHelper.updateProgressValue(UserDataServerActivity.this, state);
                                                }

                                                @Override
                                                public boolean isOn() {
                                                    return false;
                                                }
                                            });
                                            // Both the downloaded zip and the unzipped temp file
                                            // are removed once the restore returns, whatever the
                                            // result.
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            bkDwld.file.delete();
                                            temp.delete();

                                            // The result toast is skipped while the activity is
                                            // finishing. It is posted to the UI thread because it
                                            // touches views.
                                            if(!isFinishing()){
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                                                (TextView)findViewById(R.id.textToast), restoreResult.toString(), 1500);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {

                                            // Any failure removes the downloaded file and closes
                                            // the installing dialog before the alert appears.
                                            bkDwld.file.delete();
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            // Only the size-mismatch path sets a
                                            // DataFormatException cause, so every other exception
                                            // gets the generic install-failure text.
                                            if(e.getCause() != null && e.getCause() instanceof DataFormatException){
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic_dataerror));
                                            } else {
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic));
                                            }
                                        }
                                    }
                                }
                            });


                            // The cancelable download dialog appears before the download starts.
                            // Cancelling it stops the downloader and closes the dialog directly.
                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.downloading)
                                    , true, true, new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            downloader.cancel();
                                            DialogHelper.dismissCurrentDialog(UserDataServerActivity.this);
                                        }
                                    }, null);

                            // Starts the download off the calling thread. All later progress
                            // arrives through onStatusChanged.
                            downloader.startAsync();
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    // Cancelling the confirm dialog leaves the screen unchanged.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

    }

    /**
     * Restores the library by calling SyncClient.restoreUserData on a background thread; no file
     * is downloaded here. The boolean it returns selects either the done toast or the retry toast.
     */
    private void promptDownloadMyLib() {
        if (!checkServerAppVersion()){
            return;
        }
        DialogHelper.showConfirmDialog(UserDataServerActivity.this, null, getString(R.string.ask_download_install_my_lib),
                null, getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This progress dialog has no cancel listener, so it stays up until the
                        // worker thread posts its result.
                        DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.downloading),
                                false, false, null, null);

                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // A blocking call, which is why it runs on its own thread rather
                                // than inside the dialog callback.
                                final boolean restored = SyncClient.restoreUserData();

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        DialogHelper.dismissCurrentDialog(UserDataServerActivity.this);
                                        if(restored){
                                            NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                                    (TextView)findViewById(R.id.textToast), getString(R.string.done), 1500);
                                            // Only a successful restore notifies FacadeManager
                                            // that the library was refreshed.
                                            FacadeManager.getInstance().notifyLibraryRefreshed();
                                        } else {
                                            NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                                    (TextView)findViewById(R.id.textToast), getString(R.string.error_retry_again), 1500);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
    }

    /**
     * Same download, size check, unzip and restore steps as promptDownloadAnki. It uses the notes
     * URL, and UserNoteCatalog.restoreFromFile does the restore.
     */
    private void promptDownloadUserNotes() {
        if (!checkServerAppVersion()){
            return;
        }
        final String msg = getString(R.string.ask_download_install_user_notes);
        final String url=ServerUrls.getNotesDownloadUrl();
        DialogHelper.showConfirmDialog(this, null, msg, null, getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (url != null) {
                            BookDownload dt =  new BookDownload(url, url.hashCode(), null);
                            final BookDownloader downloader = new BookDownloader(dt, new DownloadListener2() {

                                @Override
                                public void onStatusChanged(BookDownload bkDwld) {
                                    if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.UPDATE)){
                                        DialogHelper.updateProgressDialog(UserDataServerActivity.this, null, null,
                                                AppUtils.formatFileSize(bkDwld.file.length(), true) + "/" +
                                                        AppUtils.formatFileSize(bkDwld.getDownloadId(), true),
                                                bkDwld.getProgress());
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.ABORTED)){

                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.FAILED)){
                                        String msg = AppUtils.getDownloadErrorMessage(UserDataServerActivity.this, bkDwld);
                                        DialogHelper.showAlert(UserDataServerActivity.this, getString(R.string.error),
                                                msg);
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.SUCCESS)){
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                        try {
                                            // Same size rule as the Anki flow: a file that is
                                            // empty or unequal to getDownloadId() counts as a data
                                            // error and gets the data-error alert.
                                            if(bkDwld.file.length() != bkDwld.getDownloadId() || bkDwld.file.length() == 0){
                                                bkDwld.file.delete();
                                                throw new Exception(new DataFormatException("Mismatching size!"));
                                            }

                                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.installing),
                                                    true, false, null, null);

                                            File check = bkDwld.file;
                                            File temp = FileStorage.createTempFile();
                                            SyncClient.unzipFile(check, temp);
                                            // Restores notes from the unzipped temp file. setState
                                            // pushes progress into the installing dialog, and the
                                            // returned ServiceError text becomes the toast.
                                            final ServiceError restoreResult = UserNoteCatalog.restoreFromFile(temp, new Switchable() {
                                                @Override
                                                public void setState(int state) {
                                                    DialogHelper.updateProgressValue(UserDataServerActivity.this, state);
                                                }

                                                @Override
                                                public boolean isOn() {
                                                    return false;
                                                }
                                            });
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            bkDwld.file.delete();
                                            temp.delete();
                                            if(!isFinishing()){
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                                                (TextView)findViewById(R.id.textToast), restoreResult.toString(), 1500);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {

                                            bkDwld.file.delete();
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            // A size mismatch shows the data-error text; any other
                                            // exception shows the generic failure text.
                                            if(e.getCause() != null && e.getCause() instanceof DataFormatException){
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic_dataerror));
                                            } else {
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic));
                                            }
                                        }
                                    }
                                }
                            });
                            // Cancelable download dialog: cancelling stops the downloader and
                            // closes the dialog without waiting for an ABORTED status.
                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.downloading), true,
                                    true, new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            downloader.cancel();
                                            DialogHelper.dismissCurrentDialog(UserDataServerActivity.this);
                                        }
                                    }, null);

                            downloader.startAsync();
                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Same flow for transcript words, with the words URL and TranscriptWordCatalog.restoreBackup.
     * Unlike the other two prompts, this one gives the confirm button the download label.
     */
    private void promptDownloadWords() {
        if (!checkServerAppVersion()){
            return;
        }
        final String msg = getString(R.string.ask_download_install_words_file);
        final String url=ServerUrls.getWordsDownloadUrl();
        DialogHelper.showConfirmDialog(this, null, msg, getString(R.string.download),
                getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (url != null) {
                            BookDownload dt =
                                    new BookDownload(url, url.hashCode(), null);
                            final BookDownloader downloader = new BookDownloader(dt, new DownloadListener2() {

                                @Override
                                public void onStatusChanged(BookDownload bkDwld) {
                                    if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.UPDATE)){
                                        DialogHelper.updateProgressDialog(UserDataServerActivity.this, null,
                                                null, AppUtils.formatFileSize(bkDwld.file.length(), true) + "/" +
                                                        AppUtils.formatFileSize(bkDwld.getDownloadId(), true),
                                                bkDwld.getProgress());
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.ABORTED)){

                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.FAILED)){
                                        String msg = AppUtils.getDownloadErrorMessage(UserDataServerActivity.this, bkDwld);
                                        DialogHelper.showAlert(UserDataServerActivity.this, getString(R.string.error),
                                                msg);
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                    } else if(bkDwld.getStatus().equals(BookDownload.DownloadStatus.SUCCESS)){
                                        DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                        try {
                                            // A zero-length file fails this check even when
                                            // getDownloadId() is also 0, because of the second
                                            // clause.
                                            if(bkDwld.file.length() != bkDwld.getDownloadId() || bkDwld.file.length() == 0){
                                                bkDwld.file.delete();
                                                throw new Exception(new DataFormatException("Mismatching size!"));
                                            }

                                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.installing)
                                                    ,true, false, null, null);

                                            File check = bkDwld.file;
                                            File temp = FileStorage.createTempFile();
                                            SyncClient.unzipFile(check, temp);
                                            // Restores words from the temp file. The returned
                                            // ServiceError's text becomes the toast shown after
                                            // the dialog closes.
                                            final ServiceError restoreResult = TranscriptWordCatalog.restoreBackup(temp, new Switchable() {
                                                @Override
                                                public void setState(int state) {
                                                    DialogHelper.updateProgressValue(UserDataServerActivity.this, state);
                                                }

                                                @Override
                                                public boolean isOn() {
                                                    return false;
                                                }
                                            });
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            bkDwld.file.delete();
                                            temp.delete();
                                            if(!isFinishing()){
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                                                (TextView)findViewById(R.id.textToast), restoreResult.toString(), 1500);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {

                                            bkDwld.file.delete();
                                            DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                                            // As in the other flows, the cause type picks between
                                            // the data-error text and the generic install-failure
                                            // text.
                                            if(e.getCause() != null && e.getCause() instanceof DataFormatException){
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic_dataerror));
                                            } else {
                                                DialogHelper.showAlert(UserDataServerActivity.this, UserDataServerActivity.this.getString(R.string.error),
                                                        getString(R.string.failed_install_dic));
                                            }
                                        }
                                    }
                                }
                            });


                            // The download dialog goes up before startAsync, so UPDATE statuses
                            // always have a dialog to update.
                            DialogHelper.showProgressDialog(UserDataServerActivity.this, null, getString(R.string.downloading)
                                    , true, true, new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            downloader.cancel();
                                            DialogHelper.dismissCurrentDialog(UserDataServerActivity.this);
                                        }
                                    }, null);

                            downloader.startAsync();
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Sets up the first panel. A signed-out user gets the reset UI from notifySignInChanged; a
     * signed-in one gets the account panel and a background fetch through
     * clearPasswordFields(true).
     */
    private void refreshSignInState() {
        if (!isSignedIn()) {
            notifySignInChanged();
        } else {
            clearPasswordFields(true);
        }
    }


    private void showEnabledContent() {
        findViewById(R.id.linEnabledContent).setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the server record for the signed-in email and updates the buttons to match. It
     * blocks on SyncClient.getUserFile, so callers run it on a worker thread, and view changes are
     * posted with runOnUiThread. If no record comes back, it shows a retry prompt that runs this
     * method again on a new thread.
     */
    private void loadUserFile() {
        // With no account there is nothing to show, so the activity closes.
        if (!isSignedIn()) {
            finish();
            return;
        }

        setProgressVisible(true);
        // All download and sync buttons are hidden while the fetch runs, so none of them can act
        // on an old or missing userFile.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                forceSyncButton.setVisibility(View.GONE);
                downloadAnkiButton.setVisibility(View.GONE);
                downloadUserNotesButton.setVisibility(View.GONE);
                downloadWordsButton.setVisibility(View.GONE);
                downloadMyLibButton.setVisibility(View.GONE);
            }
        });
        // The email is captured before the call so the result can be matched against whoever is
        // signed in when it returns.
        String email = getSignedInAccount().getEmail();

        SonUserFile serverFile = SyncClient.getUserFile(email);

        AppLogger.logInfo("got user from server, is signed in? " + isSignedIn());
        // A sign-out can happen during the network call; in that case the result is dropped and
        // userFile is cleared. If the activity is finishing, neither branch runs, and neither the
        // views nor userFile change.
        if (!isSignedIn() && !isFinishing()) {
            AppLogger.logInfo("signout before server got user. skip.");
            userFile = null;
            setProgressVisible(false);
        } else if (!isFinishing()){
            setProgressVisible(false);

            userFile = serverFile;

            if (userFile != null) {
                // The account can change during the fetch. The case-insensitive email match keeps
                // one account's files from being offered to another account.
                if (isSignedIn() && getSignedInAccount().getEmail().equalsIgnoreCase(email)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            downloadMyLibButton.setVisibility(View.VISIBLE);
                            downloadWordsButton.setText(getString(R.string.download_and_install));
                            forceSyncButton.setVisibility(View.VISIBLE);
                            ankiUploadDetails.setText("");
                            wordsUploadDetails.setText("");
                            // The no-file text is written first and replaced only when a timestamp
                            // exists. A file with a name but no timestamp therefore keeps the
                            // no-file text while its button is visible.
                            ankiUploadDetails.setText(getString(R.string.no_file_on_server));
                            // Each file type follows the same rule. A non-null file name shows its
                            // button, labelled with the size in parentheses, such as
                            // download-and-install (1.2 MB); a null name hides it.
                            if (userFile.getAnkiFileName() != null) {
                                downloadAnkiButton.setVisibility(View.VISIBLE);
                                if (userFile.getAnkiUpdateTimeStamp() != null) {
                                    ankiUploadDetails.setText(
                                            getString(R.string.last_upload)
                                                    + ": " + AppUtils.formatTimeAgo(userFile.getAnkiUpdateTimeStamp(), true)
                                                    + "\n" + getString(R.string.from_device) + ": " + AppUtils
                                                    .truncate(serverFile.getUserDevice(), 35));

                                }
                                downloadAnkiButton.setText(getString(R.string.download_and_install)
                                        + " (" + AppUtils.formatFileSize(serverFile.getAnkiFileSize(), false) + ")");
                            } else {
                                downloadAnkiButton.setVisibility(View.GONE);
                            }
                            wordsUploadDetails.setText(getString(R.string.no_file_on_server));
                            if (userFile.getWordsFileName() != null) {
                                downloadWordsButton.setVisibility(View.VISIBLE);
                                if (userFile.getWordsFileUpdateTimeStamp() != null) {
                                    wordsUploadDetails.setText(
                                            getString(R.string.last_upload)
                                                    + ": " + AppUtils.formatTimeAgo(userFile.getWordsFileUpdateTimeStamp(), true)
                                                    + "\n" + getString(R.string.from_device) + ": " +
                                                    AppUtils.truncate(serverFile.getUserDevice(), 35));

                                }
                                downloadWordsButton.setText(getString(R.string.download_and_install) + " ("
                                        + AppUtils.formatFileSize(serverFile.getWordsFileSize(), false) + ")");
                            } else {
                                downloadWordsButton.setVisibility(View.GONE);
                            }
                            userNotesUploadDetails.setText(getString(R.string.no_file_on_server));
                            if (userFile.getNotesFileName() != null) {
                                downloadUserNotesButton.setVisibility(View.VISIBLE);
                                if (userFile.getNotesFileUpdateTimeStamp() != null) {
                                    userNotesUploadDetails.setText(
                                            getString(R.string.last_upload)
                                                    + ": " + AppUtils.formatTimeAgo(userFile.getNotesFileUpdateTimeStamp(), true)
                                                    + "\n" + getString(R.string.from_device) + ": " + AppUtils
                                                    .truncate(serverFile.getUserDevice(), 35));

                                }
                                downloadUserNotesButton.setText(getString(R.string.download_and_install) + " ("
                                        + AppUtils.formatFileSize(serverFile.getNotesFileSize(), false) + ")");
                            } else {
                                downloadUserNotesButton.setVisibility(View.GONE);
                            }
                        }
                    });

                }
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The retry action runs loadUserFile on a new thread, because the retry
                        // callback is not assumed to be off the UI thread.
                        NotificationUtils.showRetry(UserDataServerActivity.this,
                                new Runnable() {
                                    public void run() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadUserFile();
                                            }
                                        }).start();
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Runs SyncClient.uploadUserFiles(true) on a worker thread behind a non-cancelable progress
     * dialog, then handles the result on the UI thread. OK counts the upload and fetches the
     * server record again; FILE_TOO_LARGE shows an alert; any other code only shows its text as a
     * toast.
     */
    private void uploadUserFiles() {
        DialogHelper.showProgressDialog(UserDataServerActivity.this, null, "",
                false, false, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }, null);

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The dialog opens with an empty message, and the uploading text is filled in here
                // from the worker thread.
                DialogHelper.updateProgressDialog(UserDataServerActivity.this, null, getString(R.string.uploading_to_server), null, 0);
                final ServiceError result = SyncClient.uploadUserFiles(true);
                DialogHelper.dismissCurrentDialogDelayed(UserDataServerActivity.this);
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String msg = result.toString();
                            // OK also shows its result text as a toast after the new fetch starts.
                            if (result.code.equals(ServiceError.OK.code)) {
                                // Raising uploadCount is what blocks a second force sync from this
                                // screen.
                                uploadCount++;
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Fetches the record again so the upload times and sizes
                                        // shown match what was just uploaded.
                                        loadUserFile();
                                    }
                                }).start();


                            } else if (result.code.equals(ServiceError.FILE_TOO_LARGE.code)) {
                                DialogHelper.showAlert(UserDataServerActivity.this, getString(R.string.error),
                                        getString(R.string.upload_size_exceeds_valid_size));
                                // Clearing msg suppresses the toast, because the alert already
                                // explains the size limit.
                                msg = null;
                            }
                            if (msg != null) {
                                NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                        (TextView)findViewById(R.id.textToast), msg, 2500);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the screen and applies two server-config gates before most buttons are wired. An
     * auto-upload interval of 0 or less closes the activity with a toast. An app version below the
     * configured minimum shows an update dialog, and both of its choices finish the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        UserPrefs.setPref("PREFS_CHECK_IF_USER_HAS_RESTORABLE_FILES_FROM_GMAIL", "false");
        super.onCreate(savedInstanceState);

        ((NotificationManager) App.me.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(950);
        setContentView(R.layout.user_data_server_activity);
        // Called after setContentView, so an override can look up views, but before the fields
        // below are assigned.
        initViews();

        ankiUploadDetails = (TextView)findViewById(R.id.textAnkiCardUploadDetails);
        wordsUploadDetails = (TextView)findViewById(R.id.textWordsUploadDetails);
        userNotesUploadDetails = (TextView)findViewById(R.id.textUserNoteUploadDetails);
        downloadAnkiButton = (Button)findViewById(R.id.btnDownloadAnki);
        downloadMyLibButton = (Button)findViewById(R.id.btnDownloadMyLib);
        downloadWordsButton = (Button)findViewById(R.id.btnDownloadWords);
        downloadUserNotesButton = (Button)findViewById(R.id.btnDownloadUserNotes);
        forceSyncButton = findViewById(R.id.btnForceSyncNow);
        TextView titleWords = (TextView)findViewById(R.id.textTitleWords);
        TextView titleAnkiCards = (TextView)findViewById(R.id.textTitleAnkiCards);
        TextView titleUserNotes = (TextView)findViewById(R.id.textTitleUserNotes);
        TextView textMyLibDetails = (TextView)findViewById(R.id.textMyLibUploadDetails);

        gmailView = (TextView)findViewById(R.id.textGmail);
        signOutButton = findViewById(R.id.btnSignOutAccount);
        // The sign-out button gets its listener before the config gates, so it is wired even on
        // the paths that return early. The other buttons are wired only after both gates pass.
        signOutButton.setOnClickListener(this);

        // For example, a configured interval of 0 or -1 ms disables the screen straight away.
        if (SyncClient.ConfigHolder.getConfig().getUserFileAutoUploadIntervalMilli() <= 0) {
            Toast.makeText(this, R.string.disabled_this_srvice, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if(AppUtils.getAppVersionCode() < SyncClient.ConfigHolder.getConfig().getMinVersionRequiredForServerUpload()){
            DialogHelper.showConfirmDialog(UserDataServerActivity.this, getString(R.string.error),
                    getString(R.string.app_update_required_for_this_service), getString(R.string.download_new_version),
                    getString(R.string.getback), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The confirm choice opens the store page for this package and then
                            // closes the screen; the cancel listener below only closes it.
                            AppUtils.openMarketActivityPage(UserDataServerActivity.this, UserDataServerActivity.this.getPackageName());
                            finish();
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            return;
        }

        gmailView.setOnClickListener(this);
        downloadAnkiButton.setOnClickListener(this);
        downloadWordsButton.setOnClickListener(this);
        forceSyncButton.setOnClickListener(this);
        downloadUserNotesButton.setOnClickListener(this);
        downloadMyLibButton.setOnClickListener(this);

        CheckBox checkSyncEnable = (CheckBox)findViewById(R.id.checkSyncEnable);

        setupViews();
        // Must come after the view fields are assigned, because both branches of
        // refreshSignInState write to them.
        refreshSignInState();
    }

    /**
     * Empty hook, called from onCreate right after setContentView and before the view fields are
     * set.
     */
    protected void initViews() {}

    /**
     * Resets the screen to a signed-out state. It hides the data panel, clears the upload details,
     * chooses the intro or sign-in options mode, removes the stored account and broadcasts
     * SIGNIN_CHANGED.
     */
    @Override
    protected void notifySignInChanged() {
        setProgressVisible(false);

        findViewById(R.id.linListAndContent).setVisibility(View.GONE);
        // Removing the last-upload time also lifts the one-hour limit that onClick reads, so the
        // next account starts without it.
        UserPrefs.removePref("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS");
        ankiUploadDetails.setText("");
        wordsUploadDetails.setText("");
        // The raw boolean pref chooses between the intro mode and the sign-in options mode.
        if (UserPrefs.getBoolPrefRaw("P79")) {
            setMode(Mode.INTRO);
        } else {
            setMode(Mode.SINGIN_OPTIONS);
        }

        UserAccount.removeUserAccount();
        FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.SIGNIN_CHANGED);
    }

    /**
     * Dispatches this screen's buttons by view id; any other id goes to SignInActivity.onClick.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnSignOutAccount) {
            // Confirming signs out; cancelling leaves the account in place.
            DialogHelper.showConfirmDialog(UserDataServerActivity.this, getString(R.string.signout),
                    getString(R.string.notify_disconnect_goolge)
                            + "\n\n" + getString(R.string.notify_files_are_safe), getString(R.string.exit), getString(R.string.cancel), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface popupInterface) {
                            signOut();
                        }
                    }, null);
        } else if (id == R.id.btnActivateApp) {
            InAppActivity.start2(this, 0, null);
        } else if (id == R.id.btnDownloadAnki) {

            promptDownloadAnki();
        }  else if (id == R.id.btnDownloadWords) {

            promptDownloadWords();
        }  else if (id == R.id.btnDownloadMyLib) {

            promptDownloadMyLib();
        } else if (id == R.id.btnDownloadUserNotes) {

            promptDownloadUserNotes();
        } else if (id == R.id.btnForceSyncNow) {
            // Force sync requires premium. Without it, the activation prompt is shown and nothing
            // else runs.
            if (!PremiumSkus.hasPremium()) {
                InAppActivity.showActivationPrompt(UserDataServerActivity.this, getString(
                        R.string.purchase_required_for_this_operation));
                return;
            }
            // The one-time sync runs even when the checks below go on to refuse the upload.
            if(!syncStarted){
                syncStarted = true;
                new Thread(new Runnable() {
                    public void run() { //start it once
                        SyncClient.syncUpUserData(true);
                    }
                }).start();
            }

            if (userFile==null) {
                // User file has not loaded/downloaded yet
                NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                        (TextView)findViewById(R.id.textToast),
                        getString(R.string.error_occured_retry), 1000);
            }else {
                // Any earlier successful upload in this instance blocks another one.
                if (uploadCount>=1) {
                    NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                            (TextView)findViewById(R.id.textToast),
                            getString(R.string.general_errors_too_many_upload_request) + "\n" + getString(
                                    R.string.please_retry_later), 1500);
                }else {
                    // With the server's limit flag on, a success less than an hour ago blocks the
                    // upload: 20 minutes gives 1,200,000 ms, which is below 3,600,000 ms. When no
                    // success is stored, the default 0 makes the elapsed time very large, so the
                    // check passes.
                    if (SyncClient.ConfigHolder.getConfig().getLimitSyncUpload() &&
                            AppUtils.millisSince(
                                    UserPrefs.getLongPrefOr("PREFS_LAST_UPLOAD_USER_FILE_SUCCESS", 0L)) < DateUtils.HOUR_IN_MILLIS) {
                        NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                                (TextView)findViewById(R.id.textToast),
                                getString(R.string.general_errors_too_many_upload_request) + "\n" + getString(
                                        R.string.please_retry_in_an_hour), 2000);
                    } else {
                        // Counts are read on the UI thread just before the dialog. A count of 0
                        // puts that file type on the delete list and any other count on the upload
                        // list; counts of 12, 0 and 3 give two upload entries and one delete
                        // entry.
                        ankiCardCount = AnkiCardRouter.countAll(true);
                        wordsCount = TranscriptWordCatalog.count();
                        userNotesCount = UserNoteCatalog.count();
                        List<String> toDelete = new ArrayList<>();
                        List<String> toUpload = new ArrayList<>();
                        if (ankiCardCount == 0) {
                            toDelete.add(getString(R.string.anki_file));
                        } else {
                            toUpload.add(ankiCardCount + " " + getString(R.string.anki_card));
                        }
                        if (wordsCount == 0) {
                            toDelete.add(getString(R.string.words_file));
                        } else {
                            toUpload.add(wordsCount + " " + getString(R.string.transcript_word));
                        }
                        if (userNotesCount == 0) {
                            toDelete.add(getString(R.string.notes_file));
                        } else {
                            toUpload.add(userNotesCount + " " + getString(R.string.user_note));
                        }
                        String uploadMsg = null;
                        String deleteMsg = null;
                        // uploadMsg holds the whole upload summary for every file type. Items are
                        // joined with commas and the "and" string before the last
                        // one: three items give "a, b and c", two give "a and b", one gives "a".
                        if (toUpload.size() > 0) {
                            uploadMsg = "";
                            for (int i = 0; i < toUpload.size(); i++) {
                                uploadMsg += toUpload.get(i);
                                if (i < toUpload.size() - 2) {
                                    uploadMsg += getString(R.string.coma) + " ";
                                } else if (i < toUpload.size() - 1) {
                                    uploadMsg += " " + getString(R.string.and) + " ";
                                }
                            }
                            uploadMsg += " " + getString(R.string._will_be_uploaded);
                        }

                        // deleteMsg lists every file type with no local items, under the warning
                        // text; those files are deleted from the server.
                        if (toDelete.size() > 0) {
                            deleteMsg = getString(R.string.warning) + ": ";
                            // Uses the same comma and "and" joining as the upload summary. A
                            // single entry needs no separator, so it gets only the warning prefix
                            // and the deletion suffix.
                            for (int i = 0; i < toDelete.size(); i++) {
                                deleteMsg += toDelete.get(i);
                                if (i < toDelete.size() - 2) {
                                    deleteMsg += getString(R.string.coma) + " ";
                                } else if (i < toDelete.size() - 1) {
                                    deleteMsg += " " + getString(R.string.and) + " ";
                                }
                            }
                            deleteMsg += " " + getString(R.string._will_be_deleted_from_server);
                        }
                        // The newline is added only when both parts exist, so a lone part has no
                        // stray line break before it.
                        if (uploadMsg != null && deleteMsg != null) {
                            uploadMsg += "\n";
                        }
                        // The message combines the upload summary, the delete warning and the
                        // override warning. Only the confirm action starts uploadUserFiles; the
                        // null cancel listener does nothing.
                        DialogHelper.showConfirmDialog(UserDataServerActivity.this, null,
                                (uploadMsg == null ? "" : uploadMsg) + (deleteMsg == null ? "" : deleteMsg)
                                        + "\n\n" + getString(R.string.warn_server_files_will_be_overridden_2),
                                getString(R.string.continue_), getString(R.string
                                        .cancel), new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        uploadUserFiles();
                                    }
                                }, null);

                    }
                }
            }
        } else if (id == R.id.imgAboutLeitner) {
            // Both hints go into one alert, each on its own dash-prefixed line.
            String msg = " - " + getString(R.string.warn_server_files_will_be_overridden_2) + "\n";
            msg += " - " + getString(R.string.hint_backup_to_server_is_auto_5);
            DialogHelper.showAlert(UserDataServerActivity.this, getString(R.string.upload_to_server), msg);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Resizes the avatar when the configuration changes. A screen whose width equals its height
     * counts as portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!UserDataServerActivity.this.isFinishing()){
            updateAvatarSize(newConfig.screenWidthDp <= newConfig.screenHeightDp);
        }
    }

    /**
     * Portrait screens and every tablet get a 72 dp avatar, while landscape phones get 40 dp.
     * requestLayout is needed because the existing layout params are changed in place.
     */
    private void updateAvatarSize(boolean portrait) {

        ImageView img = (ImageView)findViewById(R.id.imgAvatar);
        if (portrait || AppUtils.isTabletScreen()) {
            img.getLayoutParams().width = AppUtils.dpToPx(72f);
            img.getLayoutParams().height = AppUtils.dpToPx(72f);
        } else {
            img.getLayoutParams().width = AppUtils.dpToPx(40f);
            img.getLayoutParams().height = AppUtils.dpToPx(40f);
        }

        img.requestLayout();
    }


    /**
     * If the user signed out while this screen was in the data mode, it falls back to the sign-in
     * options before super.onResume runs.
     */
    @Override
    protected void onResume() {
        if(!isSignedIn() && mode == Mode.USER_DATA){
            setMode(Mode.SINGIN_OPTIONS);
        }

        super.onResume();
        // Uses pixel metrics, while onConfigurationChanged compares dp values; in both cases only
        // the width-to-height comparison matters.
        updateAvatarSize(getResources().getDisplayMetrics().widthPixels <= getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Posts the change to the UI thread so loadUserFile can call it from its worker thread. It
     * does nothing once the activity is finishing.
     */
    @Override
    protected void setProgressVisible(final boolean visible) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.progress_center).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });

        }
    }

    /**
     * For a signed-in account, shows the data panel with the account email and avatar, and hides
     * the library, words and Anki download buttons. It then starts loadUserFile in the background
     * and, unless the intent carries justSignin, refreshes the stored account in the background
     * too.
     */
    @Override
    protected void clearPasswordFields(boolean showEnabledContent) {
        super.clearPasswordFields(showEnabledContent);
        // an e-mail sign-in (no Google account) only clears the form: the account shown here is Google's
        if (!isSignedIn()) return;
        showEnabledContent();
        findViewById(R.id.linListAndContent).setVisibility(View.VISIBLE);

        ImageView view = (ImageView)findViewById(R.id.imgAvatar);

        SonAccount googleAcc = getSignedInAccount();
        gmailView.setText(googleAcc.getEmail());

        if (googleAcc.getPhotoUrl() != null) {
            // The photo loads through GlideImages; without a URL the image is cleared, so a
            // previous account's picture does not remain.
            GlideImages.loadImage(this, googleAcc.getPhotoUrl(), view);
        } else {
            view.setImageDrawable(null);
        }

        // These views are reset here and set again by loadUserFile once the server record arrives.
        downloadMyLibButton.setVisibility(View.GONE);
        downloadWordsButton.setVisibility(View.GONE);
        downloadAnkiButton.setVisibility(View.GONE);
        ankiUploadDetails.setText("");
        wordsUploadDetails.setText("");

        new Thread(new Runnable() {

            @Override
            public void run() {
                loadUserFile();
            }
        }).start();

        // The justSignin extra skips the background account refresh; without it,
        // UserAccount.getUserAccountOrDownloadSync runs on its own thread.
        if (!getIntent().hasExtra("justSignin")) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    UserAccount.getUserAccountOrDownloadSync();
                }
            }).start();
        }
    }

    /**
     * Returns false only when the server record names an app version newer than this build, such
     * as 120 against 118. A missing record passes, and so does a missing version, after it is
     * reported through SyncClient.reportException.
     */
    private boolean checkServerAppVersion() {
        if(userFile != null){
            if(userFile.getAppVersion() == null){
                // The report is wrapped so that any Throwable from it is only printed, and the
                // version check still passes.
                try {
                    SyncClient.reportException(
                            new ImpException3("null appversion for sonUserFile for email " +
                                    getSignedInAccount().getEmail()));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else if(userFile.getAppVersion().intValue() > AppUtils.getAppVersionCode()){
                // server files were made by a newer app version
                NotificationUtils.showToast(findViewById(R.id.linToastContainer),
                        (TextView)findViewById(R.id.textToast), getString(R.string.server_app_version_is_newer)
                        , 2500);
                return false;
            }
        }
        //if we got away with checking version, we seem good on app version
        return  true;
    }
}
