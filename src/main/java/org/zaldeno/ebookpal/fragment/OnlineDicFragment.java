/*
 * Shows an online dictionary page in a WebView. newInstance stores a base URL and a URL suffix in
 * the arguments. Once the view exists, setupWebView joins them, loads the result, and shows the
 * progress_center view from page start until page finish.
 */
package org.zaldeno.ebookpal.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.zaldeno.evillage.R;

public class OnlineDicFragment extends BaseFragment{

    protected void setupWebView(final View view){


        // Both values are expected from newInstance; a missing one reads as null, and Java string
        // concatenation turns it into the text null in the URL.
        final String urlSuffix = this.getArguments().getString("PARAM_HTML");
        final String baseUrl = this.getArguments().getString("PARAM_BASE_URL");
        final WebView web = (WebView)view.findViewById(R.id.web);
        // The cache is cleared on every setup, so each visit fetches the page again.
        web.clearCache(true);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setJavaScriptEnabled(true);

        // setLayerType exists only from Honeycomb on, so software rendering is requested only on
        // those API levels.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // The fragment's view can be gone by the time a page callback arrives, hence the
                // null check.
                if(getView()!=null) getView().findViewById(R.id.progress_center).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(getView()!=null) getView().findViewById(R.id.progress_center).setVisibility(View.VISIBLE);
            }

        });


        // Transparent background
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The urlSuffix argument is appended to the base URL and loaded as a URL, not as markup.
        web.loadUrl(baseUrl + urlSuffix);
        // Focus is requested so the page takes key and touch input straight away.
        web.requestFocus(View.FOCUS_DOWN);
        web.requestFocusFromTouch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_dic_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupWebView(view);
    }

    public static OnlineDicFragment newInstance(final String baseUrl, final String urlSuffix){
        OnlineDicFragment frag = new OnlineDicFragment();

        final Bundle args = new Bundle();
        args.putString("PARAM_HTML", urlSuffix);
        args.putString("PARAM_BASE_URL", baseUrl);
        frag.setArguments(args);

        return frag;
    }
}
