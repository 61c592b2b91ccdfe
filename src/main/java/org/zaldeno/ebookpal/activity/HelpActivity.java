/*
 * Shows a help page from the app's html/ asset folder inside a WebView. The static starters pick
 * between this screen and HelpActivitySpecialTextView, and pass the asset file name plus an
 * optional "title" extra. onCreate re-checks WebView availability, sets the title, and configures
 * zoom, optional forced dark, JavaScript and software rendering. It then loads the asset and
 * intercepts market links.
 */
package org.zaldeno.ebookpal.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

@Deprecated
public class HelpActivity extends BaseActivity {
	/**
	 * File name below the html/ asset folder
	 */
	private static final String KEY_HTML = "PARAM_HTML";
	
	public static void start(Context ctx, String strHtml) {
		// A null title leaves the layout's default legend text in place.
		startWithTitle(ctx, strHtml, null);
	}
	
	public static void startWithTitle(Context ctx, String strHtml, String title) {
		Intent oIntent;
		// Only this guide is shown in a WebView; everything else goes to the plain text view
		if (strHtml.equalsIgnoreCase("hoge_guide.html") && AppUtils.isWebViewAvailable(ctx)) {
			oIntent = new Intent(ctx, HelpActivity.class);
		} else {
			oIntent = new Intent(ctx, HelpActivitySpecialTextView.class);
		}
		oIntent.putExtra(KEY_HTML, strHtml);
		if (title != null) {
			oIntent.putExtra("title", title);
		}
		ctx.startActivity(oIntent);
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Covers launches that do not go through startWithTitle. The screen shows a retry toast
		// and closes before inflating the layout, which needs a WebView.
		if (!AppUtils.isWebViewAvailable(this)) {
			Toast.makeText(this, R.string.error_occured_retry, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		setContentView(R.layout.help_activity);
		
		final TextView txtTitle = (TextView)findViewById(R.id.textTitle);
		// This is the default title, replaced only when the intent carries a "title" extra.
		txtTitle.setText(getString(R.string.legend));
		if(getIntent().hasExtra("title")){
			txtTitle.setText(getIntent().getStringExtra("title"));
		}
		
		findViewById(R.id.linTitleMenu).setVisibility(View.INVISIBLE);
		String url = getIntent().getExtras().getString(KEY_HTML);

		final WebView oWeb = (WebView)findViewById(R.id.web);
		
		oWeb.clearCache(true);
		oWeb.getSettings().setSupportZoom(true);
		
		// Both conditions must hold: the WebView must support forced dark and the user's night
		// mode must be active.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && UserPrefs.isNightModeActive()) {
			WebSettingsCompat.setForceDark(oWeb.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
		}

		oWeb.getSettings().setJavaScriptEnabled(true);
		
		oWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		oWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				findViewById(R.id.progress_center).setVisibility(View.GONE);
			}
		});
		// The transparent background lets the layout's background show behind the page.
		oWeb.setBackgroundColor(Color.TRANSPARENT);
		
		oWeb.loadUrl("file:///android_asset/html/" + url);
		oWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {	
				// The link is handed to an outside app. A failure, such as no app to handle it, is
				// only logged, and returning true keeps the WebView from loading the link itself.
				if (url.startsWith("market://")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("market-settings://me")) {
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// Opens the system app-details screen for the package named by
						// AppUtils.getDeviceIdentifier().
						intent.setData(Uri.parse("package:" + AppUtils.getDeviceIdentifier()));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				// Returning false lets the WebView load all other links itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the loading spinner once the page has finished loading.
				findViewById(R.id.progress_center).setVisibility(View.GONE);
			}
		});
	}
}
