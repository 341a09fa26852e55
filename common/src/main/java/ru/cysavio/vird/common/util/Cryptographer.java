/*
 * Provides string utilities through a lazily created shared instance. These cover RSA signing and
 * verification with SHA512withRSA over UTF-8 bytes, and hex MD5 and SHA-512 digests. They also
 * include a reversible scramble that XORs bytes with a fixed key and wraps the result in Base64.
 * String arrays are padded with random numbers and randomly chosen delimiters before the XOR step,
 * and decoding reverses both steps. Failures are swallowed and reported as null, false or an empty
 * string rather than thrown.
 */
package ru.cysavio.vird.common.util;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class Cryptographer {
    /**
     * Demo that round-trips a string and a four-element array through the scramble and prints each
     * stage.
     */
    public static void main(String[] args) {
        String s = Cryptographer.instance().encodeString("FUCK");
        System.out.println(s);
        s = Cryptographer.instance().decodeString(s);
        System.out.println(s);
        s = Cryptographer.instance().encodeStringArray(new String[]{"123", "456", "789", "123"});
        System.out.println(s);
        String[] strings = Cryptographer.instance().decodeStringArray(s);
        for (String string : strings) {
            System.out.print(string + " ");
        }
    }

    private Cryptographer() {
    }

    private static Cryptographer _instance = null;
    private static final String CODE_KEY = "CODE_KEY_PLACEHOLDER";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Cryptographer instance() {
        if(_instance == null) {
            _instance = new Cryptographer();
        }
        return _instance;
    }
    /**
     * Expects privateKey as Base64 of a PKCS#8-encoded RSA key. Returns the Base64 signature, or
     * null if any step throws, including on a malformed key.
     */
    public String signData(String data, String privateKey){
        String resultMessage = null;
        try {
            byte[] bytes = data.getBytes("UTF8");
            PKCS8EncodedKeySpec prKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey prKey = keyFactory.generatePrivate(prKeySpec);
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initSign(prKey);
            sig.update(bytes);
            byte[] signatureBytes = sig.sign();
            resultMessage = new String(Base64.encodeBase64(signatureBytes));
        } catch(Exception ex) {
        }
        return resultMessage;
    }

    /**
     * Expects publicKey as Base64 of an X.509-encoded RSA key. Bad Base64, a bad key or any other
     * exception yields false, the same as a signature mismatch.
     */
    public boolean validateSignature(String data, String publicKey, String signature) {
        try {
            byte[] bytes = data.getBytes("UTF8");
            X509EncodedKeySpec pbKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pbKey = keyFactory.generatePublic(pbKeySpec);
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initVerify(pbKey);
            sig.update(bytes);
            return sig.verify(Base64.decodeBase64(signature));
        } catch(Exception ex) {
            return false;
        }
    }

    public String getMd5Hash(String data) {
        return getHash("MD5", data);
    }

    public String getSha512Hash(String data) {
        return getHash("SHA-512", data);
    }

    /**
     * Returns the digest as lowercase hex, 32 characters for MD5 and 128 for SHA-512, or an empty
     * string if the algorithm is unknown.
     */
    private String getHash(String algorithm, String data) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] byteData = md.digest(data.getBytes("UTF-8"));
            result = bytesToString(byteData);
        } catch(Exception ex) {
        }
        return result;
    }

    private String bytesToString(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    /**
     * Generates a 1024-bit RSA pair and prints the key formats plus their Base64 encodings, which
     * is the shape signData and validateSignature accept. Errors are ignored.
     */
    private void printRsaKeys() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            keyGen.initialize(1024, random);
            KeyPair keyPair = keyGen.genKeyPair();
            System.out.println(keyPair.getPrivate().getFormat());
            System.out.println(keyPair.getPublic().getFormat());
            System.out.println(new String(Base64.encodeBase64(keyPair.getPrivate().getEncoded())));
            System.out.println(new String(Base64.encodeBase64(keyPair.getPublic().getEncoded())));
        } catch(Exception ex) {
        }
    }

    /**
     * The first delimiter is the canonical one that decodeStringArray rewrites the others into. No
     * element passed to encodeStringArray may contain any of these sequences, or the split
     * misaligns.
     */
    private final static String[] DELIMITERS = new String[] { "=a=b=", "-c-d-", "<e<f<", ">g>h>", "/i/j/" };

    /**
     * Emits number, delimiter, element, delimiter for each element and ends with one more number,
     * so n elements give 2n+1 pieces. For example, {"a"} may become 17=a=b=a/i/j/-4 before
     * scrambling.
     */
    public String encodeStringArray(String[] strings) {
        StringBuilder result = new StringBuilder();
        Random random = new Random();
        for(int i = 0; i < strings.length; i++) {
            result.append(random.nextInt());
            result.append(DELIMITERS[random.nextInt(DELIMITERS.length)]);
            result.append(strings[i]);
            result.append(DELIMITERS[random.nextInt(DELIMITERS.length)]);
        }
        result.append(random.nextInt());
        return encodeString(result.toString());
    }

    public String[] decodeStringArray(String string) {
        String result = decodeString(string);
        // Starts at index 1 because index 0 is the target delimiter. replaceAll treats each
        // delimiter as a regular expression, and none of their characters are special there.
        for(int i = 1; i < DELIMITERS.length; i++) {
            result = result.replaceAll(DELIMITERS[i], DELIMITERS[0]);
        }
        String[] valuesAndTrash = result.split(DELIMITERS[0]);
        // Pieces alternate number and element, so 2n+1 pieces give n values at indexes 1, 3, ...,
        // 2n-1. An empty array encodes to a single number and decodes to no values.
        String[] values = new String[valuesAndTrash.length/2];
        int i = 1;
        for(int j = 0; j < values.length; j++) {
            values[j] = valuesAndTrash[i];
            i += 2;
        }
        return values;
    }

    private String encodeString(String string) {
        // Uses the platform default charset. Byte i is XORed with key byte i modulo the key
        // length, so applying this XOR twice restores the bytes.
        byte[] stringBytes = string.getBytes();
        byte[] codeBytes = CODE_KEY.getBytes();
        byte[] encodedBytes = new byte[stringBytes.length];
        for(int i = 0; i < stringBytes.length; i++) {
            encodedBytes[i] = (byte)(stringBytes[i] ^ codeBytes[i % codeBytes.length]);
        }
        return new String(Base64.encodeBase64(encodedBytes));
    }

    private String decodeString(String string) {
        // XOR is its own inverse, so re-running encodeString on the decoded bytes undoes the
        // scramble. The outer decode then strips the Base64 that encodeString added.
        String result = encodeString(new String(Base64.decodeBase64(string)));
        return new String(Base64.decodeBase64(result));
    }
}
