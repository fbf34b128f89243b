package cn.telvotec.apdu.digest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Triple-DES for the PIN protection of APA "00"; a 16-byte key K1K2 is used as K1K2K1. */
public final class Des3Cipher {

    /** 3DES-ECB with a 24-byte key. */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return encryptWithMode(key, data, "DESede", "/ECB/NoPadding");
    }

    public static byte[] encryptWithMode(byte[] key, byte[] data, String cipherName, String mode) throws Exception {
        byte[] k = key;
        if (key.length == 16) {
            k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(cipherName + mode);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, cipherName));
        return cipher.doFinal(data);
    }
}
