package com.galvitro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The character rule for the camera passwords typed on the digest-authentication and access
 * point screens.
 */
public class PasswordUtilTest {

    @Test
    public void acceptsOnlyPrintableAscii() {
        assertTrue(PasswordUtil.checkAscii("pass word~!09"));
        assertTrue(PasswordUtil.checkAscii(""));
        assertFalse(PasswordUtil.checkAscii("passwörd"));
        assertFalse(PasswordUtil.checkAscii("パスワード1234"));
        assertFalse(PasswordUtil.checkAscii("pass\tword"));
        assertFalse(PasswordUtil.checkAscii("password\u007f"));
    }
}
