/*
 * Configuration is read inside run, so each send picks up the current smtp.properties. The caller
 * sets the addresses and text, then calls start. Every failure, from loading the file to the SMTP
 * send, is caught and logged, so nothing reaches the caller's thread.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.rat.tfa.entity.Host;

/**
 * Sends one mail on its own thread through the SMTP server named in <internal>/smtp.properties
 * (smtp.host, smtp.port, and smtp.user / smtp.password when the server wants a login). Without the file it logs and
 * sends nothing. A sender without '@' gets the local host name as its domain.
 */
public class Notification extends Thread {
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;

    /**
     * Fields stay null until they are set. run reads them on the new thread, so they need to be
     * set before start. cc and bcc can only come from the six-argument constructor.
     */
    public Notification() {
        setName("Notification");
    }

    public Notification(String from, String to, String cc, String bcc, String subject, String message) {
        this();
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.message = message;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void run() {
        File conf = new File(Properties.internalDir, "smtp.properties");
        // Missing configuration is treated as mail being off, so it is logged at info rather than
        // as an error.
        if (!conf.exists()) {
            TFACLogger.logger.info("Notification : " + conf + " not found, mail '" + subject + "' to " + to + " not sent");
            return;
        }
        try {
            java.util.Properties smtp = new java.util.Properties();
            try (InputStream in = new FileInputStream(conf)) {
                smtp.load(in);
            }
            java.util.Properties mail = new java.util.Properties();
            // Host defaults to localhost and port to 25 when the keys are absent. Values are
            // trimmed because Properties.load keeps trailing spaces in values.
            mail.put("mail.smtp.host", smtp.getProperty("smtp.host", "localhost").trim());
            mail.put("mail.smtp.port", smtp.getProperty("smtp.port", "25").trim());
            final String user = smtp.getProperty("smtp.user");
            final String password = smtp.getProperty("smtp.password", "");
            Authenticator auth = null;
            // Login is switched on only when smtp.user is present, and the password defaults to
            // empty. The session asks the authenticator for credentials when the server wants
            // them.
            if (user != null) {
                mail.put("mail.smtp.auth", "true");
                auth = new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user.trim(), password);
                    }
                };
            }
            MimeMessage msg = new MimeMessage(Session.getInstance(mail, auth));
            // Example: sender "tfa" on a host named node1 becomes tfa@node1, while a value that
            // already has '@' is used as is.
            msg.setFrom(new InternetAddress(from.contains("@") ? from : from + "@" + new Host().getHostname().trim()));
            // to may hold several comma-separated addresses, which InternetAddress.parse splits.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // A null cc or bcc leaves that header out.
            if (cc != null)
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            if (bcc != null)
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            msg.setSubject(subject);
            msg.setText(message);
            // Transport.send connects, sends and closes in one call, using the session's
            // properties and authenticator.
            Transport.send(msg);
            TFACLogger.logger.info("Notification : mail '" + subject + "' sent to " + to);
        } catch (Exception e) {
            TFACLogger.logger.error("Notification : mail '" + subject + "' to " + to + " failed : " + e.getMessage());
        }
    }
}
