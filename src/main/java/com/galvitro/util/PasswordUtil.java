package com.galvitro.util;

/**
 * Checks on the passwords typed for the camera (its digest password, an access point's key).
 */
public class PasswordUtil {

    private PasswordUtil() {
    }

    /**
     * True when every character is printable ASCII, from the space (0x20) to '~' (0x7E), the
     * characters a WPA passphrase may hold. An empty string passes; callers check its length.
     */
    public static boolean checkAscii(String password) {
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }
}
