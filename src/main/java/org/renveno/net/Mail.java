package org.renveno.net;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends e-mail through an SMTP server.
 */
public class Mail {

    /**
     * @param to, cc, bcc comma-separated addresses (cc and bcc may be null)
     * @param attachments file names, or null
     * @param host SMTP server, "host" or "host:port"
     * @param user, password login, or empty when the server needs none
     * @param html the body is HTML, else plain text
     */
    public static void postMail(String to, String cc, String bcc, String subject, String body, String[] attachments,
            String from, String host, String user, String password, boolean html) throws Exception {
        Properties props = new Properties();
        String[] server = host.split(":");
        props.put("mail.smtp.host", server[0]);
        if (server.length > 1) props.put("mail.smtp.port", server[1]);
        boolean auth = user != null && user.length() > 0;
        props.put("mail.smtp.auth", String.valueOf(auth));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        if (bcc != null) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        message.setSubject(subject);
        String type = html ? "text/html" : "text/plain";
        if (attachments == null || attachments.length == 0) {
            message.setContent(body, type);
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body, type);
            multipart.addBodyPart(text);
            for (String file : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                FileDataSource source = new FileDataSource(file);
                part.setDataHandler(new DataHandler(source));
                part.setFileName(source.getName());
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        if (auth) Transport.send(message, user, password);
        else Transport.send(message);
    }
}
