/*
 * Reacts only to the startup-check-error broadcast. It opens the language install settings screen,
 * and if that activity cannot be started it shows a long toast with the error code instead.
 */
package com.ixdalio.spkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//handles a failed startup check: opens the language settings, where the failure can be fixed
public class StartupChecksReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(StaticText.startupCheckError)) {
            int errcode = intent.getIntExtra(StaticText.startupErrorCode, 0);
            try {
                Intent langSettings = new Intent(context, LangInstallSettingsActivity.class);
                // The context given to a receiver is not an activity, so Android needs a new task
                // before an activity can start from it.
                langSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(langSettings);
            } catch (Exception e) {
                // The code read above defaults to 0 when the broadcast carries none, so the toast
                // then ends in 0.
                Toast.makeText(context, ResponseMessages.onRcvStartChkRcvr + errcode, Toast.LENGTH_LONG).show();
            }
        }
    }
}
