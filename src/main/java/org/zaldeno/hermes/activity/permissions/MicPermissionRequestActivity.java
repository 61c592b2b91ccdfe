/*
 * Shows a screen asking for the microphone (RECORD_AUDIO) permission and finishes once it is
 * granted. Callers start it through launch with request code 160 and recognise its return with
 * isLaunchRequest. Inside, onClick requests under code 25, and onRequestPermissionsResult either
 * chains to the next missing permission and finishes, or handles a denial with an alert or a
 * dialog that offers the app settings. onCreate and onResume both finish at once when nothing is
 * missing.
 */
package org.zaldeno.hermes.activity.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class MicPermissionRequestActivity extends AppCompatActivity 
implements View.OnClickListener {
	/**
	 * Pairs with launch: a caller's onActivityResult passes its request code here to tell whether
	 * the result came from this screen.
	 */
	public static boolean isLaunchRequest(int requestCode) {
		return requestCode == 160;
	}
	
	/**
	 * Takes an Activity rather than a Context because startActivityForResult needs one; 160 is the
	 * code that isLaunchRequest checks.
	 */
	public static void launch(Activity context) {
		context.startActivityForResult(new Intent(context, 
				MicPermissionRequestActivity.class),
				160);
	}
	
	public static boolean hasMissingPermissions(Context context) {
		return getMissingPermissions(context).size() > 0;
	}
	
	/**
	 * Keeps each required permission whose check is not PERMISSION_GRANTED, in order; with
	 * RECORD_AUDIO alone the list has size 0 or 1.
	 */
	public static List<String> getMissingPermissions(Context context) {
		List<String> permissionToRequest = new ArrayList<>();
		for(String permission : getRequiredPermissions())
			if(ContextCompat.
					checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED)
				permissionToRequest.add(permission);
		
		return permissionToRequest;
	}
	
	private TextView descriptionView;
	
	private void close() {
		finish();
	}
	
	/**
	 * Both branches send the same one-permission request under code 25, which
	 * onRequestPermissionsResult expects; the rationale check only adds a log line.
	 */
	private void requestPermission(String permission) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				permission)) {
			AppLogger.logInfo("explaining");
			ActivityCompat.requestPermissions(this, new String[] {permission}, 25);
		} else {
			ActivityCompat.requestPermissions(this, new String[] {permission}, 25);
		}
	}

	private static String[] getRequiredPermissions() {
		return
					new String[] {Manifest.permission.RECORD_AUDIO
				};
	}

	@Override
	public void onClick(View v) {
		// Only the first required permission is requested here; any further missing ones are
		// requested from onRequestPermissionsResult.
		if (v.getId() == R.id.btnRequestPermissions) {
			String[] permissionToRequest = getRequiredPermissions();
			if(permissionToRequest.length == 0)
				close();
			else 
				requestPermission(permissionToRequest[0]);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing before setContentView means no layout is ever inflated when the microphone
		// permission is already granted.
		if(getMissingPermissions(this).size() == 0)  {
			close();
			finish();
		} else {
			setContentView(R.layout.permission_request_activity);
			
			descriptionView = findViewById(R.id.textPermissionDescription);
			descriptionView.setText(getString(R.string.request_permission_oevrall_mic)
					+ "\n\n" 
					+ getString(R.string.request_permission_please_grant_mic)
					);
			
			findViewById(R.id.btnRequestPermissions).setOnClickListener(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Only code 25 is handled; results from other requests are ignored.
		if(requestCode == 25) {
			if(grantResults != null 
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLogger.logInfo("onRequestPermissionsResult granetd");
				// Checks the permissions again rather than relying on grantResults, so any
				// permission still missing is requested next.
				List<String> missingPermissions = getMissingPermissions(this);
				if(missingPermissions.size() == 0) {
					// permission granted
					close();
					finish();
				}
				else
					requestPermission(missingPermissions.get(0));
			} else {
				AppLogger.logInfo("onRequestPermissionsResult denied");
				// permission denied
				if (permissions.length == 0
						|| !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					// direct user to settings
					DialogHelper.showConfirmDialog(this, null, 
							getString(R.string.request_permission_on_denied_goto_settings_mic) , 
							getString(R.string.settings), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									AppUtils.openAppSettings(MicPermissionRequestActivity.this);
								}
							}, null);
				} else {
					// simple deny
					DialogHelper.showAlert(this,
							null,
							getString(R.string.request_permission_on_result_got_mic)
					);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs when the user comes back from the app settings, so a permission granted there
		// ends the screen without a further click.
		if(getMissingPermissions(this).size() == 0) {
			close();
			finish();
		} else { 
			AppUtils.createNotificationChannels(this);
			AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
		}
	}

}
