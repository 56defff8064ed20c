/*
 * Checks an encrypt-decrypt round trip, and how the encryptor treats a text that does not fill its
 * blocks, a wrong key and a blank key.
 */
package com.amazon.adrive.client.utils;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The encryption of download selections, keyed by the upper-cased root object id.
 */
public class EncryptorTest {
    private static final String KEY = "0F3E2A9C-5B1D-3C4E-8F7A-112233445566";

    @Test
    public void bothWays() throws Exception {
        // Ten trailing spaces bring the text to 32 characters, so it fills whole blocks; a
        // 5-character text is refused below.
        String plain = "{\"inclusionIds\":[\"a\"]}          ";
        String sealed = Encryptor.encrypt(KEY, plain);
        assertNotEquals(plain, sealed);
        assertEquals(plain, Encryptor.decrypt(KEY, sealed));
        // A wrong key gives other text rather than an exception.
        assertNotEquals(plain, Encryptor.decrypt("ANOTHER KEY", sealed));
    }

    @Test(expected = Encryptor.EncryptionException.class)
    public void textMustFillWholeBlocks() throws Exception {
        Encryptor.encrypt(KEY, "short");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aKeyIsNeeded() throws Exception {
        Encryptor.decrypt(" ", "abc");
    }
}
