package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Toast;

/**
 * Handles the start-listening broadcast for one SpeechBoundService; the sleep, hibernate and audio
 * flags are static on the service class.
 */
public class ListenServiceReceiver extends BroadcastReceiver {

    SpeechBoundService speechService = null;

    public ListenServiceReceiver(SpeechBoundService speechBoundService){
        speechService = speechBoundService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent.getAction().equals(StaticText.serviceListenAction) ) {
            //listening to the service event when user wants to start listening
            try{
                //if service is not hibernating, and audio is available and service is in sleep state
                if ((!SpeechBoundService.hibernate) && (!SpeechBoundService.audioloss) && SpeechBoundService.sleepState){
                    SpeechBoundService.sleepState = false;
                    if( speechService.sr != null ) {
                        speechService.updateNotification(Color.GREEN, R.drawable.ic_start_talking, SpeechBoundService.listenMsg);
                    } else {
                        speechService.createSpeechRecognizer();
                        speechService.updateNotification(Color.GREEN, R.drawable.ic_start_talking, SpeechBoundService.listenMsg);
                    }
                    speechService.setLastValidCommandTime();
                    if (speechService.muted)
                        speechService.unmuteSound2();
                    Toast.makeText(speechService.getApplicationContext(), ResponseMessages.listenMsg, Toast.LENGTH_LONG).show();

                } else {//otherwise
                    //if service is in hibernate or audio is lost
                    if ((SpeechBoundService.audioloss) || (SpeechBoundService.hibernate)) {
                        //request audio
                        speechService.requestAudio();
                        SpeechBoundService.audioloss = false;
                        SpeechBoundService.hibernate = false;//setting to false
                        if( speechService.sr != null ) {
                            speechService.sr.destroy();
                        }
                        speechService.createSpeechRecognizerWithoutListening();
                        speechService.speechError = false;
                       //unmute if muted
                       if( speechService.muted ){
                           speechService.unmuteSound2();
                       }
                       speechService.setLastValidCommandTime();
                       //inform user to speak
                       speechService.convertTextToSpeech( ResponseMessages.listenMsg );
                       SpeechBoundService.sleepState = false;//service is no more in sleep state
                       speechService.updateNotification(Color.GREEN, R.drawable.ic_start_talking, SpeechBoundService.listenMsg);
                    } else {
                        //should come here if i am not in hibernate, audio exists and sleep state is false
                        if( speechService.sr != null )
                            speechService.sr.destroy();
                        speechService.speechError = false;
                        speechService.createSpeechRecognizer();//create speech recognizer
                        if( speechService.muted ){
                            speechService.unmuteSound2();
                        }
                        Toast.makeText(speechService.getApplicationContext(), ResponseMessages.listenMsg, Toast.LENGTH_LONG).show();

                    }
                }
            }
            catch ( Exception e ){
                // Any failure is only reported as a toast; flags already changed are not rolled
                // back.
                Toast.makeText(speechService.getApplicationContext(), ResponseMessages.listenServStopErr + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }
}
