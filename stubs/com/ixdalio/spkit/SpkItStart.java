package com.ixdalio.spkit;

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
 * -Dscript. Lines 'app: <package>, <label>', 'locale: <tag>' and 'deny: <permission>' set the phone
 * up before SpkIt starts; then 'tap: listen|quiet|hibernate|sleep|stop' and 'say: <words>' play in
 * order. Everything SpkIt says, shows or starts is printed.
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
            if (line.trim().isEmpty() || line.startsWith("#") || colon < 0) continue;
            String kind = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (kind.equals("app")) {
                String[] parts = value.split(",", 2);
                Phone.installApp(parts[0].trim(), parts[1].trim());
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
            }
        }
        if (!started) Phone.launch();
        System.out.println(Phone.main.isDestroyed() ? "SpkIt closed" : "SpkIt running");
    }
}
