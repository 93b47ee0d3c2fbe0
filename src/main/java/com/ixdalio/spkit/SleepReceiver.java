/*
 * Turns the sleep broadcast into a call on the speech service it was built with, then restarts
 * that service's mute timer; any exception is shown as a long toast.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//handles sleep action: the speech service keeps listening but acts only on 'listen'
public class SleepReceiver extends BroadcastReceiver {
    SpeechBoundService speechService;
    public SleepReceiver(SpeechBoundService speechBoundService){
        speechService=speechBoundService;
    }
    @Override
    public void onReceive(Context context, Intent intent){
        if(intent.getAction().equals(StaticText.sleepAction)){
            try{
                speechService.sleep();
                // Resetting the time keeps the beep audible for the full mute delay after going to
                // sleep.
                speechService.setLastValidCommandTime();
            }catch(Exception e) {
                Toast.makeText(speechService.getApplicationContext(),ResponseMessages.sleepRcvErr+e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    }
}
