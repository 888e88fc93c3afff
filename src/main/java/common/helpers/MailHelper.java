/*
 * Sends plain-text or single-attachment email through Spring's JavaMailSenderImpl, set up for
 * authenticated SMTP with STARTTLS. The no-arg constructor builds the sender and stores it in a
 * static field, which both send methods read, so a helper must be constructed before anything is
 * sent. sendMail picks one of two fixed recipient lists from the test flag, while
 * sendMessageWithAttachment uses the recipients the caller passes and attaches one file from disk.
 */
package common.helpers;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailHelper {
    /**
     * Static and assigned only by the no-arg constructor, so every instance shares the last sender
     * built.
     */
    private static JavaMailSenderImpl mailSender;
    /**
     * Read only by sendMail. A null passed to the one-argument constructor makes that method throw
     * NullPointerException when the flag is unboxed.
     */
    private Boolean isTestApplication = false;
    private static String[] addressesTo = new String[]{"dev.one@mail.example","dev.two@mail.example","dev.three@mail.example"};
    private static String[] addressesToTest = new String[]{"dev.one@mail.example","dev.two@mail.example" };

    public MailHelper() {

        mailSender = new JavaMailSenderImpl();
        // Host and port come from JVM system properties. Each falls back to its default when the
        // property is absent, and the port also falls back when its value is not an integer.
        mailSender.setHost(System.getProperty("mail.smtp.host", "smtp.gmail.com"));
        mailSender.setPort(Integer.getInteger("mail.smtp.port", 587));

        mailSender.setUsername("server@mail.example");
        mailSender.setPassword("PASSWORD_PLACEHOLDER");

        // This is the sender's own Properties object, so these entries shape the mail session it
        // creates.
        Properties props = mailSender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
    }

    public MailHelper(Boolean isTestApplication){
        // this() runs first, so the shared sender is rebuilt before the flag is stored.
        this();
        this.isTestApplication = isTestApplication;
    }

    public void sendMail(String subject, String msg) {

        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom("robot@mail.example");
        // With the flag true, a subject of "Report" goes out as "Report (test)" to the shorter
        // list.
        if(isTestApplication){
            message.setTo(addressesToTest);
            message.setSubject(subject + " (test)");
        }
        else {
            message.setTo(addressesTo);
            message.setSubject(subject);
        }
        message.setText(msg);

        mailSender.send(message);

    }

    public void sendMessageWithAttachment(
            String subject, String vofResult, String pathToAttachment, String[] addressTo) throws MessagingException {

        MimeMessage message = mailSender.createMimeMessage();

        // pass 'true' to the constructor to create a multipart message
        MimeMessageHelper helper = new MimeMessageHelper(message, true);

        helper.setTo(addressTo);

        helper.setSubject(subject);

        // The single-argument setText sends the body as plain text, not HTML.
        helper.setText(vofResult);

        FileSystemResource file = new FileSystemResource(new File(pathToAttachment));
        // The attachment is always named "Invoice", whatever the file's own name is.
        helper.addAttachment("Invoice", file);

        mailSender.send(message);
    }

}
