/*
 * Turns a Base64 string into UTF-8 text by AES-CBC decryption, with a key and IV built from the
 * static byte arrays on the first call. The Cipher, key and IV are then kept in static fields and
 * reused. Because decrypt is a static synchronized method, only one call at a time can set up or
 * use the shared cipher. Empty input and any failure both return null.
 */
package org.zaldeno.ebookpal.util.crypto2;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.AppLogger;

public class AesStringDecryptor {

	private static SecretKeySpec key;
	private static IvParameterSpec iv;

	private static Cipher cipher;


	// placeholder key
	static byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Read only when the cipher is first built; after that this field is null.
	 */
	static byte[] ivBytes = {0, 5, 11, 1, 16, 60, 7, 8, 10, 11, 2, 3, 4, 9, 4, 0};

	public static synchronized String decrypt(String plainText){
		if(TextUtils.isEmpty(plainText)){
			return null;
		}


		try {
			//lazy init of key and initial vector 'iv' on first use; the iv bytes are dropped once the cipher exists
			if (cipher == null) {
				key = new SecretKeySpec(keyBytes, "AES");
				iv = new IvParameterSpec(ivBytes);

				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				ivBytes=null;
			}

			// Initialising again before each doFinal means every string is decrypted starting from
			// the same IV.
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
