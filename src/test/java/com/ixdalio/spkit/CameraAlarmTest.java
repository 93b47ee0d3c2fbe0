/*
 * Robolectric tests that drive the simulated phone by spoken phrases through CommandsTest.heard
 * and compare what SpkIt says and logs. They cover the back- and front-camera picture dialog, a
 * denied camera permission, and how alarm times are read. Each test first resets Phone in setUp
 * and stores first_time as false. It then calls Phone.launch itself, after any change such as a
 * denied permission.
 */
package com.ixdalio.spkit;

import static com.ixdalio.spkit.CommandsTest.heard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraAlarmTest {

    /**
     * Phone is reset before every test, so no log entry, denied permission or open dialog carries
     * over from an earlier test.
     */
    @Before
    public void setUp() {
        Phone.reset();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("first_time", false).commit();
    }

    /**
     * Only the second of exactly two log entries is checked, and it must name a SpkIt_ .jpg file.
     * The first entry is not checked.
     */
    private static boolean saved(List<String> heard) {
        return heard.size() == 2 && heard.get(1).startsWith("picture saved: SpkIt_") && heard.get(1).endsWith(".jpg");
    }

    @Test
    public void pictureIsTakenOnEachYesUntilCancel() throws Exception {
        Phone.launch();
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.takePictureMsg, "camera overlay shown"), heard("take a picture"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // A reply that is neither yes nor cancel only repeats the prompt and keeps the dialog
        // open, so the yes that follows still saves a picture.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.camYesOrCancelMsg), heard("maybe"));
        assertTrue(saved(heard("yes")));
        assertTrue(saved(heard("yes")));
        // Each yes saves one more picture while the overlay stays up. Cancel is what removes it.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.cancelMsg, "camera overlay removed"), heard("cancel"));
        // After cancel there is no dialog left, so yes falls through to the not-understood reply.
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.understandErr), heard("yes"));
    }

    @Test
    public void selfieUsesTheFrontCameraAndAKeyOnTheOverlayEndsIt() throws Exception {
        Phone.launch();
        heard("take a selfie");
        // A selfie opens camera id 1, where the plain picture above opened id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View overlay = null;
        // The overlay is found among the views the shadow window manager holds. If no
        // CameraSurfaceView is there, overlay stays null and the key dispatch below throws.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(Phone.service.getSystemService("window"))).getViews())
            if (view instanceof CameraSurfaceView) overlay = view;
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The removal is checked only after settling, so it does not have to happen inside the key
        // dispatch itself.
        Phone.settle();
        assertTrue(Phone.log.contains("camera overlay removed"));
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.understandErr), heard("yes"));
    }

    @Test
    public void pictureWithoutTheCameraPermissionAsksForIt() throws Exception {
        // The denial is added before launch, so it is in place when the command runs.
        Phone.denied.add("android.permission.CAMERA");
        Phone.launch();
        List<String> heard = heard("take a photo");
        // The log is passed as the failure message. The expected screen entry carries the camera
        // permission list and request code 6 as extras.
        assertTrue(heard.toString(), heard.contains("screen: PermissionChecker { cameraPermsList=[android.permission.CAMERA] permsnRequestCode=6 }"));
        assertTrue(heard.contains("speaks: " + ResponseMessages.setPermsnMsg));
    }

    @Test
    public void alarmTimesAreReadAsSpoken() throws Exception {
        Phone.launch();
        // Each row holds a phrase, the expected hour and the expected minute. For example, "7:30
        // p.m." gives 19 and 30, "12 am" gives hour 0, and "1045" gives 10:45. Rows with nulls
        // must be refused: "25 00" has too big an hour, "13 pm" a 24-hour value with pm, and "7
        // 75" too big a minute.
        String[][] times = {{"7 30 am", "7", "30"}, {"7:30 p.m.", "19", "30"}, {"9:15pm", "21", "15"}, {"19 45", "19", "45"},
                {"6 o'clock", "6", "0"}, {"12 am", "0", "0"}, {"12:05 pm", "12", "5"}, {"1045", "10", "45"},
                {"banana", null, null}, {"25 00", null, null}, {"13 pm", null, null}, {"7 75", null, null}};
        for (String[] time : times) {
            List<String> heard = heard("set an alarm for " + time[0]);
            if (time[1] == null) {
                // The phrase is the assertion message, so a failure names the row that broke.
                assertEquals(time[0], Arrays.asList("speaks: " + ResponseMessages.alarmErrMsg), heard);
            } else {
                assertEquals(time[0], Arrays.asList("speaks: " + ResponseMessages.alarmSetMsg, "intent: android.intent.action.SET_ALARM { android.intent.extra.alarm.HOUR="
                        + time[1] + " android.intent.extra.alarm.MINUTES=" + time[2] + " }"), heard);
            }
        }
    }

    @Test
    public void alarmWithoutATimeAsksForIt() throws Exception {
        Phone.launch();
        assertEquals(Arrays.asList("speaks: " + ResponseMessages.specifyAlarmMsg), heard("set an alarm"));
        // The phrase after the prompt is taken as the time on its own, without the "set an alarm
        // for" prefix.
        assertTrue(heard("6 o'clock").contains("intent: android.intent.action.SET_ALARM { android.intent.extra.alarm.HOUR=6 android.intent.extra.alarm.MINUTES=0 }"));
    }
}
