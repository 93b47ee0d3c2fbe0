/*
 * Acts as a short-lived activity that requests runtime permissions for other code and reports the
 * result. The launching intent carries a request code under permsnRequestIntentKey. For most codes
 * it also carries an array of permission names under a key tied to that code; checkPermission
 * converts the array to strings and requests them with the same code. Codes 2, 9 and 10 request
 * one fixed permission each. onRequestPermissionsResult shows a grant or denial toast, opens the
 * overlay-permission screen for some codes, and then finishes the activity.
 */
package com.ixdalio.spkit;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class PermissionChecker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_checker);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key; that reaches the default case, so nothing is
            // requested.
            int reqCode = extras.getInt( StaticText.permsnRequestIntentKey );
            checkPermission(reqCode, extras);
        }
        else{
            Toast.makeText(getApplicationContext(), ResponseMessages.permsnChangeDialogErr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The code passed to requestPermissions equals permsn, so onRequestPermissionsResult can
     * branch on the same value.
     */
    private void checkPermission( int permsn, Bundle extras ) {
        switch (permsn) {
            case 2://contacts
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2);
                break;
            case 3: {//call
                //request the user to provide permission in a string array
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.callPermsListKey );
                // requestPermissions takes a String array, so each CharSequence is converted in
                // order.
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                ActivityCompat.requestPermissions(this, permsList, 3);
                break;
            }
            case 4:
            case 8: {//send msg
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.sendMsgPermsListKey );
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                // Codes 4 and 8 read the same list and differ only in the request code sent back.
                if (permsn == 4) {
                    ActivityCompat.requestPermissions(this, permsList, 4);
                    break;
                }
                ActivityCompat.requestPermissions(this, permsList, 8);
                break;
            }
            case 5: {//read msg
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.readMsgPermsListKey );
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                ActivityCompat.requestPermissions(this, permsList, 5);
                break;
            }
            case 6: {//camera
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.cameraPermsListKey );
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                ActivityCompat.requestPermissions(this, permsList, 6);
                break;
            }
            case 7: {//receive call
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.receiveCallPermsListKey );
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                ActivityCompat.requestPermissions(this, permsList, 7);
                break;
            }
            case 9://clock alarm
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SET_ALARM}, 9);
                break;
            case 10://contacts
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 10);
                break;
            case 11: {//add contact
                CharSequence[] cs = extras.getCharSequenceArray( StaticText.addContactPermsListKey );
                String[] permsList = new String[cs.length];
                int i = 0;
                for (CharSequence ch: cs){
                    permsList[i++] = ch.toString();
                }
                ActivityCompat.requestPermissions(this, permsList, 11);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is never requested here but is handled like 2 and 9. An empty result means the
            // request was cancelled.
            case 1:
            case 2://request is made to check for contact permission
            case 9://request is made to check for alarm permission
                // Only the first result is checked, because codes 2 and 9 request a single
                // permission; an empty array means the request was cancelled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), ResponseMessages.permsnGrantedMsg, Toast.LENGTH_LONG).show();

                } else {
                    //permission denied
                    Toast.makeText(getApplicationContext(), ResponseMessages.permsnDeniedMsg, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
                // Starts as granted and becomes false at the first denial; the loop stops there
                // and names only that permission, so a later denial is not reported.
                boolean permsGranted = true;
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i ++){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // permission denied
                            permsGranted = false;
                            Toast.makeText(getApplicationContext(), "Permission denied for " + permissions[i] + "; Unable to execute command", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    if (permsGranted == true) {
                        Toast.makeText(getApplicationContext(), ResponseMessages.permsnGrantedMsg, Toast.LENGTH_LONG).show();
                    }
                    // The overlay check runs for every code in this group except 3 and 7, whenever
                    // results are non-empty and whether or not they were granted.
                    if (requestCode != 3 && requestCode != 7 ) {
                        checkOverlayPermissions();
                    }
                } else {
                    //permission denied
                    Toast.makeText(getApplicationContext(), ResponseMessages.permsnDeniedMsg, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // Finishes for every request code, including unknown ones.
        finish();
    }

    private void checkOverlayPermissions(){
        // canDrawOverlays exists only from API 23, so older versions skip the overlay request.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if( !Settings.canDrawOverlays( this ) ){
                //request for overlay permissions
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                this.startActivity(intent);
            }
        }
    }
}
