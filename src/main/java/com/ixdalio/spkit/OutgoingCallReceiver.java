/*
 * Follows phone call state from broadcasts and adjusts the shared speech service around calls.
 * onReceive records the dialled number for outgoing-call broadcasts. Other broadcasts have their
 * state extra mapped to a TelephonyManager state and passed to onCallStateChanged, which acts only
 * when that state differs from the static lastState. Ringing, off-hook and idle each tear down the
 * service's recognizer, and idle rebuilds it unless the service is hibernating. On Android O and
 * later, a ringing call may start a hands-free flow: it checks preferences, lock state and
 * permissions, then sets the service into an incoming-call transaction and announces the call with
 * alarm-usage audio before switching back to media usage.
 */
package com.ixdalio.spkit;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;

public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * Static, so the last seen state is shared across receiver instances; it starts idle, so a
     * first idle broadcast changes nothing.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming;
    private static String savedNumber = null;
    //a reference to speech service; also provides context
    SpeechBoundService speechService = null;
    private int ringmode = 0;

    public  OutgoingCallReceiver(SpeechBoundService speechBoundService){
        speechService = speechBoundService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //A broadcast receiver that listens to the state of phone call, that's outgoing as well as incoming
        try{
            if( intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL) ) {
                // Only the number is kept here; the call's state change arrives in a separate
                // phone-state broadcast.
                savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            } else {
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                // Bundle.getString returns null when the extra is absent, so number may be null.
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // An unrecognised state string is treated as idle.
                int state = TelephonyManager.CALL_STATE_IDLE;
                // A missing state extra leaves stateStr null, and this comparison then throws into
                // the catch below, which reports it as a toast.
                if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state = TelephonyManager.CALL_STATE_IDLE;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }
                else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                onCallStateChanged(state, number);
            }
        }
        catch ( Exception e ){
            // The toast uses the service's application context, not the broadcast context.
            Toast.makeText(speechService.getApplicationContext(), ResponseMessages.outCallRcvOnRcvErr + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Repeated broadcasts with an unchanged state are ignored; for example, two RINGING broadcasts
     * run the ringing branch once.
     */
    public void onCallStateChanged(int state, String number) {
        //if state has changed
        if(lastState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    speechService.callRinging = true;//call is ringing
                    speechService.speechError = false;
                    // The recognizer is destroyed and set to null, so later checks of sr in this
                    // class and in the service see that there is none.
                    if( speechService.sr != null ) {
                        speechService.sr.destroy();
                        speechService.sr = null;
                    }
                    isIncoming = true;
                    savedNumber = number;
                    // The hands-free answer flow starts only on API 26 and later; older versions
                    // only record the ringing state.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        onIncomingCallStarted(number);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    speechService.speechError = false;
                    if (speechService.sr != null) {
                        speechService.sr.destroy();
                        speechService.sr = null;
                    }
                    // Going off-hook straight from ringing means an incoming call was answered;
                    // from idle it means an outgoing call, so isIncoming is cleared.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        isIncoming = false;
                    }
                    else{
                        //if was ringing
                        speechService.offHookInIncomingCall = true;
                    }
                    // Resetting txnstate and appIndex ends any command transaction in progress,
                    // including the incoming-call one set in receiveCallPermissionVerified.
                    speechService.txnstate = 0;
                    speechService.appIndex = 0;
                    if( speechService.ringerMuted ){
                        speechService.unmuteRing();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    speechService.speechError = false;
                    if( speechService.ringerMuted ){
                        speechService.unmuteRing();
                    }
                    if (speechService.sr != null) {
                        speechService.sr.destroy();
                        speechService.sr = null;
                    }
                    speechService.txnstate = 0;
                    speechService.appIndex = 0;
                    speechService.callRinging = false;//call not ringing
                    speechService.offHookInIncomingCall = false;
                    // The recognizer is rebuilt after a call only when the service isn't
                    // hibernating.
                    if( !SpeechBoundService.hibernate ) {
                        speechService.createSpeechRecognizer();
                    }
                    //unmute if muted
                    if( speechService.muted ){
                        speechService.unmuteSound2();
                    }
                    // Runs only when the previous state was off-hook and the call was incoming,
                    // that is, when an answered incoming call ends; a call that goes from ringing
                    // straight to idle skips it.
                    if ( (lastState != TelephonyManager.CALL_STATE_RINGING) && (isIncoming) ) {
                        onIncomingCallEnded(savedNumber);
                    }
                    break;
            }
            // Updated after the switch so each branch above compares against the previous state.
            lastState = state;
        }
    }

    private void onIncomingCallStarted(String number){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(speechService);
        // Hands-free answering is off unless enabled, while running when locked defaults to
        // allowed.
        boolean handsfreeIncoming = prefs.getBoolean( StaticText.handsfreeIncoming, false);//return boolean value
        boolean enableWhenLocked = prefs.getBoolean( StaticText.enableWhenlocked, true);//boolean value
        if ( (!SpeechBoundService.isHibernating()) && (handsfreeIncoming) ) {

            KeyguardManager myKM = (KeyguardManager) speechService.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            // Continues when the device is unlocked, or when it is locked and the preference
            // allows running anyway.
            if ((( !myKM.isDeviceLocked()) || ( enableWhenLocked ))){
                //means that device is not locked or it is locked but user prefers to run when locked
                ArrayList<String> listPermissionsNeeded = speechService.checkReceiveCallPermissions();
                // An empty list means every permission needed for answering is already held.
                if( listPermissionsNeeded.size() == 0) {
                    receiveCallPermissionVerified(number);
                } else {
                    //user has no permissions required for handsfree incoming but wants to enable handshaking
                    //request for permissions
                    if( !speechService.ringerMuted ){
                        // The ringer is muted while the permission prompt plays with alarm usage;
                        // t1 is then set back to media usage and the ringer unmuted before
                        // permissions are requested.
                        speechService.muteRing();
                    }
                    AudioAttributes tempAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    speechService.t1.setAudioAttributes(tempAttributes);
                    speechService.convertTextToSpeech( ResponseMessages.setRcvCallsPermsnMsg, StaticText.DoNothingUtrId );
                    tempAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    speechService.t1.setAudioAttributes(tempAttributes);
                    if( speechService.ringerMuted ){
                        speechService.unmuteRing();
                    }
                    speechService.getReceiveCallPermissions(listPermissionsNeeded);//request for the permissions
                }
            }
        }
    }

    /**
     * Resets all transaction variables first, so values from an earlier command don't carry into
     * the incoming-call transaction set next.
     */
    private void receiveCallPermissionVerified(String number){
        //declare the app current on the handsfree path of receiving a call
        speechService.resetAllTxnVariables();
        speechService.appIndex = 23;//during a handshaking of an incoming call
        speechService.txnstate = 1;//expecting the user reply stage
        //let us unmute the device if muted
        if( speechService.muted ){
            speechService.unmuteSound2();
        }
        // Blocks the calling thread for two seconds before muting the ringer and announcing the
        // call.
        try {
            //sleep for 2 seconds
            Thread.sleep( 2000L );
        } catch (InterruptedException e) {
            //restore the interrupt status
            Thread.currentThread().interrupt();
        }
        if( !speechService.ringerMuted ){
            speechService.muteRing();
        }
        // The announcement is spoken with alarm usage, and t1 is switched back to media usage
        // right after convertTextToSpeech is called.
        AudioAttributes tempAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        speechService.t1.setAudioAttributes(tempAttributes);
        speechService.convertTextToSpeech( ResponseMessages.incomingCallMsg );
        Toast.makeText(speechService.getApplicationContext(), ResponseMessages.incomingCallMsg, Toast.LENGTH_LONG).show();
        tempAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        speechService.t1.setAudioAttributes(tempAttributes);
    }

    /**
     * Clears the transaction fields and the incoming flag, and leaves t1 with media usage after
     * the call.
     */
    private void onIncomingCallEnded(String savedNumber){
        speechService.txnstate = 0;
        speechService.appIndex = 0;
        isIncoming = false;
        AudioAttributes tempAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        speechService.t1.setAudioAttributes(tempAttributes);
    }

}
