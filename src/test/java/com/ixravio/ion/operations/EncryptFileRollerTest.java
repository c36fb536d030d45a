/*
 * Writes through an EncryptFileRoller into a temporary folder and reads the output back with the
 * test's own RSA key pair. Each output pair is a .pw file and a data file. The .pw file holds a
 * password under RSA-OAEP, and the data file is an AES256JNCryptor payload under that password.
 * Decryption happens only after doFinal; the pair list itself can be taken before it.
 */
package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;

/**
 * The encrypted rolling log writer: what a caller writes comes back when the data file is decrypted with the
 * password that the .pw file holds under the caller's RSA key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptFileRollerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new 2048-bit pair for each test, because JUnit makes a new instance of the class per test
     * method.
     */
    private final KeyPair keys = newKeys();

    @Test
    public void writtenTextDecryptsBack() throws Exception {
        // 1000 bytes is well above the 24 bytes written, so both writes land in one pair. The
        // string write and the byte write must join in order.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "logs/errors").getPath(), 1000, keys.getPublic());
        roller.write("first line\n");
        roller.write("second line\n".getBytes(StandardCharsets.UTF_8));
        roller.doFinal();

        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(false);
        assertEquals(1, pairs.size());
        // Left is the password file, named after the data file (right) plus ".pw".
        assertEquals(pairs.get(0).getRight() + ".pw", pairs.get(0).getLeft());
        assertEquals("first line\nsecond line\n", decrypt(pairs.get(0)));
    }

    @Test
    public void rollsOverAtMaxBytesAndLeavesTheOpenPairOut() throws Exception {
        // With maxBytes 10: "12345" makes 5 bytes and "67890" makes exactly 10, so they share a
        // file. "abc" would make 13, so it starts a second pair. The 28-byte chunk would pass 10
        // again, so it gets a third pair even though it is larger than the limit by itself.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "errors").getPath(), 10, keys.getPublic());
        roller.write("12345");
        roller.write("67890");            // exactly maxBytes: same file
        roller.write("abc");              // past maxBytes: a new pair
        roller.write("a chunk longer than maxBytes"); // goes whole into a fresh file

        // false leaves out the pair still open for writing, which gives 2 of the 3; true includes
        // it.
        assertEquals(2, roller.getEncryptedFilePairs(false).size());
        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(true);
        assertEquals(3, pairs.size());

        roller.doFinal();
        // Sorting by data file path puts the texts in the order the expected list assumes.
        pairs.sort(Comparator.comparing(Pair::getRight));
        List<String> texts = new ArrayList<>();
        for (Pair<String, String> pair : pairs) {
            texts.add(decrypt(pair));
        }
        assertEquals(List.of("1234567890", "abc", "a chunk longer than maxBytes"), texts);
    }

    private String decrypt(Pair<String, String> pair) throws Exception {
        // Uses the same RSA padding the password file was written with; a different padding would
        // make doFinal throw.
        Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPWithMD5AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String password = new String(rsa.doFinal(FileUtils.readFileToByteArray(new File(pair.getLeft()))), StandardCharsets.UTF_8);
        byte[] data = FileUtils.readFileToByteArray(new File(pair.getRight()));
        return new String(new AES256JNCryptor().decryptData(data, password.toCharArray()), StandardCharsets.UTF_8);
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A field initializer cannot throw checked exceptions, so a missing RSA provider fails
            // the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
