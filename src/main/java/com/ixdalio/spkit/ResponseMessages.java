/*
 * Holds the package's user-facing text as fixed package-private string constants: spoken prompts,
 * confirmations, help lines and error prefixes. Other classes in the package read the fields
 * directly. ServiceStopReceiver, for example, passes stopListeningMsg to speech output. Both
 * receivers here append an exception message to an error prefix and show the result as a toast.
 * Nothing is assigned at run time, since every field is static final.
 */
package com.ixdalio.spkit;

/**
 * Every member is static, so the class is used only as a holder of names and needs no instance.
 */
public class ResponseMessages {

    /**
     * The prompt names yes and no as the two replies. If the words the call flow listens for
     * change, this text has to change with them.
     */
    static final String incomingCallMsg = "Incoming call, say yes, to take the call, or no, to handle it yourself";
    /**
     * A value ending in a space is a prefix that callers extend. For example,
     * serviceStatusChangeErr + "boom" gives "Service status change receiver error boom", which is
     * how the status receiver builds its toast text.
     */
    static final String conStatusChangeErr = "Connectivity status change receiver error ";
    static final String serviceStatusChangeErr = "Service status change receiver error ";
    /**
     * Quoted words such as 'Listen' and 'sleep' name tap targets by their labels. Renaming a label
     * means updating every message that quotes it.
     */
    static final String audiofocusPauseMsg = "Audio released... Tap 'Listen' to resume listening";
    static final String hibernateRegErr = "Error registering hibernate receiver ";
    static final String hibernateMsg = "Hibernating, Tap 'Listen', to resume";
    static final String hibernateRcvErr = "Error in hibernate receiver ";
    static final String sleepRegErr = "Error registering sleep receiver ";
    static final String sleepMsg = "Sleeping; Say listen, or Tap 'Listen', to resume";
    static final String sleepRcvErr = "Error in sleep receiver ";
    static final String interruptTTSStopErr = "Exception while trying to stop speech ";
    static final String itrRegErr = "Error registering tts interrupt receiver ";
    /**
     * This gives much the same reply choices as sendMsgConfirmMsg. Keep the two consistent if the
     * accepted replies change.
     */
    static final String sendMsgHelpMsg = "Continue speaking your message or say Yes to send, or Cancel";
    static final String understandErr = "Unable to understand. Repeat command";
    static final String onSpeechMsg = "Online speech recognition set";
    static final String offSpeechMsg = "Offline speech recognition set";
    static final String listenMsg = "Listening, Specify commands after the beep";
    static final String addContactNameErr = "Specify name of contact, or cancel.";
    static final String addContactMobErr = "Specify contact number, or cancel.";
    /**
     * Ends in a comma and a space so that a name or number can be joined on directly.
     * contactCreatedMsg below follows the same pattern.
     */
    static final String addingContactMsg = "Adding contact, ";
    static final String contactCreatedMsg = "Created Contact, ";
    static final String alreadyHibernatingErr = "Hibernating, say 'sleep', or Tap 'sleep', after Tapping 'Listen'";
    static final String readMsgContactErr = "Specify correct Contact, or cancel";
    /**
     * Lists the four reply words offered while a message is being read out.
     */
    static final String readMsgContinueErr = "Say 'Next' or 'Previous' or 'Repeat' or 'Cancel'";
    static final String addContactHelpMsg = "To modify Name, say 'Name', followed by contact name, similarly for Number.";
    /**
     * Two literals joined with + still give one constant string. The second half tells the user
     * how to get the offline file and return to offline mode.
     */
    static final String switchToOnlineMsg = "Offline language file not present, " +
            "switching to online speech recognition mode. Tap Speak It Settings, to download offline file, and set offline mode for faster operation";
    static final String repeatCommandsMsg = "Please repeat command";
    static final String openGoogleMsg = "Opening google";
    static final String openGmailMsg = "Opening gmail";
    static final String stopListeningMsg = "Listening Stopped";
    static final String openMailAppMsg = "Opening mail application";
    static final String openAirplaneMsg = "Set desired airplane mode";
    static final String openSearchMsg = "Here is your search application";
    static final String openPermsnMsg = "Set required app permissions";
    static final String openDiallerMsg = "Opening dialler";
    static final String alarmErrMsg = "Error while setting alarm";
    static final String alarmSetMsg = "Alarm set";
    static final String sendEmailDoneMsg = "Tap send to send your mail.";
    /**
     * Ends in "or, " so that the remaining choices can be appended and spoken as one sentence.
     */
    static final String emailVerify = "Continue message, or, ";
    static final String cancelMsg = "Cancelled; listening to commands";
    static final String emailInvalidErr = "Contact does not have email address. ";
    static final String noContactDetailsErr = "Could not get details of";
    static final String sendMailHelpMsg = "To modify Name, say 'Name', followed by contact name. Similarly for other fields.";
    static final String specifyMsgMsg = "Specify your message, or cancel";
    static final String msgSentMsg = "Message sent, listening to commands";
    static final String sendMsgEmptyErr = "Message empty. Did not send message";
    static final String sendMsgConfirmMsg = "Continue message, or say yes to send, or cancel";
    static final String readMsgCompleteMsg = "Message complete";
    static final String cameraAlreadyOpenErr = "Either permissions not given, or Camera already open. If camera is open, exit the screen and repeat command";
    static final String openCameraMsg = "Opening camera";
    static final String takePictureMsg = "Say yes, to take picture or, cancel";
    static final String pictureTakenMsg = "Took Picture. Say yes, to take another picture or, cancel";
    /**
     * Like getAppsErr, speechRecogStartErr and onRcvStartChkRcvr, this ends in a colon and a
     * space. The appended detail then reads as a label followed by its text.
     */
    static final String camKeyEventErr = "Exception in camera key event handling: ";
    static final String settingsReadErr = "Error trying to read settings ";
    static final String helpActStartErr = "Unable to start help activity ";
    static final String helpActStopRcvRegErr = "Error while registering activity stop receiver ";
    static final String helpActStopErr = "Exception during help activity stop ";
    static final String openSpkitSettingsMsg = "Here are your Speak It Settings";
    static final String openHelpMsg = "Here is a list of Speech commands";
    static final String openAppMsg = "Here is your application";
    static final String homeMsg = "Here is your home screen";
    static final String homeNavigateErr = "Error navigating to home screen";
    static final String openContactMsg = "Opening contact";
    static final String contactAddErr = "Error while creating contact";
    static final String openWhatsappMsg = "Opening whatsapp";
    static final String sendWhatsappMsg = "Opening whatsapp conversation. press send, to send the message";
    static final String readWhatsappMsg = "Opening whatsapp contact ";
    static final String openWebsiteMsg = "Opening requested website";
    static final String speakTTSErr = "Exception while converting text to speech ";
    static final String dbopenErr = "IO exception creating / reading database ";
    static final String clistOpenedMsg = "Here is your Contact List";
    static final String onrecvAppSpkErr = "Exception in onreceive of app speak receiver ";
    /**
     * The name and wording differ from the other prefixes: the text after the colon is expected to
     * be an error code, not an exception message.
     */
    static final String onRcvStartChkRcvr = "Exception in on receive of startup checks receiver, error code: ";
    static final String dialerOpenErr = "Error opening dialer";
    static final String googleOpenErr = "Error opening google";
    static final String gmailOpenErr = "Error opening gmail";
    static final String searchOpenErr = "Error opening search application";
    static final String contactOpenErr = "Error opening contact list";
    static final String specifyAlarmMsg = "Specify alarm time, or, cancel";
    static final String specifyPlayStringMsg = "Specify, what you want to play, or, cancel";
    static final String intentErrMsg = "Unable to resolve intent";
    static final String permsnDeniedMsg = "Permission denied; Cannot execute command";
    static final String permsnChangeDialogErr = "Unable to show dialog to change permissions, Change permissions using mobile settings";
    static final String appSpkRegErr = "Error registering app speak receiver ";
    static final String listenRegErr = "Error registering listen service receiver ";
    static final String listenServStopErr = "Exception during speech service resumption ";
    static final String setPermsnMsg = "Set permissions, and repeat command";
    static final String speechRecogStartErr = "Unable to start speech recognizer: ";
    static final String speechRecogStartNoListenErr = "Unable to start speech recognizer without listening: ";
    static final String commandFormatErr = "Invalid command format. Say help for command usage details";
    /**
     * The remedy it gives is the same one described in switchToOnlineMsg: download the offline
     * language file, then tap 'listen'.
     */
    static final String serverErrMsg = "Network not available. Download offline language file, and Tap 'listen', after completion";
    static final String outCallRcvOnRcvErr = "Error in on receive of outgoing call receiver ";
    static final String noPhoneErr = "Phone number not found";
    static final String callBrdcastRegErr = "Error registering call broadcast receiver ";
    static final String permsnGrantedMsg = "Permission granted";
    static final String camYesOrCancelMsg = "Say Yes, to confirm or, cancel";
    /**
     * The two email prompts offer 'Next' as a third reply besides giving the field or cancelling.
     */
    static final String emailSubjErr = "Specify subject, or say 'Next', or cancel";
    static final String emailMsgErr = "Specify message, or say 'Next', or cancel";
    static final String conStatusRegErr = "Error registering connectivity status change receiver ";
    static final String getAppsErr = "Error in getapps: ";
    static final String srvStatusChangeRegErr = "Error registering service status change receiver ";
    static final String contactNotFoundErr = "Contact not found";
    static final String srvStopRegErr = "Error registering service stop receiver ";
    /**
     * ServiceStopReceiver joins this prefix with the exception message and shows it in a long
     * toast.
     */
    static final String spchServStopErr = "Exception during speech service stop ";
    static final String playMsg = "Here is a list of music and videos";
    static final String setRcvCallsPermsnMsg = "Set permissions for hands free incoming calls";
    static final String camSurfaceDestroyErr = "Exception while destroying camera surface ";
    static final String cameraReleaseErr = "Exception while releasing camera ";
    static final String cameraOpenErr = "Error opening camera";

}
