/*
 * Decrypts a file with AES in GCM mode, using a key derived from a passphrase, and writes the
 * plaintext to a target path. The input is laid out as ciphertext followed by a 32-byte IV at the
 * end. The key is the first 16 bytes of the SHA-1 digest of a fixed salt placed before the
 * passphrase. decrypt wraps decryptFile, reporting the listed checked exceptions and returning
 * null for them.
 */
package com.app.rcn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecryptFiles
{
    // a salt used for encryption
    private static final String salt = "t784";


    /**
     * Decrypt file Data using key
     * @param filePath
     * @param key
     */
    public static String decrypt(String filePath, String key,String targetFilePath) {
        // Returns targetFilePath on success; on any caught exception it reports through
        // Utils.reportException and returns null.
        try {
            return decryptFile(filePath, key, targetFilePath);
        } catch (IOException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException |
                BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            Utils.reportException(e);
        }

        return null;
    }


    private static String decryptFile(String filePath, String key, String targetFilePath)
            throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        FileInputStream fileInputStream = new FileInputStream(filePath);
        File file = new File(filePath);
        int totalLength = (int) file.length();
        byte[] combined = new byte[(int) file.length()];
        try {
            fileInputStream.read(combined);
        } finally {
            fileInputStream.close();
        }
        // The salt is prepended, then SHA-1 yields 20 bytes, of which only the first 16 form an
        // AES-128 key.
        byte[] keyArray = (salt + key).getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        keyArray = md.digest(keyArray);
        keyArray = Arrays.copyOf(keyArray, 16); // use only first 128 bit
        SecretKeySpec secretKey = new SecretKeySpec(keyArray, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[32];

        // the IV is stored in the last bytes of the file
        int j = 0;
        // Copies the last 32 bytes as the IV. For a 1,000-byte file, the IV is bytes 968 to 999
        // and the ciphertext is bytes 0 to 967. A file shorter than 32 bytes gives a negative
        // start index, and the copy fails.
        for(int i = (int) file.length() - iv.length; i < totalLength; i++){
            iv[j] = combined[i];
            j = j + 1;

        }

        IvParameterSpec ivParams = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);

        byte[] bytesEncoded = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, bytesEncoded, 0, bytesEncoded.length);
        // In GCM the ciphertext ends with an authentication tag, and doFinal throws
        // AEADBadTagException, a BadPaddingException subclass, when the check fails. Because the
        // output stream is opened only after this step, a wrong passphrase or altered data writes
        // nothing and decrypt returns null.
        byte[] data = cipher.doFinal(bytesEncoded);
        FileOutputStream fileOutputStream = new FileOutputStream(targetFilePath);
        fileOutputStream.write(data);
        fileOutputStream.close();
        return targetFilePath;
    }

    /**
     * generate initialization vector
     */
    private static byte[] generateIV(){
        // Generate a 32 bytes (256 bit) random initialization vector
        byte[] iv = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }
}
