/*
 * Lets another component close the help screen: when a broadcast with the activity-stop action
 * arrives, the held HelpActivity is finished, and any failure shows as a short toast.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ActivityStopReceiver extends BroadcastReceiver {
    HelpActivity activity;

    public ActivityStopReceiver(HelpActivity helpActivity){
        activity=helpActivity;
    }
    @Override
    public void onReceive(Context context,Intent intent){
     if(intent.getAction().equals(StaticText.activityStopAction)){
         try{
             activity.finish();
         }catch (Exception e){
             Toast.makeText(activity.getApplicationContext(),ResponseMessages.helpActStopErr+e.getMessage(),Toast.LENGTH_SHORT).show();
         }
     }
    }
}
