/*
 * Shows a help page from the assets folder in a WebView. The file is chosen by the "fileName"
 * extra, with a language suffix added for any language other than ru. Links whose URL contains
 * "mp3" are intercepted. The last path part, minus ".mp3", is split on commas and spoken through
 * the shared TimecodePlayer, whose timecodes are loaded for the base file name before the page
 * opens. Playback stops when the activity is destroyed.
 */
package com.talvenix.polyglotgerman.engine;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.grammar.Lang;
import com.talvenix.polyglotgerman.Program;

import app.audio.TimecodePlayer;
import util.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class HtmlHelp extends AppCompatActivity {
    private WebView webView;

    private void playWords(String words) {
        try {
            // Splits on commas with any spaces around them, so "Haus , Baum" gives Haus and Baum.
            // Errors from the player are printed and ignored.
            String[] tokens = words.split(" *, *");
            List<String> tokensList = Arrays.asList(tokens);
            TimecodePlayer.instance.speakAll(tokensList, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.help_full);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.html_help);

        this.webView = findViewById(R.id.helpWebView);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing "mp3" anywhere counts as a sound link.
                if (url.contains("mp3")) {
                    try {
                        // Decoding turns escapes back into characters before the split, so
                        // "a%2C%20b.mp3" becomes "a, b" and playWords sees the real commas.
                        String decodedUrl = URLDecoder.decode(url, "UTF-8");
                        String[] tokens = decodedUrl.split("/");
                        String audioName = tokens[tokens.length - 1].replace(".mp3", "");
                        playWords(audioName);
                        // Returning true stops the WebView from navigating to the link. A decoding
                        // failure returns false and lets the WebView load it instead.
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        this.webView.getSettings().setBuiltInZoomControls(true);
        String fileName = getIntent().getStringExtra("fileName");
        // the page's sound links play from its timecoded sound, the same for every language
        TimecodePlayer.instance.loadTimecodes("", fileName);
        Lang lang = Program.getLanguage();
        if (lang != Lang.ru)
            fileName += "-" + lang;
        // With ru, a fileName of "verbs" opens verbs.html; other languages add "-" and the Lang
        // value before the extension.
        try (InputStream inputStream = getAssets().open(fileName + ".html")) {
            // available() sizes the buffer and a single read fills it.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String html = new String(buffer, StandardCharsets.UTF_8);
            // Removing this CSS rule shows any android elements that the page otherwise hides.
            html = html.replace("android {display:none;}", "");
            // The "file:" base URL is the one that relative links in the page resolve against. An
            // IOException leaves the view empty.
            this.webView.loadDataWithBaseURL("file:", html, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any speech started from the page's sound links once the activity goes away.
        TimecodePlayer.instance.stopPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
