/*
 * Shows a dialog-sized settings screen whose rows each open a system or speech screen for language
 * and voice setup. onCreate places a PreferenceFragment in the content area. The fragment loads
 * its rows from the lang_settings XML, titles the device-language row with the current locale, and
 * attaches one of five static click listeners to each row by key. Each listener takes the context
 * from the clicked row and calls a static helper, which builds an intent flagged
 * FLAG_ACTIVITY_NEW_TASK and starts it. onStart sizes the window to 90% of the display.
 */
package com.ixdalio.spkit;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import java.util.Locale;

public class LangInstallSettingsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MySettingsFragment())
                .commit();
        // Touches outside the window don't close the screen, so it closes through finish, as in
        // onOkButtonClick.
        setFinishOnTouchOutside(false);
    }
    @Override
    protected void onStart(){
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // The display size in pixels is read at each start, so the window follows the current
            // orientation's dimensions.
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int maxHeight = dm.heightPixels;
            int maxWidth = dm.widthPixels;
            window.setLayout(maxWidth, maxHeight);
            // This second call sets the final size, 90% of each side, truncated by the int cast;
            // for example, a 1080x1920 display gives 972x1728.
            window.setLayout((int)(maxWidth * 0.9), (int)(maxHeight * 0.9));
        }
    }

    /**
     * Public and taking a View, so it can serve as a click handler; it only finishes the activity.
     */
    public void onOkButtonClick(View v){
        finish();
    }

    /**
     * A static nested fragment holds no reference to the outer activity, so the framework can
     * recreate it on its own.
     */
    public static class MySettingsFragment extends PreferenceFragment{
        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.lang_settings);

            // getDisplayName gives the locale's name in the default locale's language, for example
            // "English (United States)".
            String mobLang = Locale.getDefault().getDisplayName();
            // findPreference returns null for a key that isn't in the XML, so each key used below
            // must exist in lang_settings or this throws.
            findPreference("device_language").setOnPreferenceClickListener(deviceLanguageListener);

            findPreference("device_language").setTitle("Language:  " + mobLang);

            findPreference("speech_language").setOnPreferenceClickListener(speechLanguageListener);
            findPreference("download_language").setOnPreferenceClickListener(downloadLanguageFilesListener);
            findPreference("response_language").setOnPreferenceClickListener(responseLanguageListener);
            findPreference("response_voice").setOnPreferenceClickListener(responseVoiceListener);
        }
    }

    /**
     * Each listener is static and keeps no state; it takes its context from the clicked
     * preference, and returning true marks the click as handled.
     */
    private static Preference.OnPreferenceClickListener deviceLanguageListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context ctx = preference.getContext();
            startDeviceLanguageIntent(ctx);
            return true;
        }
    };
    private static Preference.OnPreferenceClickListener speechLanguageListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context ctx = preference.getContext();
            startSpeechLanguageIntent(ctx);
            return true;
        }
    };
    private static Preference.OnPreferenceClickListener downloadLanguageFilesListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context ctx = preference.getContext();
            startDownloadFilesIntent(ctx);
            return true;
        }
    };
    private static Preference.OnPreferenceClickListener responseLanguageListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context ctx = preference.getContext();
            startResponseLanguageIntent(ctx);
            return true;
        }
    };
    private static Preference.OnPreferenceClickListener responseVoiceListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context ctx = preference.getContext();
            startResponseVoiceIntent(ctx);
            return true;
        }
    };

    /**
     * NEW_TASK lets the start succeed from a non-activity context; there is no catch here, so a
     * missing handler throws out of the click listener.
     */
    private static void startDeviceLanguageIntent(Context ctx){
        Intent langErrInt = new Intent(Settings.ACTION_LOCALE_SETTINGS);
        langErrInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(langErrInt);
    }
    private static void startSpeechLanguageIntent(Context ctx){
        Intent voiceErrInt = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        voiceErrInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(voiceErrInt);
    }
    /**
     * Targets a fixed activity class by component rather than by action; the package is the search
     * app's on Jelly Bean and later and the voice search package on older versions.
     */
    private static void startDownloadFilesIntent(Context ctx){
        String GOOGLE_RECOGNIZER_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
        String GOOGLE_VOICE_SEARCH_PACKAGE_NAME = "com.google.android.voicesearch";

        final String packageName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                GOOGLE_RECOGNIZER_PACKAGE_NAME :
                GOOGLE_VOICE_SEARCH_PACKAGE_NAME);

        final String ACTIVITY_INSTALL_OFFLINE_FILES =
                "com.google.android.voicesearch.greco3.languagepack.InstallActivity";

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, ACTIVITY_INSTALL_OFFLINE_FILES));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the component isn't installed, or the start fails in any other way, the error is
        // swallowed and the click shows nothing.
        try {
            ctx.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            //install activity not available; ignored
        }
        catch (Exception e){
            //ignored
        }
    }

    /**
     * Uses a settings action string rather than a Settings constant; unlike the download helper, a
     * failure here is not caught.
     */
    private static void startResponseLanguageIntent(Context ctx){
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
    /**
     * Asks the installed text-to-speech engine to offer voice data installation through the
     * standard install-data action string.
     */
    private static void startResponseVoiceIntent(Context ctx){
        Intent ttsDataIntent = new Intent();
        ttsDataIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
        ttsDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(ttsDataIntent);
    }
}
