/*
 * Decrypts Base64 strings per version: a null or 0 version returns the input untouched, while
 * versions 1 to 3 each build, on first use, a Cipher with a shared key and a version-specific IV
 * and cache it in cipherCache for later calls.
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

public class VersionedDecryptorB {

    /**
     * These hold only the specs of the most recently built version; nothing but the build step
     * reads them.
     */
    private static SecretKeySpec keySpec;
    private static  IvParameterSpec ivSpec;
    static Map<Integer, Cipher> cipherCache = new HashMap<>();

    /**
     * SneakyThrows lets UnsupportedSubsVerException leave the method without a throws clause.
     */
    @SneakyThrows
    public static synchronized String decryptVersioned(String url, Integer subsVer){
        if(subsVer == null || subsVer == 0)
            return url;

        if(TextUtils.isEmpty(url))
            return null;
        try{
            Cipher cipher = cipherCache.get(subsVer);
            if(cipher == null){
                keySpec = new SecretKeySpec(AppUtils.decryptBytes(AppUtils.EncodedTables.encodedTable1), "AES");
                byte[] ivBytes = AppUtils.decryptBytes(ivNameForVersion(subsVer));
                if(ivBytes == null) //no such version
                    throw new UnsupportedSubsVerException();
                ivSpec= new IvParameterSpec(ivBytes);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // each cached cipher keeps the IV of its own version
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                cipherCache.put(subsVer, cipher);
            }

            byte[] original = cipher.doFinal(Base64.decode(url, Base64.DEFAULT));
            return new String(original, "utf-8");
        }catch (Throwable e){
            e.printStackTrace();
            AppLogger.log(e.getMessage() + " for " + url, e);
            if(e instanceof UnsupportedSubsVerException){
                throw ((UnsupportedSubsVerException) e);
            }
            // Any other failure, bad Base64 included, evicts this version's cipher, so the next
            // call rebuilds it from the tables.
            cipherCache.remove(subsVer);
        }
        return null;
    }

    /**
     * For example, version 2 returns the encodedTable2 name, and 4 or -1 returns null.
     */
    private static String ivNameForVersion(int version){
        switch (version){
            case 1:
                return AppUtils.EncodedTables.encodedTable6;
            case 2:
                return AppUtils.EncodedTables.encodedTable2;
            case 3:
                return AppUtils.EncodedTables.encodedTable8;
            default:
                return null;
        }
    }
}
