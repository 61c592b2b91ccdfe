package org.zaldeno.ebookpal.util.crypto;

import org.zaldeno.ebookpal.util.crypto2.PbeByteCipher;

/**
 * Password-based AES for data kept by the app: dictionary meanings, purchases and keys in prefs,
 * the social token. The ciphers come from PbeByteCipher; decrypt(byte[]) is its own and gives null
 * on failure.
 */
public class PbeAesCipher extends PbeByteCipher {

    public static void initialize(int res) {
        initFromResource(res);
    }

    public static synchronized byte[] encrypt(byte[] plainData) {
        if (encryptCipher == null) {
            throw new RuntimeException("not inited!");
        }
        try {
            return encryptCipher.doFinal(plainData);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
