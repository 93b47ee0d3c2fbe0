/*
 * Runs the app's startup checks, starts SpeechBoundService once they pass, and offers buttons that
 * send control broadcasts to the running service. onStart either opens LangInstallSettingsActivity
 * on first launch or calls continueStart. When no service instance exists, continueStart registers
 * the receivers and creates a TextToSpeech engine. The engine's spoken messages drive the rest
 * through their utterance ids: the greeting triggers the recognizer and locale checks, then the
 * voice-language check through an ordered broadcast, then the audio permission check and the
 * vendor permission screens. A final announcement starts the service; an error announcement
 * broadcasts the stop action, which finishes this activity. The receivers, the engine and the
 * service intent are fields shared across these callbacks and released in onDestroy.
 */
package com.ixdalio.spkit;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every callback in the startup chain runs on this instance, so it must stay alive until the
 * service starts or an error announcement finishes it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Status text shown when the service is neither hibernating, paused for audio loss nor
     * sleeping.
     */
    private static String runningMsg="Service Running";
    /**
     * Static so it outlives a single call; it is created in onCreate and shown only by
     * continueStart when the service still has to be started.
     */
    protected static ProgressDialog prgbar=null;
    ImageButton btnListen,btnQuiet,btnHibernate,btnSleep,btnStop;
    TextView spchStatus;
    AppCompatActivity mainact;
    /**
     * Explicit intent for SpeechBoundService, built in onCreate and started only from the
     * TextToSpeech onDone callback for the initial utterance id.
     */
    Intent myIntent=null;
    /**
     * Used only to speak startup announcements. createDummyTTSNew returns early when this is set,
     * so each activity instance creates at most one engine. onDestroy shuts it down.
     */
    TextToSpeech tempTTS=null;
    /**
     * The receiver fields are created lazily behind null checks and registered on the application
     * context. This lets continueStart run more than once without registering a receiver twice.
     * onDestroy unregisters them.
     */
    StartupChecksReceiver scr=null;
    LanguageDetailsChecker ldc=null;
    MainActStopReceiver msr=null;
    ServiceStatusChangeReceiver stchanger=null;
    View.OnClickListener listenBtnListener=null,quietBtnListener=null,hibernateBtnListener=null,sleepBtnListener=null,stopBtnListener=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        TextView tvTitle=findViewById(R.id.textView);
        tvTitle.setTextColor(Color.RED);
        TextView tvAbtHeader=findViewById(R.id.textView2);
        tvAbtHeader.setTextColor(Color.BLUE);
        TextView tvCommands=findViewById(R.id.textView5);
        tvCommands.setTextColor(Color.BLUE);
        TextView tvSpchst=findViewById(R.id.textView13);
        tvSpchst.setTextColor(Color.BLUE);
        TextView tvTTSSettings=findViewById(R.id.textView14);
        tvTTSSettings.setTextColor(Color.BLUE);
        TextView tvShowing=findViewById(R.id.textView15);
        tvShowing.setTextColor(Color.BLUE);
        TextView tv=findViewById(R.id.textView3);
        tv.setTextColor(Color.BLACK);

        spchStatus=findViewById(R.id.textView6);

        btnListen=findViewById(R.id.imageButton);
        btnQuiet=findViewById(R.id.imageButton3);
        btnHibernate=findViewById(R.id.imageButton7);
        btnSleep=findViewById(R.id.imageButton2);
        btnStop=findViewById(R.id.imageButton8);
        // Each button acts only while a service instance exists; before that a tap does nothing.
        // The status text is changed right after the broadcast, without waiting for the service to
        // confirm.
        listenBtnListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpeechBoundService.isInstanceCreated()) {
                    broadcastListenIntent();
                    spchStatus.setText(runningMsg);
                    spchStatus.setTextColor(Color.parseColor("#006400"));
                }
            }
        };
        btnListen.setOnClickListener(listenBtnListener);
        // The interrupt broadcast leaves the status text as it is, because it does not change the
        // service state.
        quietBtnListener=new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (SpeechBoundService.isInstanceCreated()) {
                    broadcastQuietIntent();
                }
            }
        };
        btnQuiet.setOnClickListener(quietBtnListener);
        hibernateBtnListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpeechBoundService.isInstanceCreated()) {
                    broadcastHibernateIntent();
                    spchStatus.setTextColor(Color.MAGENTA);
                    spchStatus.setText(ResponseMessages.hibernateMsg);

                }
            }
        };
        btnHibernate.setOnClickListener(hibernateBtnListener);
        sleepBtnListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpeechBoundService.isInstanceCreated()) {
                    broadcastSleepIntent();
                    spchStatus.setText(ResponseMessages.sleepMsg);
                    spchStatus.setTextColor(Color.RED);
                }
            }
        };
        btnSleep.setOnClickListener(sleepBtnListener);
        // Sends the same action that MainActStopReceiver listens for, so while that receiver is
        // registered, this also finishes the activity.
        stopBtnListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpeechBoundService.isInstanceCreated()) {
                    broadcastStopIntent();
                }
            }
        };
        btnStop.setOnClickListener(stopBtnListener);
        // The dialog must exist before onStart, since continueStart shows it.
        createProgressBar();
        mainact = this;
        Context myContext = getApplicationContext();
        myIntent = new Intent(myContext, SpeechBoundService.class);
        // Unmutes the music stream at launch so the spoken startup messages can be heard.
        unmuteSound2();

    }

    /**
     * The dialog is indeterminate and cancelable. Nulling both formats stops the horizontal bar
     * from showing count or percent text beside the animation.
     */
    private void createProgressBar() {
        prgbar=new ProgressDialog(this);
        prgbar.setCancelable(true);
        prgbar.setTitle("SpkIt");
        prgbar.setMessage("Loading, please wait......");
        prgbar.setIcon(R.mipmap.ic_launcher_new);
        prgbar.setIndeterminate(true);
        prgbar.setProgressNumberFormat(null);
        prgbar.setProgressPercentFormat(null);
        prgbar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    }

    /**
     * Each broadcast helper sends an unordered broadcast with no extras through the application
     * context. Only receivers registered for that action react.
     */
    private void broadcastListenIntent() {
        Intent listenIntent=new Intent(StaticText.serviceListenAction);
        listenIntent.setAction(StaticText.serviceListenAction);
        getApplicationContext().sendBroadcast(listenIntent);
    }

    private void broadcastQuietIntent() {
        Intent quietIntent=new Intent(StaticText.ttsInterruptAction);
        quietIntent.setAction(StaticText.ttsInterruptAction);
        getApplicationContext().sendBroadcast(quietIntent);
    }

    private void broadcastHibernateIntent() {
        Intent hibernateIntent =new Intent(StaticText.hibernateAction);
        hibernateIntent.setAction(StaticText.hibernateAction);
        getApplicationContext().sendBroadcast(hibernateIntent);

    }

    private void broadcastSleepIntent() {
        Intent sleepIntent=new Intent(StaticText.sleepAction);
        sleepIntent.setAction(StaticText.sleepAction);
        getApplicationContext().sendBroadcast(sleepIntent);

    }
    /**
     * The action is the one MainActStopReceiver filters on.
     */
    private void broadcastStopIntent()
    {
        Intent stopIntent=new Intent(StaticText.mainActivityStopAction);
        stopIntent.setAction(StaticText.mainActivityStopAction);
        getApplicationContext().sendBroadcast(stopIntent);
    }
    /**
     * Runs on every return to the foreground, not only after creation, so continueStart re-reads
     * the service state each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setIcon(R.mipmap.ic_launcher_new);
            actionBar.setLogo(R.mipmap.ic_launcher_new);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true on a fresh install. It is cleared right after the settings
        // screen opens; commit writes it synchronously, so later starts go to continueStart. This
        // launch continues from onActivityResult with LANG_SETTINGS_RESULT.
        if(prefs.getBoolean("first_time", true)){
            // the app is being launched for first time
            Intent langSettings=new Intent(this,LangInstallSettingsActivity.class);
            startActivityForResult(langSettings, StaticText.LANG_SETTINGS_RESULT);
            prefs.edit().putBoolean("first_time", false).commit();

        }
        else
        {
            continueStart();
        }
    }

    /**
     * Can be reached from onStart and from onActivityResult. The null checks in the receiver
     * creators and the TextToSpeech creator keep repeated calls from duplicating registrations.
     */
    protected void continueStart() {
        // No service yet: set up the startup chain. The service is not started here; myIntent is
        // only started when the final announcement finishes.
        if(!SpeechBoundService.isInstanceCreated()) {
            try {
                if(msr==null)
                {
                    msr=new MainActStopReceiver(this);
                    IntentFilter intentFilterMainActStop=new IntentFilter(StaticText.mainActivityStopAction);
                    getApplicationContext().registerReceiver(msr, intentFilterMainActStop);
                }
            }
            catch(Exception e2)
            {
                Toast.makeText(getApplicationContext(), ResponseMessages.srvStopRegErr+e2.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // The order matters. ldc must exist before checkSpeechLanguage passes it as the
            // ordered broadcast's result receiver, and the error receiver must be registered
            // before any startup error is broadcast. The engine is created last because its init
            // callback starts the chain.
            createServiceStatusChangeReceiver();
            createStartupChecksReceiver();
            createLanguageDetailsChecker();
            checkAndCreateTTS();
            // The status is set to running before the checks finish, and the progress dialog
            // covers the wait.
            spchStatus.setText(runningMsg);
            spchStatus.setTextColor(Color.parseColor("#006400"));
            if(prgbar!=null) prgbar.show();
        }
        else
        {
            // Same priority as updateSpchStatus: hibernating, then audio loss, then sleeping, then
            // running. If hibernating and audio loss are both true, the hibernate text wins.
            if(SpeechBoundService.isHibernating()||SpeechBoundService.isAudioloss())
            {
                spchStatus.setTextColor(Color.MAGENTA);
                if(SpeechBoundService.isHibernating())
                    spchStatus.setText(ResponseMessages.hibernateMsg);
                else
                    spchStatus.setText(ResponseMessages.audiofocusPauseMsg);
            }
            else if(SpeechBoundService.isSleeping())
            {
                spchStatus.setText(ResponseMessages.sleepMsg);
                spchStatus.setTextColor(Color.RED);
            }
            else
            {
                spchStatus.setText(runningMsg);
                spchStatus.setTextColor(Color.parseColor("#006400"));
            }
        }

    }

    /**
     * Maps the service's static state to text and colour. Magenta covers both hibernating and
     * audio loss, red means sleeping and dark green means running.
     */
    protected void updateSpchStatus() {
        if(SpeechBoundService.isHibernating()||SpeechBoundService.isAudioloss())
        {
            spchStatus.setTextColor(Color.MAGENTA);
            if(SpeechBoundService.isHibernating())
                spchStatus.setText(ResponseMessages.hibernateMsg);
            else
                spchStatus.setText(ResponseMessages.audiofocusPauseMsg);
        }
        else if(SpeechBoundService.isSleeping())
        {
            spchStatus.setText(ResponseMessages.sleepMsg);
            spchStatus.setTextColor(Color.RED);
        }
        else
        {
            spchStatus.setText(runningMsg);
            spchStatus.setTextColor(Color.parseColor("#006400"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Known items open their screen, but the method still returns the superclass result. Other ids
     * only reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch(id)
        {
            case R.id.menu_settings:
                Intent settingsActivity=new Intent(this,SettingsActivity.class);
                startActivity(settingsActivity);
                break;
            case R.id.menu_help:
                Intent helpAct=new Intent(this,HelpActivity.class);
                startActivity(helpAct);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shutdown order: unmute, ask the service to stop, unregister the receivers, then release the
     * engine. Each unregister has its own try because unregistering a receiver that is not
     * registered throws IllegalArgumentException. A failure there must not skip the remaining
     * cleanup.
     */
    @Override
    protected void onDestroy() {
        unmuteSoundAPI22Upwards();
        try {

            Intent stopService = new Intent(StaticText.serviceStopAction);
            stopService.setAction(StaticText.serviceStopAction);
            getApplicationContext().sendBroadcast(stopService);
            try
            {
                if(scr!=null)getApplicationContext().unregisterReceiver(scr);

            }catch(Exception ex){}
            scr=null;
            try
            {
                if(ldc!=null)getApplicationContext().unregisterReceiver(ldc);

            }catch(Exception ex){}
            ldc=null;
            try
            {
                if(msr!=null)getApplicationContext().unregisterReceiver(msr);

            }catch(Exception ex){}
            msr=null;
            try
            {
                if(stchanger!=null)getApplicationContext().unregisterReceiver(stchanger);

            }catch(Exception ex){}
            msr=null;
            try
            {
                if(tempTTS!=null)tempTTS.shutdown();
            }catch (Exception et){}
            tempTTS=null;
            super.onDestroy();


        }catch(Exception e){}
    }

    /**
     * Sends the task to the background instead of finishing. Back therefore never reaches
     * onDestroy and its service stop broadcast.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
    private void finishMainActivity()
    {
    }
    /**
     * Registered in continueStart only when no service exists. Finishing the activity leads to
     * onDestroy, which unregisters this receiver.
     */
    public class MainActStopReceiver extends BroadcastReceiver
    {
        MainActivity mainActivity;
        public MainActStopReceiver(MainActivity mainActivity)
        {
            this.mainActivity=mainActivity;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action even though the filter holds only this action, so any other
            // intent delivered here is ignored.
            if(intent.getAction().equals(StaticText.mainActivityStopAction))
            {
                mainActivity.finish();
            }
        }

    }
    /**
     * Reads a system property through reflection, because android.os.SystemProperties is not
     * public API. Drops the first character and parses the rest, so "X10" gives 10. Returns 0 when
     * the value is null, empty or not numeric, or when any reflection call fails.
     */
    private int getMIUIVersion(){
        int version = 0;
        try
        {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get= systemProperties.getMethod("get", String.class);
            String v = (String) get.invoke(systemProperties, "ro.miui.ui.version.name");
            if (v!=null && !v.isEmpty())
            {
                version = Integer.parseInt(v.substring(1));
            }
        }
        catch(Exception e) {}

        return version;
    }
    private static boolean isMIUI(Context ctx, Intent intent) {
        return isIntentResolved(ctx, intent);
    }
    /**
     * True when at least one of the three intents resolves to an activity.
     */
    private static boolean isMIUINew(Context ctx, Intent miuiV6Intent, Intent miuiV7Intent, Intent miuiV8Intent) {
        return (isIntentResolved(ctx, miuiV6Intent) || isIntentResolved(ctx, miuiV7Intent) || isIntentResolved(ctx, miuiV8Intent));
    }
    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
     * startActivity could launch. A null intent gives false.
     */
    private static boolean isIntentResolved(Context ctx, Intent intent) {
        return intent != null && ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
    /**
     * Listens for the startupCheckError broadcast that sendStartupErrorBroadcast sends. A
     * registration failure is reported as a toast and startup carries on.
     */
    private void createStartupChecksReceiver()
    {
        try {
            if(scr==null) {
                scr = new StartupChecksReceiver();
                IntentFilter scrFilter = new IntentFilter(StaticText.startupCheckError);
                getApplicationContext().registerReceiver(scr, scrFilter);
            }
        }catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), "error registering startup checks receiver "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Passes this activity to the receiver, giving it access to the activity's methods.
     */
    private void createServiceStatusChangeReceiver()
    {
        try {
            if(stchanger==null) {
                stchanger = new ServiceStatusChangeReceiver(this);
                IntentFilter intentFilterOnClick = new IntentFilter(StaticText.serviceStatusChangeAction);
                getApplicationContext().registerReceiver(stchanger, intentFilterOnClick);
            }
        }catch(Exception e2)
        {
            Toast.makeText(getApplicationContext(), ResponseMessages.srvStatusChangeRegErr+e2.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Its filter has no actions, so ordinary broadcasts do not match it. checkSpeechLanguage
     * passes this object as the result receiver of an ordered broadcast, and that delivery does
     * not depend on registration.
     */
    private void createLanguageDetailsChecker()
    {
        try {
            if(ldc==null) {
                ldc = new LanguageDetailsChecker();
                IntentFilter ldcFilter = new IntentFilter();
                ldcFilter.setPriority(999);
                getApplicationContext().registerReceiver(ldc, ldcFilter);
            }
        }catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), "error registering language details checker "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    private void unmuteSound() {
        unmuteSound2();
    }
    /**
     * Below API 23 it falls back to setStreamMute. Any AudioManager exception is swallowed so a
     * failed unmute never stops startup.
     */
    private void unmuteSound2()
    {
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // AudioManager.ADJUST_UNMUTE exists only from API 23, hence the version check. Older
                // releases use setStreamMute instead. The flag keeps the change from playing a sound
                // or vibrating.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }catch(Exception e)
        {

        }
    }
    /**
     * Unlike unmuteSound2, it does nothing below API 23.
     */
    private void unmuteSoundAPI22Upwards() {
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }catch(Exception e)
        {

        }
    }
    private void checkAndCreateTTS() {
        if(tempTTS==null)createDummyTTSNew();
    }

    /**
     * A failed data check reports the error and finishes the activity. The language settings
     * result continues startup whatever its resultCode is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == StaticText.TTS_DATACHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                createDummyTTSNew();
            }
            else {
                sendStartupErrorBroadcast(StaticText.TTS_DATACHECK_CODE);
                finish();
            }
        }
        if(requestCode==StaticText.LANG_SETTINGS_RESULT) {
            continueStart();
        }
    }
    /**
     * The engine initialises asynchronously. The listener is built first and the field is assigned
     * last, and onInit reads tempTTS through that field.
     */
    private void createDummyTTSNew() {
        if(tempTTS!=null)return;
        TextToSpeech.OnInitListener initListener=new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if(status!=TextToSpeech.ERROR)
                {
                    try
                    {
                        // Uses the engine's default voice locale. If that call throws, for example
                        // because there is no default voice, startup takes the same error path as
                        // a failed data check.
                        tempTTS.setLanguage(tempTTS.getDefaultVoice().getLocale());
                    }
                    catch(Exception e)
                    {
                        sendStartupErrorBroadcast(StaticText.TTS_DATACHECK_CODE);
                        finish();
                        return;

                    }
                    // Only onDone matters. The utterance id of each finished message decides the
                    // next startup step.
                    tempTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                        @Override
                        public void onStart(String utteranceId) {

                        }

                        @Override
                        public void onError(String utteranceId) {

                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // onDone is not called on the main thread, so starting the service and
                            // the speech checks are posted to the main looper.
                            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

                            // The final announcement from checkMIUIAndStart has finished, so the
                            // service is started on the main thread.
                            if (utteranceId.equals(StaticText.initialUtrId)) {

                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        startService(myIntent);
                                    }
                                };
                                mainHandler.post(myRunnable);
                                finishMainActivity();
                            } else if (utteranceId.equals(StaticText.mainActivityErrUtrId)) {

                                Intent stopAct = new Intent(StaticText.mainActivityStopAction);
                                stopAct.setAction(StaticText.mainActivityStopAction);
                                getApplicationContext().sendBroadcast(stopAct);
                            }

                            else if(utteranceId.equals(StaticText.mainActivityUtrId)) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkSpeechAvailable();
                                    }
                                });
                            }
                        }
                    });
                    // The map is used only by the pre-Lollipop speak overload. QUEUE_FLUSH drops
                    // anything already queued, so the greeting is the first utterance.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, StaticText.mainActivityUtrId);
                    unmuteSound();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tempTTS.speak(StaticText.initMsg, TextToSpeech.QUEUE_FLUSH, null, StaticText.mainActivityUtrId);
                    } else {
                        tempTTS.speak(StaticText.initMsg, TextToSpeech.QUEUE_FLUSH, map);
                    }

                }
                else {
                    sendStartupErrorBroadcast(StaticText.TTS_INIT_FAIL_CODE);
                    finish();
                }
            }
        };
        if(tempTTS==null)tempTTS= new TextToSpeech(getApplicationContext(), initListener);
    }
    /**
     * QUEUE_ADD plays the message after anything already queued. The utterance id chooses what
     * onDone does next. It is called only after the engine has initialised, so tempTTS is set.
     */
    private void convertTextToSpeech(String msg,String utrId)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utrId);
        unmuteSound();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempTTS.speak(msg, TextToSpeech.QUEUE_ADD, null, utrId);
        } else {
            tempTTS.speak(msg, TextToSpeech.QUEUE_ADD, map);
        }
    }
    /**
     * The language is lowercased before the prefix test, so a locale such as en_GB passes and
     * fr_FR fails. A missing recognizer gets a toast and the error announcement but no startup
     * error broadcast.
     */
    private void checkSpeechAvailable()
    {
        Locale defLocale = Locale.getDefault();
        String lang = defLocale.getLanguage();
        lang=lang.toLowerCase();
        if(SpeechRecognizer.isRecognitionAvailable(this)){
            if(lang.startsWith("en"))
            {
                checkSpeechLanguage();
            }
            else
            {
                sendStartupErrorBroadcast(StaticText.SYS_LANG_ERR_CODE);
                convertTextToSpeech(StaticText.sysLangError,StaticText.mainActivityErrUtrId);
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), StaticText.speechUnavlbl, Toast.LENGTH_LONG).show();
            convertTextToSpeech(StaticText.speechUnavlbl,StaticText.mainActivityErrUtrId);

        }
    }
    /**
     * Sends the code as an int extra under startupErrorCode. StartupChecksReceiver is registered
     * for this action.
     */
    private void sendStartupErrorBroadcast(int errcode)
    {
        Intent err=new Intent(StaticText.startupCheckError);
        err.setAction(StaticText.startupCheckError);
        err.putExtra(StaticText.startupErrorCode,errcode);
        getApplicationContext().sendBroadcast(err);
    }

    /**
     * getResultExtras(true) returns an empty bundle instead of null when the ordered broadcast set
     * none. The preference is also copied to StaticText.langPrefForRecognition for shared use.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver
    {
        private String languagePreference=null;
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePreference =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                StaticText.langPrefForRecognition=results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
            // The field keeps its old value when a later result lacks the key. An "en-US" result
            // becomes "en-us", passes, and moves on to the permission check; "de-DE" reports a
            // voice language error.
            if(languagePreference!=null)
            {
                languagePreference=languagePreference.toLowerCase();
                if(languagePreference.startsWith("en"))
                {
                    checkRequiredPermissions();
                }
                else
                {
                    sendStartupErrorBroadcast(StaticText.VOICE_LANG_ERR_CODE);
                    convertTextToSpeech(StaticText.voiceLangError,StaticText.mainActivityErrUtrId);
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), StaticText.voiceLangNotFoundError,Toast.LENGTH_LONG).show();
                convertTextToSpeech(StaticText.voiceLangNotFoundError,StaticText.mainActivityErrUtrId);
            }

        }
    }
    /**
     * Chooses the recognizer package by API level, with 16 as the boundary. ldc is the final
     * result receiver, the initial code is RESULT_OK, there is no receiver permission, and no
     * handler is given, so the result arrives on the main thread.
     */
    private void checkSpeechLanguage()
    {
        String myPackage;
        String GOOGLE_RECOGNIZER_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
        String GOOGLE_VOICE_SEARCH_PACKAGE_NAME = "com.google.android.voicesearch";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            myPackage = GOOGLE_RECOGNIZER_PACKAGE_NAME;
        }
        else {
            myPackage = GOOGLE_VOICE_SEARCH_PACKAGE_NAME;
        }
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        detailsIntent.setPackage(myPackage);
        sendOrderedBroadcast(detailsIntent, null, ldc, null, Activity.RESULT_OK, null, null);
    }
    /**
     * Request code 1 must match the case in onRequestPermissionsResult. When the permission is
     * already granted, startup goes straight on.
     */
    private void checkRequiredPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        }
        else {
            checkMIUIAndStart();
        }

    }
    /**
     * Builds three permission-editor intents. If any resolves, the parsed version chooses which
     * one opens: 6 or 7 opens the first, and 8 or higher opens the second if it resolves,
     * otherwise the third. Any other version, including 0 for an unreadable value, gets the plain
     * start message. Each branch speaks with initialUtrId, so onDone starts the service whichever
     * path runs.
     */
    private void checkMIUIAndStart() {
        String resultToAnnounce=null; //result of miui setting update
        Intent MIUIV78 = new Intent("miui.intent.action.APP_PERM_EDITOR");
        MIUIV78.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        MIUIV78.putExtra("extra_pkgname", getPackageName());
        MIUIV78.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent MIUIV8=new Intent("miui.intent.action.APP_PERM_EDITOR");
        MIUIV8.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        MIUIV8.putExtra("extra_pkgname", getPackageName());

        Intent MIUIV9=new Intent("miui.intent.action.APP_PERM_EDITOR");
        MIUIV9.setPackage("com.miui.securitycenter");
        MIUIV9.putExtra("extra_pkgname", getPackageName());
        MIUIV9.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(isMIUINew(getApplicationContext(),MIUIV78,MIUIV8,MIUIV9))
        {
            int ver=getMIUIVersion();
            if(ver==6||ver==7) {
                startActivity(MIUIV78);
                resultToAnnounce = StaticText.miuiStartMsg;
                convertTextToSpeech(resultToAnnounce,StaticText.initialUtrId);
                Toast.makeText(getApplicationContext(), resultToAnnounce, Toast.LENGTH_LONG).show();
            }
            else if(ver>=8)
            {
                if(isIntentResolved(getApplicationContext(),MIUIV8)){
                    startActivity(MIUIV8);
                    resultToAnnounce = StaticText.miuiStartMsg;
                    convertTextToSpeech(resultToAnnounce,StaticText.initialUtrId);
                    Toast.makeText(getApplicationContext(), resultToAnnounce, Toast.LENGTH_LONG).show();
                }
                else {
                    startActivity(MIUIV9);
                    resultToAnnounce = StaticText.miuiStartMsg;
                    convertTextToSpeech(resultToAnnounce,StaticText.initialUtrId);
                    Toast.makeText(getApplicationContext(), resultToAnnounce, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                resultToAnnounce = StaticText.startMsg;
                convertTextToSpeech(resultToAnnounce,StaticText.initialUtrId);
            }
        }
        else {
            resultToAnnounce = StaticText.startMsg;
            convertTextToSpeech(resultToAnnounce,StaticText.initialUtrId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which a cancelled request can produce, counts as a
                // denial. A denial is spoken with the error id, so the activity finishes after the
                // message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMIUIAndStart();

                } else {
                    Toast.makeText(getApplicationContext(), StaticText.audioPermissionError, Toast.LENGTH_LONG).show();
                    convertTextToSpeech(StaticText.audioPermissionError,StaticText.mainActivityErrUtrId);
                }
                return;
            }

        }
    }

}
