/*
 * Static helpers for an Android app: swapping two letter pairs, inserting thousands separators
 * into digit strings, listing calendars from the calendar content provider, deriving a device
 * identifier, and turning ASCII digits into another script's digits. The device-id path falls back
 * from TelephonyManager to two system properties read by reflection. A non-default serial is then
 * folded into a 15-digit string. No state is shared beyond one constant.
 */
package net.melsafen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.melsafen.ui.SelectorItem;

public class SystemUtils {

	static private final String defaultDeviceIdent = "0000000000000000";

	/**
	 * encPersianText applies the inverse pair of replacements to the same two letters.
	 */
	public static String encArabicText(String text) {
		return text.replace('\u06cc', '\u064a').replace('\u06a9', '\u0643');
	}

	public static String encPersianText(String text) {
		return text.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9');
	}

	/**
	 * 
	 * @param amount
	 * @return add comma after each three digit
	 */
	public static String formatAmount(String amount) {
		// Any '.' returns the input unchanged, so decimal amounts get no separators.
		if (amount.contains("."))
			return amount;
		StringBuffer formatted = new StringBuffer();
		char[] inputChar = amount.toCharArray();
		boolean isNegative = false;
		if (inputChar.length > 0 && inputChar[0] == '-') {
			inputChar = amount.substring(1, amount.length()).toCharArray();
			isNegative = true;
		}
		// counter is the 1-based digit position from the right; a comma follows every third digit
		// unless that digit is the leftmost. Example: "1234567" appends "765,432,1", which
		// reverses to "1,234,567"; "123" gets no comma.
		int counter = 1;
		for (int i = inputChar.length - 1; i >= 0; i--) {
			formatted.append(inputChar[i]);
			if (counter % 3 == 0 && counter != 1
					&& counter != inputChar.length) {
				formatted.append(",");
			}
			counter++;
		}
		formatted.reverse();
		String returnValue = formatted.toString();
		if (isNegative)
			returnValue = "-" + returnValue;
		return returnValue;
	}

	public static String formatAmountNegative(String amount) {
		if (amount.contains("."))
			return amount;
		StringBuffer formatted = new StringBuffer();
		char[] inputChar = amount.toCharArray();
		boolean isNegative = false;
		if (inputChar.length > 0 && inputChar[0] == '-') {
			inputChar = amount.substring(1, amount.length()).toCharArray();
			isNegative = true;
		}
		int counter = 1;
		for (int i = inputChar.length - 1; i >= 0; i--) {
			formatted.append(inputChar[i]);
			if (counter % 3 == 0 && counter != 1
					&& counter != inputChar.length) {
				formatted.append(",");
			}
			counter++;
		}
		// Appending '-' before the reversal puts it at the front, giving the same result as
		// formatAmount.
		if (isNegative)
			formatted.append("-");
		formatted.reverse();
		return formatted.toString();
	}

	public static String formatAmountPositive(String amount) {
		if (amount.contains("."))
			return amount;
		StringBuffer formatted = new StringBuffer();
		char[] inputChar = amount.toCharArray();
		// A leading '-' is dropped and never restored, so negative input comes back unsigned.
		if (inputChar.length > 0 && inputChar[0] == '-') {
			inputChar = amount.substring(1, amount.length()).toCharArray();
		}
		int counter = 1;
		for (int i = inputChar.length - 1; i >= 0; i--) {
			formatted.append(inputChar[i]);
			if (counter % 3 == 0 && counter != 1
					&& counter != inputChar.length) {
				formatted.append(",");
			}
			counter++;
		}
		formatted.reverse();
		return formatted.toString();
	}

	public static SelectorItem[] getCalendars(ContentResolver cr) {
		Cursor cur = null;
		List<SelectorItem> items = new ArrayList<SelectorItem>();

		// If the first query throws, the query is retried with the other column set; an exception
		// from the retry propagates to the caller.
		try {
			Uri u = Uri.parse("content://com.android.calendar/calendars");
			String[] cols = new String[] { "_id", "displayName", "selected" };
			cur = cr.query(u, cols, null, null, null);
		} catch (Exception e) {
			// newer providers use different column names
			Uri u = Uri.parse("content://com.android.calendar/calendars");
			String[] cols = new String[] { "_id", "calendar_displayName",
					"visible" };
			cur = cr.query(u, cols, null, null, null);
		}
		if (cur != null) {
			try {
				while (cur.moveToNext()) {

					String id = cur.getString(0);
					String displayName = cur.getString(1);
					// Rows with a null name or a name containing "Holidays" are skipped; a null or
					// non-numeric _id makes Long.valueOf throw NumberFormatException.
					if (displayName != null && !displayName.contains("Holidays")) {

						SelectorItem item = new SelectorItem();
						item.setId(Long.valueOf(id));
						item.setValue(displayName);
						items.add(item);
					}
				}
			} finally {
				cur.close();
			}
		}
		return items.toArray(new SelectorItem[0]);
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A null telephony id falls back to ro.serialno, then to ril.serialnumber, then to the
		// default constant; only a serial that differs from the default is passed through
		// numberize.
		if (deviceId == null) {
			deviceId = SystemUtils.getSystemProperty("ro.serialno",
					SystemUtils.getSystemProperty("ril.serialnumber",
							defaultDeviceIdent));
			if (!defaultDeviceIdent.equals(deviceId)) {
				return numberize(deviceId);
			}
		}
		return deviceId;
	}

	public static String getPersianText(String text) {
		String ret = text;
		if (text != null) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// ASCII digits to Extended Arabic-Indic digits
				if (c >= '0' && c <= '9')
					c += (1728);
				b.append(c);
			}
			ret = b.toString();
		}
		return ret;
	}

	@SuppressWarnings("rawtypes")
	private static String getSystemProperty(String key, String defaultValue) {
		String value = defaultValue;
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			Object v = get.invoke(c, key, defaultValue);
			value = (String) v;
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Starting from 1, adds each char code times 10^i and keeps the sum modulo 10^13, then formats
	 * it as "99" plus 13 zero-padded digits, 15 chars in all. Example: "A" gives 1 + 65 = 66,
	 * which becomes "990000000000066".
	 */
	private static String numberize(String infoStr) {
		final long max = 10000000000000L;
		long p = 1;
		long m = p;
		for (int i = 0; i < infoStr.toCharArray().length; i++) {
			m += infoStr.toCharArray()[i] * Math.pow(10, i);
			m %= max;
		}
		return String.format(Locale.US, "99%013d", m);
	}
}
