/*
 * Decrypts byte arrays with AES-CBC, using a key derived by PBKDF2-HMAC-SHA1 from the password in
 * keyBlob4. The static block runs initFromResource(1), which decodes the blob and calls
 * deriveCiphers to build the static ciphers. decrypt reuses the decrypt cipher under the class
 * monitor and the lock object. Each failed doFinal increments failureCount and returns null. If
 * derivation failed, decryptCipher stays null and decrypt throws.
 */
package org.zaldeno.ebookpal.util.crypto2;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.melsafen.util.Base64Codec;
import org.zaldeno.utils.AppUtils;

public class PbeByteCipherCountingE {
    protected static Cipher encryptCipher;
    protected static Cipher decryptCipher;

    static{
        initFromResource(1);
    }

    /**
     * Only id 1 is mapped; other ids do nothing.
     */
    public static void initFromResource(int res){
        switch (res){
            case 1:
                try {
                    deriveCiphers(new String(Base64Codec.decode(AppUtils.EncodedKeys.keyBlob4.toCharArray())).toCharArray());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    protected static void deriveCiphers(char[] pass) {

        byte[] aes256iv = {1, 95, 75, 0, 6, 60, 70, 8, 19, 1, 2, 2, 4, 90, 60, 25};
        // placeholder salt
        byte [] salt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        try {
            SecretKeyFactory ENCODER = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");


            // 5 iterations and 128 bits give a 16-byte AES key; changing either value changes the
            // key and breaks decryption of existing data.
            SecretKey key = ENCODER.generateSecret(new PBEKeySpec(pass, salt, 5, 128));


            SecretKeySpec skcSpec = new SecretKeySpec(key.getEncoded(), "AES");


            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skcSpec, new IvParameterSpec(aes256iv));

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, skcSpec, new IvParameterSpec(aes256iv));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static final Boolean lock=false;
    /**
     * Counts failed doFinal calls; nothing in this class resets it.
     */
    public static long failureCount=0;

    public static synchronized byte[] decrypt(byte[] plainData){
        if(decryptCipher==null){
            throw new RuntimeException("not inited!");
        }

        byte[] encoded = null;
        try {
            synchronized (lock) {
                byte[]  msgBytes= plainData;
                encoded = decryptCipher.doFinal(msgBytes);

                return encoded;
            }
        } catch (Throwable e) {
            failureCount++;
            e.printStackTrace();
            return null;
        }
    }



}
