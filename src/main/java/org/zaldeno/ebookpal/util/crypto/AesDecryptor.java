/*
 * Decrypts Base64 text with AES/CBC/PKCS5Padding under one shared key, with the IV chosen by a
 * version number through AppUtils.decryptBytes. decrypt is synchronized because the cipher cache
 * and the static key and IV specs are shared by every call. Each call re-initialises its cipher
 * with the current IV before doFinal.
 */
package org.zaldeno.ebookpal.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.firebase.UnsupportedSubsVerException;
import org.zaldeno.utils.AppUtils;

public class AesDecryptor {
    /**
     * Holds one Cipher per version. It is created on the first call for that version and reused by
     * later calls.
     */
    static Map<Integer, Cipher> cipherCache = new HashMap<>();
    private static SecretKeySpec keySpec;
    private static IvParameterSpec ivSpec;

    /**
     * Decrypts Base64-encoded AES/CBC data; the version selects the IV.
     * A null or zero version returns the input unchanged.
     */
    @SneakyThrows
    public static synchronized String decrypt(String encrypted, Integer version) {

        if (version != null && version != 0) {
            // With a nonzero version, null or empty input yields null rather than the input.
            if (TextUtils.isEmpty(encrypted)) return null;

            try {
                Cipher cipher = cipherCache.get(version);
                String keyName = keyNameFor(version);
                byte[] iv = AppUtils.decryptBytes(keyName);
                if (iv == null)
                    throw new UnsupportedSubsVerException();

                // the IV depends on the version, so it is set for every call
                ivSpec = new IvParameterSpec(iv);
                if (cipher == null) {
                    // The key spec is built only when this version has no cached cipher yet; later
                    // calls reuse the static keySpec set by an earlier call.
                    keySpec = new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable6), "AES");
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipherCache.put(version, cipher);
                }

                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
                return new String(decrypted, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                AppLogger.log(e.getMessage() + " for " + encrypted, e);
                // Any failure is logged with the input and yields null, except an unsupported
                // version, which is rethrown to the caller.
                if (e instanceof UnsupportedSubsVerException)
                    throw (UnsupportedSubsVerException) e;
            }

            return null;
        }

        return encrypted;
    }

    /**
     * Maps versions 1, 2 and 3 to their IV table names; any other version gives null.
     */
    private static String keyNameFor(int version) {
        switch (version) {

            case 1:
                return AppUtils.EncodedTables.encodedTable6;

            case 2:
                return AppUtils.EncodedTables.encodedTable7;

            case 3:
                return AppUtils.EncodedTables.encodedTable8;
        }

        return null;
    }
}
