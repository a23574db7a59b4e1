/*
 * Sends one plain-text UTF-8 mail per call through the server in MailSMTPServer, from
 * MailSenderAddress under the name MailSenderLifename.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends mail through the SMTP server MailSMTPServer (host[:port]).
 */
public class T73Notifier {
	/** @return true if the message was sent; a failure is printed */
	public static boolean sendMessage(String to, String subject, String body){
		try{
			// "host:587" gives host "host" and port 587; without a colon the port is 25.
			String[] server = T73.MailSMTPServer.split(":");
			Properties props = new Properties();
			props.put("mail.smtp.host", server[0]);
			props.put("mail.smtp.port", (server.length > 1) ? server[1] : "25");
			// Connecting and reading each time out after 10 seconds.
			props.put("mail.smtp.connectiontimeout", "10000");
			props.put("mail.smtp.timeout", "10000");
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(T73.MailSenderAddress, T73.MailSenderLifename, "UTF-8"));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			msg.setSubject(subject, "UTF-8");
			msg.setText(body, "UTF-8");
			Transport.send(msg);
			return true;
		}catch(Exception ex){
			System.err.println("sendMessage(" + to + "): " + ex);
			return false;
		}
	}
}
