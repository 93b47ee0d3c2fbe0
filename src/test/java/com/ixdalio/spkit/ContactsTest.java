/*
 * Drives the voice assistant's contact commands under Robolectric. Each test seeds two contacts,
 * launches the app, speaks phrases through heard and compares the spoken replies, started intents
 * and screens it returns. The add-contact tests walk a multi-turn dialog in which each reply
 * depends on the state left by the previous phrase, so the order of heard calls inside a test
 * matters. The incoming-call tests turn handsfree on and drive the ringing and idle states through
 * Phone.callState, and the permission tests deny a permission before launch.
 */
package com.ixdalio.spkit;

import static com.ixdalio.spkit.CommandsTest.heard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        Phone.reset();
        // Marks the first launch as done, which keeps launch from opening the language settings
        // screen that StartTest expects only on a first launch.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
        // John Smith is expected to get id 1 and has a number and an address; Mary Jones has
        // neither, which leads to the noPhoneErr case.
        PhoneContacts.add("John Smith", "5551234", "john@example.com");
        PhoneContacts.add("Mary Jones", null, null);
    }

    @Test
    public void openContactShowsTheListOrTheNearestContact() throws Exception {
        Phone.launch();
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.clistOpenedMsg, "intent: android.intent.action.VIEW content://com.android.contacts/contacts"), heard("open contact"));
        // A misspelt name still resolves: 'jon smith' matches John Smith, whose id 1 ends the
        // contact URI.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.openContactMsg + " John Smith", "intent: android.intent.action.VIEW content://com.android.contacts/contacts/1"), heard("view contact jon smith"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.contactNotFoundErr), heard("open contact zebra"));
    }

    @Test
    public void callDialsTheContactsNumberOrTheDigits() throws Exception {
        Phone.launch();
        assertEquals(Arrays.asList("intent: android.intent.action.CALL tel:5551234"), heard("call john smith"));
        // Spoken digit groups are joined, so '123 45' dials tel:12345 with no contact lookup.
        assertEquals(Arrays.asList("intent: android.intent.action.CALL tel:12345"), heard("dial number 123 45"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.noPhoneErr), heard("call mary jones"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.contactNotFoundErr), heard("call zebra"));
        // A phrase with no command keyword gets understandErr rather than contactNotFoundErr.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.understandErr), heard("hello"));
    }

    @Test
    public void addContactAsksForWhatIsMissingAndWritesOnYes() throws Exception {
        Phone.launch();
        // The number is taken but the name is missing, so the dialog keeps asking for it, and an
        // early 'yes' gets the same prompt instead of writing a contact.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.addContactNameErr), heard("add contact number 555 0001"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.addContactNameErr), heard("yes"));
        String confirm = "speaks: " + ResponseMessages.addingContactMsg + "alice brown, 5550001. " + ResponseMessages.camYesOrCancelMsg;
        assertEquals(Arrays.asList(confirm), heard("alice brown"));
        // A reply that is neither a field, yes nor cancel leaves the pending contact as it was and
        // speaks the help text.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.addContactHelpMsg), heard("maybe"));
        // A later 'number' reply replaces the earlier number, shown by the confirm text changing
        // from 5550001 to 5550002.
        assertEquals(Arrays.asList(confirm.replace("5550001", "5550002")), heard("number 5550002"));
        List<String> heard = heard("yes");
        assertEquals("speaks: " + ResponseMessages.contactCreatedMsg + "alice brown", heard.get(heard.size() - 1));
        // The new row is third in the list (index 2) and gets id 3; no email was given, so that
        // column is null.
        assertArrayEquals(new String[]{"3", "alice brown", "5550002", null}, PhoneContacts.contacts.get(2));
        assertEquals("speaks: " + ResponseMessages.openContactMsg + " alice brown", heard("open contact alice brown").get(0));
    }

    @Test
    public void cancelEndsTheAddContactDialogUnwritten() throws Exception {
        Phone.launch();
        heard("insert contact name alice brown number 5550001");
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.cancelMsg), heard("cancel"));
        // After cancel the dialog is over, so 'yes' is an unknown phrase, and the count stays at
        // the 2 seeded contacts.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.understandErr), heard("yes"));
        assertEquals(2, PhoneContacts.contacts.size());
    }

    @Test
    public void aDeniedPermissionIsAskedForThroughPermissionChecker() throws Exception {
        Phone.denied.add("android.permission.CALL_PHONE");
        Phone.launch();
        List<String> heard = heard("call john smith");
        // The expected screen string fixes both the request code and the list field name, so a
        // change to either breaks this match.
        assertTrue(heard.toString(), heard.contains("screen: PermissionChecker { callPermsList=[android.permission.CALL_PHONE] permsnRequestCode=3 }"));
        assertTrue(heard.contains("speaks: " + ResponseMessages.setPermsnMsg));
        assertTrue(heard.contains("user denies android.permission.CALL_PHONE"));
        assertTrue(heard.contains("toast: Permission denied for android.permission.CALL_PHONE; Unable to execute command"));
        assertTrue(heard.contains("screen closed: PermissionChecker"));
    }

    private static void handsfree() {
        // Turns on handsfree handling of incoming calls; the tests call it before launch.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean(StaticText.handsfreeIncoming, true).commit();
    }

    @Test
    public void incomingCallIsTakenOnYes() throws Exception {
        handsfree();
        Phone.launch();
        // Clearing the log drops the launch lines, so the contains checks see only what the
        // ringing call produced.
        Phone.log.clear();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.incomingCallMsg));
        assertEquals(23, Phone.service.appIndex);
        // An unclear reply while the phone rings repeats the incoming-call question.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.incomingCallMsg), heard("what"));
        assertEquals(Arrays.asList("call answered"), heard("yes"));
        assertEquals(0, Phone.service.txnstate);
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Once the call goes idle, phrases are handled as ordinary commands again.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.understandErr), heard("hello"));
    }

    @Test
    public void incomingCallIsLeftRingingOnNo() throws Exception {
        handsfree();
        Phone.launch();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        // Ringing mutes the ringer while the question is asked. 'no' unmutes it, says nothing and
        // leaves the call ringing, and listening stops, so a later 'yes' is not heard.
        assertTrue(Phone.service.ringerMuted);
        assertTrue(heard("no").isEmpty());
        assertEquals(0, Phone.service.txnstate);
        assertTrue(!Phone.service.ringerMuted);
        assertTrue(heard("yes").contains("(not listening)"));
    }

    @Test
    public void incomingCallWithoutHandsfreePermissionsAsksForThem() throws Exception {
        handsfree();
        Phone.denied.add("android.permission.ANSWER_PHONE_CALLS");
        Phone.launch();
        Phone.log.clear();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.setRcvCallsPermsnMsg));
        assertTrue(Phone.log.toString(), Phone.log.contains("screen: PermissionChecker { permsnRequestCode=7 receiveCallPermsList=[android.permission.ANSWER_PHONE_CALLS] }"));
    }
}
