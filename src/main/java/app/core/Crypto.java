/*
 * Provides SHA-512 hex hashing, an iterated password hash, and two AES encryptions of note text
 * whose keys come from a password and a url: one key from SHA-256, one from Argon2id. Both
 * encryptors draw a fresh random IV from one shared SecureRandom, prepend it to the ciphertext and
 * Base64-encode the result through join. A reader must therefore split off 16 leading bytes for
 * CBC or 12 for GCM.
 */
package app.core;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and note encryption. Failures are thrown as RuntimeException. A null password counts
 * as "".
 */
public class Crypto {

    private static final SecureRandom random = new SecureRandom();

    private static byte[] digest(String algorithm, String text) {
        try {
            // Any exception, including the one a null text causes, is rethrown wrapped in a
            // RuntimeException.
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0..255, so -1 prints as ff rather than
            // a sign-extended value; each byte gives exactly two digits, so SHA-512 yields 128
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String sha512Hex(String text) {
        return toHex(digest("SHA-512", text));
    }

    /**
     * The first round hashes content + password, each further round the previous hash + password.
     */
    public static String hashForRound(String content, String password, int round) {
        String pw = password == null ? "" : password;
        String hash = content;
        // Round 0 returns content unchanged; round 2 gives sha512Hex(sha512Hex(content + pw) +
        // pw).
        for (int i = 0; i < round; i++) {
            hash = sha512Hex(hash + pw);
        }
        return hash;
    }

    /**
     * AES/CBC with the legacy key, SHA-256 of password + url. Output is Base64 of IV + ciphertext.
     */
    public static String encryptWithKey(String content, String password, String url) {
        String pw = password == null ? "" : password;
        // SHA-256 gives 32 bytes, so this is an AES-256 key; a null url is concatenated as the
        // text null.
        byte[] key = digest("SHA-256", pw + url);
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return join(iv, cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AES/GCM with an Argon2id key (salt = SHA-256 of url). Output is Base64 of IV + ciphertext.
     */
    public static String encryptWithArgon2(String content, String password, String url) {
        String pw = password == null ? "" : password;
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(digest("SHA-256", "" + url))
                .withIterations(2)
                .withMemoryAsKB(8192)
                .withParallelism(1)
                .build();
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);
        byte[] key = new byte[32];
        generator.generateBytes(pw.getBytes(StandardCharsets.UTF_8), key);
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal appends the 128-bit tag to the ciphertext, so the output is 12 IV bytes plus
            // the text's byte length plus 16.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return join(iv, cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String join(byte[] iv, byte[] cipherText) {
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
