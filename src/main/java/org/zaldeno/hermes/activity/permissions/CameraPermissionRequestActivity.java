/*
 * Shows a screen asking for the camera permission and finishes once it is granted. onCreate
 * finishes at once if nothing is missing; otherwise it shows the explanation and wires the request
 * button. onClick starts a request under code 25, and onRequestPermissionsResult handles that
 * code: on a grant it asks for the next missing permission or finishes, and on a denial it shows
 * an alert or offers the app settings. onResume checks again, so returning from settings with the
 * permission granted also finishes the screen.
 */
package org.zaldeno.hermes.activity.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class CameraPermissionRequestActivity extends Activity 
implements View.OnClickListener {
	
	/**
	 * True when at least one entry of getRequiredPermissions is not granted, so other screens can
	 * decide whether to start this one.
	 */
	public static boolean hasMissingPermissions(Context context) {
		return getMissingPermissions(context).size() > 0;
	}
	
	/**
	 * Keeps each required permission whose check is not PERMISSION_GRANTED, in order; with the
	 * single CAMERA entry the list has size 0 or 1.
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
	
	/**
	 * Only finishes; no result is set for a caller.
	 */
	private void close() {
		finish();
	}
	
	/**
	 * Both branches send the same one-permission request under code 25, which
	 * onRequestPermissionsResult matches; the rationale check only adds a log line.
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
					new String[] {Manifest.permission.CAMERA
				};
	}

	@Override
	public void onClick(View v) {
		// Asks only for the first required permission; onRequestPermissionsResult asks for any
		// others one at a time.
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
		// Finishing before setContentView means no layout is shown when the camera permission is
		// already granted.
		if(getMissingPermissions(this).size() == 0)  {
			close();
		} else {
			setContentView(R.layout.permission_request_activity);
			
			descriptionView = findViewById(R.id.textPermissionDescription);
			descriptionView.setText(getString(R.string.request_permission_oevrall_cam)
					+ "\n\n" 
					+ getString(R.string.request_permission_please_grant_cam)
					);
			
			findViewById(R.id.btnRequestPermissions).setOnClickListener(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Results for any other request code are ignored.
		if(requestCode == 25) {
			if(grantResults != null 
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLogger.logInfo("onRequestPermissionsResult granetd");
				// Checks the permissions again instead of relying on grantResults, so each
				// remaining missing one is requested in turn until the list is empty.
				List<String> missingPermissions = getMissingPermissions(this);
				if(missingPermissions.size() == 0)
					// permission granted
					close();
				else
					requestPermission(missingPermissions.get(0));
			} else {
				AppLogger.logInfo("onRequestPermissionsResult denied");
				// permission denied
				if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					// user declined by checking "never again"
					// direct user to settings
					DialogHelper.showConfirmDialog(this, null, 
							getString(R.string.request_permission_on_denied_goto_settings_cam) , 
							getString(R.string.settings), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									AppUtils.openAppSettings(CameraPermissionRequestActivity.this);
								}
							}, null);
				} else {
					// simple deny
					DialogHelper.showAlert(this,
							null,
							getString(R.string.request_permission_on_result_got_cam)
					);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after the settings screen opened by the denial dialog,
		// so a permission granted there closes this screen.
		if(getMissingPermissions(this).size() == 0) {
			close();
		} else { 
			AppUtils.createNotificationChannels(this);
			AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
		}
	}
	
}
