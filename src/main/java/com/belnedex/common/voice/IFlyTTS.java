/*
 * Starts the platform text-to-speech engine with itself as the listener; onInit only logs the
 * status the engine reports once it is ready or has failed.
 */
package com.belnedex.common.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * The app's speech engine, on the platform's text-to-speech.
 */
public class IFlyTTS implements TextToSpeech.OnInitListener {
    private final TextToSpeech m_tts;

    public IFlyTTS(Context ctx) {
        m_tts = new TextToSpeech(ctx, this);
    }

    @Override
    public void onInit(int status) {
        Log.d("IFlyTTS", "tts init " + status);
    }
}
