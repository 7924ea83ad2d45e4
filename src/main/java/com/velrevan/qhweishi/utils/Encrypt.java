package com.velrevan.qhweishi.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the login password for the backend, which holds the matching private key.
 */
public class Encrypt {
    // 后台公钥（X.509 DER，Base64）
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQD4ixQyqEecVcdlRv/e51XfDtzuf1znETkngChUfO5gBaooyEgoSxqOqrS0Zpj0X6TQMmjwM6QHWnncgyB/gAwuiI9bCsP4U0Ka7piD6XgyMKHjY1QrzHVSn4XVeGOFh0KlYQfItSCXVdDy1yqj+SNA67iEDIR0ubbg/d4Nh4aIswIDAQAB";

    /**
     * RSA with PKCS#1 v1.5 padding under the public key; the cipher text as Base64 without line
     * breaks. Each call gives a different text, as the padding is random.
     */
    public static String encryptByPublicKey(String plain) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
