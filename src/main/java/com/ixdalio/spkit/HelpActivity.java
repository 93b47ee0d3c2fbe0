/*
 * Shows a list of spoken commands and speaks usage help for whichever one is tapped. Each command
 * is written as small HTML markup, so its verbs, keywords and placeholders are colored. A tap
 * passes the row position to giveCommandHelp, which looks up the matching sentence and shows it as
 * a toast. It then broadcasts the sentence with the response action, so AppSpeakReceiver in the
 * speech service reads it aloud. While the activity is open, it also listens for the activity-stop
 * broadcast, so another component can close it.
 */
package com.ixdalio.spkit;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

//displays a list of speech commands; selecting one speaks and shows its usage
public class HelpActivity extends AppCompatActivity {
    ListView hlpView;
    TextView instrn,lbl;

    /**
     * Each entry is row text with font and italic tags. Entry order must match vocalMessages in
     * giveCommandHelp, because the tapped position indexes both arrays: for example, position 5
     * shows the call syntax and speaks the call instructions.
     */
    String[] instructions={"Help","open/view/show/start/find  <font color='blue'><i>(name of any app installed on your mobile)</i></font>","open/view/show/start/find <font color='maroon'>contact</font>  <font color='blue'><i>[contact name]</i></font>","insert/add <font color='maroon'>contact</font> <font color='maroon'> [Name</font> <font color='blue'><i> contact name]</i></font> <font color='maroon'> [Number</font> <font color='blue'><i> contact number]</i></font>","open/view/show/start/find <font color='maroon'>phone/dialer/telephone</font> ","call/dial/cell/phone <i><font color='blue'>[contact name]</font> [<font color='maroon'>number</font> <font color='blue'> contact number]</font></i></font>","send <font color='maroon'>sms/message/text</font> <i><font color='blue'>[message text]</font></i> [<font color='maroon'>to</font> <i><font color='blue'>contact name]</i></font> [<font color='maroon'>to number</font> <i><font color='blue'>contact number]</font></i>",
            "read <font color='maroon'>sms/message/text [from </font> <i><font color='blue'>inbox]</i></font> <font color='maroon'>[from </font> <i><font color='blue'>contact name]</font></i><font color='maroon'> [from number</font> <i><font color='blue'>contact number]</font></i>","open/view/show/start/read/find <font color='maroon'>whatsapp</font>  <font color='maroon'>[from </font><font color='blue'><i>whatsapp contact name]</i></font>","send <font color='maroon'>whatsapp</font> <i><font color='blue'>[message text]</font></i> [<font color='maroon'>to</font> <i><font color='blue'>whatsapp contact name]</i></font>","send <font color='maroon'>mail [To </font> <i><font color='blue'>contact name ]</i><font color='maroon'>[Subject </font> <i><font color='blue'>subject text ]</i></font><font color='maroon'>[Message </font> <i><font color='blue'>message text ]</i> ","google <font color='maroon'>[search]</font> <i><font color='blue'>[search text]</font></i>","play <i><font color='blue'>(name of music or video)</font></i>","take a <font color='maroon'>picture/photo</font>","take a <font color='maroon'>selfie</font>","set an <font color='maroon'>alarm</font> for <i><font color='blue'>(alarm time)</font></i>","open/view/show/find <font color='maroon'>website</font> <i><font color='blue'>website url</font></i>","open/view/show/start/find <font color='maroon'>camera</font>","open/view/show/start/find <font color='maroon'>SpkIt Settings</font>","set/turn/toggle <font color='maroon'>airplane</font> <i><font color='blue'>[on/off]</font></i>","set <font color='maroon'>permissions</font>","set/turn/toggle <font color='maroon'>offline/online</font> <i><font color='blue'>[speech]</font></i>","release <font color='maroon'>audio</font>","home","gmail","google","sleep","hibernate","listen <i><font color='blue'>[speech command]</font></i>","stop/exit/quit"};

    /**
     * Sized from instructions so each markup string gets one parsed, styled entry at the same
     * index.
     */
    Spanned[] htmlInstructions=new Spanned[instructions.length];
    Intent responseIntent;
    ActivityStopReceiver ar=null;//to handle closing of activity in between
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        hlpView=findViewById(R.id.listView);
        instrn=findViewById(R.id.instrn);
        lbl=findViewById(R.id.textView4);
        lbl.setTextColor(Color.RED);
        // OR-ing in the underline flag keeps whatever paint flags the label already had.
        lbl.setPaintFlags(lbl.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        for(int ino=0;ino<instructions.length;ino++){
            // From Android N the flagged overload is used; earlier versions fall back to the
            // one-argument form.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                htmlInstructions[ino]=Html.fromHtml(instructions[ino],Html.FROM_HTML_MODE_COMPACT);
            }else{
                htmlInstructions[ino]=Html.fromHtml(instructions[ino]);
            }

        }
        // The items are Spanned, so the adapter sets them as styled text and the colors and
        // italics appear in each single-line row.
        ArrayAdapter<CharSequence> adapter= new ArrayAdapter<CharSequence>(this,android.R.layout.simple_list_item_1,android.R.id.text1,htmlInstructions);
        hlpView.setAdapter(adapter);
        hlpView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                giveCommandHelp(position);
            }
        });
        // Marks the first row, the general help entry, as checked when the screen opens.
        hlpView.setItemChecked(0,true);
        try{
            // A new activity instance starts with ar null, so the receiver is created and
            // registered once per instance; a failure only shows a toast.
            if(ar==null){//create the activitystop receiver if null
                ar=new ActivityStopReceiver(this);
                IntentFilter intentFilterOnClick = new IntentFilter(StaticText.activityStopAction);
                // Registering on the application context does not tie the receiver to this
                // activity, so onDestroy must undo it.
                getApplicationContext().registerReceiver(ar,intentFilterOnClick);
            }
        }catch(Exception e){
            Toast.makeText(getApplicationContext(),ResponseMessages.helpActStopRcvRegErr+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onDestroy(){
        // Without this, the application context would keep the receiver, and through it this
        // activity, after destruction.
        if(ar!=null){
            getApplicationContext().unregisterReceiver(ar);//unregister the activity stop receiver
        }
        super.onDestroy();

    }

    //gives instructions as to how to perform respective commands
    protected void giveCommandHelp(int ino){
        // Spoken sentences in the same order as instructions; entry 0 explains the list itself,
        // and ino must be a valid position in both arrays.
        String[] vocalMessages={"Select a speech command to get details of usage. Commands must be spoken only after the beep sound","Say 'Open', followed by the App name, to open any app installed on your mobile","Say 'Open Contact', to open contact list. Say 'Open Contact', followed by contact name, to get details of particular contact","Say 'Insert Contact', to create a new contact. To enter name, Say 'Name', followed by contact name. Similarly for Number. When prompted, Say 'Yes' to create the contact, or cancel","Open the dialer, by saying, 'Open phone'",
                "To call a contact, Say 'Call', followed by contact name, or 'Call Number', followed by contact number.","To send a message, Say 'Send Message', followed by message text, followed by 'To', followed by contact name,  or  'To Number', followed by contact number",
                "To read messages, Say 'Read Messages', followed by either, 'From Inbox', or, 'From', followed by contact name,  or, 'From Number', followed by contact number'","Say 'Open Whatsapp', to open whatsapp,  or  'Open Whatsapp', followed by whatsapp contact name, to open conversation with a particular contact",
                "To send a whatsapp message, Say 'Send Whatsapp', followed by message text, followed by 'To' followed by whatsapp contact name",
                "To send a mail, say 'Send Mail'. To enter Name, Say 'Name', followed by contact name. Similarly for Subject and Message. When prompted, Say 'Yes' to confirm, or cancel","Say 'Google Search', followed by search text, or simply say 'Google', followed by search text","Say 'Play', followed by music or video that you want to play",
                "Say 'Take a Picture', to take a picture","Say 'Take a Selfie', to take a selfie","Say 'Set an Alarm, for', followed by alarm time","Say 'Open Website', followed by website url name","Say 'Open Camera', to open the camera app","Say 'Open Speak It Settings', to open the speak it settings",
                "Say 'Set Airplane', followed by 'On'  or  'Off', to get to the airplane settings","Say 'Set Permissions', to open application settings, in order to change security permissions","Say 'Set Offline', to enable offline speech recognition, or, 'Set Online' to disable the same. Say 'Toggle Offline', to change the status ",
                "Speak It does not interfere with any other speech, music, or video app. However, in case some interference is observed, say 'release audio', to release all speech and audio, and Tap listen icon, when you want Speak It to resume","Say 'Home', to go to the mobile home screen","Say 'Gmail', to open gmail","Say 'Google', to open google","Say 'Sleep', to temporarily stop responding to speech. To resume responding to commands, after sleep, say 'listen', or tap the listen icon","Say 'Hibernate' to temporarily stop listening to speech. To resume listening after hibernate, tap the listen icon","To resume responding to commands, after a prior 'Sleep' command,  Say 'Listen', or, 'Listen' followed by a speech command","Say 'Stop', or 'Exit', or 'Quit', or  tap the stop icon, to stop the speech service completely"};
        // The message travels as an extra keyed by the action string itself, the same key
        // AppSpeakReceiver reads back.
        responseIntent=new Intent(StaticText.appspkResponseAction);
        responseIntent.setAction(StaticText.appspkResponseAction);
        responseIntent.putExtra(StaticText.appspkResponseAction,vocalMessages[ino]);
        responseIntent.putExtra(StaticText.appActivityName,"help");//utterance id for the spoken response
        Toast.makeText(getApplicationContext(),vocalMessages[ino],Toast.LENGTH_LONG).show();
        // The toast shows the same sentence while the broadcast reaches AppSpeakReceiver. That
        // receiver destroys any active recognizer, unmutes if needed and speaks the sentence with
        // utterance id help.
        getApplicationContext().sendBroadcast(responseIntent);
    }

}
