/*
 * Every read and write reopens the PKCS#12 file through load, so no key store is cached and each
 * change rewrites the whole file through save. The constructor settles the password first, from
 * the argument or from the stored password file, and only then may create an empty wallet. Without
 * any password, load throws, and so does every write.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-protected property store in a wallet folder: <dir>/ewallet.p12, a PKCS#12 key store whose secret
 * entries hold the values (PKCS#12 encrypts them with keys derived from the password), and <dir>/.walletpass, the
 * password in EncryptionUtil's form, used when no password is given. Given a password, a missing wallet is created.
 */
public class TFAWallet {
    private final File wallet;
    private final char[] password;

    public TFAWallet(String dir) throws Exception {
        this(dir, null);
    }

    public TFAWallet(String dir, String pass) throws Exception {
        wallet = new File(dir, "ewallet.p12");
        File passFile = new File(dir, ".walletpass");
        // With no argument, the stored password is decrypted. With an argument and no stored file,
        // the password is saved encrypted with mode 600. With both, the argument is used and the
        // file is left as it is.
        if (pass == null && passFile.exists())
            pass = EncryptionUtil.decrypt(new String(Files.readAllBytes(passFile.toPath()), StandardCharsets.UTF_8));
        else if (pass != null && !passFile.exists()) {
            passFile.getParentFile().mkdirs();
            Files.write(passFile.toPath(), EncryptionUtil.encrypt(pass).getBytes(StandardCharsets.UTF_8));
            FileHelper.changePermission("600", passFile.getPath());
        }
        password = pass == null ? null : pass.toCharArray();
        // Saving a freshly initialised store writes an empty wallet, so isWalletExists is true
        // after constructing with a password.
        if (password != null && !wallet.exists())
            save(load());
    }

    public boolean isWalletExists() {
        return wallet.exists();
    }

    /** The stored value, or null when the wallet or the key is absent. */
    public String getProperty(String key) throws Exception {
        if (!wallet.exists())
            return null;
        // The same password opens the store and the entry; addProperty writes only SecretKeyEntry
        // values, which the cast relies on.
        KeyStore.Entry e = load().getEntry(key, new KeyStore.PasswordProtection(password));
        // The key bytes are the UTF-8 value as stored, so "abc" comes back as the same three bytes
        // and the same string.
        return e == null ? null : new String(((KeyStore.SecretKeyEntry) e).getSecretKey().getEncoded(), StandardCharsets.UTF_8);
    }

    /** Sets the key (an empty or null value removes it). */
    public synchronized boolean addProperty(String key, String value) throws Exception {
        // synchronized only serialises load, change and save on this object; another TFAWallet or
        // process using the same folder is not covered.
        KeyStore ks = load();
        // SecretKeySpec refuses an empty key, so an empty value is handled as a removal, the same
        // as null.
        if (value == null || value.isEmpty()) {
            ks.deleteEntry(key);
        } else {
            // The key bytes are the value itself; the AES label only names the entry's algorithm.
            SecretKey secret = new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES");
            ks.setEntry(key, new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(password));
        }
        save(ks);
        return true;
    }

    private void save(KeyStore ks) throws Exception {
        // The folder is created if it is missing, then the file is replaced whole and limited to
        // mode 600.
        wallet.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(wallet)) {
            ks.store(out, password);
        }
        FileHelper.changePermission("600", wallet.getPath());
    }

    private KeyStore load() throws Exception {
        // A wallet built without a password and without a password file fails here on every load.
        if (password == null)
            throw new IllegalStateException("No password for wallet " + wallet.getParent());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (wallet.exists()) {
            try (InputStream in = new FileInputStream(wallet)) {
                ks.load(in, password);
            }
        } else {
            // Loading from null initialises an empty store for a wallet that has not been written
            // yet.
            ks.load(null, password);
        }
        return ks;
    }
}
