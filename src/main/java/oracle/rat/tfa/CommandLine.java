/*
 * Talks to the local daemon over the non-root port in a fixed order. It first works out the data
 * directory and connects. It then sends the reqUser line, reads the session id and checks that the
 * daemon wrote the matching session file. Next it sends each public key line encrypted with
 * readSshRsaKey's key through encrypt, then the end marker and the command. Finally it half-closes
 * the socket and reads replies until the daemon closes. Any exception leaves the reply empty, and
 * the result depends on out and on that reply.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Client of the local non-root port: logs in as the user running it (the reqUser line, the
 * session id, the user's public key line encrypted with that key, the end marker), sends one
 * command line and reads the reply to the end of the session.
 */
public class CommandLine
{
    /**
     * With out, relays every reply line but the last to out and returns the last; without out,
     * returns the first reply line. On a refused login: "LOGINFAILED" with out, null without.
     */
    public static String processCommandFromReceiver(PrintWriter out, String line, String tfaHome, String port)
    {
        String user = Properties.getUserName();
        String esc = Properties.getEscapedUserName(user);
        String dataDir = Properties.dataDir;
        // A daemon-set Properties.dataDir wins. Otherwise the search tries tfaHome's install
        // properties, then the user's ~/.tfa copy, and finally tfaHome itself.
        if (dataDir == null)
        {
            dataDir = Properties.getPropertyValue("DATA_DIR", Properties.getInstallProperties(tfaHome));
            // Without the home's own install properties the daemon reads the user's copy.
            if (dataDir.isEmpty())
                dataDir = Properties.getPropertyValue("DATA_DIR", Properties.getInstallProperties(Properties.getHomeDirectory() + File.separator + ".tfa"));
            if (dataDir.isEmpty())
                dataDir = tfaHome;
        }
        // With data directory D and escaped name u1, session and key files are looked for in
        // D/.u1.
        File userDir = new File(dataDir, "." + esc);
        List<String> reply = new ArrayList<String>();
        // Only the loopback address is used. A port that does not parse lands in the catch,
        // leaving the reply empty.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())))
        {
            PrintWriter w = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            w.println("~~~~~~reqUser=" + user + "~");
            String session = r.readLine();
            // substring(10) drops "sessionid=", so "sessionid=abc" leads to the file
            // abc_session.lk.
            if (session == null || !session.startsWith("sessionid="))
                return out != null ? "LOGINFAILED" : null;
            // Only the daemon can put a file in the user's own directory: it proves the peer.
            if (!new File(userDir, session.substring(10).trim() + "_session.lk").exists())
            {
                TFACLogger.logger.error("CommandLine : no session file for " + session + " in " + userDir);
                return out != null ? "LOGINFAILED" : null;
            }
            PublicKey key = null;
            // Every non-empty line of the key file is sent, each encrypted with the key parsed
            // from the first such line. A missing file throws, which leaves the reply empty.
            for (String keyLine : Files.readAllLines(new File(userDir, esc + "_mykey.rsa.pub").toPath()))
            {
                if (keyLine.trim().isEmpty())
                    continue;
                if (key == null)
                    key = readSshRsaKey(keyLine);
                w.println(encrypt(keyLine, key));
            }
            // The marker ends the key lines. The daemon reads the next line as the command.
            w.println("------finished_keyfile------");
            w.println(line);
            // The half-close ends the session once this command is answered.
            socket.shutdownOutput();
            String l;
            while ((l = r.readLine()) != null)
                reply.add(l);
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("CommandLine : " + line + " : " + e.getMessage());
        }
        // A refusal after a successful session check shows up as the first reply line.
        boolean refused = !reply.isEmpty() && reply.get(0).equals("LOGINFAILED");
        if (out == null)
            return reply.isEmpty() || refused ? null : reply.get(0);
        // Replies "x", "y", "DONE" print x and y and return "DONE". A lone "LOGINFAILED" is
        // returned as is, and an empty reply gives "".
        for (int i = 0; i < reply.size() - 1; i++)
            out.println(reply.get(i));
        out.flush();
        return reply.isEmpty() ? "" : reply.get(reply.size() - 1);
    }

    /** The public key of an OpenSSH "ssh-rsa <base64> <comment>" line. */
    static PublicKey readSshRsaKey(String keyLine) throws Exception
    {
        // The second whitespace field is the Base64 blob. It holds three fields, each a 4-byte
        // big-endian length followed by that many bytes: the key type name, the public exponent
        // and the modulus.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(keyLine.trim().split("\\s+")[1])));
        byte[][] parts = new byte[3][];
        for (int i = 0; i < 3; i++)
        {
            parts[i] = new byte[in.readInt()];
            in.readFully(parts[i]);
        }
        // BigInteger reads two's complement. The blob stores a leading zero byte whenever the top
        // bit is set, so both values stay positive. parts[2] is the modulus and parts[1] is the
        // exponent.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(parts[2]), new BigInteger(parts[1])));
    }

    /** RSA/OAEP blocks of at most 200 bytes, Base64, joined by ':' (EncryptionUtil.decrypt's form). */
    static String encrypt(String text, PublicKey key) throws Exception
    {
        // OAEP with SHA-1 leaves a key of k bytes room for k - 42 bytes per block. A 2048-bit key
        // allows 214 bytes, so 200-byte blocks fit; keys under 1936 bits make doFinal fail.
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        // 450 bytes become blocks 0-199, 200-399 and 400-449, giving three Base64 strings joined
        // as "b1:b2:b3". Empty text gives "".
        for (int i = 0; i < bytes.length; i += 200)
        {
            if (i > 0)
                sb.append(':');
            sb.append(Base64.getEncoder().encodeToString(c.doFinal(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 200)))));
        }
        return sb.toString();
    }
}
