/*
 * getSecureSocketConnection returns null for refused or unreachable peers, unusable stores and
 * failed handshakes, but other IOExceptions, such as a missing store file, reach the caller.
 * getAuthenticatedSocketConnectionR catches everything and returns null on any failure. Both
 * methods close a half-opened socket before giving up. A fresh SSL context is built from the store
 * file on every call. The receiver exchange runs line by line over it, using EncryptionUtil's
 * string-key CBC form with either the shared key or a random session key.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.entity.Host;

/**
 * TLS client sockets to the peers' root ports and to receivers. The given store is the trust store (and, when it
 * holds a key entry, the client's key). The receiver connection adds the shared-key handshake that
 * ReceiverMessageHandler checks.
 */
public class SocketManager {
    /**
     * Applies only to the TCP connect; this class sets no read timeout after the handshake.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;

    /** Returns null when the peer refuses or cannot be reached, the handshake fails, or the store cannot be used. */
    public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String password) throws IOException {
        SSLSocket socket = null;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password loads the store without an integrity check and is passed to the key
            // manager as null.
            char[] pwd = password == null ? null : password.toCharArray();
            try (InputStream in = new FileInputStream(trustStore)) {
                ks.load(in, pwd);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            KeyManagerFactory kmf = getSystemSpecificKeyManager();
            // The same store provides both trust and key material, so a store with a private key
            // entry lets this side present a client certificate when the peer asks for one.
            kmf.init(ks, pwd);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default source.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            socket = (SSLSocket) ctx.getSocketFactory().createSocket();
            // Creating the socket unconnected and connecting it here is what allows the 20 s
            // connect timeout.
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // Handshaking right away makes certificate or protocol failures appear here as
            // SSLException, instead of on the first read or write.
            socket.startHandshake();
            return socket;
        } catch (ConnectException | NoRouteToHostException | SocketTimeoutException e) {
            TFACLogger.logger.debug("SocketManager : cannot connect to " + host + ":" + port + " : " + e.getMessage());
        } catch (GeneralSecurityException e) {
            TFACLogger.logger.error("SocketManager : cannot use store " + trustStore + " : " + e.getMessage());
        } catch (SSLException e) {
            TFACLogger.logger.error("SocketManager : handshake with " + host + ":" + port + " failed : " + e.getMessage());
        }
        // Reached only after a caught exception; an IOException from close is thrown to the
        // caller.
        if (socket != null)
            socket.close();
        return null;
    }

    public static SSLSocket getAuthenticatedSocketConnectionR(String host, int port, String key) {
        // Uses this host's trimmed name as the collector identity.
        return getAuthenticatedSocketConnectionR(new Host().getHostname().trim(), host, port, key);
    }

    /**
     * Connects to a receiver as collector `identity`: sends "<identity>:randomkey:<session>", checks that the
     * receiver returns the session key encrypted with the shared key, answers its challenge and the key under the
     * session key, and expects "OK". `key` is the stored (encrypted) collector key, or the plain key.
     */
    public static SSLSocket getAuthenticatedSocketConnectionR(String identity, String host, int port, String key) {
        SSLSocket socket = null;
        try {
            String plainKey;
            try {
                // Tries to decrypt the stored key with the installation key. Any value that fails
                // to decrypt is taken as the plain key itself.
                plainKey = EncryptionUtil.decrypt(key);
            } catch (Exception e) {
                plainKey = key;
            }
            // A null here means the TLS connection itself failed, and that was already logged.
            socket = getSecureSocketConnection(host, port, Properties.trustStore, Properties.trustStorePassword);
            if (socket == null)
                return null;
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // A fresh 16-character session key for each connection, sent in the opening line
            // inside the TLS channel.
            String session = new RandomString(16).nextString();
            out.println(identity + ":randomkey:" + session);
            // The receiver shows it holds the shared key by returning the session key encrypted
            // with it. A null line or an undecryptable value throws, and the catch below handles
            // it.
            if (session.equals(EncryptionUtil.decryptStr(in.readLine(), plainKey))) {
                // The challenge arrives under the shared key and goes back under the session key,
                // showing that this side could decrypt it.
                String challenge = EncryptionUtil.decryptStr(in.readLine(), plainKey);
                out.println(EncryptionUtil.encryptStr(challenge, session));
                // The plain key itself is then sent under the session key for the receiver to
                // check.
                out.println(EncryptionUtil.encryptStr(plainKey, session));
                String reply = in.readLine();
                // Any reply other than exactly "OK", including null at end of stream, counts as
                // refusal.
                if ("OK".equals(reply))
                    return socket;
                TFACLogger.logger.error("SocketManager : receiver " + host + " refused " + identity + " : " + reply);
            } else {
                TFACLogger.logger.error("SocketManager : receiver " + host + " failed the key check");
            }
        } catch (Exception e) {
            TFACLogger.logger.error("SocketManager : authenticated connection to " + host + ":" + port + " failed : " + e.getMessage());
        }
        // Every failure path ends here. A close error is only logged, since null is returned
        // either way.
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            TFACLogger.logger.debug("SocketManager : close failed : " + e.getMessage());
        }
        return null;
    }

    /** The platform's default X.509 key manager factory (SunX509, IbmX509 …), or null when there is none. */
    public static KeyManagerFactory getSystemSpecificKeyManager() {
        try {
            // The factory comes back uninitialized, so callers must call init before using its key
            // managers.
            return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            TFACLogger.logger.error("SocketManager : no key manager : " + e.getMessage());
            return null;
        }
    }
}
