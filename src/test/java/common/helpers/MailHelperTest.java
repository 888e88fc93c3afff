/*
 * Tests MailHelper against an in-process GreenMail SMTP server, which the rule starts fresh for
 * each test. Each test sends mail through MailHelper, then reads back what GreenMail received.
 * GreenMail stores one copy per recipient, so deliveredTo returns one To header per delivered
 * copy, and the tests compare whole lists.
 */
package common.helpers;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailHelperTest {
    private static final String TEAM = "dev.one@mail.example, dev.two@mail.example, dev.three@mail.example";

    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP).withConfiguration(
            GreenMailConfiguration.aConfig().withUser("server@mail.example", "PASSWORD_PLACEHOLDER"));

    @BeforeClass
    public static void pointAtGreenMail() {
        // Set once for the whole JVM, before any test, so that mail goes to port 3025, where
        // ServerSetupTest.SMTP listens.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
    }

    /**
     * Collects the To header of each received copy whose subject matches exactly. Multiple To
     * headers are joined with commas, and a copy without one adds null.
     */
    private List<String> deliveredTo(String subject) throws Exception {
        List<String> to = new ArrayList<>();
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
                to.add(m.getHeader("To", ","));
            }
        }
        return to;
    }

    @Test
    public void sendMailDeliversToTheTeam() throws Exception {
        new MailHelper().sendMail("Report", "all good");

        // Three entries because TEAM holds three addresses, and each copy carries the full To
        // list.
        assertEquals(List.of(TEAM, TEAM, TEAM), deliveredTo("Report"));
        MimeMessage m = greenMail.getReceivedMessages()[0];
        assertEquals("robot@mail.example", m.getFrom()[0].toString());
        assertEquals("all good", GreenMailUtil.getBody(m).trim());
    }

    @Test
    public void testApplicationSendsOnItsOwnAndSwitchesOnlyItself() throws Exception {
        // As if it were the first MailHelper in this JVM.
        Field sender = MailHelper.class.getDeclaredField("mailSender");
        // The field is private and is set with a null target, so it must be static. Clearing it
        // makes the next MailHelper behave as the first one in the JVM.
        sender.setAccessible(true);
        sender.set(null, null);

        new MailHelper(true).sendMail("Nightly", "ok");
        new MailHelper().sendMail("Nightly", "ok");

        String test = "dev.one@mail.example, dev.two@mail.example";
        // The exact subject match keeps these "(test)" copies out of the "Nightly" count below,
        // which shows the default helper still mails the full team.
        assertEquals(List.of(test, test), deliveredTo("Nightly (test)"));
        assertEquals(List.of(TEAM, TEAM, TEAM), deliveredTo("Nightly"));
    }

    @Test
    public void attachmentReachesEveryAddress() throws Exception {
        // The zero and control bytes check that binary content survives the MIME round trip
        // unchanged.
        byte[] bytes = {'I', 'N', 'V', 0, 1, 2};
        Files.write(Path.of("target/invoice.bin"), bytes);

        new MailHelper().sendMessageWithAttachment("Invoice 7", "see attached", "target/invoice.bin",
                new String[]{"a@mail.example", "b@mail.example"});

        String both = "a@mail.example, b@mail.example";
        assertEquals(List.of(both, both), deliveredTo("Invoice 7"));
        MimeMessage m = greenMail.getReceivedMessages()[0];
        assertTrue(GreenMailUtil.getBody(m).contains("see attached"));
        // Part 0 holds the text, so the attachment is part 1.
        Part attachment = ((Multipart) m.getContent()).getBodyPart(1);
        assertEquals("Invoice", attachment.getFileName());
        assertArrayEquals(bytes, attachment.getInputStream().readAllBytes());
    }

    @Test
    public void emptyAddressIsRefusedAndNothingSent() throws Exception {
        assertThrows(AddressException.class,
                () -> new MailHelper().sendMessageWithAttachment("Invoice 8", "x", "unused", new String[]{""}));
        // Zero messages shows the refused address stopped the send before anything reached the
        // server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
