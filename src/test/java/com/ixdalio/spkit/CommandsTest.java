/*
 * Robolectric tests of how spoken phrases become actions. setUp resets Phone, installs two apps by
 * package and label, and launches before every test. heard feeds recognizer candidates to the
 * running service and returns the log lines they caused. The tests then check spoken replies,
 * started intents and screens, the state of the service and a stored preference, and the order in
 * which dialogs, sleep, hibernation and quit must happen. CameraAlarmTest reuses heard, so a
 * change to it affects both classes.
 */
package com.ixdalio.spkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
        // These labels give the app-opening commands something to match, such as the misspelled
        // "open calculater" and "gmail".
        Phone.installApp("com.example.calc", "Calculator");
        Phone.installApp("com.google.android.gm", "Gmail");
        Phone.launch();
    }

    //what SpkIt says and starts for the phrase, one recognizer candidate each
    static List<String> heard(String... candidates) {
        // The log is cleared first, so the result holds only what this phrase caused.
        Phone.log.clear();
        Phone.say(candidates);
        // A copy is returned because the next call clears the shared log, which would empty a list
        // a test still holds.
        return new ArrayList<String>(Phone.log);
    }

    @Test
    public void oneStepCommandsSpeakAndStartTheirIntent() {
        // Each row holds a phrase, its spoken reply and one expected log line. Both are checked
        // with contains, so the order of lines and any extra lines are not tested.
        String[][] jobs = {
                {"open calculater", ResponseMessages.openAppMsg, "intent: android.intent.action.MAIN {android.intent.category.LAUNCHER} com.example.calc/.MainActivity package com.example.calc"},
                {"open phone", ResponseMessages.openDiallerMsg, "intent: android.intent.action.DIAL"},
                {"show dialer", ResponseMessages.openDiallerMsg, "intent: android.intent.action.DIAL"},
                {"google search weather in paris", ResponseMessages.openSearchMsg, "intent: android.intent.action.WEB_SEARCH { query=weather in paris }"},
                {"google weather", ResponseMessages.openSearchMsg, "intent: android.intent.action.WEB_SEARCH { query=weather }"},
                {"play yesterday", ResponseMessages.playMsg, "intent: android.media.action.MEDIA_PLAY_FROM_SEARCH { query=yesterday }"},
                {"open website example.com", ResponseMessages.openWebsiteMsg, "intent: android.intent.action.VIEW http://example.com"},
                {"open camera", ResponseMessages.openCameraMsg, "intent: android.media.action.STILL_IMAGE_CAMERA"},
                {"open speak it settings", ResponseMessages.openSpkitSettingsMsg, "screen: SettingsActivity"},
                {"set airplane on", ResponseMessages.openAirplaneMsg, "intent: android.settings.AIRPLANE_MODE_SETTINGS"},
                {"set permissions", ResponseMessages.openPermsnMsg, "intent: android.settings.APPLICATION_DETAILS_SETTINGS package:com.ixdalio.spkit"},
                {"home", ResponseMessages.homeMsg, "intent: android.intent.action.MAIN {android.intent.category.HOME}"},
                {"gmail", ResponseMessages.openGmailMsg, "intent: android.intent.action.MAIN {android.intent.category.LAUNCHER} com.google.android.gm/.MainActivity package com.google.android.gm"},
                {"google", ResponseMessages.openGoogleMsg, "intent: android.intent.action.VIEW https://www.google.com"},
                {"help", ResponseMessages.openHelpMsg, "screen: HelpActivity"},
        };
        for (String[] job : jobs) {
            List<String> heard = heard(job[0]);
            // The phrase and the whole log form the message, so a failing row can be told apart
            // from the others.
            assertTrue(job[0] + ": " + heard, heard.contains("speaks: " + job[1]));
            assertTrue(job[0] + ": " + heard, heard.contains(job[2]));
        }
    }

    @Test
    public void playAsksWhatToPlayAndCancelEndsTheDialog() {
        // A bare "play" opens a dialog, and the next phrase becomes the search query.
        assertEquals("speaks: " + ResponseMessages.specifyPlayStringMsg, heard("play").get(0));
        assertTrue(heard("let it be").contains("intent: android.media.action.MEDIA_PLAY_FROM_SEARCH { query=let it be }"));
        heard("play");
        assertEquals("speaks: " + ResponseMessages.cancelMsg, heard("cancel").get(0));
        // After cancel the dialog is gone, so the same phrase is no longer a query and is not
        // understood.
        assertEquals("speaks: " + ResponseMessages.understandErr, heard("let it be").get(0));
    }

    @Test
    public void offlineIsSetToggledAndUnset() {
        assertTrue(heard("set offline").contains("speaks: " + ResponseMessages.offSpeechMsg));
        // The service field is read directly: "set offline" leaves it at 1.
        assertEquals(1, Phone.service.offlinestatus);
        // "toggle offline" flips the state back to online, while "turn offline" sets offline
        // again.
        assertTrue(heard("toggle offline").contains("speaks: " + ResponseMessages.onSpeechMsg));
        assertTrue(heard("turn offline").contains("speaks: " + ResponseMessages.offSpeechMsg));
        assertTrue(heard("set online").contains("speaks: " + ResponseMessages.onSpeechMsg));
        // The default passed here is true, so the assertion holds only if false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean(StaticText.offlineSwitch, true));
    }

    @Test
    public void sleepHearsOnlyListenAndListenRunsTheCommandAfterIt() {
        heard("sleep");
        assertTrue(SpeechBoundService.isSleeping());
        // While sleeping, a phrase that does not start with listen produces no log line at all.
        assertTrue(heard("open phone").isEmpty());
        // The words after listen run as a command in the same phrase, and they also wake the
        // service.
        List<String> heard = heard("listen open phone");
        assertTrue(heard.contains("intent: android.intent.action.DIAL"));
        assertFalse(SpeechBoundService.isSleeping());
        // A bare listen, with nothing after it, only gives the listen reply.
        assertTrue(heard("listen").contains("speaks: " + ResponseMessages.listenMsg));
    }

    @Test
    public void hibernateAndReleaseAudioStopListeningUntilListenIsTapped() {
        assertTrue(heard("hibernate").contains("speaks: " + ResponseMessages.hibernateMsg));
        // While hibernating, phrases are only logged as not listening. Tapping the image button is
        // what resumes listening.
        assertTrue(heard("help").contains("(not listening)"));
        Phone.tap(R.id.imageButton);
        // Releasing audio sets the audio-loss flag. As with hibernate, only a tap of the button
        // clears it.
        assertTrue(heard("release audio").contains("speaks: " + ResponseMessages.audiofocusPauseMsg));
        assertTrue(SpeechBoundService.isAudioloss());
        assertTrue(heard("help").contains("(not listening)"));
        Phone.tap(R.id.imageButton);
        assertFalse(SpeechBoundService.isAudioloss());
        assertTrue(heard("help").contains("screen: HelpActivity"));
    }

    @Test
    public void stopClosesHelpTheMainScreenAndTheService() {
        // Help is opened first so the test can check that quit closes it along with the main
        // screen and the service.
        heard("help");
        List<String> heard = heard("quit");
        assertTrue(heard.contains("screen closed: HelpActivity"));
        assertTrue(heard.contains("screen closed: MainActivity"));
        assertTrue(heard.contains("service stopped"));
    }

    @Test
    public void theFirstCandidateThatMatchesWins() {
        // The candidates are tried in order. The dialer must start, and the camera command later
        // in the list must not also run.
        List<String> heard = heard("open fone", "blah", "open phone", "open camera");
        assertTrue(heard.contains("intent: android.intent.action.DIAL"));
        assertFalse(heard.contains("intent: android.media.action.STILL_IMAGE_CAMERA"));
    }

    @Test
    public void appNamesFarFromEveryLabelAreNotOpened() {
        // The closeness cut-off for app labels falls between these two prefixes of Calculator:
        // "calcul" is refused and "calcula" is accepted.
        assertEquals("speaks: " + ResponseMessages.understandErr, heard("open calcul").get(0));
        assertEquals("speaks: " + ResponseMessages.openAppMsg, heard("open calcula").get(0));
    }

    @Test
    public void unknownPhrasesAndKnownVerbsInAWrongShapeAreTold() {
        // When no candidate matches any command, the reply is understandErr.
        assertEquals("speaks: " + ResponseMessages.understandErr, heard("blah blah", "what now").get(0));
        // A known verb in the wrong shape gives commandFormatErr instead, such as "open" with no
        // object, "open website" with no site, or "take" with an unknown object. This holds even
        // when an earlier candidate is nonsense.
        assertEquals("speaks: " + ResponseMessages.commandFormatErr, heard("open").get(0));
        assertEquals("speaks: " + ResponseMessages.commandFormatErr, heard("blah", "open website").get(0));
        assertEquals("speaks: " + ResponseMessages.commandFormatErr, heard("take a banana").get(0));
    }
}
