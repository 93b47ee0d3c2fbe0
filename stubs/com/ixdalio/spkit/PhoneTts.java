package com.ixdalio.spkit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * Stand-in for the phone's text to speech engine (Robolectric's shadow, plus what a phone does and
 * it does not): the engine answers OnInitListener with Phone.ttsInitStatus, has an English default
 * voice unless Phone.ttsVoice is off, takes time to speak, reports each utterance's end on its own
 * thread, and records every spoken text in Phone's log.
 */
@Implements(TextToSpeech.class)
public class PhoneTts extends ShadowTextToSpeech {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int speaking;

    @Implementation
    protected void __constructor__(Context context, final TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInit(Phone.ttsInitStatus);
            }
        });
    }

    @Implementation
    protected Voice getDefaultVoice() {
        return Phone.ttsVoice ? new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null) : null;
    }

    //an utterance takes a tenth of a second a word; QUEUE_FLUSH drops what is still queued
    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, final String utteranceId) {
        if (isShutdown()) return TextToSpeech.ERROR;
        if (queueMode == TextToSpeech.QUEUE_FLUSH && speaking > 0) {
            Phone.log("(speech cut off)");
            handler.removeCallbacksAndMessages(null);
            speaking = 0;
        }
        if (text.length() > 0) Phone.log("speaks: " + text);
        speaking++;
        final UtteranceProgressListener listener = getUtteranceProgressListener();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speaking--;
                if (listener != null) onEngineThread(listener, utteranceId);
            }
        }, 100L * (1 + text.toString().split(" ").length));
        return TextToSpeech.SUCCESS;
    }

    //a phone's engine reports the end of an utterance on a thread of its own, with no looper
    private static void onEngineThread(final UtteranceProgressListener listener, final String utteranceId) {
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onDone(utteranceId);
            }
        });
        engine.start();
        try {
            engine.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    @Implementation
    protected void shutdown() {
        super.shutdown();
        handler.removeCallbacksAndMessages(null);
        speaking = 0;
    }

    @Implementation
    protected boolean isSpeaking() {
        return speaking > 0;
    }
}
