/*
 * Tests the shared Cryptographer instance: RSA signing and verification with Base64-encoded keys,
 * MD5 and SHA-512 hex digests of a fixed input, and the encoding of a string array into one string
 * and back.
 */
package ru.cysavio.vird.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class CryptographerTest {
    private final Cryptographer cryptographer = Cryptographer.instance();

    /**
     * Each call makes a fresh 1024-bit RSA pair, so two calls give unrelated keys, which the
     * wrong-key check relies on.
     */
    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.genKeyPair();
    }

    /**
     * Keys reach the Cryptographer as Base64 text of their standard encoded forms, not as key
     * objects.
     */
    private static String base64(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    @Test
    public void signatureIsValidOnlyForSameDataAndKey() throws Exception {
        KeyPair keyPair = newKeyPair();
        String signature = cryptographer.signData("лицензия 42", base64(keyPair.getPrivate().getEncoded()));
        String publicKey = base64(keyPair.getPublic().getEncoded());

        // The same text, the matching public key and the signature must verify.
        assertTrue(cryptographer.validateSignature("лицензия 42", publicKey, signature));
        // Changing one character of the signed text must make verification fail.
        assertFalse(cryptographer.validateSignature("лицензия 43", publicKey, signature));
        // A public key from a second, unrelated pair must reject a signature made with the first
        // pair's private key.
        assertFalse(cryptographer.validateSignature("лицензия 42", base64(newKeyPair().getPublic().getEncoded()), signature));
    }

    @Test
    public void hashesAreKnownDigests() {
        // Expected results are the well-known digests of "abc" as lowercase hex: 32 characters for
        // MD5 and 128 for SHA-512.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", cryptographer.getMd5Hash("abc"));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", cryptographer.getSha512Hash("abc"));
    }

    @Test
    public void stringArrayRoundTrip() {
        // The array holds an empty element, one with a space and one with "="; the round trip must
        // return all five in order, with the empty one kept.
        String[] strings = {"123", "hello world", "", "a=b", "789"};
        assertArrayEquals(strings, cryptographer.decodeStringArray(cryptographer.encodeStringArray(strings)));
    }
}
