package dev.galrafen.lightauth.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps the password out of plain sight in the data files, yet recoverable for migration and
 * for the admin password view.
 */
public class PasswordMask {

    /**
     * Base64 of the UTF-8 bytes, reversible by unmask; for example, "pw" becomes "cHc=".
     */
    public static String mask(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    public static String unmask(String masked) {
        // Input that is not Base64 throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(masked), StandardCharsets.UTF_8);
    }
}
