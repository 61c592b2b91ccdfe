/*
 * Pins an activity to the orientation it shows right now, and later releases it. lockOrientation
 * combines the display's rotation with whether the screen is wider than tall to pick one of four
 * fixed portrait or landscape modes. unlockOrientation hands the choice back to the system.
 */
package org.zaldeno.ebookpal.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class OrientationHelper {

	 public static void lockOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();  
        int rotation = display.getRotation();  
        int height;  
        int width;  
        // From API 13 the size comes from getSize into a Point; older releases use getWidth and
        // getHeight instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
        // Rotation alone can't tell portrait from landscape, because a device's natural
        // orientation may be either; e.g. ROTATION_90 on a 1280x800 screen gives landscape, while
        // on an 800x1280 screen it gives reverse portrait.
        switch (rotation)   
        {  
        case Surface.ROTATION_90:  
            if (width > height)  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
            else  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);  
            break;   
        case Surface.ROTATION_180:  
            if (height > width)  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);  
            else  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);  
            break;   
       case Surface.ROTATION_270:  
            if (width > height)  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);  
            else  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
            break;   
        // ROTATION_0 and any other rotation value land here.
        default :   
            if (height > width)  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
            else  
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
       }  
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}			
}
