/*
 * Shows an online dictionary's page for one word inside a WebView. onCreate reads the word and an
 * OnlineDicMeta from the launching Intent's extras. setupWebView then builds the URL from the
 * meta's template and loads it. A centered progress view appears when a page starts. It is hidden
 * when the page finishes, or by a HideProgressRunnable two seconds after the start, whichever
 * comes first. The loadToken field is renewed on every setupWebView call, so a delayed runnable
 * can tell whether it still belongs to the current setup. A hint card stays visible until the user
 * dismisses it, which stores a preference that keeps it hidden later.
 */
package org.zaldeno.ebookpal.activity.onlinesearch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public class OnlineDicsSearchActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts empty, but onCreate overwrites it with the "word" extra before setupWebView reads it.
     */
    private String word = "";
    OnlineDicMeta dicMeta;
    /**
     * Bound to the Looper of the thread that constructs the activity; it runs the delayed
     * HideProgressRunnable posts.
     */
    Handler handler = new Handler();

    private void setupWebView() {
        try {
            // A fresh token per setup: a runnable posted under an older token finds a mismatch
            // when it runs and leaves the progress view alone.
            loadToken = AppUtils.nextRandomInt();
            WebView browser = findViewById(R.id.web);
            if (browser != null) {

                // Passing true also clears the disk cache, so each lookup fetches the page again
                // rather than showing a stored copy.
                browser.clearCache(true);

                browser.getSettings().setSupportZoom(false);

                browser.getSettings().setLoadWithOverviewMode(true);
                // The force-dark setting changes only when the WebView supports the feature and
                // night mode is active; it is then set to 0. Otherwise the WebView default stays.
                if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                    if (UserPrefs.isNightModeActive()) {
                        WebSettingsCompat.setForceDark(browser.getSettings(), 0);
                    }

                }
                browser.getSettings().setJavaScriptEnabled(true);
                browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                findViewById(R.id.progress_center).setVisibility(View.VISIBLE);
                browser.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {

                        super.onPageFinished(view, url);

                        // The isFinishing check stops view updates once the activity is closing.
                        if (!isFinishing()) findViewById(R.id.progress_center).setVisibility(View.GONE);


                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        if (!isFinishing()) {
                            findViewById(R.id.progress_center).setVisibility(View.VISIBLE);
                            // A fallback hide after 2000 ms in case onPageFinished is slow or
                            // never arrives; the token taken now is compared when the runnable
                            // fires.
                            handler.postDelayed(new HideProgressRunnable(loadToken), 2000);
                        }
                    }


                });
                browser.setBackgroundColor(Color.TRANSPARENT);

                // getLinkForWord fills the template's placeholder. Anything thrown during setup
                // lands in the catch below, which logs it with the word instead of crashing
                // onCreate.
                browser.loadUrl(dicMeta.getLinkForWord(word));

            }
        } catch (Throwable ex) {


            ex.printStackTrace();
            AppLogger.log("refresh online dic crashed for " + word, ex);

        }
    }

    private int loadToken;

    @Override
    public void onClick(View view) {
        // Tapping either the hint card itself or its close button dismisses the hint.
        if (view.getId() == R.id.linHintOnlineDicLimitation || view.getId() == R.id.btnCloseHint) {
            // onCreate reads p154 with a default of true, so the hint shows until this first
            // dismissal stores false.
            UserPrefs.setPref("p154", "false");
            AppUtils.setVisibilityAnimated(findViewById(R.id.linHintOnlineDicLimitation), View.GONE, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_dics_search_activity);
        // Both extras must be read before setupWebView runs, because it needs word to fill the
        // template and dicMeta to supply it.
        word = getIntent().getExtras().getString("word");
        dicMeta = (OnlineDicMeta) getIntent().getExtras().getSerializable("onlineDicMeta");


        setupWebView();

        if (UserPrefs.getBoolPref("p154", true)) {
            findViewById(R.id.linHintOnlineDicLimitation).setVisibility(View.VISIBLE);
            findViewById(R.id.linHintOnlineDicLimitation).setOnClickListener(this);
            findViewById(R.id.btnCloseHint).setOnClickListener(this);
            ((TextView) findViewById(R.id.textHintOnlineDicsLimitation)).setText(getString(R.string.hint_online_dics_limit1) + "\n\n" + getString(R.string.hint_online_dics_limit2) + "\n\n" + getString(R.string.hint_online_dics_limit3));
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applied on every resume, passing true only when night mode is off, so a mode change
        // made while paused is picked up.
        AppUtils.setLightStatusBar(getWindow().getDecorView(), this, !UserPrefs.isNightModeActive());


    }

    // Hides the progress indicator if the load token still matches
    private class HideProgressRunnable implements Runnable {
        /**
         * The value loadToken had when the page started loading.
         */
        private int token;

        public HideProgressRunnable(int token) {
            this.token = token;
        }

        @Override
        public void run() {
            if (!isFinishing()) {
                try {
                    // Equal tokens mean setupWebView has not run again since this runnable was
                    // posted, so hiding still applies to the current setup.
                    if (token == loadToken)
                        OnlineDicsSearchActivity.this.findViewById(R.id.progress_center).setVisibility(View.GONE);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
