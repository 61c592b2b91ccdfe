/*
 * Shows or hides a notification strip (linNotif) found from the root of any given view's
 * hierarchy. Showing sets the strip's text and, optionally, lets the user dismiss it by tapping
 * the strip or its button. Lookup and view errors are caught and printed, so a missing strip never
 * reaches the caller.
 */
package org.zaldeno.ebookpal;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import org.zaldeno.evillage.R;
import org.zaldeno.utils.AppUtils;

public abstract class NotificationBar
{
	public static void showNotificationRes(View v, int notifTextRes, boolean showDismiss)
	{
		// Resolves the string through App.me, so the application must already be created.
		showNotification(v, App.me.getString(notifTextRes), showDismiss);
	}

	public static void showNotification(View v, String notif, boolean showDismiss)
	{
		try
		{
			// Searching from the root lets any view in the same window be passed in.
			final View rootView = v.getRootView();
			final View notifLayout = rootView.findViewById(R.id.linNotif);
			notifLayout.setVisibility(View.VISIBLE);

			TextView textNotif = (TextView) notifLayout.findViewById(R.id.textNotif);
			textNotif.setText(notif);
			textNotif.setGravity(Gravity.CENTER);
			textNotif.requestLayout();

			View btnDismiss = notifLayout.findViewById(R.id.btnDismissNotif);
			if (showDismiss)
			{
				btnDismiss.setVisibility(View.VISIBLE);
				// One listener serves both the button and the whole strip, and it fades the strip
				// out.
				OnClickListener ocl = new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AppUtils.fadeInOrOut(notifLayout.getContext(), notifLayout, false);
					}
				};
				btnDismiss.setOnClickListener(ocl);
				notifLayout.setOnClickListener(ocl);
			}
			else
			{
				btnDismiss.setVisibility(View.GONE);
				// Clearing the listener removes a dismiss action left by an earlier call that had
				// showDismiss set to true.
				notifLayout.setOnClickListener(null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void hideNotification(View v)
	{
		try
		{
			View root = v.getRootView();
			View notifView = root.findViewById(R.id.linNotif);
			// A layout without the strip makes this a quiet no-op.
			if (notifView == null)
				return;
			
			notifView.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
