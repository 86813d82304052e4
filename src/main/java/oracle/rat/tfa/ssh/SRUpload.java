/*
 * Sends one local file to a support request endpoint as an HTTP PUT whose body is the raw file
 * bytes. Callers set the public sr and fileToUpload fields before calling upload. upload builds
 * the target URL, adds basic authentication from the wallet when it holds a user, streams the file
 * and maps the outcome to 0 or 1.
 */
package oracle.rat.tfa.ssh;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TFAWallet;

/**
 * Uploads one file to a support request: HTTP(S) PUT of the file to <url>/<sr>/<file name>, where <url> is
 * SR_UPLOAD_URL in <ahfHome>/install.properties. When the wallet in the home (ewallet.p12) holds sr.user and
 * sr.password, they are sent as basic authentication. upload() returns 0 on success.
 */
public class SRUpload {
    public String sr;
    public String fileToUpload;
    private final String ahfHome;

    public SRUpload(String ahfHome) {
        this.ahfHome = ahfHome;
    }

    public int upload() {
        String base = Properties.getAHFProperty(ahfHome, "SR_UPLOAD_URL");
        File file = new File(fileToUpload);
        // A missing or blank URL, or a path that is not a regular file, returns 1 before any
        // connection is opened.
        if (base == null || base.trim().isEmpty() || !file.isFile()) {
            TFACLogger.logger.error("SRUpload : no SR_UPLOAD_URL in " + Properties.getAHFProperties(ahfHome) + " or no file " + fileToUpload);
            return 1;
        }
        HttpURLConnection con = null;
        try {
            // Trailing slashes are stripped from the base, and the SR and file name are
            // form-encoded: base "<base>/" with SR "3-1" and file "a b.zip" gives
            // "<base>/3-1/a+b.zip".
            URL url = new URL(base.trim().replaceAll("/+$", "") + "/" + URLEncoder.encode(sr.trim(), "UTF-8") + "/"
                + URLEncoder.encode(file.getName(), "UTF-8"));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setDoOutput(true);
            // Fixed-length streaming declares the file size up front, so the body is not buffered
            // in memory to compute Content-Length.
            con.setFixedLengthStreamingMode(file.length());
            con.setRequestProperty("Content-Type", "application/octet-stream");
            TFAWallet wallet = new TFAWallet(Properties.tfaHome);
            // The header is added only when sr.user is present; with no wallet the request goes
            // out without credentials.
            if (wallet.isWalletExists() && wallet.getProperty("sr.user") != null) {
                String cred = wallet.getProperty("sr.user") + ":" + wallet.getProperty("sr.password");
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = con.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            // Reading the response code completes the request. Only 2xx codes count as success,
            // and any exception, including a refused connection, returns 1.
            int rc = con.getResponseCode();
            TFACLogger.logger.info("SRUpload : " + file + " to SR " + sr + " : HTTP " + rc);
            return rc >= 200 && rc < 300 ? 0 : 1;
        } catch (Exception e) {
            TFACLogger.logger.error("SRUpload : upload of " + fileToUpload + " to SR " + sr + " failed : " + e.getMessage());
            return 1;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
