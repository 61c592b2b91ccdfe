package org.zaldeno.evillage.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.zaldeno.evillage.R;
import org.zaldeno.hermes.activity.permissions.CameraPermissionRequestActivity;
import org.zaldeno.utils.FileStorage;

/**
 * Opens the gallery or camera according to the "from" extra.
 */
public class SocialImageChooseActivity extends SocialEventActivity {

	public enum SizeMode {
		USER_AVATAR, FREE_POST
	}
	SizeMode sizeMode = SizeMode.FREE_POST;
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh temp file is created on the first create so the camera has an output target.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null)
			photoFile = new File(savedInstanceState.getString("photoFile"));
		else
			photoFile = FileStorage.createTempFile();

		setContentView(R.layout.social_image_choose_activity);

		sourceType = getIntent().getIntExtra("from", -1);
		if(getIntent().hasExtra("sizeMode"))
			sizeMode = SizeMode.valueOf(getIntent().getStringExtra("sizeMode"));

		if(savedInstanceState != null)
			return;
		// 120: gallery, 122: camera
		if(sourceType == 120)
			pickFromGallery();
		else if(sourceType == 122)
			launchCamera();
		else {
			// Listeners are cleared so none stay registered for a result that never comes.
			Toast.makeText(this, "No source send to image chooser", Toast.LENGTH_SHORT).show();
			SocialEventActivity.clearListeners();
			finish();
		}
	}

	private void deletePhotoFile() {
		photoFile.delete();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoFile", photoFile.getAbsolutePath());
	}
	private int sourceType;

	private void launchCamera() {
		// Missing camera permission is requested first, under request code 144.
		if(CameraPermissionRequestActivity.hasMissingPermissions(this)) {
			startActivityForResult(new Intent(this, CameraPermissionRequestActivity.class), 144);
			return;
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// The camera writes into photoFile through FileProvider. The authority must match
				// the provider declared as packageName + ".fileprovider".
				Uri photoURI = FileProvider.getUriForFile(this,
						getPackageName() + ".fileprovider",
						photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, 122);
			} else {
				deletePhotoFile();
				finish();
			}
	}

	public void pickFromGallery() {
		Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoIntent, 120);
	}

	public static void startForGallery(Context startingContext, SocialFileListener listener, SizeMode sizeMode) {
		if(listener != null) {
			SocialEventActivity.addListener(listener);
		}
		Intent i = new Intent(startingContext, SocialImageChooseActivity.class);
		i.putExtra("from", 120);
		// sizeMode travels by name and is read back with valueOf.
		i.putExtra("sizeMode", sizeMode.name());
		startingContext.startActivity(i);
	}

	public static void startForCamera(Context startingContext, SocialFileListener listener, SizeMode sizeMode) {
		if(listener != null) {
			SocialEventActivity.addListener(listener);
		}
		Intent i = new Intent(startingContext, SocialImageChooseActivity.class);
		i.putExtra("from", 122);
		i.putExtra("sizeMode", sizeMode.name());
		startingContext.startActivity(i);
	}

	/**
	 * 144: the camera permission screen closed, so the camera opens if the permission is now
	 * granted. 120 and 122: the picked image is copied into photoFile (the camera has already
	 * written it there) and handed to the listeners. Anything else closes without a file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 144 && !CameraPermissionRequestActivity.hasMissingPermissions(this)) {
			launchCamera();
			return;
		}
		if (resultCode == RESULT_OK && (requestCode == 120 || requestCode == 122)) {
			try {
				if (requestCode == 120) {
					try (InputStream in = getContentResolver().openInputStream(data.getData());
						 OutputStream out = new FileOutputStream(photoFile)) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1)
							out.write(buffer, 0, read);
					}
				}
				notifyFileListeners(photoFile);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
			}
		} else {
			deletePhotoFile();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Backing out deletes the temp photo and drops the listeners so none fire later.
		super.onBackPressed();
		deletePhotoFile();
		SocialEventActivity.clearListeners();
	}
}
