/*
 * Checks the app's two encryption paths. AESEncrypt on message text must give the same output for
 * the same input, and its decrypt returns non-ciphertext unchanged. EncryptFiles and DecryptFiles
 * handle files, where decrypting with a different key must yield null.
 */
package com.app.rcn.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.app.rcn.R;
import com.app.rcn.encryption.AESEncrypt;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void messageBodiesRoundTripWithTheAppsKey() {
        AESEncrypt aes = AppController.getInstance().getAesEncrypt();
        String body = "Meet at 7, café \u263A";
        String sent = aes.encrypt(body);
        assertNotEquals(body, sent);
        // Encrypting the same body twice must give the same string, so equal plaintexts produce
        // equal ciphertexts.
        assertEquals(sent, aes.encrypt(body));
        assertEquals(body, aes.decrypt(sent));
        // a body that was never encrypted is shown as it came
        assertEquals("plain text", aes.decrypt("plain text"));
    }

    @Test
    public void encryptedFilesDecryptWithTheSameKeyOnly() throws Exception {
        // AES/GCM with a 32-byte IV given as IvParameterSpec, as DecryptFiles does, is accepted by
        // the device's provider; on the JVM host BouncyCastle stands for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Files use the R.string.key resource, not the KMS key id that S3TransferTest decrypts
        // with.
        String key = AppController.getInstance().getString(R.string.key);
        File plain = File.createTempFile("photo", ".jpg");
        byte[] data = "not really a jpeg, but bytes all the same".getBytes("UTF-8");
        Files.write(plain.toPath(), data);

        // EncryptFiles returns the path of the encrypted output, whose contents are then checked
        // to differ from the plain bytes.
        String encrypted = EncryptFiles.encrypt(plain.getPath(), key, "jpg", false);
        assertNotNull(encrypted);
        assertNotEquals(new String(data, "UTF-8"), new String(Files.readAllBytes(new File(encrypted).toPath()), "UTF-8"));

        File back = File.createTempFile("photo", ".out");
        // DecryptFiles returns the output path on success and null on failure, which the last
        // assertion relies on for a wrong key.
        assertEquals(back.getPath(), DecryptFiles.decrypt(encrypted, key, back.getPath()));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertNull(DecryptFiles.decrypt(encrypted, "another key", back.getPath()));
    }
}
