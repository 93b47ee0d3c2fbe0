/*
 * Shows a live camera preview and ties the camera's lifetime to the drawing surface. When the
 * surface is created, the given camera is bound to it and starts previewing. When the surface is
 * destroyed, the camera is stopped and released. Any key event on the view calls into the speech
 * service to reset picture state and unmute sound.
 */
package com.ixdalio.spkit;

import android.content.Context;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    int cameraId;
    WindowManager windowManager;
    SpeechBoundService sp;

    public CameraSurfaceView(Context context, Camera camera, WindowManager wm,int id,SpeechBoundService speechBoundService) {
        super(context);
        this.camera = camera;
        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.addCallback(this);// receive surface lifecycle callbacks
        this.windowManager=wm;
        this.cameraId=id;
        this.sp=speechBoundService;//used for context in the key listener
        // The view must hold focus, including in touch mode, or the key listener set below never
        // receives key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        requestFocusFromTouch();
        this.setOnKeyListener(new MyKeyListener());//on any key pressed on the surface, picture variables are reset and sound is unmuted
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // The preview display has to be attached before startPreview, or the camera has
            // nowhere to draw.
            this.camera.setPreviewDisplay(holder);
            this.camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        try {
            // Nulling the field after release makes a second destroy call skip the stop and
            // release.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }

        } catch (Exception e) {
            Toast.makeText(sp.getApplicationContext(), ResponseMessages.camSurfaceDestroyErr + e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }
    public class MyKeyListener implements View.OnKeyListener{

        @Override
        public boolean onKey(View v, int i, KeyEvent ev) {
        try{
            sp.resetPictureTxnVariables();
        sp.unmuteSound();
        }catch(Exception e){
            Toast.makeText(sp.getApplicationContext(),ResponseMessages.camKeyEventErr+e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes every key. Since onKey fires for both key down and key up, one
        // press runs the reset and unmute twice.
        return true;        }

 }
}
