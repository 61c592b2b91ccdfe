/*
 * Shows OnlineDicFragment inside linPlaceHolder, under a title set to the legend string with the
 * title menu hidden. The fragment gets a fixed dictionary base URL and the "PARAM_HTML" extra.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import org.zaldeno.ebookpal.fragment.OnlineDicFragment;
import org.zaldeno.evillage.R;

public class WebActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		((TextView)findViewById(R.id.textTitle)).setText(getString(R.string.legend));
		// INVISIBLE hides the menu but keeps its space in the title bar.
		findViewById(R.id.linTitleMenu).setVisibility(View.INVISIBLE);
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; a missing "PARAM_HTML" key gives null html.
		String html = extras.getString("PARAM_HTML");

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.add(R.id.linPlaceHolder, OnlineDicFragment.newInstance("http://fastdic.com/word/",html));
		trans.commit();
		        
	}

}
