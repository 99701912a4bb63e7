// Stand-in for tgio's RNCryptorNative (its JNI library cannot load on a JVM): the same file encryption, RNCryptor v3 through JNCryptor.
package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What gets encrypted is the Base64 text of the file; the encrypted file holds the RNCryptor v3
 * message (password mode) as Base64 text.
 */
public class RNCryptorNative {

    public static void encryptFile(File raw, File encryptedFile, String password) throws IOException {
        String plain = Base64.encodeToString(Files.readAllBytes(raw.toPath()), Base64.DEFAULT);
        try {
            byte[] message = new AES256JNCryptor().encryptData(plain.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            Files.write(encryptedFile.toPath(), Base64.encode(message, Base64.NO_WRAP));
        } catch (CryptorException e) {
            throw new IOException(e);
        }
    }

    public static void decryptFile(File encryptedFile, File decryptedFile, String password) throws IOException {
        try {
            byte[] message = Base64.decode(Files.readAllBytes(encryptedFile.toPath()), Base64.DEFAULT);
            byte[] plain = new AES256JNCryptor().decryptData(message, password.toCharArray());
            Files.write(decryptedFile.toPath(), Base64.decode(new String(plain, StandardCharsets.UTF_8), Base64.DEFAULT));
        } catch (CryptorException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
