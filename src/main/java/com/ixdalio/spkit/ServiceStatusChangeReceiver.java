/*
 * Asks the MainActivity passed in at construction to update its speech status whenever a broadcast
 * with the service status change action arrives. Any exception thrown by that update is caught and
 * shown as a short toast made of the error prefix and the exception message.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ServiceStatusChangeReceiver extends BroadcastReceiver{
    MainActivity activity;
    public ServiceStatusChangeReceiver(MainActivity activity){
        this.activity=activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(StaticText.serviceStatusChangeAction)){
            try {
                activity.updateSpchStatus();
            }catch(Exception e){
                //report error
                Toast.makeText(activity.getApplicationContext(),ResponseMessages.serviceStatusChangeErr+e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
