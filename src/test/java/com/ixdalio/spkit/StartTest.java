/*
 * Covers app start-up. Launch checks the device language, the recognizer, the recognition
 * language, the microphone permission and text to speech before starting the service. Each failing
 * case is set up on Phone before launch and verified through the log. The first-launch test also
 * shows that the language settings screen appears only on a first launch. The last test checks
 * that each entry on the language settings screen starts its matching system screen.
 */
package com.ixdalio.spkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    private static void notFirstLaunch() {
        // Recording first_time as false keeps launch from opening the language settings screen, so
        // in the failure tests it appears only when the failing check opens it.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
    }

    private static void assertInOrder(String... lines) {
        // at holds the absolute log index of the last match, and each search starts just after it,
        // so lines must appear in the given order, with gaps allowed. Example: for log [a, b, c]
        // and lines b, c, b is found at 1 in the sublist from 0 and at becomes 1; c is found at 0
        // in the sublist from 2 and at becomes 2.
        int at = -1;
        for (String line : lines) {
            int next = Phone.log.subList(at + 1, Phone.log.size()).indexOf(line);
            assertTrue(line + " in order in " + Phone.log, next >= 0);
            at += next + 1;
        }
    }

    @Test
    public void firstLaunchShowsLanguageSettingsThenChecksAndStartsTheService() throws Exception {
        Phone.launch();
        assertInOrder("screen: LangInstallSettingsActivity", "user presses OK", "screen closed: LangInstallSettingsActivity",
                "speaks: " + StaticText.initMsg,
                "speaks: " + StaticText.startMsg, "service started");
        assertTrue(SpeechBoundService.isInstanceCreated());
        assertEquals("Service Running", Phone.main.spchStatus.getText().toString());
        // The recognition language is set to en-US once the checks pass.
        assertEquals("en-US", StaticText.langPrefForRecognition);

        Phone.tap(R.id.imageButton8);
        Phone.log.clear();
        Phone.launch();
        // A relaunch after stop skips the language screen but still starts the service.
        assertFalse(Phone.log.contains("screen: LangInstallSettingsActivity"));
        assertTrue(Phone.log.contains("service started"));
    }

    //a failed check is spoken, the main screen closes and no service starts
    private static void assertStartFails(String message, boolean settingsOpened) throws Exception {
        notFirstLaunch();
        Phone.launch();
        // A null message skips the spoken check, for failures that speak nothing, as in the text
        // to speech cases.
        if (message != null) assertTrue(Phone.log.contains("speaks: " + message));
        assertEquals(settingsOpened, Phone.log.contains("screen: LangInstallSettingsActivity"));
        assertTrue(Phone.log.contains("screen closed: MainActivity"));
        assertFalse(Phone.log.contains("service started"));
    }

    @Test
    public void deviceLanguageNotEnglishOpensSettings() throws Exception {
        Phone.locale("fr-FR");
        assertStartFails(StaticText.sysLangError, true);
    }

    @Test
    public void noRecognizerIsToldAndShown() throws Exception {
        Phone.recogniser = false;
        assertStartFails(StaticText.speechUnavlbl, false);
        assertTrue(Phone.log.contains("toast: " + StaticText.speechUnavlbl));
    }

    @Test
    public void recognitionLanguageNotEnglishOpensSettings() throws Exception {
        Phone.recogniserLanguage = "de-DE";
        assertStartFails(StaticText.voiceLangError, true);
    }

    @Test
    public void recognitionLanguageUnknownIsTold() throws Exception {
        Phone.recogniserLanguage = null;
        assertStartFails(StaticText.voiceLangNotFoundError, false);
        assertTrue(Phone.log.contains("toast: " + StaticText.voiceLangNotFoundError));
    }

    @Test
    public void microphoneDeniedIsTold() throws Exception {
        Phone.denied.add("android.permission.RECORD_AUDIO");
        assertStartFails(StaticText.audioPermissionError, false);
    }

    @Test
    public void textToSpeechFailuresOpenSettings() throws Exception {
        Phone.ttsInitStatus = TextToSpeech.ERROR;
        assertStartFails(null, true);
        assertFalse(Phone.log.contains("speaks: " + StaticText.initMsg));

        // Reset sits between the two cases because each assertStartFails launches the app again.
        Phone.reset();
        Phone.ttsVoice = false;
        assertStartFails(null, true);
        assertFalse(Phone.log.contains("speaks: " + StaticText.initMsg));
    }

    @Test
    public void eachLanguageSettingStartsItsSystemScreen() {
        LangInstallSettingsActivity activity = Robolectric.setupActivity(LangInstallSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        String[][] expected = {{"device_language", Settings.ACTION_LOCALE_SETTINGS},
                {"speech_language", Settings.ACTION_VOICE_INPUT_SETTINGS},
                {"download_language", null},
                {"response_language", "com.android.settings.TTS_SETTINGS"},
                {"response_voice", "android.speech.tts.engine.INSTALL_TTS_DATA"}};
        for (String[] item : expected) {
            android.preference.Preference preference = fragment.findPreference(item[0]);
            assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
            android.content.Intent started = shadowOf(activity).getNextStartedActivity();
            // The key is the assertion message, so a failure names the setting whose action
            // differs.
            assertEquals(item[0], item[1], started.getAction());
        }
        // The device-language title reports English, with two spaces after the colon.
        assertTrue(fragment.findPreference("device_language").getTitle().toString().startsWith("Language:  English"));
    }
}
