/*
 * Decrypts Base64 strings to UTF-8 text with AES-CBC, the same way as AesStringDecryptor. The key
 * comes from AppUtils.decryptBytes applied to an encoded table, and the IV from
 * UserPrefs.deriveServerKeyAlt. Key, IV and cipher are built on the first non-empty call and then
 * reused. Empty input returns null, and any failure is logged and also returns null.
 */
package org.zaldeno.ebookpal.util.crypto2;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.utils.AppUtils;

public class PrefsStringDecryptor {
	private static SecretKeySpec key;
	private static IvParameterSpec iv;

	private static Cipher cipher ;



	public static synchronized String decrypt(String plainText){
		if(TextUtils.isEmpty(plainText)){
			return null;
		}


		try {

			// If setup throws before cipher is assigned, cipher stays null, so the next call runs
			// the whole setup again.
			if (cipher == null) {
				key = new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable2), "AES");
				iv = new IvParameterSpec(UserPrefs.deriveServerKeyAlt());
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			}

			// Initialising for each call restarts CBC from the IV, so each string decrypts on its
			// own.
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte [] result= cipher.doFinal(Base64.decode(plainText, Base64.DEFAULT));

			return new String(result, "utf-8");
		} catch (Throwable e) {
			e.printStackTrace();
			AppLogger.log(e.getMessage() + " for " + plainText, e);
			return null;
		}
	}
}
