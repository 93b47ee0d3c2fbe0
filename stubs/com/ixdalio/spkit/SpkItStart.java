package com.ixdalio.spkit;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: runs SpkIt under Robolectric as a phone would (see Phone) and plays the file named by
 * -Dscript. Lines 'app: <package>, <label>', 'contact: <name>, <number>[, <email>]',
 * 'sms: <number>, <text>' (an inbox message), 'locale: <tag>',
 * 'deny: <permission>' and 'setting: <preference key> on|off' set the phone up before SpkIt starts;
 * then 'tap: listen|quiet|hibernate|sleep|stop', 'say: <words>', 'ring: <number>' and 'idle' play
 * in order. Everything SpkIt says, shows or starts is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SpkItStart {
    @Test
    public void run() throws Exception {
        Map<String, Integer> buttons = new HashMap<String, Integer>();
        buttons.put("listen", R.id.imageButton);
        buttons.put("quiet", R.id.imageButton3);
        buttons.put("hibernate", R.id.imageButton7);
        buttons.put("sleep", R.id.imageButton2);
        buttons.put("stop", R.id.imageButton8);
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
        Phone.reset();
        Phone.echo = true;
        boolean started = false;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String kind = colon < 0 ? line.trim() : line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            String[] parts = value.split(",");
            if (kind.equals("app")) {
                Phone.installApp(parts[0].trim(), parts[1].trim());
            } else if (kind.equals("contact")) {
                PhoneContacts.add(parts[0].trim(), parts[1].trim(), parts.length > 2 ? parts[2].trim() : null);
            } else if (kind.equals("sms")) {
                PhoneSms.inbox.add(new String[]{parts[0].trim(), value.substring(value.indexOf(',') + 1).trim()});
            } else if (kind.equals("setting")) {
                PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean(value.split(" ")[0], value.endsWith(" on")).commit();
            } else if (kind.equals("locale")) {
                Phone.locale(value);
            } else if (kind.equals("deny")) {
                Phone.denied.add(value);
            } else {
                if (!started) {
                    Phone.launch();
                    started = true;
                }
                System.out.println("> " + line);
                if (Phone.main.isDestroyed()) System.out.println("(SpkIt is closed)");
                else if (kind.equals("tap")) Phone.tap(buttons.get(value));
                else if (kind.equals("say")) Phone.say(value);
                else if (kind.equals("ring")) Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, value);
                else if (kind.equals("idle")) Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
            }
        }
        if (!started) Phone.launch();
        System.out.println(Phone.main.isDestroyed() ? "SpkIt closed" : "SpkIt running");
    }
}
