/*
 * Builds a free-form recognition intent in the language tag held by language, asking for at most
 * maxResults candidate texts. It launches the intent for a result, which the caller picks out by
 * REQUEST_CODE.
 */
package app.speech;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/** Asks Android's speech recogniser for an answer; the result comes to onActivityResult with REQUEST_CODE. */
public final class VoiceInput {
    public static final int REQUEST_CODE = 30464;
    /**
     * Read anew by each start call, so a change applies only to later requests.
     */
    public static String language = "de-DE";

    public static void start(Activity activity, int maxResults) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
