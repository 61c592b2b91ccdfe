/*
 * Asks the user for the notification-posting permission and closes itself once nothing is missing.
 * getRequiredPermissions lists POST_NOTIFICATIONS only on API 33 and later and nothing before
 * that. On older devices getMissingPermissions is therefore empty, and onCreate finishes at once.
 * Otherwise the activity shows an explanation and a button that requests the first required
 * permission. onRequestPermissionsResult then asks for the next missing permission, finishes when
 * all are granted, or on denial shows an alert or offers the app settings screen. onResume
 * re-checks, so returning from settings with the permission granted closes the activity. Callers
 * start it through launch, which uses startActivityForResult with request code 1600.
 */
package org.zaldeno.hermes.activity.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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

public class NotifPostingPermissionRequestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * onRequestPermissionsResult matches this code, so results from other requests are ignored.
     */
    private final int permissionRequestCode = 25;
    private TextView descriptionView;

    private static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{"android.permission.POST_NOTIFICATIONS"};

        }
        // Empty below API 33, where posting notifications is not a runtime permission.
        return new String[]{};
    }


    private void closeActivity() {
        finish();
    }


    /**
     * True when at least one required permission is not granted. It is always false below API 33,
     * because the required list is empty there.
     */
    public static boolean hasMissingPermissions(Context context) {
        return getMissingPermissions(context).size() > 0;
    }

    /**
     * Checks each required permission in order and returns the ungranted ones in that same order;
     * an empty list means there is nothing to ask.
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                permissions.add(permission);

            }

        }
        return permissions;
    }

    /**
     * Requests one permission at a time under permissionRequestCode. Both branches make the same
     * request; the rationale branch only logs first.
     */
    private void requestPermission(String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Rationale case: log it and request again
            AppLogger.logInfo("explaining");
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
        }
    }


    /**
     * Static entry point for other activities; 1600 is the request code the caller sees in
     * onActivityResult.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, NotifPostingPermissionRequestActivity.class);
        activity.startActivityForResult(intent, 1600);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRequestPermissions) {
            String[] required = getRequiredPermissions();
            // With no required permissions (below API 33) there is nothing to request, so the
            // button just closes the activity.
            if (required.length == 0) {
                closeActivity();
            } else requestPermission(required[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Returns before setContentView when everything is already granted, so the layout is never
        // shown.
        if (getMissingPermissions(this).size() == 0) {
            closeActivity();
            finish();
            return;
        }


        setContentView(R.layout.permission_request_activity);
        descriptionView = findViewById(R.id.textPermissionDescription);
        descriptionView.setText(getString(R.string.request_permission_oevrall_notif) + "\n\n" + getString(R.string.request_permission_please_grant_notif));
        findViewById(R.id.btnRequestPermissions).setOnClickListener(this);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == permissionRequestCode) {
            // Only the first result is examined, which matches the single permission that
            // requestPermission sends.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.logInfo("onRequestPermissionsResult granetd");
                // Re-reads the grant state instead of relying on the result array, then requests
                // the next missing permission, if any.
                List<String> missingPermissions = getMissingPermissions(this);
                if (missingPermissions.size() == 0) {
                    closeActivity();
                    finish();
                    return;
                }
                requestPermission(missingPermissions.get(0));

            } else {

                AppLogger.logInfo("onRequestPermissionsResult denied");
                // After a denial, a true rationale flag means the system prompt can still appear,
                // so a plain explanation is shown. A false flag typically means it will not appear
                // again, so the user is pointed to settings instead.
                if (permissions != null && permissions.length != 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    DialogHelper.showAlert(this, null, getString(R.string.request_permission_on_result_got_notif));
                } else {
                    // The dismiss listener opens this app's settings screen and the cancel
                    // listener finishes the activity; onResume re-checks when the user comes back.
                    DialogHelper.showConfirmDialog(this, null, getString(R.string.request_permission_on_denied_goto_settings_notif), getString(R.string.settings), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            AppUtils.openAppSettings(NotifPostingPermissionRequestActivity.this);

                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                }

            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from the settings screen: if the permission was granted there, the
        // activity closes here.
        if (getMissingPermissions(this).size() == 0) {
            closeActivity();
            finish();
            return;
        }
        // Reached only while a permission is still missing; the notification channels are created
        // again on each such resume.
        AppUtils.createNotificationChannels(this);
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());
    }


}
