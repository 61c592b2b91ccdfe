/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and returns them as Base64 text. The
 * key and IV come from encoded strings that AppUtils.decryptBytes turns into bytes. The common
 * cipher version from the SyncClient config decides two things: whether encrypt transforms its
 * input at all, and which tag getEncryptionCurrentVersion reports. The Cipher is built on first
 * use and cached in a static field, with access serialized by the class lock. Every failure is
 * logged and recorded to Crashlytics, and the caller gets null.
 */
package org.zaldeno.utils;

import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.firebase.UnsupportedSubsVerException;
import org.zaldeno.hermes.json.model.SyncClient;

public class AesEncrypter {

    /**
     * Holds the encoded key string that is decoded to raw AES key bytes when the cipher is first
     * built.
     */
    static class KeyHolder {
        private static String encodedKey = "AAAAEAAAAAEAAAA5AAAACQAAAAIAAAZfAAAAIAAAAAIAAAZgAAAAIQAAAAEAAAAzAAAAAwAAAAEAAAAwAAAAAAAAAAIAAAcAAAAAWAAAAAIAAAbgAAAATQAAAAIAAAbZAAAARgAAAAIAAAbbAAAASAAAAAIAAAYjAAAADgAAAAIAAAa/AAAAQQAAAAEAAAAxAAAAAQAAAAIAAAYhAAAADAAAAAIAAAaCAAAALgAAAAIAAAZ8AAAAKAAAAAEAAAA1AAAABQ==";
        static String getKey() {
            return encodedKey;
        }
    }

    /**
     * Holds the encoded IV string that is decoded to IV bytes alongside the key.
     */
    static class IvHolder {
        private static String encodedIv = "AAAAEAAAAAIAAAYfAAAACgAAAAIAAAagAAAANwAAAAIAAAY+AAAAFAAAAAEAAAAxAAAAAQAAAAEAAAAxAAAAAQAAAAEAAAA1AAAABQAAAAEAAAA2AAAABgAAAAEAAAA3AAAABwAAAAEAAAA4AAAACAAAAAEAAAA5AAAACQAAAAEAAAAzAAAAAwAAAAIAAAZDAAAAGQAAAAIAAAYoAAAAEwAAAAIAAAZBAAAAFwAAAAEAAAAxAAAAAQAAAAIAAAYfAAAACg==";

        static String getIv() {
            return encodedIv;
        }
    }

    /**
     * Stays null until the first encryption with a non-zero version, then is reused for every
     * later call; it is only touched inside the synchronized encryptWithVersion.
     */
    private static Cipher cipher;

    private static int getCommonCipherVersion() {
        return SyncClient.ConfigHolder.getConfig().getCommonCipherVersion();
    }

    /**
     * Maps version 0 to "cxPq" and version 1 to "wWip"; any other configured version throws
     * IllegalArgumentException instead of returning a tag.
     */
    public static String getEncryptionCurrentVersion() {
        int cipherVersion = getCommonCipherVersion();
        if (cipherVersion == 0) {
            return "cxPq";
        } else if (cipherVersion == 1) {
            return "wWip";
        }

        throw new IllegalArgumentException("Invalid version for getEncryptionCurrentVersion " + cipherVersion);
    }

    // Version 0 means no encryption: the value is returned unchanged.
    private static synchronized String encryptWithVersion(String valueEnc, int version) {
        // A null input comes back as null whatever the version.
        if (valueEnc == null || version == 0) {
            return valueEnc;
        }

        try {
            // Any non-zero version takes this same path; the version number does not select a
            // different key or IV.
            if (cipher == null) {
                SecretKeySpec secretKey = new SecretKeySpec(AppUtils.decryptBytes(KeyHolder.getKey()), "AES");
                byte[] iv = AppUtils.decryptBytes(IvHolder.getIv());
                // A null IV aborts setup through the catch below, leaving cipher null so the next
                // call tries the setup again.
                if (iv == null) {
                    throw new UnsupportedSubsVerException();
                }
                IvParameterSpec ivPs = new IvParameterSpec(iv);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivPs);
            }

            // The input is encoded as UTF-8 before encryption; for example, the 5-byte "hello" is
            // padded to one 16-byte block.
            byte[] encrypted = cipher.doFinal(valueEnc.getBytes("utf-8"));
            // With Base64.DEFAULT, that 16-byte block becomes 24 characters followed by a newline,
            // so callers receive text that ends in a line break.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch (Throwable e) {
            // This catches Throwable, so errors from setup, from decoding and from doFinal all end
            // up here.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * The version is read from config on each call, so a change to the setting takes effect on the
     * next encryption.
     */
    public static synchronized String encrypt(String valueEnc) {
        return encryptWithVersion(valueEnc, getCommonCipherVersion());
    }
}
