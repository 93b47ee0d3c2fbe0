/*
 * Lets a broadcast shut down the SpeechBoundService it was constructed with, and only intents
 * whose action equals the service stop action trigger this. Failures during shutdown are caught
 * and shown as a long toast joining the error prefix and the exception message, so no exception
 * escapes onReceive.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ServiceStopReceiver extends BroadcastReceiver{
    /**
     * Holds the reference given at construction, and every step of onReceive acts on this service.
     */
    SpeechBoundService service;
    public ServiceStopReceiver(SpeechBoundService speechBoundService){
        service=speechBoundService;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(StaticText.serviceStopAction)){
            try {
                //clear speech recognition process, convert stop listening message to speech and stop service
                service.cleanupProcess();
                service.convertTextToSpeech(ResponseMessages.stopListeningMsg, StaticText.stopUtrId);
                service.stopSelf();
            }catch(Exception e){
                Toast.makeText(service.getApplicationContext(), ResponseMessages.spchServStopErr +e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
