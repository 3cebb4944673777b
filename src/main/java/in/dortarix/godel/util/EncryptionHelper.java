/*
 * Keeps one shared helper that creates AES keys inside a given key store, encrypts text into a
 * byte array that carries its own IV, reads such arrays back, and turns strings into SHA-256 hex
 * digests. generateKey must have run for an alias before encrypt or decrypt use it, because both
 * fetch the key from the store by that alias. decrypt reads exactly the layout that encrypt
 * writes.
 */
package in.dortarix.godel.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM under a key kept in the Android key store (the customer id), and SHA-256 hashes of
 * device identifiers.
 */
public class EncryptionHelper {
    private static final String TAG = EncryptionHelper.class.getName();
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static EncryptionHelper instance;

    public static synchronized EncryptionHelper getInstance() {
        if (instance == null) {
            instance = new EncryptionHelper();
        }
        return instance;
    }

    /**
     * Clears only the shared instance, so the next getInstance builds a new one; keys already in
     * the key store stay.
     */
    public void reset() {
        synchronized (EncryptionHelper.class) {
            instance = null;
        }
    }

    public void generateKey(String alias, KeyStore keyStore, Context context) throws GeneralSecurityException {
        // A key is made only when the alias is absent, so an existing key is kept and data
        // encrypted with it earlier stays readable.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore.getProvider());
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
    }

    /**
     * The IV's length, the IV and the cipher text, in one array.
     */
    public byte[] encrypt(String alias, String plainText, KeyStore keyStore) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(alias, null));
        // The cipher picks a fresh IV at init; decrypt needs it, so it is stored with the output.
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The IV length must fit in one byte. For example, a 12-byte IV and 4 bytes of text (20
        // bytes of cipher text with the 16-byte tag) give 1 + 12 + 20 = 33 bytes.
        return ByteBuffer.allocate(1 + iv.length + cipherText.length).put((byte) iv.length).put(iv).put(cipherText).array();
    }

    /**
     * The plain text, or "" when the data cannot be read with the key.
     */
    public String decrypt(String alias, byte[] data, KeyStore keyStore) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // The first byte gives the IV length. A negative or too-large length, or empty data,
            // throws a runtime exception that the catch handles.
            byte[] iv = new byte[buffer.get()];
            buffer.get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // With a 128-bit tag, doFinal checks the tag, so altered data or a wrong key fail here
            // rather than return wrong text.
            cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(alias, null), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            DortarixLogger.logError(TAG, "Could not decrypt with " + alias, e);
            return "";
        }
    }

    public String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero bytes, so %064x pads the result back to 64 hex digits:
            // a digest starting 00 0f prints as 000f... and not f....
            return String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
