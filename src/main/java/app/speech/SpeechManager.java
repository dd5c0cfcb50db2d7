package app.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * The app's one text-to-speech engine, in SpeechManager.locale. A phrase asked for while the
 * engine still starts is spoken once it is ready.
 */
public final class SpeechManager implements TextToSpeech.OnInitListener {
    public static Locale locale = Locale.GERMAN;
    private static final SpeechManager instance = new SpeechManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Runnable> onDone = new HashMap<>();
    private TextToSpeech tts;
    private boolean started;
    private boolean ready;
    private int nextId;
    private String pendingText;
    private Runnable pendingOnDone;

    public static SpeechManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (tts == null)
            tts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        started = true;
        ready = status == TextToSpeech.SUCCESS && tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                finished(utteranceId);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                finished(utteranceId);
            }
        });
        String text = pendingText;
        Runnable done = pendingOnDone;
        pendingText = null;
        pendingOnDone = null;
        if (text != null && !speak(text, done) && done != null)
            mainHandler.post(done);
    }

    /** Called on the engine's thread: the callback is looked up and run on the main thread. */
    private void finished(String utteranceId) {
        mainHandler.post(() -> {
            Runnable done = onDone.remove(utteranceId);
            if (done != null)
                done.run();
        });
    }

    /**
     * True when the text is, or will be, spoken: onDone, if given, then runs on the main thread
     * once the speech ends. False when there is no working engine; onDone is not run.
     */
    public boolean speak(String text, Runnable onDone) {
        if (tts == null || started && !ready)
            return false;
        if (!started) {
            if (pendingOnDone != null)
                mainHandler.post(pendingOnDone);
            pendingText = text;
            pendingOnDone = onDone;
            return true;
        }
        String id = Integer.toString(++nextId);
        if (onDone != null)
            this.onDone.put(id, onDone);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS)
            return true;
        this.onDone.remove(id);
        return false;
    }

    public void stop() {
        pendingText = null;
        pendingOnDone = null;
        onDone.clear();
        if (tts != null)
            tts.stop();
    }

    public void shutdown() {
        stop();
        if (tts != null)
            tts.shutdown();
        tts = null;
        started = false;
        ready = false;
    }
}
