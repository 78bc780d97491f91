/*
 * Holds one AES key for the process and uses it to seal and open serialized values. init must run
 * before encrypt or decrypt, since both use the static key it sets. All three public methods
 * synchronize on the class, so the key cannot change during a call.
 */
package app.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that GlobalDataStore keeps in files: a value is serialized, sealed with
 * AES-GCM under the app's own key and written as Base64 text (IV first). The key is made on the
 * first init and kept in the app's private files directory, so a later process reads the values
 * back.
 */
public final class EncryptedStore {

    /**
     * Read back on every later init; if this file is removed, a new key is generated and earlier
     * values no longer decrypt.
     */
    private static final String KEY_FILE_NAME = "encrypted_store.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A full 128-bit tag is appended to the ciphertext, so altered text, or text sealed under
     * another key, fails in doFinal.
     */
    private static final int TAG_BITS = 128;

    /**
     * Null until init runs.
     */
    private static SecretKey key;

    private EncryptedStore() {
    }

    public static synchronized void init(Context context) {
        File keyFile = new File(context.getFilesDir(), KEY_FILE_NAME);
        try {
            if (keyFile.exists()) {
                // The file length sets the key size; the 256-bit key written below gives 32 bytes.
                byte[] encoded = new byte[(int) keyFile.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(keyFile))) {
                    in.readFully(encoded);
                }
                key = new SecretKeySpec(encoded, "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                try (FileOutputStream out = new FileOutputStream(keyFile)) {
                    out.write(key.getEncoded());
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            // Values can be neither read nor written without the key, so the caller gets an
            // unchecked exception.
            throw new IllegalStateException("EncryptedStore key unavailable", e);
        }
    }

    public static synchronized String encrypt(Serializable value) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(plain)) {
            out.writeObject(value);
        }
        byte[] iv = new byte[IV_LENGTH];
        // Each value gets a fresh random IV, because GCM must not reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.toByteArray());
        // Layout is 12 IV bytes, then the ciphertext and 16 tag bytes: a 10-byte serialized value
        // gives 38 bytes, which is 52 Base64 characters.
        byte[] result = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static synchronized Serializable decrypt(String text)
            throws IOException, GeneralSecurityException, ClassNotFoundException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV comes from the first 12 decoded bytes, matching the layout encrypt writes.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag before returning any data, so a changed or foreign text throws a
        // GeneralSecurityException instead of yielding plaintext.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            return (Serializable) in.readObject();
        }
    }
}
