/*
 * Connects the hibernate broadcast to the speech service given at construction: on that action, it
 * calls hibernate and then records the last valid command time.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//handles hibernate action: puts the speech service into hibernation
public class HibernateReceiver extends BroadcastReceiver {
    SpeechBoundService speechService;
    public HibernateReceiver(SpeechBoundService speechBoundService){
        speechService=speechBoundService;
    }
    @Override
    public void onReceive(Context context, Intent intent){
        if(intent.getAction().equals(StaticText.hibernateAction)){
            try{
                speechService.hibernate();
                // Runs only if hibernate returns without throwing; a failure in either call shows
                // as a long toast instead.
                speechService.setLastValidCommandTime();
            }catch(Exception e) {
              Toast.makeText(speechService.getApplicationContext(),ResponseMessages.hibernateRcvErr+e.getMessage(),Toast.LENGTH_LONG).show();

            }
        }
    }
}
