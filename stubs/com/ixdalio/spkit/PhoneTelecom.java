package com.ixdalio.spkit;

import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the phone's telecom service (Robolectric's shadow, plus what a phone does): taking
 * the ringing call puts the phone off hook.
 */
@Implements(TelecomManager.class)
public class PhoneTelecom extends ShadowTelecomManager {
    @Override
    @Implementation
    protected void acceptRingingCall() {
        Phone.log("call answered");
        Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }
}
