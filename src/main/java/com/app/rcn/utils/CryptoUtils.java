/*
 * Encrypts or decrypts a whole file with AES in CBC mode with PKCS5 padding, using a
 * caller-supplied raw key and IV. encrypt and decrypt only choose the cipher mode and hand off to
 * doCrypto. doCrypto reads the entire input into memory, runs a single doFinal and writes the
 * result to the output file.
 */
package com.app.rcn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Encrypts the file using the input @param key
     */
    public static void encrypt(byte[] key, File inputFile, File outputFile,byte[] currentEncryptedIV)
            throws NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, InvalidKeyException {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile,currentEncryptedIV);
    }

    /**
     * Decrypts the file using the input @param key
     */
    public static void decrypt(byte[] key, File inputFile, File outputFile,byte[] currentEncryptedIV)
            throws NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchAlgorithmException, InvalidKeyException {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile,currentEncryptedIV);
    }

    private static void doCrypto(int cipherMode, byte[] key, File inputFile,
                                 File outputFile,byte[] instanceEncryptedIV) {
        try {
            // The key bytes are used as-is, so their length must be a valid AES key size (16, 24
            // or 32 bytes). The IV must be 16 bytes for CBC, or init fails.
            SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey, new IvParameterSpec(instanceEncryptedIV));

            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);

            // Encrypting pads to the next 16-byte multiple: a 20-byte file becomes 32 bytes, and a
            // 32-byte file becomes 48. Decrypting strips that padding, and with a wrong key or IV
            // it usually fails at this step.
            byte[] outputBytes = cipher.doFinal(inputBytes);

            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);

            inputStream.close();
            outputStream.close();



        } catch (Exception e) {
            // doCrypto declares no checked exceptions, so callers of encrypt and decrypt see this
            // RuntimeException wrapping the cause, never the checked types in their signatures.
            throw new RuntimeException("File crypto operation failed", e);
        }
    }

}
