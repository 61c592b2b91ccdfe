/*
 * Shows text loaded from futurePlans.php under the server base URL, rendered from HTML. The load
 * runs on a background thread while the progress view is shown. The result is applied on the UI
 * thread, and a null result shows an error string instead.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zaldeno.ebookpal.fragment.BaseFragment;
import org.zaldeno.ebookpal.util.ServerUrls;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SyncClient;

public class FuturePlansFragment extends BaseFragment {
	
	private TextView plansText;
	
	/**
	 * The public no-argument constructor lets Android recreate the fragment, for example after a
	 * configuration change.
	 */
	public FuturePlansFragment() {
		
	}


	/** Creates a new instance of this fragment. */
	public static FuturePlansFragment newInstance() {
		return new FuturePlansFragment();

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.future_plans_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		plansText = (TextView) getView().findViewById(R.id.web);
		setProgressVisible(true);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the UI thread. The progress view is hidden whether or not the load
				// succeeded.
				final String html = SyncClient.getCachedFileText(getActivity(), ServerUrls.getBaseUrl() + "/futurePlans.php");
				setProgressVisible(false);
				// The result is dropped when isViewReady reports false, so plansText is not touched
				// after the view is gone.
				if (isViewReady())
					runOnUiThread2(new Runnable() {
						
						@Override
						public void run() {
							plansText.setText(html != null ? Html.fromHtml(html) : getString(R.string.error_loading_html));
						}
					});
				
			}
		}).start();
	}
}
