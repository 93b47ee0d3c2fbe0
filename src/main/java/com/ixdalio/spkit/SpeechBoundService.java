/*
 * Runs a listen, match, act and speak loop. onCreate loads the verb and keyword tables, registers
 * the broadcast receivers, takes audio focus and starts the recognizer. Each recognition result
 * passes through processResults and matchCommand, and when most spoken replies finish, the
 * utterance listener starts listening again. A multi-turn dialog is held in txnstate, appIndex and
 * per-dialog fields, so the next result goes to dialogReply until resetAllTxnVariables clears
 * them. The static flags hibernate, audioloss and sleepState are read by other classes through the
 * static getters; the first two block listening and the last narrows matching. cleanupProcess
 * undoes what onCreate set up.
 */
package com.ixdalio.spkit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The speech service: listens with SpeechRecognizer, matches what it heard against the commands
 * that HelpActivity lists, acts on the phone and answers through TextToSpeech.
 */
public class SpeechBoundService extends Service {

    /**
     * Spoken when 'listen' comes alone, and shown in the notification at start and on waking from
     * sleep.
     */
    static final String listenMsg = ResponseMessages.listenMsg;
    private static final String channelId = "spkit";
    private static final int notificationId = 1;
    private static final long muteAfterMillis = 20000L;//beeps are muted after this long without a valid command
    /**
     * Outcomes of matchCommand. processResults stops at the first MATCHED candidate, and a
     * WRONG_FORMAT from any candidate turns the reply into the format error instead of the
     * not-understood one.
     */
    private static final int MATCHED = 1, NOT_MATCHED = 0, WRONG_FORMAT = 2;
    /**
     * Compared with the spoken verb's synonym group so that an 'open' phrase with no keyword hit
     * falls back to openApp.
     */
    private static final int OPEN_VERBS = 1;//the verb group of "open <app name>"

    /**
     * Set in onCreate and cleared at the end of cleanupProcess. onDestroy checks it so cleanup
     * runs once, and startListening checks it so nothing listens after cleanup.
     */
    private static boolean instanceCreated = false;
    /**
     * Set by hibernate(); startListening returns while it holds. Within this class only onCreate
     * clears it.
     */
    static boolean hibernate = false;
    /**
     * Set by releaseAudio. It blocks startListening like hibernate and stops the focus listener
     * from releasing a second time.
     */
    static boolean audioloss = false;
    /**
     * While set, matchCommand drops phrases not starting with 'listen', and processResults listens
     * again without replying.
     */
    static boolean sleepState = false;

    /**
     * Null after destroyRecognizer; startListening creates a new one when it finds null.
     */
    SpeechRecognizer sr = null;
    TextToSpeech t1 = null;
    /**
     * True only while this service has muted STREAM_MUSIC, so unmuteSound2 undoes its own mute and
     * nothing else.
     */
    boolean muted = false;
    /**
     * Set by muteRing and cleared by unmuteRing; a 'no' to the incoming call dialog restores the
     * ring volume when it is set.
     */
    boolean ringerMuted = false;
    /**
     * Set on network or server recognition errors. startListening returns while it is true, and
     * nothing in this class clears it.
     */
    boolean speechError = false;
    boolean callRinging = false;
    boolean offHookInIncomingCall = false;
    /**
     * 1 when offline recognition is preferred. It is read from the offline preference in onCreate
     * and sent as EXTRA_PREFER_OFFLINE, and a language error while it is 1 drops it to 0.
     */
    int offlinestatus = 0;
    int txnstate = 0;//1 while a dialog waits for the user's reply
    /**
     * dialogReply handles the values 3 add contact, 6 SMS, 7 read messages, 10 mail, 12 play, 13
     * picture, 15 alarm and 23 incoming call.
     */
    int appIndex = 0;//names the running dialog
    private String newContactName, newContactNumber;//add contact dialog
    private String smsNumber, smsText;//send message dialog
    private List<String[]> readMessages;//read messages dialog: sender and text, newest first
    /**
     * Index in readMessages of the message last spoken; 'next' and 'previous' move it only within
     * the list's bounds.
     */
    private int readIndex;
    private final Map<String, String> mail = new HashMap<String, String>();//send mail dialog: to, subject, message
    /**
     * mailAddress is the email found for the 'to' contact. mailAsking names the field the next
     * plain reply fills; when it is null, a plain reply is appended to the message, or 'yes'
     * sends.
     */
    private String mailAddress, mailAsking;
    private Camera pictureCamera;//picture dialog
    private CameraSurfaceView cameraView;
    /**
     * elapsedRealtime of the last matched command; startListening compares the time since then
     * with muteAfterMillis.
     */
    private long lastValidCommandTime = 0;
    /**
     * Ring volume saved by muteRing and restored by unmuteRing.
     */
    private int ringVolume = 0;
    /**
     * Receivers that registered without error, so that cleanupProcess can unregister each one.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private AudioManager audioManager;
    private DBHelper dbHelper;
    private final Map<String, Integer> verbs = new HashMap<String, Integer>();//verb to its synonym group
    /**
     * A keyword can belong to several instruction groups; matchCommand tries them in the order the
     * cursor returned them.
     */
    private final Map<String, List<Integer>> keywords = new HashMap<String, List<Integer>>();//keyword to its instruction groups
    /**
     * Utterance progress callbacks are not guaranteed to arrive on the main thread, and
     * SpeechRecognizer must be used from it, so the callbacks are posted here.
     */
    private Handler mainHandler;

    /**
     * Static, so that other components can read the service state without binding, since onBind
     * offers nothing.
     */
    public static boolean isInstanceCreated() {
        return instanceCreated;
    }

    public static boolean isHibernating() {
        return hibernate;
    }

    public static boolean isAudioloss() {
        return audioloss;
    }

    public static boolean isSleeping() {
        return sleepState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; other components reach the service through the broadcasts
        // set up in registerReceivers.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These flags are static and outlive a destroyed instance, so each new instance resets
        // them.
        instanceCreated = true;
        hibernate = false;
        audioloss = false;
        sleepState = false;
        mainHandler = new Handler(getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // TTS comes before openDatabase because a load failure there is reported through speech.
        createTTS();
        openDatabase();
        registerReceivers();
        requestAudio();
        // Also makes the service a foreground service, through startForeground in
        // updateNotification.
        updateNotification(Color.GREEN, R.drawable.ic_start_talking, listenMsg);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read before createSpeechRecognizer so that the first recognizer intent carries the
        // offline preference.
        offlinestatus = prefs.getBoolean(StaticText.offlineSwitch, false) ? 1 : 0;
        // Starts the mute timer now, so the beep stays audible for the first muteAfterMillis of
        // listening.
        setLastValidCommandTime();
        createSpeechRecognizer();
        // Dismisses MainActivity's prgbar when one is set.
        if (MainActivity.prgbar != null) MainActivity.prgbar.dismiss();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; it runs again only when
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Skipped when cleanupProcess has already run, since cleanupProcess clears
        // instanceCreated.
        if (instanceCreated) cleanupProcess();
        super.onDestroy();
    }

    private void createTTS() {
        t1 = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On an init error the language is left unset.
                if (status == TextToSpeech.ERROR) return;
                try {
                    // Uses the default voice's locale. A null voice throws here, and the exception
                    // is shown as a toast.
                    t1.setLanguage(t1.getDefaultVoice().getLocale());
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), ResponseMessages.speakTTSErr + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        t1.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                // A failed utterance counts as finished, so listening still resumes after it.
                onDone(utteranceId);
            }

            //listening restarts after each reply, except when stopping or told to do nothing
            @Override
            public void onDone(final String utteranceId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // DoNothingUtrId replies leave the recognizer idle, as after hibernate,
                        // audio loss or a server error.
                        if (utteranceId == null || utteranceId.equals(StaticText.DoNothingUtrId)) return;
                        if (utteranceId.equals(StaticText.stopUtrId)) {
                            // The stop reply shuts TTS down instead of starting to listen again.
                            t1.shutdown();
                            return;
                        }
                        startListening();
                    }
                });
            }
        });
    }

    //the command tables, copied from the assets on first start
    private void openDatabase() {
        dbHelper = new DBHelper(this);
        try {
            dbHelper.createDataBase();
            Cursor c = dbHelper.getActions();
            // Each row maps an action word to its synonym group; if a word appears twice, the last
            // row's group wins.
            while (c.moveToNext())
                verbs.put(c.getString(c.getColumnIndex(DBHelper.ACTIONS_COLUMN_ACTIONSTEXT)), c.getInt(c.getColumnIndex(DBHelper.ACTIONS_COLUMN_SYNNO)));
            c.close();
            c = dbHelper.getKeywords();
            while (c.moveToNext()) {
                String kword = c.getString(c.getColumnIndex(DBHelper.APPKEYWORDS_COLUMN_KWORD));
                // Keywords repeat across rows, so each one gathers a list of instruction indexes.
                if (!keywords.containsKey(kword)) keywords.put(kword, new ArrayList<Integer>());
                keywords.get(kword).add(c.getInt(c.getColumnIndex(DBHelper.APPKEYWORDS_COLUMN_INSTRINDEX)));
            }
            c.close();
        } catch (IOException | Error | RuntimeException e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.dbopenErr + e.getMessage(), Toast.LENGTH_LONG).show();
            convertTextToSpeech(ResponseMessages.dbopenErr);
        }
    }

    /**
     * Registers one receiver for all the given actions. A receiver is kept for cleanup only if it
     * registered without error.
     */
    private void registerReceiver(BroadcastReceiver receiver, String errMsg, String... actions) {
        try {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            getApplicationContext().registerReceiver(receiver, filter);
            receivers.add(receiver);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), errMsg + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void registerReceivers() {
        registerReceiver(new AppSpeakReceiver(this), ResponseMessages.appSpkRegErr, StaticText.appspkResponseAction);
        registerReceiver(new ConnectivityStatusChangeReceiver(this), ResponseMessages.conStatusRegErr, StaticText.connectivityStatusChangeAction);
        registerReceiver(new HibernateReceiver(this), ResponseMessages.hibernateRegErr, StaticText.hibernateAction);
        registerReceiver(new InterruptTTSReceiver(this), ResponseMessages.itrRegErr, StaticText.ttsInterruptAction);
        registerReceiver(new ListenServiceReceiver(this), ResponseMessages.listenRegErr, StaticText.serviceListenAction);
        registerReceiver(new OutgoingCallReceiver(this), ResponseMessages.callBrdcastRegErr, TelephonyManager.ACTION_PHONE_STATE_CHANGED, Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(new ServiceStopReceiver(this), ResponseMessages.srvStopRegErr, StaticText.serviceStopAction);
        registerReceiver(new SleepReceiver(this), ResponseMessages.sleepRegErr, StaticText.sleepAction);
    }

    //the recognizer, receivers, audio focus and notification are released; the service can then stop
    protected void cleanupProcess() {
        destroyRecognizer();
        // Unregister errors are ignored so that one failure does not stop the rest of the cleanup.
        for (BroadcastReceiver receiver : receivers) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        receivers.clear();
        audioManager.abandonAudioFocus(audioFocusListener);
        // Passing true also removes the foreground notification.
        stopForeground(true);
        // Restores STREAM_MUSIC if the beep was muted, so the stream is not left muted after the
        // service ends.
        unmuteSound2();
        dbHelper.close();
        // Cleared last; onDestroy checks it to avoid a second cleanup.
        instanceCreated = false;
    }

    private void destroyRecognizer() {
        if (sr != null) {
            // Nulling sr lets startListening build a new recognizer later.
            sr.destroy();
            sr = null;
        }
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss releases audio; transient losses are ignored. The flag stops a
            // repeated loss from releasing twice.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !audioloss) releaseAudio();
        }
    };

    protected void requestAudio() {
        // Asks for lasting focus on STREAM_MUSIC, so another app that takes lasting focus triggers
        // releaseAudio through the listener.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    //on audio focus loss or "release audio": no recognizer and no focus until Listen
    private void releaseAudio() {
        audioloss = true;
        destroyRecognizer();
        audioManager.abandonAudioFocus(audioFocusListener);
        updateNotification(Color.MAGENTA, R.drawable.ic_start_talking, ResponseMessages.audiofocusPauseMsg);
        // Tells other components that the service state changed; the same broadcast follows
        // hibernate and sleep.
        broadcastStatusChange();
        // DoNothingUtrId keeps the utterance listener from starting to listen again after the
        // notice.
        convertTextToSpeech(ResponseMessages.audiofocusPauseMsg, StaticText.DoNothingUtrId);
    }

    protected void hibernate() {
        hibernate = true;
        // Unlike sleep, the recognizer is destroyed, and startListening returns until hibernate is
        // cleared.
        destroyRecognizer();
        updateNotification(Color.MAGENTA, R.drawable.ic_start_talking, ResponseMessages.hibernateMsg);
        broadcastStatusChange();
        convertTextToSpeech(ResponseMessages.hibernateMsg, StaticText.DoNothingUtrId);
    }

    protected void sleep() {
        // While hibernating there is no recognizer to sleep, so the user is told instead and
        // nothing changes.
        if (hibernate) {
            broadcastStatusChange();
            convertTextToSpeech(ResponseMessages.alreadyHibernatingErr, StaticText.DoNothingUtrId);
            return;
        }
        sleepState = true;
        updateNotification(Color.RED, R.drawable.ic_start_talking, ResponseMessages.sleepMsg);
        broadcastStatusChange();
        // Uses the default utterance id, so listening resumes after the notice and waits for
        // 'listen'.
        convertTextToSpeech(ResponseMessages.sleepMsg);
    }

    private void broadcastStatusChange() {
        getApplicationContext().sendBroadcast(new Intent(StaticText.serviceStatusChangeAction));
    }

    protected void setLastValidCommandTime() {
        lastValidCommandTime = SystemClock.elapsedRealtime();
    }

    protected void updateNotification(int colour, int icon, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from Android O on; creating a channel with an existing id
        // keeps that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class);
        builder.setSmallIcon(icon).setColor(colour).setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE)).setOngoing(true);
        // Each call replaces the notification under the same id, which changes the colour and text
        // while keeping the service in the foreground.
        startForeground(notificationId, builder.build());
    }

    private Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // With no language preference, the recognizer uses its own default language.
        if (StaticText.langPrefForRecognition != null)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, StaticText.langPrefForRecognition);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offlinestatus == 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        return intent;
    }

    protected void createSpeechRecognizer() {
        try {
            createSpeechRecognizerWithoutListening();
            // startListening also checks the blocking flags, so after hibernate or audio loss this
            // only prepares a recognizer.
            startListening();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speechRecogStartErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void createSpeechRecognizerWithoutListening() {
        try {
            // Destroys any old recognizer first so that only one is live. If creation throws, sr
            // can be left null.
            destroyRecognizer();
            sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
            sr.setRecognitionListener(new SpeechListener());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speechRecogStartNoListenErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //listens again, muting the beep once no valid command has come for a while
    private void startListening() {
        // Returns without listening while hibernating, after audio loss, after a network or server
        // error, or after cleanup.
        if (hibernate || audioloss || speechError || !instanceCreated) return;
        // Rebuilds a recognizer that hibernate or releaseAudio destroyed.
        if (sr == null) createSpeechRecognizerWithoutListening();
        // Example: the last valid command was at 100 s of elapsed time and it is now 125 s. 25000
        // ms is more than 20000, so STREAM_MUSIC is muted before listening starts, and the next
        // spoken reply unmutes it in convertTextToSpeech.
        if (!muted && SystemClock.elapsedRealtime() - lastValidCommandTime > muteAfterMillis) muteSound();
        sr.startListening(recognizerIntent());
    }

    /**
     * Only errors and final results are acted on; the other callbacks are empty.
     */
    private class SpeechListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_SERVER:
                    speechError = true;//waits for Listen
                    convertTextToSpeech(ResponseMessages.serverErrMsg, StaticText.DoNothingUtrId);
                    break;
                case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                    // A language error while offline is preferred switches to online recognition,
                    // saves that in the preference and rebuilds the recognizer. The spoken notice
                    // then starts listening again when it finishes.
                    if (offlinestatus == 1) {
                        offlinestatus = 0;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putBoolean(StaticText.offlineSwitch, false).apply();
                        createSpeechRecognizerWithoutListening();
                        convertTextToSpeech(ResponseMessages.switchToOnlineMsg);
                        break;
                    }
                // All other errors, such as no match or a speech timeout, and language errors
                // while already online, fall through to listening again.
                default:
                    startListening();
            }
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A missing result list counts as nothing heard. Outside sleep, that gives the
            // not-understood reply.
            processResults(matches == null ? new ArrayList<String>() : matches);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    //the recognizer's candidates are tried in order; the first that matches a command runs it
    void processResults(List<String> matches) {
        boolean wrongFormat = false;
        for (String phrase : matches) {
            // Each candidate is lowercased and trimmed, since the command words below are all
            // lowercase.
            int matched = matchCommand(phrase.toLowerCase().trim());
            if (matched == MATCHED) {
                setLastValidCommandTime();
                return;
            }
            // Remembers a wrong-format candidate, so the final reply names the format problem even
            // if later candidates match nothing.
            wrongFormat |= matched == WRONG_FORMAT;
        }
        // While sleeping, unmatched speech gets no reply and listening simply starts again.
        if (sleepState) {
            startListening();
            return;
        }
        // The reply uses the default utterance id, so listening resumes when it ends.
        convertTextToSpeech(wrongFormat ? ResponseMessages.commandFormatErr : ResponseMessages.understandErr);
    }

    //dialog reply first, then the sleep rule, the single words, and a verb group with a keyword
    private int matchCommand(String phrase) {
        if (phrase.isEmpty()) return NOT_MATCHED;
        // A running dialog takes the phrase before any command is tried, so command words said
        // inside a dialog count as replies.
        if (txnstate == 1) return dialogReply(phrase);
        // While asleep, only phrases starting with listen go any further.
        if (sleepState && !phrase.startsWith("listen")) return NOT_MATCHED;
        String[] words = phrase.split("\\s+");
        // The switch matches only when the whole phrase is that word; longer phrases go on to the
        // verb tables.
        switch (phrase) {
            case "home":
                startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), ResponseMessages.homeMsg, ResponseMessages.homeNavigateErr);
                return MATCHED;
            case "gmail":
                startApp(getPackageManager().getLaunchIntentForPackage("com.google.android.gm"), ResponseMessages.openGmailMsg, ResponseMessages.gmailOpenErr);
                return MATCHED;
            case "google":
                startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")), ResponseMessages.openGoogleMsg, ResponseMessages.googleOpenErr);
                return MATCHED;
            case "help":
                startApp(new Intent(this, HelpActivity.class), ResponseMessages.openHelpMsg, ResponseMessages.helpActStartErr);
                return MATCHED;
            case "sleep":
                sleep();
                return MATCHED;
            case "hibernate":
                hibernate();
                return MATCHED;
            case "stop":
            case "exit":
            case "quit":
                // Asks the activities to stop through two broadcasts; the service is not stopped
                // here.
                getApplicationContext().sendBroadcast(new Intent(StaticText.activityStopAction));
                getApplicationContext().sendBroadcast(new Intent(StaticText.mainActivityStopAction));
                return MATCHED;
        }
        if (words[0].equals("listen")) {
            // Waking clears sleepState and turns the notification back to the green listening
            // state.
            if (sleepState) {
                sleepState = false;
                updateNotification(Color.GREEN, R.drawable.ic_start_talking, listenMsg);
                broadcastStatusChange();
            }
            if (words.length == 1) {
                convertTextToSpeech(listenMsg);
                return MATCHED;
            }
            // Any command after 'listen' is matched on its own, so 'listen help' wakes the service
            // and then matches 'help'.
            return matchCommand(phrase.substring(phrase.indexOf(' ') + 1));
        }
        // The first word must be a known verb; its synonym group decides which instruction rows
        // count.
        Integer synno = verbs.get(words[0]);
        if (synno == null) return NOT_MATCHED;
        //the keyword is the first word after the verb that has commands for this verb, else the verb itself
        for (int i = 1; i <= words.length; i++) {
            // Example with 'call john smith', three words: i runs 1, 2, 3 and looks up 'john',
            // 'smith', then index 3 % 3 = 0, the verb itself. A hit at i = 3 passes join(words, 1)
            // = 'john smith' as rest, while a hit at i = 1 would pass 'smith'.
            List<Integer> groups = keywords.get(words[i % words.length]);
            if (groups == null) continue;
            for (int instrindex : groups) {
                int job = findJob(instrindex, synno, words[0]);
                // The first group with a job for this verb decides. If runJob returns false, the
                // result is WRONG_FORMAT, and later keywords are not tried.
                if (job != 0) return runJob(job, join(words, i % words.length + 1)) ? MATCHED : WRONG_FORMAT;
            }
        }
        // An open verb with no keyword hit tries the rest of the phrase as an app name.
        if (synno == OPEN_VERBS && words.length > 1) return openApp(join(words, 1)) ? MATCHED : NOT_MATCHED;
        // A known verb with nothing it could act on counts as a format problem, not as speech that
        // was not understood.
        return WRONG_FORMAT;
    }

    //the job of the group's command phrase that uses the spoken verb, else of its first phrase for the verb group
    private int findJob(int instrindex, int synno, String verb) {
        Cursor c = dbHelper.getInstructions(instrindex, synno);
        int job = 0;
        try {
            while (c.moveToNext()) {
                // A row uses the spoken verb when its text begins with the verb followed by a
                // space.
                boolean spokenVerb = c.getString(c.getColumnIndex(DBHelper.INSTRUCTIONS_COLUMN_INSTRTEXT)).startsWith(verb + " ");
                // Example: for the verb 'open' with rows 'launch camera' then 'open camera', the
                // second row's job is taken; for a verb in neither row, the first row's job is
                // kept. A result of 0 means no row, which matchCommand skips.
                if (job == 0 || spokenVerb) job = c.getInt(c.getColumnIndex(DBHelper.INSTRUCTIONS_COLUMN_INTENTINDEX));
                if (spokenVerb) break;
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            c.close();
        }
        return job;
    }

    /**
     * Joins words from index from to the end with single spaces, so join([a, b, c], 1) is 'b c'. A
     * from at or past the end gives an empty string.
     */
    private static String join(String[] words, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < words.length; i++) text.append(i > from ? " " : "").append(words[i]);
        return text.toString();
    }

    //runs job number intentindex of the instructions table on the words after the keyword
    private boolean runJob(int job, String rest) {
        // Returning false makes matchCommand report WRONG_FORMAT. Returning true means the command
        // was handled, including when a permission request or a spoken error ended it.
        switch (job) {
            case 2:
                // The first argument of permitted is the request code sent to PermissionChecker.
                if (!permitted(2, null, Manifest.permission.READ_CONTACTS)) return true;
                if (rest.isEmpty()) {
                    startApp(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI), ResponseMessages.clistOpenedMsg, ResponseMessages.contactOpenErr);
                    return true;
                }
                // A name opens the nearest contact; when there is none, findContact has already
                // spoken the error.
                String[] contact = findContact(rest);
                if (contact != null)
                    startApp(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact[0])), ResponseMessages.openContactMsg + " " + contact[1], ResponseMessages.contactOpenErr);
                return true;
            case 3:
                // Starts the add contact dialog and treats rest as its first reply, so 'name X
                // number Y' in one phrase is enough.
                if (!permitted(11, StaticText.addContactPermsListKey, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) return true;
                startDialog(3);
                addContactReply(rest);
                return true;
            case 5:
                // A call needs someone to call, so an empty rest is a format error.
                if (rest.isEmpty()) return false;
                if (!permitted(3, StaticText.callPermsListKey, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)) return true;
                String number = recipientNumber(rest);
                if (number == null) return true;
                // ACTION_CALL places the call at once. No reply is spoken here, so listening has
                // to be started directly.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                startListening();
                return true;
            case 4:
                startApp(new Intent(Intent.ACTION_DIAL), ResponseMessages.openDiallerMsg, ResponseMessages.dialerOpenErr);
                return true;
            case 6:
                // The message text comes before the last 'to'. 'hello there to john' gives the
                // text 'hello there' and the recipient 'john'.
                int to = recipientStart(rest);
                // -1 means no recipient, which is a format error. At 0 the text is empty, and the
                // dialog asks for it.
                if (to < 0) return false;
                if (!permitted(4, StaticText.sendMsgPermsListKey, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)) return true;
                smsNumber = recipientNumber(rest.substring(to + 3));
                if (smsNumber == null) return true;
                // startDialog resets the other dialogs' fields but not smsNumber, which was set
                // just before.
                startDialog(6);
                smsText = rest.substring(0, to).trim();
                // With an empty text the user is asked for it; later replies are appended until
                // 'yes'.
                convertTextToSpeech(smsText.isEmpty() ? ResponseMessages.specifyMsgMsg : ResponseMessages.sendMsgConfirmMsg);
                return true;
            case 7:
                if (!permitted(5, StaticText.readMsgPermsListKey, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)) return true;
                startDialog(7);
                String from = field(rest, "from");
                // No sender, or 'from inbox', reads the whole inbox; otherwise only that sender's
                // messages are read.
                if (from == null || from.equals("inbox")) readMessages(null);
                else readMessagesFrom(from);
                return true;
            case 8:
                String chat = field(rest, "from");
                // Without 'from', the app is only launched; with it, the chat of the named contact
                // opens.
                if (chat == null) {
                    startApp(getPackageManager().getLaunchIntentForPackage("com.whatsapp"), ResponseMessages.openWhatsappMsg, ResponseMessages.intentErrMsg);
                    return true;
                }
                openWhatsapp(chat, null);
                return true;
            case 9:
                to = recipientStart(rest);
                // Here the message must not be empty, so a 'to' at position 0 is also a format
                // error.
                if (to <= 0) return false;
                openWhatsapp(rest.substring(to + 3), rest.substring(0, to).trim());
                return true;
            case 10:
                if (!permitted(10, null, Manifest.permission.READ_CONTACTS)) return true;
                startDialog(10);
                // The words after the keyword are the dialog's first reply, so fields can be given
                // at once.
                mailReply(rest);
                return true;
            case 11:
                if (rest.isEmpty()) return false;
                // Searches for the rest of the phrase; an empty rest is a format error.
                startApp(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, rest), ResponseMessages.openSearchMsg, ResponseMessages.searchOpenErr);
                return true;
            case 12:
                // With nothing named, the user is asked, and dialogReply passes the answer back
                // here as rest.
                if (rest.isEmpty()) {
                    startDialog(12);
                    convertTextToSpeech(ResponseMessages.specifyPlayStringMsg);
                } else {
                    resetAllTxnVariables();
                    startApp(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, rest), ResponseMessages.playMsg, ResponseMessages.intentErrMsg);
                }
                return true;
            case 13:
            case 14:
                if (!permitted(6, StaticText.cameraPermsListKey, Manifest.permission.CAMERA)) return true;
                // Any earlier picture dialog is ended first. Job 14 picks the front camera and 13
                // the back one.
                resetAllTxnVariables();
                openCamera(job == 14 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
                return true;
            case 15:
                if (!permitted(9, null, "com.android.alarm.permission.SET_ALARM")) return true;
                // A leading 'for' is dropped, so 'for 7 30 am' becomes '7 30 am'.
                rest = rest.startsWith("for") ? rest.substring(3).trim() : rest;
                if (rest.isEmpty()) {
                    // As with play, dialogReply later passes the spoken time back here as rest.
                    startDialog(15);
                    convertTextToSpeech(ResponseMessages.specifyAlarmMsg);
                    return true;
                }
                resetAllTxnVariables();
                int[] time = alarmTime(rest);
                // An unreadable time gets the alarm error, and the dialog is already cleared.
                if (time == null) convertTextToSpeech(ResponseMessages.alarmErrMsg);
                else startApp(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, time[0]).putExtra(AlarmClock.EXTRA_MINUTES, time[1]),
                        ResponseMessages.alarmSetMsg, ResponseMessages.alarmErrMsg);
                return true;
            case 16:
                if (rest.isEmpty()) return false;
                String url = rest.replace(" ", "");
                startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(url.contains("://") ? url : "http://" + url)), ResponseMessages.openWebsiteMsg, ResponseMessages.intentErrMsg);
                return true;
            case 17:
                startApp(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), ResponseMessages.openCameraMsg, ResponseMessages.cameraOpenErr);
                return true;
            case 18:
                startApp(new Intent(this, SettingsActivity.class), ResponseMessages.openSpkitSettingsMsg, ResponseMessages.intentErrMsg);
                return true;
            case 19:
                startApp(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), ResponseMessages.openAirplaneMsg, ResponseMessages.intentErrMsg);
                return true;
            case 20:
                startApp(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())), ResponseMessages.openPermsnMsg, ResponseMessages.intentErrMsg);
                return true;
            case 21:
            case 22:
            case 23:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Job 21 sets offline, job 22 toggles it and job 23 sets online. The broadcast is
                // the same one SettingsActivity sends when the switch changes.
                boolean offline = job == 21 || (job == 22 && !prefs.getBoolean(StaticText.offlineSwitch, false));
                prefs.edit().putBoolean(StaticText.offlineSwitch, offline).apply();
                getApplicationContext().sendBroadcast(new Intent(StaticText.connectivityStatusChangeAction));
                return true;
            case 24:
                // Audio stays released until the audioloss flag is cleared.
                releaseAudio();
                return true;
        }
        // Unknown job numbers are format errors.
        return false;
    }

    //a running dialog takes the reply; cancel ends any dialog
    private int dialogReply(String phrase) {
        if (phrase.equals("cancel")) {
            resetAllTxnVariables();
            convertTextToSpeech(ResponseMessages.cancelMsg);
            return MATCHED;
        }
        // Each case below returns MATCHED, so a reply is not tried as a command. An appIndex
        // outside these cases gives NOT_MATCHED.
        switch (appIndex) {
            case 3:
                addContactReply(phrase);
                return MATCHED;
            case 6:
                if (!phrase.equals("yes")) {
                    // Anything but 'yes' is appended to the text, so a message can be dictated
                    // over several replies.
                    smsText = (smsText + " " + phrase).trim();
                    convertTextToSpeech(ResponseMessages.sendMsgHelpMsg);
                    return MATCHED;
                }
                if (smsText.isEmpty()) {
                    convertTextToSpeech(ResponseMessages.sendMsgEmptyErr);
                } else {
                    // No sent or delivery intents are passed, so the confirmation is spoken as
                    // soon as the message is handed over.
                    SmsManager.getDefault().sendTextMessage(smsNumber, null, smsText, null, null);
                    convertTextToSpeech(ResponseMessages.msgSentMsg);
                }
                resetAllTxnVariables();
                return MATCHED;
            case 7:
                // With no list yet, the reply is taken as the sender to read from, for example
                // after an unknown sender in the first request.
                if (readMessages == null) readMessagesFrom(phrase);
                else if (phrase.equals("next") && readIndex + 1 < readMessages.size()) readMessage(readIndex + 1);
                else if (phrase.equals("previous") && readIndex > 0) readMessage(readIndex - 1);
                else if (phrase.equals("repeat")) readMessage(readIndex);
                else convertTextToSpeech(ResponseMessages.readMsgContinueErr);
                return MATCHED;
            case 10:
                mailReply(phrase);
                return MATCHED;
            case 12:
            case 15:
                // Play and alarm take the reply as the missing rest; both end the dialog once it
                // is filled.
                runJob(appIndex, phrase);
                return MATCHED;
            case 13:
                if (!phrase.equals("yes")) {
                    convertTextToSpeech(ResponseMessages.camYesOrCancelMsg);
                } else {
                    // Taking a picture stops the preview, and savePicture starts it again for the
                    // next 'yes'.
                    pictureCamera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            savePicture(data);
                        }
                    });
                }
                return MATCHED;
            case 23://incoming call: yes takes it, no leaves it ringing for the user
                if (phrase.equals("yes")) {
                    try {
                        ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
                    } catch (SecurityException e) {
                        convertTextToSpeech(ResponseMessages.permsnDeniedMsg, StaticText.DoNothingUtrId);
                    }
                } else if (phrase.equals("no")) {
                    // Restores the ring volume saved by muteRing, if the ringer was muted.
                    if (ringerMuted) unmuteRing();
                } else {
                    // Any other reply repeats the question and keeps the dialog open.
                    convertTextToSpeech(ResponseMessages.incomingCallMsg);
                    return MATCHED;
                }
                resetAllTxnVariables();
                return MATCHED;
        }
        return NOT_MATCHED;
    }

    //where the last "to <recipient>" starts, after the message text; -1 without one
    private static int recipientStart(String rest) {
        int to = rest.lastIndexOf("to ");
        // The match must start a word, and only the last occurrence is checked, so 'into town'
        // finds 'to ' inside 'into' and returns -1.
        return to == 0 || (to > 0 && rest.charAt(to - 1) == ' ') ? to : -1;
    }

    //number of a contact, or the digits after "number"; null when told why there is none
    private String recipientNumber(String recipient) {
        // Takes every word after 'number'; the spaces are dropped below, so 'number 12 34' gives
        // '1234'.
        String number = field(recipient, "number");
        if (number == null) {
            String[] contact = findContact(recipient);
            if (contact == null) return null;
            // The contact's first phone row is used when it has several.
            number = contactDetail(contact[0], ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
        }
        // The same error covers a contact without a phone and a 'number' with no digits after it.
        if (number == null || number.replace(" ", "").isEmpty()) {
            convertTextToSpeech(ResponseMessages.noPhoneErr);
            return null;
        }
        return number.replace(" ", "");
    }

    //the contact's WhatsApp chat, with the message typed in when there is one
    private void openWhatsapp(String name, String message) {
        // Request code 10 without a message and 8 with one; a permission list key is passed only
        // in the message case.
        if (!permitted(message == null ? 10 : 8, message == null ? null : StaticText.sendMsgPermsListKey, Manifest.permission.READ_CONTACTS)) return;
        String number = recipientNumber(name);
        if (number == null) return;
        // The chat opens through a send link with the number as phone and the text filled in;
        // setPackage limits the link to the app's package.
        Uri.Builder chat = Uri.parse("https://api.whatsapp.com/send").buildUpon().appendQueryParameter("phone", number);
        if (message != null) chat.appendQueryParameter("text", message);
        startApp(new Intent(Intent.ACTION_VIEW, chat.build()).setPackage("com.whatsapp"),
                message == null ? ResponseMessages.readWhatsappMsg + name : ResponseMessages.sendWhatsappMsg, ResponseMessages.intentErrMsg);
    }

    //inbox messages, newest first, from the number when one is given
    private void readMessages(String number) {
        readMessages = new ArrayList<String[]>();
        // DEFAULT_SORT_ORDER sorts by date, newest first, so index 0 is the latest message.
        Cursor c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, null, null, Telephony.Sms.DEFAULT_SORT_ORDER);
        while (c != null && c.moveToNext()) {
            // PhoneNumberUtils.compare compares loosely rather than as exact strings, so
            // differently formatted numbers can match.
            if (number == null || PhoneNumberUtils.compare(c.getString(0), number))
                readMessages.add(new String[]{c.getString(0), c.getString(1)});
        }
        if (c != null) c.close();
        // With no messages the dialog ends; otherwise the first message is read, and next,
        // previous and repeat move through the list.
        if (readMessages.isEmpty()) {
            convertTextToSpeech(ResponseMessages.readMsgCompleteMsg);
            resetAllTxnVariables();
        } else {
            readMessage(0);
        }
    }

    private void readMessagesFrom(String sender) {
        // A name with no close contact, or a contact with no phone row, leaves number null. The
        // error is spoken and the dialog stays open.
        String number = field(sender, "number");
        String[] contact = number == null ? findContactQuietly(sender) : null;
        if (contact != null)
            number = contactDetail(contact[0], ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (number == null) convertTextToSpeech(ResponseMessages.readMsgContactErr);
        else readMessages(number);
    }

    private void readMessage(int index) {
        // Stores the index so that next and previous move from this message.
        readIndex = index;
        convertTextToSpeech(readMessages.get(index)[0] + ", " + readMessages.get(index)[1] + ". " + ResponseMessages.readMsgCompleteMsg);
    }

    //send mail dialog: "to" (or "name"), "subject" and "message" in any order over the replies;
    //a reply without them fills the field asked for, and "next" skips it
    private void mailReply(String phrase) {
        // Example: 'to anna subject lunch message see you' gives to 'anna', subject 'lunch' and
        // message 'see you'; each field runs up to the next label.
        String[] words = phrase.split(" ");
        ArrayList<emailFields> fields = new ArrayList<emailFields>();
        for (int i = 0; i < words.length; i++) {
            // 'name' is stored under 'to' as well.
            if (words[i].equals("to") || words[i].equals("name")) fields.add(new emailFields("to", i, ""));
            if (words[i].equals("subject") || words[i].equals("message")) fields.add(new emailFields(words[i], i, ""));
        }
        Collections.sort(fields);
        for (int f = 0; f < fields.size(); f++) {
            int end = f + 1 < fields.size() ? fields.get(f + 1).getPosition() : words.length;
            fields.get(f).setTextValue(join(Arrays.copyOfRange(words, fields.get(f).getPosition() + 1, end), 0));
            mail.put(fields.get(f).getType(), fields.get(f).getTextValue());
            // A new recipient clears the address found before, so the new one is looked up.
            if (fields.get(f).getType().equals("to")) mailAddress = null;
        }
        // A reply with no labels sends on 'yes' when nothing is being asked. Otherwise it fills
        // the field being asked for, with 'next' leaving it empty, or it extends the message.
        if (fields.isEmpty() && !phrase.isEmpty()) {
            if (phrase.equals("yes") && mailAsking == null) {
                sendMail();
                return;
            }
            if (mailAsking != null) mail.put(mailAsking, phrase.equals("next") ? "" : phrase);
            else mail.put("message", mail.get("message") + " " + phrase);
        }
        // Set before the recipient checks, so a plain reply while the recipient is missing or
        // unresolved is taken as the recipient.
        mailAsking = "to";
        if (mail.get("to") == null) {
            convertTextToSpeech(ResponseMessages.sendMailHelpMsg);
            return;
        }
        if (mailAddress == null) {
            String[] contact = findContactQuietly(mail.get("to"));
            if (contact == null) {
                // The unresolved name is removed and spoken after the error, so the next reply can
                // name someone else.
                convertTextToSpeech(ResponseMessages.noContactDetailsErr + " " + mail.remove("to"));
                return;
            }
            // The contact's first email row is used when it has several.
            mailAddress = contactDetail(contact[0], ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS);
            if (mailAddress == null) {
                mail.remove("to");
                convertTextToSpeech(ResponseMessages.emailInvalidErr + ResponseMessages.sendMailHelpMsg);
                return;
            }
        }
        mailAsking = null;
        // The subject is asked for before the message; with both present, confirmation is asked
        // with yes or cancel.
        if (mail.get("subject") == null) mailAsking = "subject";
        else if (mail.get("message") == null) mailAsking = "message";
        convertTextToSpeech(mailAsking == null ? ResponseMessages.emailVerify + ResponseMessages.camYesOrCancelMsg
                : mailAsking.equals("subject") ? ResponseMessages.emailSubjErr : ResponseMessages.emailMsgErr);
    }

    private void sendMail() {
        // ACTION_SENDTO with a mailto URI goes to mail apps; trimming drops the leading space left
        // by appending replies.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailAddress))
                .putExtra(Intent.EXTRA_SUBJECT, mail.get("subject")).putExtra(Intent.EXTRA_TEXT, mail.get("message").trim());
        // Dialog data is cleared before the app starts; the intent already holds the values.
        resetAllTxnVariables();
        startApp(mailIntent, ResponseMessages.openMailAppMsg + ". " + ResponseMessages.sendEmailDoneMsg, ResponseMessages.intentErrMsg);
    }

    //the camera facing that way shown in an overlay; "yes" takes a picture, "cancel" or a key ends it
    private void openCamera(int facing) {
        try {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop does not stop early, so the last camera with the wanted facing is used.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) id = i;
            }
            pictureCamera = Camera.open(id);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            cameraView = new CameraSurfaceView(this, pictureCamera, wm, id, this);
            // The preview fills the screen as an overlay: TYPE_APPLICATION_OVERLAY is required
            // from Android O on, and older versions use TYPE_PHONE.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    0, PixelFormat.TRANSLUCENT);
            wm.addView(cameraView, params);
            // The dialog is set only after the view is shown, so a failure leaves no picture
            // dialog open.
            txnstate = 1;
            appIndex = 13;
            convertTextToSpeech(ResponseMessages.takePictureMsg);
        } catch (Exception e) {
            // Any failure, including a camera already in use, releases whatever was opened and
            // speaks the same error.
            resetPictureTxnVariables();
            convertTextToSpeech(ResponseMessages.cameraAlreadyOpenErr);
        }
    }

    private void savePicture(byte[] data) {
        try {
            // createTempFile picks a unique name in the app's external pictures folder; the file
            // is not deleted on exit.
            File picture = File.createTempFile("SpkIt_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            FileOutputStream out = new FileOutputStream(picture);
            out.write(data);
            out.close();
            // The preview is started again so the overlay shows the camera and another 'yes' can
            // take a picture.
            pictureCamera.startPreview();
            convertTextToSpeech(ResponseMessages.pictureTakenMsg);
        } catch (Exception e) {
            convertTextToSpeech(ResponseMessages.cameraReleaseErr + e.getMessage());
        }
    }

    //hour and minutes of "7 30 am", "7:30 p.m.", "19 45" or "6 o'clock"; null when unreadable
    static int[] alarmTime(String text) {
        // Example '7:30 p.m.': the dots are removed to give '7:30 pm', and the colon becomes a
        // space to give '7 30 pm'. pm is split off, leaving '7 30', and hour 7 becomes 19 with 30
        // minutes.
        text = text.replace(".", "").replace("o'clock", "").replace("oclock", "").replace(":", " ").replaceAll("(\\d)([ap]m)", "$1 $2").trim();
        boolean am = text.endsWith(" am"), pm = text.endsWith(" pm");
        if (am || pm) text = text.substring(0, text.length() - 3).trim();
        // Accepts one or two numbers of up to two digits each, or a single run of three or four
        // digits such as '730' or '1945'.
        if (!text.matches("\\d{1,2}( \\d{1,2})?|\\d{3,4}")) return null;
        String[] parts = text.split(" ");
        int hour = Integer.parseInt(parts[0]), minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // Example '1945': the hour is 1945 / 100 = 19 and the minutes are 1945 % 100 = 45.
        if (parts.length == 1 && parts[0].length() > 2) {
            hour /= 100;
            minutes = Integer.parseInt(parts[0]) % 100;
        }
        // With am or pm the hour must be 1 to 12, so '0 pm' or '13 pm' gives null.
        if (minutes > 59 || hour > 23 || ((am || pm) && (hour < 1 || hour > 12))) return null;
        if (pm && hour < 12) hour += 12;
        // 12 am is midnight, hour 0, while 12 pm stays 12.
        if (am && hour == 12) hour = 0;
        return new int[]{hour, minutes};
    }

    //add contact dialog: "name X" and "number Y" in any reply, or the missing one alone; yes writes it
    private void addContactReply(String phrase) {
        // Each label's value stops at the other label, so 'name anna number 12 34' gives the name
        // 'anna' and the number '12 34'.
        String name = field(phrase, "name", "number");
        String number = field(phrase, "number", "name");
        boolean yes = phrase.equals("yes");
        // An unlabelled reply fills the name first, then the number; once both are known, it gets
        // the help message.
        if (name == null && number == null && !phrase.isEmpty() && !yes) {
            if (newContactName == null) name = phrase;
            else if (newContactNumber == null) number = phrase;
            else {
                convertTextToSpeech(ResponseMessages.addContactHelpMsg);
                return;
            }
        }
        if (name != null && !name.isEmpty()) newContactName = name;
        // Spaces are removed, so '12 34' is stored as '1234'; a reply that is only spaces leaves
        // the number unset.
        if (number != null && !number.replace(" ", "").isEmpty()) newContactNumber = number.replace(" ", "");
        if (newContactName == null) {
            convertTextToSpeech(ResponseMessages.addContactNameErr);
        } else if (newContactNumber == null) {
            convertTextToSpeech(ResponseMessages.addContactMobErr);
        } else if (yes) {
            try {
                ContentValues account = new ContentValues();
                account.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
                account.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
                // Inserts the raw contact without an account; the name and phone rows are then
                // attached to its id.
                long rawId = ContentUris.parseId(getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account));
                insertContactData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newContactName);
                insertContactData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, newContactNumber);
                convertTextToSpeech(ResponseMessages.contactCreatedMsg + newContactName);
            } catch (Exception e) {
                convertTextToSpeech(ResponseMessages.contactAddErr);
            }
            // The dialog ends whether or not the insert worked.
            resetAllTxnVariables();
        } else {
            convertTextToSpeech(ResponseMessages.addingContactMsg + newContactName + ", " + newContactNumber + ". " + ResponseMessages.camYesOrCancelMsg);
        }
    }

    private void insertContactData(long rawId, String mimeType, String column, String value) {
        ContentValues data = new ContentValues();
        // Adds one data row of the given MIME type under the raw contact.
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        data.put(ContactsContract.Data.MIMETYPE, mimeType);
        data.put(column, value);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
    }

    //the words after the word label, up to the next of the other labels; null without the label
    static String field(String phrase, String label, String... others) {
        // Splits on single spaces and matches the label as a whole word, at its first occurrence.
        // With no others, the value runs to the end, so field('number 12 34', 'number') is '12
        // 34', and a label as the last word gives ''.
        String[] words = phrase.split(" ");
        int from = Arrays.asList(words).indexOf(label);
        if (from < 0) return null;
        int to = from + 1;
        while (to < words.length && !Arrays.asList(others).contains(words[to])) to++;
        return join(Arrays.copyOfRange(words, from + 1, to), 0);
    }

    //id and name of the contact whose name is nearest to the spoken one; contactNotFoundErr without one
    private String[] findContact(String name) {
        String[] contact = findContactQuietly(name);
        // Only this variant speaks the not-found error; the mail and read message dialogs use the
        // quiet one.
        if (contact == null) convertTextToSpeech(ResponseMessages.contactNotFoundErr);
        return contact;
    }

    private String[] findContactQuietly(String name) {
        String[] nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        // Scans every contact and keeps the strictly smallest nearness, so the first row wins a
        // tie. Contacts beyond nearness's limit are not picked, which leaves null.
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        while (c != null && c.moveToNext()) {
            int distance = nearness(name, c.getString(1));
            if (distance < nearestDistance) {
                nearest = new String[]{c.getString(0), c.getString(1)};
                nearestDistance = distance;
            }
        }
        if (c != null) c.close();
        return nearest;
    }

    //the first value of a contact's phone or email rows
    private String contactDetail(String contactId, Uri uri, String column) {
        // Filters rows by contact id and takes the first one returned; no sort order is given.
        Cursor c = getContentResolver().query(uri, new String[]{column}, ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null);
        String value = c != null && c.moveToFirst() ? c.getString(0) : null;
        if (c != null) c.close();
        return value;
    }

    //edit distance of a spoken name to a label, or MAX_VALUE when over a third of the label's length
    private static int nearness(String spoken, String label) {
        int distance = LevenshteinDistance.difference(spoken, label);
        // Example: a 5-letter label allows a distance of 1, since 1 * 3 = 3 is at most 5, but not
        // 2, since 2 * 3 = 6 is more than 5.
        return distance * 3 <= label.length() ? distance : Integer.MAX_VALUE;
    }

    //missing permissions are asked for through PermissionChecker and the command ends
    private boolean permitted(int code, String listKey, String... permissions) {
        ArrayList<String> missing = missingPermissions(permissions);
        if (missing.isEmpty()) return true;
        // The request runs in PermissionChecker, and the current dialog is dropped, so the command
        // has to be spoken again after granting.
        askPermissions(code, listKey, missing);
        resetAllTxnVariables();
        convertTextToSpeech(ResponseMessages.setPermsnMsg);
        return false;
    }

    private ArrayList<String> missingPermissions(String... permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        return missing;
    }

    private void askPermissions(int code, String listKey, ArrayList<String> permissions) {
        Intent ask = new Intent(this, PermissionChecker.class).putExtra(StaticText.permsnRequestIntentKey, code);
        // The code is passed every time; the list of missing permissions is added only under a
        // list key.
        if (listKey != null) ask.putExtra(listKey, permissions.toArray(new CharSequence[0]));
        // NEW_TASK is required to start an activity from a service.
        startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    //opens the installed app whose launcher label is nearest to the spoken name
    private boolean openApp(String name) {
        try {
            PackageManager pm = getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ResolveInfo nearest = null;
            int nearestDistance = Integer.MAX_VALUE;
            // Every launcher activity is compared by its label; the nearest within nearness's
            // limit wins, with the first one winning a tie.
            for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
                String label = app.loadLabel(pm).toString();
                int distance = nearness(name, label);
                if (distance < nearestDistance) {
                    nearest = app;
                    nearestDistance = distance;
                }
            }
            // Returning false lets later recognition candidates be tried.
            if (nearest == null) return false;
            startApp(pm.getLaunchIntentForPackage(nearest.activityInfo.packageName), ResponseMessages.openAppMsg, ResponseMessages.getAppsErr);
        } catch (Exception e) {
            convertTextToSpeech(ResponseMessages.getAppsErr + e.getMessage());
        }
        // Once an app was chosen, or the listing failed, the command counts as handled.
        return true;
    }

    //activities are started from the service in a new task
    private void startApp(Intent intent, String msg, String errMsg) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // A null intent, which getLaunchIntentForPackage returns for a package with no
            // launcher, throws on addFlags and gets the error reply instead.
            convertTextToSpeech(msg);
        } catch (Exception e) {
            convertTextToSpeech(errMsg);
        }
    }

    protected void convertTextToSpeech(String msg) {
        // Uses the default utterance id, so listening resumes after the reply.
        convertTextToSpeech(msg, StaticText.serviceUtrId);
    }

    //a new reply cuts off the one still spoken, so an empty one silences it
    protected void convertTextToSpeech(String msg, String utrId) {
        try {
            // Unmutes first so that the reply can be heard on the music stream after the beep was
            // muted.
            unmuteSound2();
            t1.speak(msg, TextToSpeech.QUEUE_FLUSH, null, utrId);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speakTTSErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void muteSound() {
        // ADJUST_MUTE on STREAM_MUSIC; the flag keeps the volume change itself silent.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        muted = true;
    }

    protected void unmuteSound() {
        unmuteSound2();
    }

    protected void unmuteSound2() {
        if (!muted) return;
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        muted = false;
    }

    protected void muteRing() {
        // Saves the current ring volume before setting it to 0, so that unmuteRing can restore it.
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ringerMuted = true;
    }

    protected void unmuteRing() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
        ringerMuted = false;
    }

    //a dialog waits for the user's replies
    private void startDialog(int index) {
        // Resetting first ends any other dialog, including a camera overlay, before the new index
        // is set.
        resetAllTxnVariables();
        txnstate = 1;
        appIndex = index;
    }

    //clears every dialog's data
    protected void resetAllTxnVariables() {
        // smsNumber, smsText and readIndex are not cleared here; the jobs that start those dialogs
        // set them again.
        txnstate = 0;
        appIndex = 0;
        newContactName = null;
        newContactNumber = null;
        readMessages = null;
        mail.clear();
        mailAddress = null;
        mailAsking = null;
        // Ends the picture dialog last, which also removes the overlay and releases the camera.
        resetPictureTxnVariables();
    }

    //ends the picture dialog: the overlay removed and the camera released
    protected void resetPictureTxnVariables() {
        // txnstate and appIndex are cleared here only for the picture dialog, so calling this
        // alone leaves any other dialog running.
        if (appIndex == 13) {
            txnstate = 0;
            appIndex = 0;
        }
        try {
            // Errors while removing the view or releasing the camera are shown, and the fields are
            // nulled either way.
            if (cameraView != null) ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(cameraView);
            if (pictureCamera != null) pictureCamera.release();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.cameraReleaseErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        cameraView = null;
        pictureCamera = null;
    }

    //what hands free answering needs and is not granted
    protected ArrayList<String> checkReceiveCallPermissions() {
        // Both are needed: one to read the phone state, the other to accept a ringing call.
        return missingPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    protected void getReceiveCallPermissions(ArrayList<String> permissions) {
        // Takes the list that checkReceiveCallPermissions found missing, with request code 7 and
        // the receive call list key.
        askPermissions(7, StaticText.receiveCallPermsListKey, permissions);
    }
}
