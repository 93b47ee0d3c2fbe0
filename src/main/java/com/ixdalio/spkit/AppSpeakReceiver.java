package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//handles textual response from other classes, and converts it to speech
public class AppSpeakReceiver extends BroadcastReceiver {
    SpeechBoundService sp;

    public AppSpeakReceiver(SpeechBoundService speechBoundService) {
        sp = speechBoundService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(StaticText.appspkResponseAction)) {


            try {
                if(sp.sr!=null) {//stop the speech recognizer before speaking the response
                    sp.sr.destroy();
                    sp.sr=null;
                }


                String msg = intent.getStringExtra(StaticText.appspkResponseAction);//response message
                String utrid = intent.getStringExtra(StaticText.appActivityName);//utterance id passed on to the speech output


                if (sp.muted) {
                    sp.unmuteSound2();// if sound is muted, unmute it for the response
                }
                sp.convertTextToSpeech(msg,utrid);

            } catch (Exception e) {
                Toast.makeText(sp.getApplicationContext(), ResponseMessages.onrecvAppSpkErr + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
