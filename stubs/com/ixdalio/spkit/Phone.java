/*
 * Plays the phone around SpkIt under Robolectric, but with fewer choices than a real phone:
 * permissions not listed in denied are granted without any dialog, intents for other apps are only
 * logged, and settle drives the main looper itself.
 */
package com.ixdalio.spkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the phone around SpkIt under Robolectric, used by the start runner and the tests.
 * It does what a phone and its user would and Robolectric does not: an English speech recognizer
 * service and its language-details answer, installed launcher apps, contacts (PhoneContacts), the SMS inbox (PhoneSms) and
 * the SMS sent, a back and a front camera (Robolectric's camera shadow, the pictures saved and the
 * camera overlay shown), calls
 * ringing and ending, the permissions granted but the denied ones, the user's answer to each
 * permission request, the launcher starting the screens and the service that SpkIt asks for, and
 * the user pressing OK on the language settings. Everything SpkIt shows or says goes to its log.
 */
public class Phone {
    static int ttsInitStatus = TextToSpeech.SUCCESS;
    static boolean ttsVoice = true;
    static boolean recogniser = true;
    static String recogniserLanguage = "en-US";
    static final Set<String> denied = new HashSet<String>();
    static final List<String> log = new ArrayList<String>();
    static boolean echo = false;

    static MainActivity main;
    static SpeechBoundService service;
    private static ServiceController<SpeechBoundService> serviceController;
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<Activity, ActivityController<? extends Activity>>();
    private static final Set<Object> answered = new HashSet<Object>();
    private static int toasts;
    private static String status;
    private static Intent heard;
    private static final Set<String> pictures = new HashSet<String>();
    private static int overlays;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void log(String line) {
        log.add(line);
        if (echo) System.out.println(line);
    }

    //the phone as it is before SpkIt first starts
    static void reset() {
        ttsInitStatus = TextToSpeech.SUCCESS;
        ttsVoice = true;
        recogniser = true;
        recogniserLanguage = "en-US";
        denied.clear();
        log.clear();
        main = null;
        service = null;
        serviceController = null;
        screens.clear();
        answered.clear();
        toasts = 0;
        status = null;
        heard = null;
        ReflectionHelpers.setStaticField(SpeechBoundService.class, "instanceCreated", false);
        ReflectionHelpers.setStaticField(OutgoingCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        SpeechBoundService.hibernate = false;
        SpeechBoundService.sleepState = false;
        SpeechBoundService.audioloss = false;
        StaticText.langPrefForRecognition = null;
        MainActivity.prgbar = null;
        PhoneContacts.contacts.clear();
        PhoneSms.inbox.clear();
        Locale.setDefault(Locale.US);
        pictures.clear();
        overlays = 0;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    static void locale(String tag) {
        Locale.setDefault(Locale.forLanguageTag(tag));
    }

    //an app with a launcher entry
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    //the recognizer service and its answer to the language-details query
    private static void installRecogniser() throws Exception {
        if (!recogniser) return;
        // Only one recognizer service is registered, and only while recogniser is on; the
        // language-details broadcast is answered by this receiver in SpkIt's own process rather
        // than by the recognizer app, giving recogniserLanguage, or no preference when it is null.
        ComponentName rs = new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.RecognitionService");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(app().getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (recogniserLanguage != null)
                    getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, recogniserLanguage);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    //the phone's call state changes, as the phone's broadcast tells
    static void callState(String state, String number) {
        Intent change = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) change.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(change);
        settle();
    }

    //the user taps SpkIt's launcher icon, having granted what SpkIt asks for but the denied permissions
    static MainActivity launch() throws Exception {
        installRecogniser();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneSms.class, "sms");
        // Every requested permission not in denied is granted before the first screen starts, with
        // no dialog, whereas a real install leaves runtime permissions ungranted until the user
        // answers.
        for (String permission : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
            if (!denied.contains(permission)) shadowOf(app()).grantPermissions(permission);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launcher).setup();
        main = (MainActivity) controller.get();
        screens.put(main, controller);
        settle();
        return main;
    }

    //one recognizer result, the candidates in the recognizer's order
    static void say(String... candidates) {
        ShadowSpeechRecognizer recognizer = listeningRecognizer();
        if (recognizer == null) return;
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(candidates)));
        recognizer.triggerOnResults(results);
        settle();
    }

    //the recognizer fails with SpeechRecognizer's error code
    static void recognizerError(int error) {
        ShadowSpeechRecognizer recognizer = listeningRecognizer();
        if (recognizer == null) return;
        recognizer.triggerOnError(error);
        settle();
    }

    //a recognizer hears one result or error for each startListening (each with its own intent)
    private static ShadowSpeechRecognizer listeningRecognizer() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer recognizer = latest == null ? null : shadowOf(latest);
        if (recognizer == null || recognizer.isDestroyed() || recognizer.getLastRecognizerIntent() == null
                || recognizer.getLastRecognizerIntent() == heard) {
            log("(not listening)");
            return null;
        }
        heard = recognizer.getLastRecognizerIntent();
        return recognizer;
    }

    static void tap(int buttonId) {
        status = null;
        main.findViewById(buttonId).performClick();
        settle();
    }

    //runs the main looper and answers what SpkIt asked of the phone, until nothing is left
    static void settle() {
        // Stops after 100 rounds even if work is still pending, so a task that keeps rescheduling
        // itself is left unrun rather than looping forever.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            boolean busy = false;
            List<Toast> shown = shadowOf(app()).getShownToasts();
            while (toasts < shown.size()) {
                log("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
            }
            Intent started;
            while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
                startScreen(started);
                busy = true;
            }
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(SpeechBoundService.class.getName())) {
                    serviceController = Robolectric.buildService(SpeechBoundService.class, started).create().startCommand(0, 1);
                    service = serviceController.get();
                    log("service started");
                    busy = true;
                }
            }
            for (Activity activity : new ArrayList<Activity>(screens.keySet())) {
                busy |= answerPermissions(activity);
                if (activity.isFinishing()) {
                    screens.remove(activity).pause().stop().destroy();
                    log("screen closed: " + activity.getClass().getSimpleName());
                    busy = true;
                }
            }
            // Only the last sent text is read each round, so when two messages go out within one
            // round only the later one is logged.
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            if (sms != null) {
                log("sms sent to " + sms.getDestinationAddress() + ": " + sms.getText());
                shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            }
            for (File saved : app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles())
                if (pictures.add(saved.getName())) log("picture saved: " + saved.getName());
            int cameraViews = 0;
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews())
                if (view instanceof CameraSurfaceView) cameraViews++;
            if (cameraViews != overlays) log(cameraViews > overlays ? "camera overlay shown" : "camera overlay removed");
            overlays = cameraViews;
            if (serviceController != null && shadowOf(service).isStoppedBySelf()) {
                serviceController.destroy();
                serviceController = null;
                log("service stopped");
                busy = true;
            }
            if (main != null && !main.isDestroyed()) {
                String now = main.spchStatus.getText().toString();
                if (!now.equals(status)) log("status: " + (status = now));
            }
            if (!busy && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) return;
        }
    }

    private static boolean answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each request is answered once, and only the last request an activity made is seen in a
        // round; every permission not in denied is granted with no dialog shown.
        if (request == null || !answered.add(request)) return false;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean grant = !denied.contains(permission);
            if (grant) shadowOf(app()).grantPermissions(permission);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            log("user " + (grant ? "grants " : "denies ") + permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    //SpkIt's own screens are started; what goes to other apps is shown
    private static void startScreen(Intent intent) {
        ComponentName component = intent.getComponent();
        if (Objects.equals(intent.getAction(), PackageManager.ACTION_REQUEST_PERMISSIONS)) return;//answered in answerPermissions
        // Intents for other apps, or with no component, are logged and never delivered, so no
        // outside activity runs and none sends a result back.
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            log("intent: " + describe(intent));
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        log("screen: " + cls.getSimpleName() + extras(intent));
        if (controller.get() instanceof LangInstallSettingsActivity) pressOk(controller.get());
    }

    //the user reads the language settings and presses OK; the screen that asked gets the result
    private static void pressOk(Activity settings) {
        shadowOf(Looper.getMainLooper()).idle();//the preference list is bound
        ListView list = settings.findViewById(android.R.id.list);
        View last = list.getAdapter().getView(list.getCount() - 1, null, list);//the end of the list, scrolled to
        Button ok = findButton(last, settings.getString(R.string.ok));
        ok.performClick();
        log("user presses " + ok.getText());
        // The settings screen always answers main with RESULT_CANCELED and no data, whatever the
        // button did, and only when main has an activity started for result still pending.
        if (main != null && shadowOf(main).getNextStartedActivityForResult() != null)
            shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getCategories() != null) text.append(' ').append(intent.getCategories());
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().flattenToShortString());
        if (intent.getPackage() != null) text.append(" package ").append(intent.getPackage());
        return text.append(extras(intent)).toString();
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) return "";
        StringBuilder text = new StringBuilder(" {");
        for (String key : new TreeSet<String>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.append(" }").toString();
    }
}
