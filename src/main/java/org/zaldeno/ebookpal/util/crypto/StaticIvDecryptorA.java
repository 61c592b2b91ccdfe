/*
 * Decrypts a Base64 string with AES/CBC/PKCS5Padding into UTF-8 text, keyed from
 * AppUtils.decryptBytes with the IV taken from the static array; both specs are built once on the
 * first non-empty call and reused.
 */
package org.zaldeno.ebookpal.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.utils.AppUtils;

public class StaticIvDecryptorA {
    private static SecretKeySpec keySpec;
    private static  IvParameterSpec ivSpec;
    private static Cipher cipher;
    static byte ivBytes[] = new byte[]{0,5,11,1,6,60,7,8,10,11,2,30,11,28,4,0};

    public static synchronized String decrypt(String url){
        if(TextUtils.isEmpty(url))
            return null;
        try{
            if(cipher == null){
                keySpec = new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable2), "AES");
                ivSpec = new IvParameterSpec(ivBytes);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The array is cleared only after getInstance succeeds, so if that call throws,
                // cipher stays null and the next call rebuilds from the intact bytes.
                ivBytes = null;
            }
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] original = cipher.doFinal(Base64.decode(url, Base64.DEFAULT));
            return new String(original, "utf-8");
        }catch (Throwable e){
            e.printStackTrace();
            AppLogger.log(e.getMessage() + " for " + url, e);
        }
        return null;
    }
}
