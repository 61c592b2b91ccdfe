/*
 * Lets the user start, follow and cancel the bulk download of the audio pack run by
 * OxfordDownloadService. The screen binds to the service between onStart and onStop, adds a
 * listener through the binder and mirrors the service's state in its buttons. The listener's
 * callbacks may arrive off the UI thread, so each one moves its view work there with
 * runOnUiThread. Start requires at least one accent and passes both choices to the service. Cancel
 * goes through the binder, so it only works while the screen is bound.
 */
package org.zaldeno.evillage.oxford;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.evillage.R;

/**
 * Starts and follows the bulk download of the Oxford audio pack: the user picks the US and/or UK
 * accent, OxfordDownloadService does the work, and this screen, bound to the service, shows its
 * progress and can cancel it. Opened from the pronunciation settings (premium only) and from the
 * service's notification.
 */
public class OxfordDownloadAudioMonitoringActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Set only while bound: null before onServiceConnected, after onStop and after the service
     * disconnects, so every use checks it first.
     */
    private OxfordDownloadService.DownloadBinder binder;
    private CheckBox checkUs;
    private CheckBox checkUk;
    private View btnStart;
    private View btnCancel;
    private ProgressBar progressBar;
    private TextView textStatus;

    /**
     * Every callback posts its view changes to the UI thread, since the service may call it from
     * its worker thread.
     */
    private final OxfordDownloadListener downloadListener = new OxfordDownloadListener() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDownloading(true);
                }
            });
        }

        @Override
        public void onProgress(final int percent, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(percent);
                    textStatus.setText(message);
                }
            });
        }

        @Override
        public void onFinished(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDownloading(false);
                    textStatus.setText(message);
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (OxfordDownloadService.DownloadBinder) service;
            binder.addListener(downloadListener);
            // On connect, the buttons take the service's actual state, so a screen reopened during
            // a download shows Cancel and the progress bar rather than Start.
            showDownloading(binder.isDownloading());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oxford_download_audio_monitoring_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.download_oxford_audios_pack));
        checkUs = (CheckBox) findViewById(R.id.checkUs);
        checkUk = (CheckBox) findViewById(R.id.checkUk);
        btnStart = findViewById(R.id.btnStartDownload);
        btnCancel = findViewById(R.id.btnCancelDownload);
        progressBar = (ProgressBar) findViewById(R.id.progressDownload);
        textStatus = (TextView) findViewById(R.id.textDownloadStatus);
        btnStart.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Begins in the idle layout until the service connects and reports whether it is
        // downloading.
        showDownloading(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running, so the binder arrives even
        // before any download has been started.
        bindService(new Intent(this, OxfordDownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The listener is removed before unbinding so the service stops calling into a stopped
        // screen; clearing binder makes a late Cancel tap do nothing.
        if (binder != null) {
            binder.removeListener(downloadListener);
            binder = null;
        }
        unbindService(connection);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnStartDownload) {
            if (!checkUs.isChecked() && !checkUk.isChecked()) {
                Toast.makeText(this, R.string.choose_one_accent_at_least, Toast.LENGTH_SHORT).show();
                return;
            }
            // The layout switches at once, without waiting for the service's onStart callback.
            showDownloading(true);
            textStatus.setText(R.string.checking_words_to_download);
            OxfordDownloadService.startDownload(this, checkUs.isChecked(), checkUk.isChecked());
        } else if (v.getId() == R.id.btnCancelDownload) {
            if (binder != null) {
                binder.cancel();
            }
        }
    }

    /**
     * Switches between the idle layout (accents editable, Start shown) and the downloading one
     * (accents locked, Cancel and progress shown). The progress bar goes INVISIBLE rather than
     * GONE, so its space in the layout is kept.
     */
    private void showDownloading(boolean downloading) {
        checkUs.setEnabled(!downloading);
        checkUk.setEnabled(!downloading);
        btnStart.setVisibility(downloading ? View.GONE : View.VISIBLE);
        btnCancel.setVisibility(downloading ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
    }
}
