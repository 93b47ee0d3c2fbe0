package com.ixdalio.spkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The speech service: listens with SpeechRecognizer, matches what it heard against the commands
 * that HelpActivity lists, acts on the phone and answers through TextToSpeech.
 */
public class SpeechBoundService extends Service {

    static final String listenMsg = ResponseMessages.listenMsg;
    private static final String channelId = "spkit";
    private static final int notificationId = 1;
    private static final long muteAfterMillis = 20000L;//beeps are muted after this long without a valid command

    private static boolean instanceCreated = false;
    static boolean hibernate = false;
    static boolean audioloss = false;
    static boolean sleepState = false;

    SpeechRecognizer sr = null;
    TextToSpeech t1 = null;
    boolean muted = false;
    boolean ringerMuted = false;
    boolean speechError = false;
    boolean callRinging = false;
    boolean offHookInIncomingCall = false;
    int offlinestatus = 0;
    int txnstate = 0;//1 while a dialog waits for the user's reply
    int appIndex = 0;//names the running dialog
    private long lastValidCommandTime = 0;
    private int ringVolume = 0;
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private AudioManager audioManager;
    private Handler mainHandler;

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
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceCreated = true;
        hibernate = false;
        audioloss = false;
        sleepState = false;
        mainHandler = new Handler(getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        createTTS();
        registerReceivers();
        requestAudio();
        updateNotification(Color.GREEN, R.drawable.ic_start_talking, listenMsg);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        offlinestatus = prefs.getBoolean(StaticText.offlineSwitch, false) ? 1 : 0;
        setLastValidCommandTime();
        createSpeechRecognizer();
        if (MainActivity.prgbar != null) MainActivity.prgbar.dismiss();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instanceCreated) cleanupProcess();
        super.onDestroy();
    }

    private void createTTS() {
        t1 = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) return;
                try {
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
                onDone(utteranceId);
            }

            //listening restarts after each reply, except when stopping or told to do nothing
            @Override
            public void onDone(final String utteranceId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (utteranceId == null || utteranceId.equals(StaticText.DoNothingUtrId)) return;
                        if (utteranceId.equals(StaticText.stopUtrId)) {
                            t1.shutdown();
                            return;
                        }
                        startListening();
                    }
                });
            }
        });
    }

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
        if (sr != null) {
            sr.destroy();
            sr = null;
        }
        for (BroadcastReceiver receiver : receivers) {
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        receivers.clear();
        audioManager.abandonAudioFocus(audioFocusListener);
        stopForeground(true);
        unmuteSound2();
        instanceCreated = false;
    }

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !audioloss) releaseAudio();
        }
    };

    protected void requestAudio() {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    //on audio focus loss or "release audio": no recognizer and no focus until Listen
    private void releaseAudio() {
        audioloss = true;
        if (sr != null) {
            sr.destroy();
            sr = null;
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        updateNotification(Color.MAGENTA, R.drawable.ic_start_talking, ResponseMessages.audiofocusPauseMsg);
        broadcastStatusChange();
        convertTextToSpeech(ResponseMessages.audiofocusPauseMsg, StaticText.DoNothingUtrId);
    }

    protected void hibernate() {
        hibernate = true;
        if (sr != null) {
            sr.destroy();
            sr = null;
        }
        updateNotification(Color.MAGENTA, R.drawable.ic_start_talking, ResponseMessages.hibernateMsg);
        broadcastStatusChange();
        convertTextToSpeech(ResponseMessages.hibernateMsg, StaticText.DoNothingUtrId);
    }

    protected void sleep() {
        if (hibernate) {
            convertTextToSpeech(ResponseMessages.alreadyHibernatingErr, StaticText.DoNothingUtrId);
            return;
        }
        sleepState = true;
        updateNotification(Color.RED, R.drawable.ic_start_talking, ResponseMessages.sleepMsg);
        broadcastStatusChange();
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class);
        builder.setSmallIcon(icon).setColor(colour).setContentTitle(getString(R.string.app_name)).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE)).setOngoing(true);
        startForeground(notificationId, builder.build());
    }

    private Intent recognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (StaticText.langPrefForRecognition != null)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, StaticText.langPrefForRecognition);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offlinestatus == 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        return intent;
    }

    protected void createSpeechRecognizer() {
        try {
            createSpeechRecognizerWithoutListening();
            startListening();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speechRecogStartErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void createSpeechRecognizerWithoutListening() {
        try {
            if (sr != null) sr.destroy();
            sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
            sr.setRecognitionListener(new SpeechListener());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speechRecogStartNoListenErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //listens again, muting the beep once no valid command has come for a while
    private void startListening() {
        if (hibernate || audioloss || callRinging || speechError || !instanceCreated) return;
        if (sr == null) createSpeechRecognizerWithoutListening();
        if (!muted && SystemClock.elapsedRealtime() - lastValidCommandTime > muteAfterMillis) muteSound();
        sr.startListening(recognizerIntent());
    }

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
                    if (offlinestatus == 1) {
                        offlinestatus = 0;
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putBoolean(StaticText.offlineSwitch, false).apply();
                        createSpeechRecognizerWithoutListening();
                        convertTextToSpeech(ResponseMessages.switchToOnlineMsg);
                        break;
                    }
                default:
                    startListening();
            }
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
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
        for (String phrase : matches) {
            if (matchCommand(phrase.toLowerCase().trim())) {
                setLastValidCommandTime();
                return;
            }
        }
        if (sleepState) {
            startListening();
            return;
        }
        convertTextToSpeech(ResponseMessages.understandErr);
    }

    private boolean matchCommand(String phrase) {
        return false;
    }

    protected void convertTextToSpeech(String msg) {
        convertTextToSpeech(msg, StaticText.serviceUtrId);
    }

    //a new reply cuts off the one still spoken, so an empty one silences it
    protected void convertTextToSpeech(String msg, String utrId) {
        try {
            unmuteSound2();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utrId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                t1.speak(msg, TextToSpeech.QUEUE_FLUSH, null, utrId);
            } else {
                t1.speak(msg, TextToSpeech.QUEUE_FLUSH, map);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), ResponseMessages.speakTTSErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void muteSound() {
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
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ringerMuted = true;
    }

    protected void unmuteRing() {
        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
        ringerMuted = false;
    }

    //clears every dialog's data
    protected void resetAllTxnVariables() {
        txnstate = 0;
        appIndex = 0;
    }

    protected void resetPictureTxnVariables() {
    }

    protected ArrayList<String> checkReceiveCallPermissions() {
        return new ArrayList<String>();
    }

    protected void getReceiveCallPermissions(ArrayList<String> permissions) {
    }
}
