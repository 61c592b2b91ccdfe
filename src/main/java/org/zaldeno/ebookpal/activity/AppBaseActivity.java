/*
 * Base activity that keeps the screen-on setting current on each resume and restores the stored
 * mode when it is recreated from saved state. It also gives subclasses helpers to apply the
 * orientation preference, to post work to the main looper after a delay, and to show or hide the
 * centered progress view from any thread. Its item-click handler does nothing, so subclasses
 * override it only when needed.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import org.zaldeno.ebookpal.util.OrientationHelper;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.evillage.ReceiverActivity;
import org.zaldeno.utils.AppUtils;

/**
 * Base activity for setting orientation and common UI helpers
 * 
 *
 */
public abstract class AppBaseActivity extends ReceiverActivity implements AdapterView.OnItemClickListener{

	protected void applyOrientation()
	{
		// Only the exact string true unlocks orientation; any other stored value keeps it locked.
		if (UserPrefs.getPref("PREFS_FREE_ORIENTATION").equals("true"))
			OrientationHelper.unlockOrientation(this);
		else
			OrientationHelper.lockOrientation(this);	
	}

	public void applyKeepScreenOn() {
		AppUtils.applyKeepScreenOn(this);
	}
	
	protected void runDelayed(final Runnable runnable, final int delay)
	{
		try
		{
			new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void setProgressVisible(final boolean visible)
	{
		// Skipped once the activity is finishing. The view change is posted with runOnUiThread, so
		// this can be called from background threads.
		if (!isFinishing())
			this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.progress_center).setVisibility(visible? View.VISIBLE : View.GONE);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) // activity is being recreated
		{
			UserPrefs.applyStoredMode();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		applyKeepScreenOn();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
}
