// Stand-in for the mail server the daemon's Notification sends through (smtp.host / smtp.port of
// <internal>/smtp.properties): a minimal SMTP receiver on the loopback address. It takes EHLO/HELO, AUTH PLAIN
// and AUTH LOGIN (any password), MAIL FROM, RCPT TO, DATA, RSET, NOOP and QUIT, and stores each message as
// <storeDir>/mail-N.eml: "X-Envelope-From:" and "X-Envelope-To:" lines, then the message as received.
// Run: java standin.MailServer <port> <storeDir>
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MailServer {
    private static final AtomicLong count = new AtomicLong();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java standin.MailServer <port> <storeDir>");
            System.exit(2);
        }
        Path store = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(store);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("MailServer listening on " + server.getLocalSocketAddress() + ", storing in " + store);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> session(s, store)).start();
        }
    }

    private static void session(Socket s, Path store) {
        try (Socket sock = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(sock.getOutputStream(), true)) {
            String from = "";
            List<String> to = new ArrayList<String>();
            send(out, "220 standin SMTP ready");
            for (String line; (line = in.readLine()) != null; ) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    send(out, "250-standin\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                } else if (cmd.startsWith("HELO") || cmd.startsWith("NOOP")) {
                    send(out, "250 OK");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    if (line.trim().split("\\s+").length < 3) {
                        send(out, "334 ");
                        in.readLine();
                    }
                    send(out, "235 Authentication successful");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    send(out, "334 VXNlcm5hbWU6");
                    in.readLine();
                    send(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    send(out, "235 Authentication successful");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    from = line.substring(10).trim();
                    to.clear();
                    send(out, "250 OK");
                } else if (cmd.startsWith("RCPT TO:")) {
                    to.add(line.substring(8).trim());
                    send(out, "250 OK");
                } else if (cmd.equals("DATA")) {
                    if (to.isEmpty()) {
                        send(out, "503 RCPT first");
                        continue;
                    }
                    send(out, "354 End data with <CR><LF>.<CR><LF>");
                    // No Received: trace header is added, unlike a standard SMTP server, which
                    // puts one at the top of every message it accepts.
                    StringBuilder msg = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n");
                    // If the connection closes before the lone dot line, what arrived so far is
                    // still saved as a message, whereas a standard SMTP server throws away a
                    // message that never got its closing dot.
                    for (String l; (l = in.readLine()) != null && !l.equals("."); ) {
                        msg.append(l.startsWith("..") ? l.substring(1) : l).append("\r\n");
                    }
                    Path file = store.resolve("mail-" + count.incrementAndGet() + ".eml");
                    Files.write(file, msg.toString().getBytes(StandardCharsets.UTF_8));
                    send(out, "250 OK stored " + file.getFileName());
                    to.clear();
                } else if (cmd.equals("RSET")) {
                    from = "";
                    to.clear();
                    send(out, "250 OK");
                } else if (cmd.equals("QUIT")) {
                    send(out, "221 Bye");
                    return;
                } else {
                    send(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            System.err.println("MailServer: " + e.getMessage());
        }
    }

    private static void send(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }
}
