/*
 * Keeps named integer counters in the app's default SharedPreferences; initPreferences must run
 * first, because the other methods read the static field it sets.
 */
package org.zaldeno.ebookpal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CounterPrefs {

	private static SharedPreferences preferences;
	
	public static void initPreferences(Context ctx) {
		preferences=PreferenceManager.getDefaultSharedPreferences(ctx);		
	}
	
	public static void incrementCounter(String key) {
		// A missing key counts as 0, so the first increment stores 1.
		int val=preferences.getInt(key, 0)+1;
		preferences.edit().putInt(key, val).commit();
	}
	
	public static int getCounter(String key) { 
		return preferences.getInt(key, 0);
	}
}
