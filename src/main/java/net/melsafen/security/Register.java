/*
 * Runs a one-shot online registration. register posts the serial and device identity through a
 * SessionDownloader with this object as listener. downloadUpdated then parses the reply, sets
 * errorcode and calls the listener's registrationOver. A code in a successful reply is checked and
 * applied by native methods, then stored with the serial in a private file that getRegister reads
 * back. The listener and serial that the callback uses are set only in register.
 */
package net.melsafen.security;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import net.melsafen.download.Download;
import net.melsafen.download.DownloadEvent;
import net.melsafen.download.DownloadListener;
import net.melsafen.download.SessionDownloader;

public class Register implements DownloadListener {

	public static final int REGISTER_OK = 0;
	public static final int REGISTER_FAIL_COM = 1;
	public static final int REGISTER_FAIL_SERIAL = 2;
	public static final int REGISTER_FAIL_LIMIT = 3;
	public static final int REGISTER_FAIL_DEVICE = 4;
	public static final int REGISTER_FAIL_BANNED = 5;
	public static final int REGISTER_FAIL_ACTCODE = 6;
	public static final int REGISTER_FAIL_UNKNOWN = 7;
	private static final String FILENAME = "register";

	public final static String REGISTRATION_URL = "https://www.registration.example/registergprs.do";

	/**
	 * Stays at the int default 0, which equals REGISTER_OK, unless the callback stores a failure.
	 * Read it after registrationOver.
	 */
	private int errorcode;
	private Download registerDl;
	private RegisterListener listener;
	private String serial;

	private RegisterContext context;

	public Register(RegisterContext context) {
		this.context = context;
	}

	// -------------------------------------------------------------------
	private void saveRegister(String serial, String registerCode) throws IOException {
		// Overwrites the file with two UTF strings, serial then code, in the order getRegister
		// reads them back.
		FileOutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(serial);
		dout.writeUTF(registerCode);
		dout.flush();
		out.flush();
		dout.close();
		out.close();
	}

	@Override
	public void downloadUpdated(Download dl, DownloadEvent event) {
		// Drops events from any other download, including an earlier one replaced by a later
		// register call.
		if (!dl.equals(registerDl))
			return;
		if (event.equals(DownloadEvent.DOWNLOAD_STARTED) || event.equals(DownloadEvent.DOWNLOAD_UPDATE))
			return;
		if (event.equals(DownloadEvent.DOWNLOAD_SUCCESS)) {
			try {
				// Reply layout: an int status, followed by a UTF code string when the status is 0.
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(registerDl.getData(), 0,
						registerDl.getData().length));
				int returnCode = din.readInt();
				switch (returnCode) {
				case 0:
					String registerCode = din.readUTF();
					if (checkRegFormula(serial, registerCode)) {
						doRegister(serial, registerCode);
						// Runs only after doRegister. An IOException here is caught below and
						// reported as REGISTER_FAIL_COM.
						saveRegister(serial, registerCode);
					} else
						errorcode = REGISTER_FAIL_ACTCODE;
					break;
				case 1:
					errorcode = REGISTER_FAIL_LIMIT;
					break;
				case 2:
					errorcode = REGISTER_FAIL_SERIAL;
					break;
				default:
					errorcode = REGISTER_FAIL_UNKNOWN;
				}
				listener.registrationOver();
			} catch (Exception e) {
				errorcode = REGISTER_FAIL_COM;
				listener.registrationOver();
			}
		} else if (event.equals(DownloadEvent.DOWNLOAD_FAIL)) {
			errorcode = REGISTER_FAIL_COM;
			listener.registrationOver();
		}
	}

	public int getErrorcode() {
		return errorcode;
	}

	public String getInstallCode() {
		Random rnd = new Random(System.currentTimeMillis());
		char[] chars = new char[9];
		int sum = 0;
		int firstPrimes[] = { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29 };
		for (int i = 0; i < chars.length; i++) {
			// Each of the 9 digits indexes firstPrimes. For example, nine 1s sum to 9*3=27, and
			// 27%7=6, giving "1111111116", 10 characters in all.
			int p = rnd.nextInt(10);
			chars[i] = (char) (48 + p);
			sum += firstPrimes[p];
		}
		// checksum digit: sum of the primes indexed by each digit, modulo 7
		return new String(chars) + sum % 7;
	}

	public String[] getRegister() throws IOException {
		String[] codes = new String[2];
		// Returns {serial, code} in the order saveRegister wrote them.
		FileInputStream in = context.openFileInput(FILENAME);
		DataInputStream din = new DataInputStream(in);
		codes[0] = din.readUTF();
		codes[1] = din.readUTF();
		din.close();
		in.close();
		return codes;
	}

	public native boolean isSerialValid(String serial);

	public static native void prepareLock(String algo);

	public native int doRegister(String serial, String act);

	private native boolean checkRegFormula(String serial, String act);

	public void register(String serial, RegisterListener listener) {
		this.listener = listener;
		// A fresh Download per call, whose identity the equality check in downloadUpdated relies
		// on.
		registerDl = new Download(REGISTRATION_URL, Download.Method.POST);
		registerDl.addParam("dispatch", "register");
		registerDl.addParam("lockIdent", "hjl");
		registerDl.addParam("serialCode", serial);
		registerDl.addParam("installCode", context.getDeviceIdent());
		registerDl.addParam("platform", Build.FINGERPRINT);
		registerDl.addParam("imei", context.getDeviceIdent());

		// Kept for checkRegFormula and saving once the reply arrives.
		this.serial = serial;

		new SessionDownloader(registerDl, this).start();
	}

}
