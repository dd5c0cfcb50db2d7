/*
 * Shows a verb help page by loading an HTML template from the app assets and filling its
 * placeholders with the forms of the Verb passed in the launching Intent. The filled text goes
 * into a zoomable WebView. The template name comes from the "fileName" extra, and any exception
 * while reading or filling it is only logged.
 */
package com.braladex.polyglotgerman.lite.engine;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;

import java.io.InputStream;

import grammar.Verb;
import grammar.WordTranslation;
import util.Log;
import util.ThemeUtils;

public class HelpVerb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_help);

        Intent intent = getIntent();
        Verb verb = intent.getParcelableExtra("verbValue");
        String fileName = intent.getStringExtra("fileName");
        // Without a fileName extra the template help_verb.html is used; the .html suffix is always
        // added when opening.
        if (fileName == null)
            fileName = "help_verb";
        try (InputStream inputStream = getAssets().open(fileName + ".html")) {

            // The whole asset is read into one buffer sized by available() and then decoded as
            // UTF-8 below.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            WebView webView = findViewById(R.id.helpWebView);
            webView.getSettings().setBuiltInZoomControls(true);

            String content = new String(buffer, "utf-8");

            // The infinitive pair is always substituted. $imperativ and $partizip2 are replaced
            // only when the verb has those forms, so otherwise the placeholder text stays in the
            // page.
            content = content.replace("$foreignInf", verb.infinitive.foreignText).replace("$nativeInf", verb.infinitive.nativeText);
            if (verb.imperative != null)
                content = content.replace("$imperativ", verb.imperative);
            if (verb.partizip2 != null)
                content = content.replace("$partizip2", verb.partizip2);
            // Template numbering starts at 1: person form 0 fills $foreign1 and $native1, form 1
            // fills $foreign2 and $native2, and so on. A missing form leaves its placeholders as
            // they are.
            for (int i = 0; i < Verb.PERSON_FORMS; i++) {
                WordTranslation pair = verb.getPersonForm(i);
                if (pair != null)
                    content = content.replace("$foreign"+(i+1), pair.foreignText).replace("$native"+(i+1), pair.nativeText);
            }

            // The filled text is handed over directly with a null base URL, so the page is not
            // reloaded from the asset file.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        } catch (Exception ex) {
            Log.logError(ex);
        }
    }
}
