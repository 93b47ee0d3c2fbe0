/*
 * Rebuilds speech recognition when the connectivity-change broadcast arrives. The old recognizer
 * is destroyed, and the offline switch is read from the default shared preferences into the
 * service's offline status. A fresh recognizer is then created without listening, and the
 * resulting mode is announced aloud.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ConnectivityStatusChangeReceiver extends BroadcastReceiver {
    SpeechBoundService speechService;
    public ConnectivityStatusChangeReceiver(SpeechBoundService speechBoundService){
       speechService=speechBoundService; //context for the boundservice class
    }

    @Override
    public void onReceive(Context context,Intent intent){
        boolean isconnectivitychanged= intent.getAction().equals(StaticText.connectivityStatusChangeAction);
        try{
            if(isconnectivitychanged){
            // The old recognizer is released and its reference cleared before a new one is created
            // below, so it does not linger alongside it.
            if(speechService.sr!=null){
                speechService.sr.destroy();
                speechService.sr=null;
            }
            SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(speechService.getApplicationContext());
            // A missing preference reads as false, so offline status 0 (online) is the default.
            if(prefs.getBoolean(StaticText.offlineSwitch,false)){//false by default
                speechService.offlinestatus=1;
            }else{
                speechService.offlinestatus=0;
            }
            speechService.createSpeechRecognizerWithoutListening();//recreate the recognizer without starting to listen
            if(speechService.muted){
                speechService.unmuteSound2();
            }
            // Sound was unmuted just above, so the offline or online message is audible even after
            // an earlier mute.
            if(speechService.offlinestatus==1) {
                speechService.convertTextToSpeech(ResponseMessages.offSpeechMsg);
            }else{
                speechService.convertTextToSpeech(ResponseMessages.onSpeechMsg);
            }
            }
        }catch(Exception e){
            Toast.makeText(speechService.getApplicationContext(),ResponseMessages.conStatusChangeErr+e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
}
