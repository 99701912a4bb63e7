package com.app.rcn.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a media file for local storage; DecryptFiles reverses it. The file is encrypted with
 * AES-GCM under the first 128 bits of SHA-1(salt + key), and the random 32-byte IV is appended
 * to the ciphertext. The copy is named after the source with ".crypt" added and is written to
 * the cache folder of its kind; the source file is left in place.
 */
public class EncryptFiles {

    // the salt DecryptFiles uses
    private static final String salt = "t784";
    private static final int IV_LENGTH = 32;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * @param filePath       the plain file
     * @param key            the key text, the same one DecryptFiles is given
     * @param ext            the kind of file: "jpg", "mp4", "m4a", "gif" or a document type
     * @param isProfileImage true for profile and group pictures; these are "jpg" and are kept
     *                       with the other images, so the flag does not change where the copy goes
     * @return the path of the encrypted copy, or null when it could not be written
     */
    public static String encrypt(String filePath, String key, String ext, boolean isProfileImage) {
        try {
            File source = new File(filePath);
            File target = new File(getTargetDir(ext), source.getName() + ".crypt");
            return encryptFile(source, key, target);
        } catch (IOException | GeneralSecurityException e) {
            Utils.reportException(e);
        }
        return null;
    }

    /**
     * Images go to the images folder, videos and audio to theirs; gifs and documents to the files
     * folder, where the chat looks for them.
     */
    private static File getTargetDir(String ext) {
        if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
            return CacheHelper.getImageDir();
        } else if ("mp4".equalsIgnoreCase(ext)) {
            return CacheHelper.getVideoDir();
        } else if ("m4a".equalsIgnoreCase(ext)) {
            return CacheHelper.getAudioDir();
        }
        return CacheHelper.getFileDir();
    }

    private static String encryptFile(File source, String key, File target)
            throws IOException, GeneralSecurityException {
        byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(source);

        byte[] keyArray = (salt + key).getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        keyArray = md.digest(keyArray);
        keyArray = Arrays.copyOf(keyArray, 16); // use only first 128 bit
        SecretKeySpec secretKey = new SecretKeySpec(keyArray, "AES");

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);

        // the IV is stored in the last bytes of the file
        FileOutputStream fileOutputStream = new FileOutputStream(target);
        try {
            fileOutputStream.write(encrypted);
            fileOutputStream.write(iv);
        } finally {
            fileOutputStream.close();
        }
        return target.getAbsolutePath();
    }
}
