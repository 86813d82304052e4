package oracle.rat.tfa;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The users allowed to use the daemon (root, the daemon owner, the user running the daemon, and
 * one name a line in internal/allowed_users.txt), and their login keys: internal/.root/<user>_mykey.rsa
 * (PKCS#8 PEM) and .pub ("ssh-rsa <base64> <user>"), with the user's copy of the public key in the
 * user's own directory <data>/.<user>/.
 */
public class TFAAccessManager
{
    static List<String> getTFAUsers()
    {
        TreeSet<String> users = new TreeSet<String>();
        users.add("root");
        users.add(Properties.getUserName());
        if (Properties.daemonOwner != null && !Properties.daemonOwner.isEmpty())
            users.add(Properties.daemonOwner);
        File list = new File(Properties.internalDir, "allowed_users.txt");
        try
        {
            if (list.exists())
            {
                for (String line : Files.readAllLines(list.toPath()))
                {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                        users.add(line.trim());
                }
            }
        }
        catch (IOException e)
        {
            TFACLogger.logger.error("TFAAccessManager : cannot read " + list + " : " + e.getMessage());
        }
        return new ArrayList<String>(users);
    }

    public static boolean checkUserAccess(String user)
    {
        return user != null && getTFAUsers().contains(user.trim());
    }

    /** One allowed user a line. */
    public static void listTFAUsers(PrintWriter out)
    {
        for (String user : getTFAUsers())
            out.println(user);
    }

    /** Asks the host's root port for its user list (listtfausers); this host answers locally. */
    public static boolean checkUserAccessOnRemote(String host, String user, PrintWriter out)
    {
        if (host.trim().equalsIgnoreCase(Global.myhostname))
            return checkUserAccess(user);
        List<String> users = BroadcastMessage.send(host, Global.myhostname + ":listtfausers", true);
        if (users == null)
        {
            out.println("Unable to connect to " + host);
            return false;
        }
        return users.contains(user.trim());
    }

    /** Makes the missing login keys of every allowed user, and refreshes each user's copy. */
    public static void createKeysForUser()
    {
        for (String user : getTFAUsers())
        {
            try
            {
                createKeys(user);
            }
            catch (Exception e)
            {
                TFACLogger.logger.error("TFAAccessManager : cannot create keys for " + user + " : " + e.getMessage());
            }
        }
    }

    private static void createKeys(String user) throws Exception
    {
        String esc = Properties.getEscapedUserName(user);
        File rootDir = new File(Properties.internalDir, ".root");
        rootDir.mkdirs();
        restrict(rootDir, "rwx------");
        File priv = new File(rootDir, esc + "_mykey.rsa");
        File pub = new File(rootDir, esc + "_mykey.rsa.pub");
        if (!priv.exists() || !pub.exists())
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(kp.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
            Files.write(priv.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
            restrict(priv, "rw-------");
            Files.write(pub.toPath(), ("ssh-rsa " + sshBlob((RSAPublicKey) kp.getPublic()) + " " + user + "\n").getBytes(StandardCharsets.US_ASCII));
            restrict(pub, "rw-------");
            TFACLogger.logger.info("TFAAccessManager : created login keys for " + user);
        }
        File userDir = new File(Properties.dataDir, "." + esc);
        userDir.mkdirs();
        File copy = new File(userDir, esc + "_mykey.rsa.pub");
        Files.copy(pub.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        restrict(userDir, "rwx------");
        restrict(copy, "rw-------");
        if (!Properties.isWindows() && !user.equals(Properties.getUserName()))
        {
            try
            {
                java.nio.file.attribute.UserPrincipal owner = userDir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user);
                Files.setOwner(userDir.toPath(), owner);
                Files.setOwner(copy.toPath(), owner);
            }
            catch (IOException e)
            {
                TFACLogger.logger.info("TFAAccessManager : " + userDir + " not given to " + user + " : " + e.getMessage());
            }
        }
    }

    /** The OpenSSH public key blob (type, exponent, modulus), Base64. */
    static String sshBlob(RSAPublicKey key) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (byte[] part : new byte[][] { "ssh-rsa".getBytes(StandardCharsets.US_ASCII), key.getPublicExponent().toByteArray(), key.getModulus().toByteArray() })
        {
            out.writeInt(part.length);
            out.write(part);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** POSIX permissions such as "rw-------"; ignored where the file system has none. */
    static void restrict(File f, String perms)
    {
        try
        {
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms));
        }
        catch (Exception e)
        {
            TFACLogger.logger.debug("TFAAccessManager : permissions of " + f + " unchanged : " + e.getMessage());
        }
    }
}
