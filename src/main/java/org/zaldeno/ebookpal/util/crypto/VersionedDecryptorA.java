/*
 * Decrypts Base64 strings encrypted under a numbered version: a null or 0 version passes the input
 * through unchanged, and every other version gets a Cipher keyed from one shared table, with an IV
 * chosen by keyNameForVersion, that is built on first use and cached per version.
 */
package org.zaldeno.ebookpal.util.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.zaldeno.ebookpal.util.AppLogger;
import org.zaldeno.firebase.UnsupportedSubsVerException;
import org.zaldeno.utils.AppUtils;

public class VersionedDecryptorA {

    static Map<Integer, Cipher> cipherCache = new HashMap<>();

    public static synchronized String decryptVersioned(String url, Integer subsVer) throws UnsupportedSubsVerException {
        // The version test comes first, so an empty url with version 0 returns the empty string,
        // while the same url with version 3 returns null.
        if(subsVer == null || subsVer == 0)
            return url;

        if(TextUtils.isEmpty(url)){
            return null;
        }
        try{
            Cipher cipher = cipherCache.get(subsVer);
            if(cipher == null){
                SecretKeySpec keySpec = new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable12), "AES");
                byte[] ivBytes = AppUtils.decryptBytes(keyNameForVersion(subsVer));
                // This null check is the only path to UnsupportedSubsVerException, which the catch
                // below rethrows instead of returning null.
                if(ivBytes == null) //no such version
                    throw new UnsupportedSubsVerException();
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                cipherCache.put(subsVer, cipher);
            }

            // No per-call init is needed, because doFinal resets the cipher to its last init, so
            // each input starts again from the version's IV.
            byte[] original = cipher.doFinal(Base64.decode(url, Base64.DEFAULT));
            return new String(original, "utf-8");
        }catch (Throwable e){
            e.printStackTrace();
            AppLogger.log(e.getMessage() + " for " + url + " x" + subsVer, e);
            if(e instanceof UnsupportedSubsVerException){
                throw ((UnsupportedSubsVerException) e);
            }
            //drop the cached cipher after a failed decryption
            cipherCache.remove(subsVer);
        }
        return null;
    }

    /**
     * Picks the encoded IV table for a version; any number outside 1 to 6 gives null.
     */
    private static String keyNameForVersion(int version){
        switch (version){
            case 1:
                return AppUtils.EncodedTables.encodedTable6;
            case 2:
                return AppUtils.EncodedTables.encodedTable7;
            case 3:
                return AppUtils.EncodedTables.encodedTable8;
            case 4:
                return AppUtils.EncodedTables.encodedTable9;
            case 5:
                return AppUtils.EncodedTables.encodedTable10;
            case 6:
                return AppUtils.EncodedTables.encodedTable11;
            default:
                return null;
        }
    }
}
