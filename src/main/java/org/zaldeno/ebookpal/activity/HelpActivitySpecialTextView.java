/*
 * Shows a help asset as styled text in a TextView, the fallback when the WebView screen is not
 * used. It reads the file name from the intent, loads html/<name> through FileStorage, and renders
 * it with Html.fromHtml, which supports only basic tags and runs no scripts.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.FileStorage;

public class HelpActivitySpecialTextView extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_activity_textview);

		final TextView txtTitle = (TextView)findViewById(R.id.textTitle);
		txtTitle.setText(getString(R.string.legend));
		if(getIntent().hasExtra("title")){
			txtTitle.setText(getIntent().getStringExtra("title"));
		}
		
		findViewById(R.id.linTitleMenu).setVisibility(View.INVISIBLE);
		// This literal must match HelpActivity.KEY_HTML.
		String url = getIntent().getExtras().getString("PARAM_HTML");
		
		TextView txtWeb = (TextView)findViewById(R.id.textviewWeb);
		String text = FileStorage.readAssetText(this,"html/" + url);
		txtWeb.setText(Html.fromHtml(text));
	}
}
