/*
 * Checks the speech service's control states under Robolectric. setUp launches past the first-run
 * screen and clears the log, then each test taps a main-screen button, says a phrase or injects a
 * recognizer error, and inspects the log, the status text and the service fields. Listening is
 * judged by whether the latest shadow SpeechRecognizer has been destroyed. The offline tests read
 * the EXTRA_PREFER_OFFLINE flag from the last recognizer intent. Hibernate, sleep, quiet and stop
 * are tapped as imageButton7, imageButton2, imageButton3 and imageButton8, and imageButton resumes
 * listening.
 */
package com.ixdalio.spkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
        Phone.launch();
        // Dropping the launch lines lets each test's contains checks see only what that test
        // caused.
        Phone.log.clear();
    }

    private static boolean listening() {
        // Only the most recently created recognizer is checked, so once a recognizer is recreated,
        // the new one is the one judged.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return !shadowOf(recognizer).isDestroyed();
    }

    @Test
    public void unknownPhraseIsAnsweredAndListeningGoesOn() {
        Phone.say("hello");
        Phone.say("hello again");
        // A count of 2 shows the second phrase was heard too, so listening restarted after the
        // first reply.
        assertEquals(2, Phone.log.stream().filter(("speaks: " + ResponseMessages.understandErr)::equals).count());
    }

    @Test
    public void hibernateStopsListeningUntilListenIsTapped() {
        Phone.tap(R.id.imageButton7);
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.hibernateMsg));
        assertEquals(ResponseMessages.hibernateMsg, Phone.main.spchStatus.getText().toString());
        // Hibernation destroys the recognizer, so a phrase logs '(not listening)' instead of a
        // reply.
        assertFalse(listening());
        Phone.say("hello");
        assertTrue(Phone.log.contains("(not listening)"));

        Phone.tap(R.id.imageButton);
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.listenMsg));
        // Listen restores the 'Service Running' status that launch sets.
        assertEquals("Service Running", Phone.main.spchStatus.getText().toString());
        Phone.say("hello");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.understandErr));
    }

    @Test
    public void sleepIgnoresPhrasesUntilListenIsTapped() {
        Phone.tap(R.id.imageButton2);
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.sleepMsg));
        assertTrue(SpeechBoundService.isSleeping());
        Phone.say("hello");
        assertFalse(Phone.log.contains("speaks: " + ResponseMessages.understandErr));

        Phone.tap(R.id.imageButton);
        assertFalse(SpeechBoundService.isSleeping());
        Phone.say("hello");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.understandErr));
    }

    @Test
    public void sleepWhileHibernatingIsRefused() {
        Phone.tap(R.id.imageButton7);
        Phone.tap(R.id.imageButton2);
        // Sleep is refused while hibernating: the hibernate status stays and isSleeping stays
        // false.
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.alreadyHibernatingErr));
        assertFalse(SpeechBoundService.isSleeping());
        assertEquals(ResponseMessages.hibernateMsg, Phone.main.spchStatus.getText().toString());
    }

    @Test
    public void quietCutsOffTheReply() {
        // Speaking a long reply first gives quiet something to cut off; listening carries on after
        // it.
        Phone.service.convertTextToSpeech("a long reply that is still being spoken");
        Phone.tap(R.id.imageButton3);
        assertTrue(Phone.log.contains("(speech cut off)"));
        Phone.say("hello");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.understandErr));
    }

    @Test
    public void stopClosesTheAppAndTheService() {
        Phone.tap(R.id.imageButton8);
        assertTrue(Phone.log.contains("screen closed: MainActivity"));
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.stopListeningMsg));
        assertTrue(Phone.log.contains("service stopped"));
        // Besides closing the main screen, stop ends the service instance and destroys the
        // recognizer.
        assertFalse(SpeechBoundService.isInstanceCreated());
        assertFalse(listening());
    }

    @Test
    public void offlineSwitchInSettingsRecreatesTheRecognizer() {
        shadowOf(Phone.main).clickMenuItem(R.id.menu_settings);
        Phone.settle();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference offline = (SwitchPreference) fragment.findPreference(StaticText.offlineSwitch);
        assertFalse(offline.isChecked());
        // The change listener is invoked directly, and the switch is set only when it returns
        // true, as a preference applies an accepted change.
        if (offline.getOnPreferenceChangeListener().onPreferenceChange(offline, true)) offline.setChecked(true);
        Phone.settle();
        assertTrue(Phone.log.contains("screen: SettingsActivity"));
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.offSpeechMsg));
        // Turning the switch on sets offlinestatus to 1, and the recreated recognizer asks for
        // offline recognition.
        assertEquals(1, Phone.service.offlinestatus);
        assertPreferOffline(true);
    }

    private static void assertPreferOffline(boolean expected) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The default is the opposite of expected, so an intent without the extra fails the check.
        assertEquals(expected, shadowOf(recognizer).getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, !expected));
    }

    @Test
    public void helpTapIsSpokenByTheService() {
        shadowOf(Phone.main).clickMenuItem(R.id.menu_help);
        Phone.settle();
        HelpActivity help = (HelpActivity) Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = help.findViewById(R.id.listView);
        // The item at position 4 is expected to be spoken by the service as the dialer hint.
        list.performItemClick(null, 4, 4);
        Phone.settle();
        assertTrue(Phone.log.contains("screen: HelpActivity"));
        assertTrue(Phone.log.contains("speaks: Open the dialer, by saying, 'Open phone'"));
    }

    @Test
    public void networkErrorWaitsForListen() {
        // Unlike an unknown phrase, a network error stops listening until listen is tapped.
        Phone.recognizerError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.serverErrMsg));
        Phone.say("hello");
        assertTrue(Phone.log.contains("(not listening)"));
        Phone.tap(R.id.imageButton);
        Phone.say("hello");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.understandErr));
    }

    @Test
    public void missingOfflineLanguageSwitchesToOnline() {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean(StaticText.offlineSwitch, true).commit();
        Phone.service.offlinestatus = 1;
        // With offline on, a missing offline language turns the preference off and recreates the
        // recognizer without the offline flag.
        Phone.recognizerError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.switchToOnlineMsg));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean(StaticText.offlineSwitch, true));
        assertPreferOffline(false);
        // A no-match error straight after does not stop listening, so the next phrase is answered.
        Phone.recognizerError(SpeechRecognizer.ERROR_NO_MATCH);
        Phone.say("hello");
        assertTrue(Phone.log.contains("speaks: " + ResponseMessages.understandErr));
    }

    @Test
    public void beepsAreMutedAfterAWhileWithoutACommandAndUnmutedByListen() {
        // Idling the main looper for 21 seconds without a command is expected to have muted the
        // beeps by the next phrase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Phone.say("hello");
        assertTrue(Phone.service.muted);
        Phone.tap(R.id.imageButton);
        assertFalse(Phone.service.muted);
    }
}
