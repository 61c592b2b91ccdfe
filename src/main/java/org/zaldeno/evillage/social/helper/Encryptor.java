/*
 * Encrypts the values of a list of name/value pairs with a fresh random AES key on each call, then
 * appends that key wrapped with an RSA public key. encryptAll resets the shared static cipher and
 * key, then runs each value through aesEncrypt. aesEncrypt builds the AES/CBC cipher lazily from
 * the static key and the fixed IV in aesIv. rsaEncrypt wraps the key last, using the key from
 * preferences or the built-in one. encryptAll and aesEncrypt are synchronized on the class because
 * both read and write aesCipher and aesKey.
 */
package org.zaldeno.evillage.social.helper;

import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.hermes.json.model.StringPair;

public class Encryptor {

    /**
     * Shared by encryptAll and aesEncrypt; null means the next aesEncrypt rebuilds it from aesKey.
     */
    private static Cipher aesCipher;
    private static byte[] aesKey;
    static byte[] aesIv = new byte[]{12, 13, 31, 20, 6, 7, 8, 23, 88, 99, 9, 11, 50, 50, 51, 66};//bytes of aes cipher initial vector
    private static String publicKeyPem = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCglDDhmZ890GY50FStq6V7SzFS\n" +
            "mZmLAk2zyqiT+gwiNuN0gOVH4FxjeBPClIui//trQ4bU1l3bMzKv/7FqRcv0O3RC\n" +
            "CoeW95T+UPN5rD4aoYKKvPnWtZT17XpigrWRRhCsKlDITceeDzWxCBylQIXJ7IMV\n" +
            "GEDGKnOMIiPbPW+dhQIDAQAB";

    private static String rsaEncrypt(byte[] dataBytes) {
        try {
            // The server's public key is part of the server setting, like its address: pref
            // PREFS_SERVER_PUBLIC_KEY, else the key given here.
            String serverKey = UserPrefs.getPrefOrDefault("PREFS_SERVER_PUBLIC_KEY", publicKeyPem);
            // The key string is Base64 of an X.509 public-key structure, decoded to bytes before
            // KeyFactory reads it.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(serverKey.getBytes(), Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] cipherData = cipher.doFinal(dataBytes);
            return new String(Base64.encode(cipherData, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so the caller gets null instead of the wrapped key.
        return null;
    }

    public static synchronized List<StringPair> encryptAll(List<StringPair> baseInputs) {

        List<StringPair> outputPairs = new ArrayList<>();

        // every request gets its own AES key
        aesCipher = null;
        // Clearing aesCipher first forces aesEncrypt to build a new cipher around this key;
        // otherwise values would be encrypted under the previous call's key.
        aesKey = generateAesKey();

        for (int i = 0; i < baseInputs.size(); i++) {
            StringPair current = baseInputs.get(i);
            // Names stay in clear text and only values are encrypted. A null value stays null.
            outputPairs.add(new StringPair(current.first, aesEncrypt(current.second)));

        }
        // append the AES key, encrypted with the RSA public key
        outputPairs.add(new StringPair("__aes_key_encrypted", rsaEncrypt(aesKey)));
        return outputPairs;
    }

    private static synchronized String aesEncrypt(String str) {
        if (str == null)
            return str;
        try {
            if (aesCipher == null) {
                if (aesKey == null)
                    aesKey = generateAesKey();
                IvParameterSpec iv = new IvParameterSpec(aesIv);
                SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
                aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            }
            // doFinal leaves the cipher ready for reuse with the same key and IV, so each value in
            // one call is encrypted on its own from the IV.
            byte[] cipherText = aesCipher.doFinal(str.getBytes("utf-8"));
            return Base64.encodeToString(cipherText, Base64.DEFAULT);//returns as String

        } catch (Throwable e) {
            // Dropping both forces a new key and cipher on the next call. The failed value comes
            // back as null.
            aesCipher = null;
            aesKey = null;
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    private static byte[] generateAesKey() {
        byte[] key = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        return key;

    }
}
