package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

//interrupts ongoing text to speech when the interrupt action is received
public class InterruptTTSReceiver extends BroadcastReceiver {
    SpeechBoundService speechService;
    public InterruptTTSReceiver(SpeechBoundService speechBoundService){
        speechService=speechBoundService;
    }
    @Override
    public void onReceive(Context context,Intent intent){
        try{
        if(intent.getAction().equals(StaticText.ttsInterruptAction)){
            if(speechService.t1.isSpeaking()) {

                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){//older versions: stop the tts directly
                speechService.t1.stop();
                }else{
                speechService.convertTextToSpeech("",StaticText.speechInterruptUtrId);//newer versions: interrupt by speaking an empty utterance
                }
            }
        }
        }catch(Exception e){
            Toast.makeText(speechService.getApplicationContext(),ResponseMessages.interruptTTSStopErr+e.getMessage(),Toast.LENGTH_LONG).show();

        }
    }
}
