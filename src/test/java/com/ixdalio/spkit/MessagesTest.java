/*
 * Exercises the SMS, WhatsApp and mail commands. setUp seeds two contacts, three inbox messages
 * and an installed WhatsApp package, then each test speaks phrases through heard and compares the
 * replies, the messages sent and the intents started. Sending and mail are multi-turn dialogs
 * whose state carries from one heard call to the next until yes or cancel. Reading keeps a
 * position in the inbox that next, previous and repeat move. Expected strings are built from the
 * ResponseMessages constants, so edits to the message texts flow into these tests.
 */
package com.ixdalio.spkit;

import static com.ixdalio.spkit.CommandsTest.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
        PhoneContacts.add("John Smith", "5551234", "john@example.com");
        // Mary Jones has a number but no mail address, which the mail refusal test relies on.
        PhoneContacts.add("Mary Jones", "5559876", null);
        PhoneSms.inbox.add(new String[]{"5551234", "Lunch at noon?"});
        PhoneSms.inbox.add(new String[]{"5559876", "Call me back"});
        // The third message is the newest. Its sender '+1 555 1234' is also expected to count as
        // John Smith's 5551234 when reading by contact.
        PhoneSms.inbox.add(new String[]{"+1 555 1234", "On my way"});
        Phone.installApp("com.whatsapp", "WhatsApp");
    }

    /**
     * Prefixes each line with 'speaks: ' to build the expected list for replies that are speech
     * only.
     */
    private static List<String> spoken(String... lines) {
        List<String> spoken = new java.util.ArrayList<String>();
        for (String line : lines) spoken.add("speaks: " + line);
        return spoken;
    }

    @Test
    public void aMessageIsContinuedThenSentOnYes() throws Exception {
        Phone.launch();
        assertEquals(spoken(ResponseMessages.sendMsgConfirmMsg), heard("send message running late to mary jones"));
        // A reply that is not yes or cancel is appended to the pending text, so 'and sorry' makes
        // the sent body 'running late and sorry'.
        assertEquals(spoken(ResponseMessages.sendMsgHelpMsg), heard("and sorry"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.msgSentMsg, "sms sent to 5559876: running late and sorry"), heard("yes"));
        // With 'number', the spoken digits '555 0001' are joined into the recipient 5550001
        // instead of being looked up as a contact.
        assertEquals(spoken(ResponseMessages.sendMsgConfirmMsg), heard("send text hi to number 555 0001"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.msgSentMsg, "sms sent to 5550001: hi"), heard("yes"));
    }

    @Test
    public void anEmptyMessageIsRefusedAndCancelSendsNothing() throws Exception {
        Phone.launch();
        assertEquals(spoken(ResponseMessages.specifyMsgMsg), heard("send message to mary jones"));
        // With an empty body the dialog stays open and yes is refused rather than sending.
        assertEquals(spoken(ResponseMessages.sendMsgEmptyErr), heard("yes"));
        heard("send sms hello to john smith");
        assertEquals(spoken(ResponseMessages.cancelMsg), heard("cancel"));
        assertEquals(spoken(ResponseMessages.understandErr), heard("yes"));
        assertEquals(spoken(ResponseMessages.contactNotFoundErr), heard("send sms hello to zebra"));
    }

    @Test
    public void messagesAreReadNewestFirstWithNextAndPreviousStoppingAtTheEnds() throws Exception {
        Phone.launch();
        String complete = ". " + ResponseMessages.readMsgCompleteMsg;
        // Reading starts at the newest message, which is why the first 'previous' finds nothing
        // before it.
        assertEquals(spoken("+1 555 1234, On my way" + complete), heard("read messages from inbox"));
        assertEquals(spoken(ResponseMessages.readMsgContinueErr), heard("previous"));
        assertEquals(spoken("5559876, Call me back" + complete), heard("next"));
        assertEquals(spoken("5551234, Lunch at noon?" + complete), heard("next"));
        // At the oldest message, 'next' speaks readMsgContinueErr and keeps the position, so
        // 'repeat' still reads the oldest and 'previous' steps back one.
        assertEquals(spoken(ResponseMessages.readMsgContinueErr), heard("next"));
        assertEquals(spoken("5551234, Lunch at noon?" + complete), heard("repeat"));
        assertEquals(spoken("5559876, Call me back" + complete), heard("previous"));
        heard("cancel");
        // Filtering by John Smith reads only his two messages, newest first, and skips Mary's.
        assertEquals(spoken("+1 555 1234, On my way" + complete), heard("read messages from john smith"));
        assertEquals(spoken("5551234, Lunch at noon?" + complete), heard("next"));
    }

    @Test
    public void readingFromAnUnknownContactAsksForAnother() throws Exception {
        Phone.launch();
        assertEquals(spoken(ResponseMessages.readMsgContactErr), heard("read sms from zebra"));
        // An unknown sender keeps the read dialog open, so a bare name as the reply picks the
        // contact to read from.
        assertEquals(spoken("5559876, Call me back. " + ResponseMessages.readMsgCompleteMsg), heard("mary jones"));
        heard("cancel");
        assertEquals(spoken("5559876, Call me back. " + ResponseMessages.readMsgCompleteMsg), heard("read text from number 5559876"));
    }

    @Test
    public void whatsappOpensTheAppOrAChat() throws Exception {
        Phone.launch();
        assertTrue(heard("open whatsapp").contains("speaks: " + ResponseMessages.openWhatsappMsg));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.readWhatsappMsg + "john smith",
                "intent: android.intent.action.VIEW https://api.whatsapp.com/send?phone=5551234 package com.whatsapp"), heard("read whatsapp from john smith"));
        // The message text is percent-encoded into the chat link, so 'see you soon' becomes
        // see%20you%20soon.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.sendWhatsappMsg,
                "intent: android.intent.action.VIEW https://api.whatsapp.com/send?phone=5559876&text=see%20you%20soon package com.whatsapp"), heard("send whatsapp see you soon to mary jones"));
    }

    @Test
    public void mailFieldsComeInAnyOrderOverSeveralReplies() throws Exception {
        Phone.launch();
        assertEquals(spoken(ResponseMessages.sendMailHelpMsg), heard("send mail"));
        // Fields are split by their keywords in any order; with the name and subject given, the
        // prompt asks for the message body.
        assertEquals(spoken(ResponseMessages.emailMsgErr), heard("subject hello name john smith"));
        assertEquals(spoken(ResponseMessages.emailVerify + ResponseMessages.camYesOrCancelMsg), heard("see you"));
        // Further text before yes is appended to the body, giving 'see you at noon' in the intent
        // extras.
        heard("at noon");
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.openMailAppMsg + ". " + ResponseMessages.sendEmailDoneMsg,
                "intent: android.intent.action.SENDTO mailto:john@example.com { android.intent.extra.SUBJECT=hello android.intent.extra.TEXT=see you at noon }"), heard("yes"));
        assertEquals(spoken(ResponseMessages.emailSubjErr), heard("send mail to john smith"));
        // 'next' passes over the subject prompt and moves on to asking for the message.
        assertEquals(spoken(ResponseMessages.emailMsgErr), heard("next"));
        assertEquals(spoken(ResponseMessages.emailVerify + ResponseMessages.camYesOrCancelMsg), heard("message hi"));
    }

    @Test
    public void mailToAContactWithoutAnAddressOrUnknownIsRefused() throws Exception {
        Phone.launch();
        // Mary has no address, so the mail is refused with the help text, while the dialog stays
        // open for another name.
        assertEquals(spoken(ResponseMessages.emailInvalidErr + ResponseMessages.sendMailHelpMsg), heard("send mail to mary jones subject hi message hello"));
        // An unknown name is spoken back in the error; a bare 'john smith' then completes the
        // fields given earlier.
        assertEquals(spoken(ResponseMessages.noContactDetailsErr + " zebra"), heard("name zebra"));
        assertEquals(spoken(ResponseMessages.emailVerify + ResponseMessages.camYesOrCancelMsg), heard("john smith"));
    }

    @Test
    public void readingWithoutTheSmsPermissionAsksForIt() throws Exception {
        Phone.denied.add("android.permission.READ_SMS");
        Phone.launch();
        List<String> heard = heard("read messages");
        // The expected screen string fixes the request code and the list field name used for
        // reading messages.
        assertTrue(heard.toString(), heard.contains("screen: PermissionChecker { permsnRequestCode=5 readMsgPermsList=[android.permission.READ_SMS] }"));
        assertTrue(heard.contains("speaks: " + ResponseMessages.setPermsnMsg));
    }
}
