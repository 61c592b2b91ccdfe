/*
 * Turns strings into Base64 AES-CBC ciphertext and back, building a new Cipher for every call.
 * decrypt gives null for empty input and encrypt gives null for null input. Both give null on any
 * failure, after printing the exception and logging it together with the input. Both methods are
 * static synchronized, so calls from different threads run one at a time on the class lock.
 */
package org.zaldeno.ebookpal.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.util.AppLogger;

/**
 * AES/CBC strings in Base64 shared with the server: sub-transcript fa/st/et, grammar HTML, chat
 * messages. The key is App.phpKey.
 */
public class PhpStringCipher {
    /**
     * The same 16-byte IV is used for every call in both directions. Text encrypted here can
     * therefore be decrypted by anything holding the same key and these bytes.
     */
    static byte ivBytes[] = new byte[]{0,5,11,1,6,60,7,8,10,11,2,30,11,28,4,0};

    /**
     * A fresh instance per call means no cipher state is shared between calls. The same key and IV
     * serve both modes, which is what lets decrypt read encrypt's output.
     */
    private static Cipher cipherFor(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(App.phpKey, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }

    public static synchronized String decrypt(String value){
        if(TextUtils.isEmpty(value))
            return null;
        try{
            // The input is decoded with Base64.DEFAULT, which tolerates line breaks. A malformed
            // value, wrong padding or wrong key throws here and ends in the null return below.
            byte[] original = cipherFor(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.DEFAULT));
            return new String(original, "utf-8");
        }catch (Throwable e){
            e.printStackTrace();
            AppLogger.log(e.getMessage() + " for " + value, e);
        }
        return null;
    }

    public static synchronized String encrypt(String value){
        // Only null is refused. An empty string is still encrypted, and with PKCS5 padding it
        // becomes one full 16-byte block. decrypt, by contrast, returns null for empty input.
        if(value == null)
            return null;
        try{
            byte[] encrypted = cipherFor(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("utf-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }catch (Throwable e){
            e.printStackTrace();
            AppLogger.log(e.getMessage() + " for " + value, e);
        }
        return null;
    }
}
