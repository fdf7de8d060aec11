/*
 * Round-trip and known-answer tests for the crypto helpers. Aes and Des must decrypt what they
 * encrypt, with a changed ciphertext in between. Md5 must give the same hex digest for a string
 * and for a file of the same bytes, and an empty string for a missing file. Rsa takes Base64 key
 * text or PEM streams, and returns null instead of throwing when the key does not match or cannot
 * be parsed.
 */
package com.evvemex.bsdk.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job B9: the crypto helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void symmetricCiphersRoundTripAndDigestsMatchKnownValues() throws Exception {
        // Both Aes strings are 16 characters long; Des below takes two 8-character strings.
        Aes aes = new Aes("0123456789abcdef", "fedcba9876543210");
        // The text mixes multi-byte and ASCII characters, so the round trip also covers character
        // encoding.
        String sealed = aes.encrypt("身份证 110101");
        assertNotEquals("身份证 110101", sealed);
        assertEquals("身份证 110101", aes.decrypt(sealed));

        Des des = new Des("12345678", "87654321");
        assertEquals("hello des", des.decrypt(des.encrypt("hello des")));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encrypt("abc"));
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // Writing the same UTF-8 bytes to a file must give the string's digest, so encryptFile
        // hashes the raw file contents.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encryptFile(file));
        // A missing file yields an empty string rather than an exception.
        assertEquals("", Md5.encryptFile(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void rsaDecryptsWithTheMatchingKeyOnly() throws Exception {
        // A fresh 1024-bit pair on each run; getEncoded gives X.509 bytes for the public key and
        // PKCS#8 bytes for the private key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String pub = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String pri = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);

        Rsa rsa = new Rsa(pub, pri);
        assertEquals("order 42", rsa.decrypt(rsa.encrypt("order 42")));

        // The stream constructor reads PEM text and must decrypt what the Base64-keyed instance
        // encrypted.
        Rsa pem = new Rsa(pem("PUBLIC KEY", pub), pem("PRIVATE KEY", pri));
        assertEquals("pem", pem.decrypt(rsa.encrypt("pem")));

        KeyPair other = generator.generateKeyPair();
        // A private key from another pair makes decrypt return null.
        Rsa wrong = new Rsa(pub, Base64.encodeToString(other.getPrivate().getEncoded(), Base64.DEFAULT));
        assertNull(wrong.decrypt(rsa.encrypt("secret")));
        // Key text that cannot be parsed makes encrypt return null.
        assertNull(new Rsa("not a key", null).encrypt("x"));
    }

    /**
     * Base64.DEFAULT ends its output with a newline, which puts the END line on a line of its own
     * without adding one here.
     */
    private static ByteArrayInputStream pem(String kind, String base64) {
        String text = "-----BEGIN " + kind + "-----\n" + base64 + "-----END " + kind + "-----\n";
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }
}
