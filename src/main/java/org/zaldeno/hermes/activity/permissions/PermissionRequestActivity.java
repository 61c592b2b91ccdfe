/*
 * Shows the general permission screen, with a highlighted explanation and a privacy policy button,
 * then moves to DashboardActivityClassic. The required permissions depend on whether
 * MigrateAllFilesToInternalStorageActivity reports the migration as done. onCreate and onResume go
 * straight to the dashboard when nothing is missing. Otherwise onClick requests under code 25, and
 * onRequestPermissionsResult chains to the next missing permission or handles a denial with an
 * alert or an offer of the app settings.
 */
package org.zaldeno.hermes.activity.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.DashboardActivityClassic;
import org.zaldeno.evillage.MigrateAllFilesToInternalStorageActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;

public class PermissionRequestActivity extends Activity 
implements View.OnClickListener {
	
	/**
	 * True when getMissingPermissions finds anything not granted; other screens can check this
	 * before calling launch.
	 */
	public static boolean hasMissingPermissions(Context context) {
		return getMissingPermissions(context).size() > 0;
	}
	
	/**
	 * Keeps each required permission whose check is not PERMISSION_GRANTED, in the order
	 * getRequiredPermissions gives them.
	 */
	private static List<String> getMissingPermissions(Context context) {
		List<String> permissionToRequest = new ArrayList<>();
		for(String permission : getRequiredPermissions(context))
			if(ContextCompat.
					checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED)
				permissionToRequest.add(permission);
		
		return permissionToRequest;
	}
	
	/**
	 * Uses plain startActivity, so no result comes back; leaving this screen through close opens
	 * the dashboard instead.
	 */
	public static void launch(Context context) {
		context.startActivity(new Intent(context, 
				PermissionRequestActivity.class));
	}
	
	protected TextView descriptionView;
	
	/**
	 * Every successful exit goes through here, so finishing this screen always leads on to
	 * DashboardActivityClassic rather than back to the caller.
	 */
	private void close() {
		finish();
		Intent i = new Intent(this,
				DashboardActivityClassic.class);
		startActivity(i);
	}
	
	/**
	 * Both branches make the same single-permission request under code 25, the code
	 * onRequestPermissionsResult checks; the rationale check only logs.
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

	/**
	 * Chooses the required array by whether file migration to internal storage is done; the result
	 * drives onClick and, through getMissingPermissions, every lifecycle check.
	 */
	private static String[] getRequiredPermissions(Context context) {
		return 
		!MigrateAllFilesToInternalStorageActivity.isMigrationDone(context) ? 
				new String[] {
				} : 
					new String[] {
				};
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnRequestPermissions) {
			String[] permissionToRequest = getRequiredPermissions(this);
			// An empty required array counts as nothing to request, so the click goes straight to
			// the dashboard.
			if(permissionToRequest.length == 0)
				close();
			else 
				requestPermission(permissionToRequest[0]);
		} else if (id == R.id.btnPrivacy) {
			DialogHelper.showPrivacyPolicy(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getMissingPermissions(this).size() == 0)  {
			close();
			finish();
		} else {
			setContentView(R.layout.permission_request_activity);
			
			descriptionView = findViewById(R.id.textPermissionDescription);
			String part1 = getString(R.string.request_permission_overall_1);
			String part2 = getString(R.string.request_permission_overall_2);
			// The text is part1, a space, part2, a space and part3, then two blank-line breaks
			// before each later paragraph; the span offsets below depend on this order.
			SpannableStringBuilder sb = new SpannableStringBuilder(part1 + " " + part2 + " " + getString(R.string.request_permission_overall_3)
					+ "\n\n" 
					+ getString(R.string.request_permission_please_grant)
					+ "\n\n"
					+ getString(R.string.file_permission_will_be_removed)
					);
			
			// part1.length() is the offset of the space before part2, and part2.length() + 1
			// counts that space plus part2; with part1 "Hello" and part2 "world", the values are 5
			// and 6, covering " world".
			AppUtils.applyColorSpan(sb, getResources().getColor(R.color.colored), part1.length(), part2.length() + 1, true);
			// Uses the same offset and count as the color span, so bold and color cover the same
			// text.
			AppUtils.applyBoldSpan(sb, part1.length(), part2.length() + 1);
			
			// SPANNABLE keeps the color and bold spans applied to the builder.
			descriptionView.setText(sb, TextView.BufferType.SPANNABLE);
			findViewById(R.id.btnRequestPermissions).setOnClickListener(this);
			// The privacy button is made visible here, so the shared layout can be reused by the
			// other permission screens.
			findViewById(R.id.btnPrivacy).setVisibility(View.VISIBLE);
			findViewById(R.id.btnPrivacy).setOnClickListener(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		if(requestCode == 25) {
			if(grantResults != null 
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLogger.logInfo("onRequestPermissionsResult granetd");
				// Checks the permissions again rather than relying on grantResults, so each
				// remaining missing permission is requested before the dashboard opens.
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
				if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
					// user declined by checking "never again"
					// direct user to settings
					DialogHelper.showConfirmDialog(this, null, 
							getString(R.string.request_permission_on_denied_goto_settings) , 
							getString(R.string.settings), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									AppUtils.openAppSettings(PermissionRequestActivity.this);
								}
							}, null);
				} else {
					// simple deny
					DialogHelper.showAlert(this,
							null,
							getString(R.string.request_permission_on_result_got)
					);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checking again on resume sends the user to the dashboard once permissions granted in the
		// app settings are visible.
		if(getMissingPermissions(this).size() == 0)  {
			close();
			finish();
		} else { 
			AppUtils.createNotificationChannels(this);
			AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
		}
	}

}
