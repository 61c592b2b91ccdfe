/*
 * Shows a statistics fragment once the reading history has most-read entries. If the cached
 * history already has them, the fragment is shown at once; otherwise a background thread fetches
 * the history and then posts the fragment swap to the UI thread. It also wires the sign-in
 * buttons, asks for an account refresh, runs a delayed user-level refresh on every resume after
 * the first, and reloads the stats fragment when a result with request code 155 arrives.
 */
package com.valderel.androidchartsexample;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.zaldeno.account.SignInActivity;
import org.zaldeno.ebookpal.activity.AppBaseActivity;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.facade.FacadeManager;
import org.zaldeno.hermes.json.model.SonHistoryWrapper;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.utils.AppUtils;

public class NewStatActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Stays false until the first onResume, so the initial resume skips the level refresh and only
     * later resumes trigger it.
     */
    private boolean resumedOnce = false;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        setContentView(layoutId);

        handler = new Handler();

        // This value only decides whether the fragment can be shown right away; the fragment is
        // created without it.
        final SonHistoryWrapper history = SyncClient.getHistory(true);

        findViewById(R.id.textTitle).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.stat_and_reports);
        findViewById(R.id.btnSignInUsingGoogle).setOnClickListener(this);
        findViewById(R.id.btnCloseSignInPanel).setOnClickListener(this);


        // A null history, a null list or an empty list all take the background-load branch.
        if (history != null && history.getMostReads() != null && history.getMostReads().size() > 0) {
            showStatsFragment();
        } else {
            // No cached history yet: load it in the background, then show the stats
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(true);
                    SyncClient.getHistory(false);
                    // If the activity closed during the fetch, the thread returns without hiding
                    // progress or posting the fragment.
                    if (isFinishing()) {
                        return;
                    }
                    setProgressVisible(false);
                    // The fragment transaction has to run on the main thread, so it is posted here
                    // rather than run on the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showStatsFragment();
                        }
                    });
                }
            });
            thread.start();
        }

        SyncClient.maybeRefreshAccount();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.prepareActivity(this);
        if (resumedOnce) {
            refreshUserLevel();
        } else {
            resumedOnce = true;
        }
    }

    /**
     * Subclasses may override this, since onCreate inflates whatever layout it returns.
     */
    protected int getLayoutId() {
        return R.layout.new_stat_activity;
    }


    private void showStatsFragment() {
        if (isFinishing()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        NewStatFragment statFrag = new NewStatFragment();
        ft.replace(R.id.container, statFrag);
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, which plain commit would reject with an exception.
        ft.commitAllowingStateLoss();
    }

    private void refreshUserLevel() {
        // Runs on the main-thread handler after 350 ms and checks isFinishing again, since the
        // activity may have closed during the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    FacadeManager.getInstance().notifyFlagChanged(FacadeManager.Flag.REFRESH_USER_MAIN_LEVEL);
                }

            }
        }, 350L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 155 reloads every attached NewStatFragment; other results only reach
        // the base class.
        if (requestCode == 155) {
            for (Fragment fg : getSupportFragmentManager().getFragments()) {
                if (fg instanceof NewStatFragment) {
                    ((NewStatFragment) fg).reload();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // imgAvatar and textGmail open the user data screen with the first flag false; only the
        // sign-in button passes true.
        switch (v.getId()) {
            case R.id.imgAvatar:
            case R.id.textGmail:
                SignInActivity.startUserDataActivityWithTransition(this, false, false, null, null);
                break;
            case R.id.btnSignInUsingGoogle:
                SignInActivity.startUserDataActivityWithTransition(this, true, false, null, null);
                break;
            case R.id.btnCloseSignInPanel:
                ((View) v.getParent()).setVisibility(View.GONE);
                break;
        }
    }
}
