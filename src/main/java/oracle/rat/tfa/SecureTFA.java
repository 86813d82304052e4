/*
 * Runs once on its own thread. Every keytool call goes through one helper, which passes passwords
 * in environment variables, checks the exit code and lets stopThread kill the running tool. The
 * server and client stores are made together and trust each other, and ssl.properties is written
 * and loaded only once both exist. The receiver store is copied from the loaded server key store
 * afterwards.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Makes the missing key stores with the JDK's keytool: <data>/server.jks (server key, trusts the
 * client key), <data>/client.jks (client key, trusts the server key), <home>/public.jks (trusts the
 * server key) and, in receiver mode, <data>/receiver/receiver.jks (the server key again). Then writes internal/ssl.properties
 * (passwords encrypted as Properties.readSslConfig reads them), loads it, and makes the login keys.
 * Stores named by the user's own certificates (userCert=1) are left alone.
 */
public class SecureTFA extends Thread
{
    private volatile boolean stopThread = false;
    /**
     * The keytool process now running, or null; volatile so stopThread can destroy it from another
     * thread.
     */
    private volatile Process keytool = null;

    public SecureTFA()
    {
        super("SecureTFA");
    }

    public void stopThread()
    {
        stopThread = true;
        // The flag makes the next keytool call throw, and destroying the current process makes its
        // wait return non-zero, so creation stops within the current step.
        Process p = keytool;
        if (p != null)
            p.destroy();
    }

    public void run()
    {
        try
        {
            File server = new File(Properties.dataDir, "server.jks");
            // userCert=1 means the user supplies the certificates, so an absent server.jks is not
            // made.
            if (!server.exists() && Properties.userCert != 1)
                makeServerAndClientStores(server);
            File receiver = new File(Properties.dataDir + File.separator + "receiver", "receiver.jks");
            // Skipped after a stop. Properties.keyStore is the store the import copies from.
            if (!stopThread && Properties.getTFARunMode().equals("receiver") && !receiver.exists())
            {
                receiver.getParentFile().mkdirs();
                // The receiver presents this node's server key, which the peers that trust this node trust.
                keytool(new String[] {"SP", Properties.serverKeyStorePassword, "RP", Properties.receiverKeyStorePassword}, "-importkeystore",
                        "-noprompt", "-srckeystore", Properties.keyStore, "-srcstorepass:env", "SP", "-srcalias", "server", "-destalias", "receiver",
                        "-deststoretype", "JKS", "-destkeystore", receiver.getPath(), "-deststorepass:env", "RP", "-destkeypass:env", "RP");
                // Owner read and write only, like the other stores.
                TFAAccessManager.restrict(receiver, "rw-------");
            }
            // Set whether the store was made just now or earlier.
            if (receiver.exists())
                Properties.receiverKeyStore = receiver.getPath();
        }
        catch (Exception e)
        {
            TFACLogger.logger.error("SecureTFA : " + e.getMessage());
        }
    }

    private void makeServerAndClientStores(File server) throws Exception
    {
        File client = new File(Properties.dataDir, "client.jks");
        File pub = new File(Properties.tfaHome, "public.jks");
        File tmp = new File(Properties.internalDir);
        // The exported certificates are temporary files in the internal directory, removed in
        // finally however the steps end.
        File serverCer = new File(tmp, ".server.cer"), clientCer = new File(tmp, ".client.cer");
        // The server and client get fresh random passwords; the public store keeps the configured
        // trust store password.
        String sp = password(), cp = password(), pp = Properties.trustStorePassword;
        // An old client.jks is removed so the new client key pair goes into an empty store, not
        // one that already holds that alias.
        client.delete();
        String dname = "CN=" + Global.myhostname;
        try
        {
            // Both keys use RSA 2048, valid for 3650 days, with the host name as CN.
            keytool("SP", sp, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", dname,
                    "-storetype", "JKS", "-keystore", server.getPath(), "-storepass:env", "SP", "-keypass:env", "SP");
            keytool("CP", cp, "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", dname,
                    "-storetype", "JKS", "-keystore", client.getPath(), "-storepass:env", "CP", "-keypass:env", "CP");
            keytool("SP", sp, "-exportcert", "-rfc", "-alias", "server", "-keystore", server.getPath(), "-storepass:env", "SP", "-file", serverCer.getPath());
            keytool("CP", cp, "-exportcert", "-rfc", "-alias", "client", "-keystore", client.getPath(), "-storepass:env", "CP", "-file", clientCer.getPath());
            // Cross-trust: the client store gets the server certificate and the server store gets
            // the client certificate, so each side accepts the other.
            keytool("CP", cp, "-importcert", "-noprompt", "-alias", "server", "-file", serverCer.getPath(), "-keystore", client.getPath(), "-storepass:env", "CP");
            keytool("SP", sp, "-importcert", "-noprompt", "-alias", "client", "-file", clientCer.getPath(), "-keystore", server.getPath(), "-storepass:env", "SP");
            if (pub.exists())
            {
                try
                {
                    // An earlier server certificate in the public trust store is replaced by the new one. A store
                    // that pp does not open (made before ssl.properties set another password) is left as it is.
                    keytool("PP", pp, "-delete", "-alias", "server", "-storetype", "JKS", "-keystore", pub.getPath(), "-storepass:env", "PP");
                    keytool("PP", pp, "-importcert", "-noprompt", "-alias", "server", "-file", serverCer.getPath(), "-storetype", "JKS",
                            "-keystore", pub.getPath(), "-storepass:env", "PP");
                }
                catch (Exception e)
                {
                    TFACLogger.logger.info("SecureTFA : " + e.getMessage());
                }
            }
            else
                keytool("PP", pp, "-importcert", "-noprompt", "-alias", "server", "-file", serverCer.getPath(), "-storetype", "JKS",
                        "-keystore", pub.getPath(), "-storepass:env", "PP");
        }
        catch (Exception e)
        {
            // No half-made store is left, so the next start makes them again.
            server.delete();
            client.delete();
            throw e;
        }
        finally
        {
            serverCer.delete();
            clientCer.delete();
        }
        // Permissions are tightened only after both stores are complete.
        TFAAccessManager.restrict(server, "rw-------");
        TFAAccessManager.restrict(client, "rw-------");

        java.util.Properties ssl = new java.util.Properties();
        ssl.setProperty("serverCert", server.getPath());
        ssl.setProperty("serverKeyStorePass", EncryptionUtil.encrypt(sp));
        // Each store serves as both key store and trust store, so its trust password is the same
        // as its key password.
        ssl.setProperty("serverTrustStorePass", EncryptionUtil.encrypt(sp));
        ssl.setProperty("clientCert", client.getPath());
        ssl.setProperty("clientKeyStorePass", EncryptionUtil.encrypt(cp));
        ssl.setProperty("clientTrustStorePass", EncryptionUtil.encrypt(cp));
        ssl.setProperty("encryptCipher", "AESCBC");
        ssl.setProperty("sslKey", "1");
        File sslFile = new File(Properties.internalDir, "ssl.properties");
        try (FileOutputStream out = new FileOutputStream(sslFile))
        {
            ssl.store(out, null);
        }
        TFAAccessManager.restrict(sslFile, "rw-------");
        // Loaded right away, so this process uses the new stores before the login keys are made.
        Properties.getInstance().readSslConfig(sslFile.getPath());
        TFACLogger.logger.info("SecureTFA : created " + server + " and " + client);
        TFAAccessManager.createKeysForUser();
    }

    private static String password()
    {
        // 130 random bits in base 32, which is at most 26 characters.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /** Runs keytool with the password in the environment variable var; fails on a non-zero exit. */
    private void keytool(String var, String pass, String... args) throws Exception
    {
        keytool(new String[] {var, pass}, args);
    }

    /** Runs keytool with the passwords of env (variable, value, …) in its environment. */
    private void keytool(String[] env, String... args) throws Exception
    {
        if (stopThread)
            throw new InterruptedException("stopped");
        // The tool is looked up in the running JVM's bin, then in JAVA_HOME's bin, and otherwise
        // plain keytool is found on the PATH.
        File tool = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool");
        if (!tool.exists() && System.getenv("JAVA_HOME") != null)
            tool = new File(System.getenv("JAVA_HOME"), "bin" + File.separator + "keytool");
        List<String> cmd = new ArrayList<String>();
        cmd.add(tool.exists() ? tool.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // env holds variable and value pairs; an odd last element is ignored.
        for (int i = 0; i + 1 < env.length; i += 2)
            pb.environment().put(env[i], env[i + 1]);
        keytool = pb.start();
        // Output is read to the end before waiting, so a full pipe can't block the tool; the text
        // also goes into any error message.
        String output = new String(keytool.getInputStream().readAllBytes());
        int rc = keytool.waitFor();
        // Cleared so a later stopThread doesn't destroy a finished process.
        keytool = null;
        if (rc != 0)
            throw new Exception("keytool " + args[0] + " failed (" + rc + "): " + output.trim());
    }
}
