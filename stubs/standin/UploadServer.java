// Stand-in for the upload servers the daemon sends files to: object storage and pre-authenticated request URLs
// (curl PUT in UploadCollection and tfa_upload_2_oss.pl), the support-request upload (SRUpload: PUT
// <url>/<sr>/<file>) and the log collector (POST by tfa_push_to_logstash.sh). It listens on the loopback
// address: PUT stores the body at <storeDir>/<path>, POST stores each body as a new file <storeDir>/<path>/post-N,
// GET gives a stored file back. Every request is logged to <storeDir>/requests.log (method, path, size, the
// basic-authentication user, X- headers). Run: java standin.UploadServer <port> <storeDir>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class UploadServer {
    private static final AtomicLong posts = new AtomicLong();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java standin.UploadServer <port> <storeDir>");
            System.exit(2);
        }
        Path store = Paths.get(args[1]).toAbsolutePath().normalize();
        Files.createDirectories(store);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> handle(ex, store));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("UploadServer listening on " + server.getAddress() + ", storing in " + store);
    }

    private static void handle(HttpExchange ex, Path store) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String rel = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").replaceAll("^/+", "");
            Path target = store.resolve(rel).normalize();
            if (!target.startsWith(store) || target.equals(store.resolve("requests.log"))) {
                reply(ex, 403, "forbidden path\n");
                return;
            }
            int code;
            long size = 0;
            if (method.equals("PUT") || method.equals("POST")) {
                if (method.equals("POST")) {
                    target = target.resolve("post-" + posts.incrementAndGet());
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = ex.getRequestBody()) {
                    size = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // PUT answers 201 even when it replaces a file already stored, whereas an HTTP
                // server answers 200 or 204 when it replaces an existing resource.
                code = method.equals("PUT") ? 201 : 200;
                reply(ex, code, "stored " + store.relativize(target) + " (" + size + " bytes)\n");
            } else if (method.equals("GET") && Files.isRegularFile(target)) {
                byte[] body = Files.readAllBytes(target);
                ex.sendResponseHeaders(code = 200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } else {
                reply(ex, code = method.equals("GET") ? 404 : 405, method.equals("GET") ? "not found\n" : "method not allowed\n");
            }
            log(store, method + " /" + rel + " " + code + " " + size + " bytes" + user(ex) + headers(ex));
        } catch (RuntimeException e) {
            reply(ex, 500, e + "\n");
        }
    }

    private static String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return "";
        }
        // The credentials are decoded only to log the user name. The password is never checked,
        // and a request without an Authorization header is served the same way, unlike the upload
        // services this stands in for, which refuse unauthenticated uploads.
        String cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return " user=" + cred.split(":", 2)[0];
    }

    private static String headers(HttpExchange ex) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-")) {
                sb.append(' ').append(h.getKey()).append('=').append(String.join(",", h.getValue()));
            }
        }
        return sb.toString();
    }

    private static synchronized void log(Path store, String line) throws IOException {
        Files.write(store.resolve("requests.log"), (java.time.LocalDateTime.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
