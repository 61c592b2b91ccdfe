/*
 * Screen where the signed-in social user edits display name, email visibility and avatar. onCreate
 * hides the form, and loadUser fetches the user on a worker thread; on success the session is
 * saved and bindProfile fills and shows the form, then rebuilds the menu, whose save item stays
 * hidden until socialUser is set. A new avatar arrives from SocialImageChooseActivity through
 * onFileReady, and avatarChanged tracks whether the server must update the picture. saveProfile
 * validates, compresses any pending file and uploads on a worker thread, retrying through
 * handleServerResponse on failure and finishing on success.
 */
package org.zaldeno.evillage.social;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.InputStream;

import org.zaldeno.evillage.R;
import org.zaldeno.evillage.social.helper.BitmapCompressor;
import org.zaldeno.evillage.social.helper.SocialDispatcher;
import org.zaldeno.evillage.social.helper.SocialRequests;
import org.zaldeno.evillage.social.helper.SocialSession;
import org.zaldeno.evillage.social.json.SonSocialUserResponse;
import org.zaldeno.evillage.social.model.SocialPost;
import org.zaldeno.evillage.social.model.SocialUser;
import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.zaldeno.utils.FileStorage;

public class EditSocialProfileActivity extends BaseSignInActivity implements View.OnClickListener, SocialFileListener {

    private ImageView avatarView;
    /**
     * A picked image not yet uploaded. While the file exists it is shown in place of the account
     * avatar, and it is the file compressed on save.
     */
    private File avatarFile = null;
    private EditText displayNameEdit;
    private CheckBox exposeEmailCheck;
    /**
     * True once the avatar was replaced or the account photo name cleared. It tells the server to
     * apply the avatar even when no file is sent.
     */
    private boolean avatarChanged = false;
    /**
     * Null until loadUser succeeds; onCreateOptionsMenu and onOptionsItemSelected treat null as
     * not yet loaded.
     */
    private SocialUser socialUser;

    @Override
    protected boolean requiresSignIn() {
        return true;
    }

    @Override
    protected void onSignedIn() {
    }

    @Override
    protected void onSignedOut() {
        // Losing the session closes the editor.
        finish();
    }

    protected void saveProfile () {

        handleServerResponse(null, false, null);

        String displayName =  displayNameEdit.getText().toString();
        // The name is checked on the UI thread before any other work, so a rejected name shows an
        // alert and nothing is compressed or sent.
        if (!SocialSession.isValidDisplayName(this, displayName)) {
            DialogHelper.showAlert(this, null, getString(R.string.social_diaply_name_is_not_allowed));
            return;
        }


        File resizedFile = null;
        // Only a pending local pick is compressed. With none, resizedFile stays null and the
        // upload carries no file; for example, after deleting the account photo it sends null with
        // avatarChanged true.
        if (avatarFile != null && avatarFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());

            BitmapCompressor compressor = new BitmapCompressor();
            compressor.setTargetSize(SocialConstants.smallCacheSize);
            compressor.setTargetWidth(480);
            compressor.setBitmap(myBitmap);
            resizedFile = compressor.build();
            // A failed compression stops the save with a snackbar before the progress dialog is
            // shown, so no dialog is left open.
            if (resizedFile == null) {
                Snackbar.make(findViewById(R.id.main_content), "Error resizing image. Retry.", Snackbar.LENGTH_SHORT).show();
                return;
            }
            AppLogger.logInfo("resizedBitmap size is " + AppUtils.formatFileSize(resizedFile.length(), true));
        }

        DialogHelper.showProgressDialog(this, null, getString(R.string.sending), false, false, null, null);

        // Copied to an effectively final local so the worker thread's anonymous class can capture
        // it.
        final File finalResizedFile = resizedFile;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs on the worker thread and reads the name field and checkbox again at send
                // time.
                final SonSocialUserResponse resp = SocialRequests.updateSocialUserProfile(finalResizedFile, displayNameEdit.getText().toString(), exposeEmailCheck.isChecked(), avatarChanged, null);

                if (resp == null || !resp.isSuccess()) {
                    // The retry action reruns saveProfile from the top, so validation and
                    // compression are repeated.
                    handleServerResponse(resp, true, new Runnable() {
                        @Override
                        public void run() {
                            saveProfile();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The session and dispatcher are updated on the UI thread before
                            // finish, so listeners see the new profile as this screen closes.
                            SocialSession.saveSession(resp.getSocialUser(), resp.getJwt());
                            SocialDispatcher.getInstance().notifyProfileChanged();
                            finish();
                        }
                    });
                }
                // Reached after either branch, so the progress dialog is dismissed whether the
                // save failed or succeeded.
                DialogHelper.dismissCurrentDialogDelayed(EditSocialProfileActivity.this);
            }
        }).start();

    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The avatar image and the change button both open the same options list.
        if (id == R.id.btnChangeAvatar || id == R.id.btnSocialUserAvatarToEdit) {
            showAvatarOptions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_social_profile_activity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);


        View btnChange = findViewById(R.id.btnChangeAvatar);
        displayNameEdit = findViewById(R.id.editDisplayName);
        avatarView = findViewById(R.id.btnSocialUserAvatarToEdit);
        avatarView.setOnClickListener(this);
        btnChange.setOnClickListener(this);
        exposeEmailCheck = findViewById(R.id.checkDisplayEmailOnSocialProfile);
        // The form stays hidden until bindProfile shows it, so nothing can be edited before the
        // user has loaded.
        findViewById(R.id.scrollview).setVisibility(View.GONE);
        loadUser();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_social_profile, menu);

        // Save stays hidden until the profile is loaded. bindProfile calls invalidateOptionsMenu
        // to rebuild the menu once socialUser is set.
        if (socialUser == null){
            menu.findItem(R.id.menuItemSave).setVisible(false);
        }
        else {
            menu.findItem(R.id.menuItemSave).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item is consumed without action while the profile is not loaded.
        if (socialUser == null) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.menuItemSave) {
            saveProfile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();


        AppUtils.prepareActivity(this);
    }
    private void bindProfile() {

        socialUser = SocialSession.getCurrentUser();
        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
        // Starts from the cached cropped avatar; refreshAvatar then replaces it with the pending
        // file or the account avatar.
        avatarView.setImageBitmap(BitmapFactory.decodeFile(FileStorage.getCroppedAvatarPath()));
        displayNameEdit.setText(SocialSession.getDisplayName(this, null));
        // The cursor goes to the end of the loaded name, so typing appends to it.
        AppUtils.moveCursorToEnd(displayNameEdit);
        exposeEmailCheck.setChecked(socialUser.getExposeEmail());
        refreshAvatar();
        invalidateOptionsMenu();
    }

    private void loadUser() {

        handleServerResponse(null, false, null);
        setProgressVisible(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SonSocialUserResponse resp = SocialRequests.getUser(null);

                // The network call can outlast the screen, so a finishing activity is left
                // untouched.
                if (isFinishing()) {
                    return;
                }

                setProgressVisible(false);
                if (resp == null || !resp.isSuccess()) {
                    // The retry action reruns loadUser from the start.
                    handleServerResponse(resp, true, new Runnable() {
                        @Override
                        public void run() {
                            loadUser();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SocialSession.saveSession(resp.getSocialUser(), resp.getJwt());
                            bindProfile();
                        }
                    });
                }
            }
        }).start();
    }
    private void refreshAvatar() {


        ImageView avatarNew = findViewById(R.id.btnSocialUserAvatarToEdit);
        // A pending local file takes priority over the account avatar. A deleted or missing file
        // falls back to SocialSession.loadAvatar.
        if (avatarFile == null || !avatarFile.exists()) {
            SocialSession.loadAvatar(this, socialUser, avatarNew);
        }
        else {
            avatarNew.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()));
        }
    }

    private boolean hasAvatarImage() {
        // True when the session user has a photo name or a pending file exists; only then does the
        // option list offer delete as its third entry.
        return SocialSession.getCurrentUser().getPhotoName() != null || (avatarFile != null && avatarFile.exists());
    }
    private void showAvatarOptions() {

        String[] items = hasAvatarImage() ? new String[]{getString(R.string.choose_from_gallery), getString(R.string.capture_from_camera), getString(R.string.delete)} : new String[]{
            getString(R.string.choose_from_gallery), getString(R.string.capture_from_camera)
        };

        DialogHelper.showListDialog(this, items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Positions follow the items array: 0 is gallery, 1 is camera and 2 is delete,
                // which is listed only when hasAvatarImage returned true.
                switch (position) {
                    case 0:
                        // This activity is passed as the SocialFileListener, so the chosen image
                        // comes back through onFileReady.
                        SocialImageChooseActivity.startForGallery(EditSocialProfileActivity.this, EditSocialProfileActivity.this, SocialImageChooseActivity.SizeMode.USER_AVATAR);
                        break;
                    case 1:
                        SocialImageChooseActivity.startForCamera(EditSocialProfileActivity.this, EditSocialProfileActivity.this, SocialImageChooseActivity.SizeMode.USER_AVATAR);
                        break;
                    case 2:
                        DialogHelper.showConfirmDialog(EditSocialProfileActivity.this, null, getString(R.string.confirm_delete_custom_avatar),
                                getString(R.string.delete), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(final DialogInterface dialog) {
                                        // Delete removes a pending local file first. Only when
                                        // there is none does it clear the account's photo name.
                                        // avatarChanged is set only while the account's photo name
                                        // is cleared, so discarding a pick keeps the account avatar.
                                        if (avatarFile != null) {
                                            avatarFile.delete();
                                            avatarFile = null;
                                        }
                                        else if (socialUser.getPhotoName() != null) {
                                            socialUser.setPhotoName(null);
                                        }
                                        avatarChanged = socialUser.getPhotoName() == null;
                                        refreshAvatar();
                                    }
                                }, null);
                        break;
                }
            }
        }, null, true, false);
    }


    @Override
    public void onFileReady(final File file) {
        // Replaces any earlier pick and marks the avatar as changed; the file is uploaded only
        // when saveProfile runs.
        avatarFile = file;
        avatarChanged = true;
        refreshAvatar();
    }

    @Override
    public void onStreamReady(final InputStream is) {
    }

    @Override
    public void onPostUpdated(SocialPost post) {
    }

    @Override
    public void onUserUpdated(SocialUser user) {
    }

    @Override
    public void onProfileChanged() {
    }
}
