package com.ixdalio.spkit;

/**
 * Broadcast actions, request and error codes, utterance ids, start-check texts, preference keys
 * and PermissionChecker extras keys shared by the app's classes.
 */
public class StaticText {

    //broadcast actions
    static final String serviceListenAction = "com.ixdalio.spkit.LISTEN";
    static final String ttsInterruptAction = "com.ixdalio.spkit.TTS_INTERRUPT";
    static final String hibernateAction = "com.ixdalio.spkit.HIBERNATE";
    static final String sleepAction = "com.ixdalio.spkit.SLEEP";
    static final String mainActivityStopAction = "com.ixdalio.spkit.MAIN_ACTIVITY_STOP";
    static final String serviceStopAction = "com.ixdalio.spkit.SERVICE_STOP";
    static final String activityStopAction = "com.ixdalio.spkit.ACTIVITY_STOP";
    static final String serviceStatusChangeAction = "com.ixdalio.spkit.SERVICE_STATUS_CHANGE";
    static final String connectivityStatusChangeAction = "com.ixdalio.spkit.CONNECTIVITY_STATUS_CHANGE";
    static final String startupCheckError = "com.ixdalio.spkit.STARTUP_CHECK_ERROR";
    //app speak broadcast: its action is also the extra holding the text; appActivityName holds the utterance id
    static final String appspkResponseAction = "com.ixdalio.spkit.APP_SPEAK_RESPONSE";
    static final String appActivityName = "com.ixdalio.spkit.APP_ACTIVITY_NAME";
    static final String startupErrorCode = "startupErrorCode";

    //request codes, and the start-check error codes sent under startupErrorCode
    static final int LANG_SETTINGS_RESULT = 101;
    static final int TTS_DATACHECK_CODE = 102;
    static final int TTS_INIT_FAIL_CODE = 103;
    static final int SYS_LANG_ERR_CODE = 104;
    static final int VOICE_LANG_ERR_CODE = 105;

    //utterance ids
    static final String mainActivityUtrId = "mainActivityUtrId";
    static final String mainActivityErrUtrId = "mainActivityErrUtrId";
    static final String initialUtrId = "initialUtrId";
    static final String stopUtrId = "stopUtrId";
    static final String DoNothingUtrId = "DoNothingUtrId";
    static final String speechInterruptUtrId = "speechInterruptUtrId";
    static final String serviceUtrId = "serviceUtrId";

    //start-check texts
    static final String initMsg = "Welcome to Speak It. Checking speech settings";
    static final String startMsg = "Speak It started. Specify commands after the beep";
    static final String miuiStartMsg = "Allow Speak It to show pop up windows and to run on the lock screen. Speak It started";
    static final String sysLangError = "Set the device language to English, to use Speak It";
    static final String speechUnavlbl = "Speech recognition is not available on this device";
    static final String voiceLangError = "Set the speech recognition language to English, to use Speak It";
    static final String voiceLangNotFoundError = "Unable to find the speech recognition language. Check the voice input settings";
    static final String audioPermissionError = "Microphone permission denied. Speak It cannot listen";

    //preference keys
    static final String offlineSwitch = "offlineSwitch";
    static final String handsfreeIncoming = "handsfreeIncoming";
    static final String enableWhenlocked = "enableWhenlocked";

    //PermissionChecker extras keys
    static final String permsnRequestIntentKey = "permsnRequestCode";
    static final String callPermsListKey = "callPermsList";
    static final String sendMsgPermsListKey = "sendMsgPermsList";
    static final String readMsgPermsListKey = "readMsgPermsList";
    static final String cameraPermsListKey = "cameraPermsList";
    static final String receiveCallPermsListKey = "receiveCallPermsList";
    static final String addContactPermsListKey = "addContactPermsList";

    //recognition language reported by the recognizer at startup; null until then
    static String langPrefForRecognition = null;
}
