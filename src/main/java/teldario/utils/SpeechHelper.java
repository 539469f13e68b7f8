package teldario.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Text to speech engine shared by a screen; init prepares it with the app context.
 */
public class SpeechHelper {
    private TextToSpeech textToSpeech;

    public void init(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.ROOT);
                } else {
                    Log.e("TTS", "Initialization failed");
                }
            }
        });
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }
}
