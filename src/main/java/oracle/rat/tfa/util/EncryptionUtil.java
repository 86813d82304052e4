/*
 * Every CBC value carries its own random IV in front of the ciphertext, so the same plaintext
 * encrypts differently each time and decryption needs only the text and the key. The helpers
 * cbcEncrypt and cbcDecrypt serve both the fixed key and keys derived from a caller's string.
 * decryptAESECB falls back to the CBC path when a value is not in the older layout. The RSA path
 * reads and parses the key file anew on every call.
 */
package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of secrets at rest and on the wire.
 * encrypt/decrypt: AES-128-CBC with the installation-wide key; the text form is
 * Base64(0x01 || IV || ciphertext). The older form (decryptAESECB) is Base64(AES-ECB ciphertext) under the same key.
 * encryptStr/decryptStr: the same CBC form with a key derived (SHA-256) from a shared string.
 * decrypt(line, privateKeyFile): a line of ':'-separated Base64 blocks, each RSA/OAEP (SHA-1) encrypted with the
 * public key of the PKCS#8 PEM private key in privateKeyFile.
 */
public class EncryptionUtil {
    /**
     * Leading byte that marks the CBC layout; cbcDecrypt rejects any value that does not start
     * with it.
     */
    private static final byte CBC_FORM = 1;
    // Shared by every node, so values copied between nodes (ssl.properties, collector keys) stay readable.
    private static final SecretKeySpec KEY = keyFor("tfa.util.EncryptionUtil/at-rest-key/v1");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec keyFor(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // Keeps only the first 16 bytes of the 32-byte SHA-256 digest, which gives an AES-128
            // key. The same string always yields the same key.
            return new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
        } catch (Exception e) {
            // A digest failure surfaces as an unchecked exception; for KEY this happens during
            // class initialization.
            throw new IllegalStateException(e);
        }
    }

    private static String cbcEncrypt(String plain, SecretKeySpec key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV per call keeps equal plaintexts under the same key from producing
        // equal ciphertexts.
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: byte 0 is the form marker, bytes 1 to 16 are the IV, and the ciphertext starts
        // at byte 17. Example: a 5-byte plaintext pads to one 16-byte block, giving 33 bytes,
        // which Base64 writes as 44 characters.
        byte[] out = new byte[1 + 16 + ct.length];
        out[0] = CBC_FORM;
        System.arraycopy(iv, 0, out, 1, 16);
        System.arraycopy(ct, 0, out, 17, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String cbcDecrypt(String text, SecretKeySpec key) throws Exception {
        byte[] in = Base64.getDecoder().decode(text.trim());
        // 33 bytes is the shortest valid value: the marker, the 16-byte IV and one padded block.
        // Shorter input, or a different first byte, is not this form; input that is not Base64
        // already throws in decode.
        if (in.length < 33 || in[0] != CBC_FORM)
            throw new IllegalArgumentException("Not an encrypted value");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Reads the IV in place from bytes 1 to 16 and decrypts from byte 17 to the end.
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 1, 16));
        return new String(c.doFinal(in, 17, in.length - 17), StandardCharsets.UTF_8);
    }

    public static String encrypt(String plain) throws Exception {
        return cbcEncrypt(plain, KEY);
    }

    public static String decrypt(String text) throws Exception {
        return cbcDecrypt(text, KEY);
    }

    /** The older ECB form; a value already in the CBC form (length not a block multiple) is read as such. */
    public static String decryptAESECB(String text) throws Exception {
        byte[] in = Base64.getDecoder().decode(text.trim());
        // ECB ciphertext is always a whole number of 16-byte blocks, while the CBC form has 17 +
        // 16k bytes. The length alone therefore tells the two forms apart.
        if (in.length % 16 != 0)
            return cbcDecrypt(text, KEY);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, KEY);
        return new String(c.doFinal(in), StandardCharsets.UTF_8);
    }

    /**
     * The same string on both sides derives the same key, which is how the receiver handshake in
     * SocketManager pairs encryptStr with decryptStr.
     */
    public static String encryptStr(String plain, String key) throws Exception {
        return cbcEncrypt(plain, keyFor(key));
    }

    public static String decryptStr(String text, String key) throws Exception {
        return cbcDecrypt(text, keyFor(key));
    }

    public static String decrypt(String line, String privateKeyFile) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(privateKeyFile)), StandardCharsets.US_ASCII);
        // Strips the BEGIN/END armour lines and all whitespace, leaving the Base64 body of the
        // PKCS#8 key.
        String b64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each ':'-separated block is decrypted on its own and the plaintexts are joined in order,
        // because one RSA block holds only a limited number of bytes. Any bad block makes the
        // whole call throw.
        for (String block : line.trim().split(":"))
            out.write(c.doFinal(Base64.getDecoder().decode(block)));
        return out.toString(StandardCharsets.UTF_8);
    }
}
