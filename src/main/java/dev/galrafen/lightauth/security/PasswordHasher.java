package dev.galrafen.lightauth.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 with a random salt per password; the stored form is "salt:hash", both in Base64.
 */
public class PasswordHasher {

    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String hash(String password) {
        // A 16-byte salt is 24 Base64 characters and the 256-bit key is 32 bytes, 44 characters,
        // so a stored value is 24 + 1 + 44 = 69 characters.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(derive(password, salt));
    }

    public static boolean verify(String password, String hash) {
        // Base64 has no ':', so a value without exactly one ':' never verifies.
        String[] parts = hash.split(":");
        if (parts.length != 2) {
            return false;
        }
        try {
            byte[] expected = Base64.getDecoder().decode(parts[1]);
            // MessageDigest.isEqual takes no longer or shorter depending on where the bytes first
            // differ.
            return MessageDigest.isEqual(expected, derive(password, Base64.getDecoder().decode(parts[0])));
        } catch (IllegalArgumentException e) {
            // Bad Base64 counts as a wrong password, not an error.
            return false;
        }
    }

    private static byte[] derive(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Rethrown unchecked, since callers have no way to recover.
            throw new IllegalStateException(e);
        }
    }
}
