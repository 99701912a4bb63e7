package com.app.rcn.encryption;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over chat texts with one fixed key and IV. Ciphertext travels as Base64
 * text without line breaks, so it fits in a message body or an XML element.
 */
public class AESEncrypt {

    private static final String TAG = AESEncrypt.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec secretKey;
    private final IvParameterSpec ivSpec;

    /**
     * @param key         the key text; its UTF-8 bytes are cut or zero-padded to keySizeBits
     * @param keySizeBits 128, 192 or 256
     * @param iv          the 16-character initialization vector
     */
    public AESEncrypt(String key, int keySizeBits, String iv) {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), keySizeBits / 8);
        secretKey = new SecretKeySpec(keyBytes, "AES");
        ivSpec = new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16));
    }

    /**
     * Returns the Base64 ciphertext of the UTF-8 text, or the text itself when it cannot be
     * encrypted.
     */
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return plainText;
        }
    }

    /**
     * Returns the plain text of a Base64 ciphertext. Text that is not a ciphertext of this key
     * (for example a message sent with encryption off) is returned unchanged, because callers use
     * the result as the message text.
     */
    public String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] decrypted = cipher.doFinal(Base64.decode(cipherText.trim(), Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d(TAG, "not a ciphertext, kept as is: " + e.getMessage());
            return cipherText;
        }
    }
}
