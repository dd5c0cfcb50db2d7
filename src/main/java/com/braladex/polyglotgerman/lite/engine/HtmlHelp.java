/*
 * Shows an HTML help page from the app assets in a zoomable WebView and plays the sound clips its
 * links point to. onCreate chooses the asset from the "fileName" extra plus a language suffix,
 * then rewrites the sound links. It installs a WebViewClient that passes any mp3 link to
 * playSound. A single MediaPlayer field is replaced on every click and released in onDestroy.
 */
package com.braladex.polyglotgerman.lite.engine;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.grammar.Lang;
import com.talvenix.polyglotgerman.Program;

import java.io.IOException;
import java.io.InputStream;

import util.ThemeUtils;

public class HtmlHelp extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private WebView webView;

    /**
     * Resets and releases any previous player first, so only one clip plays at a time. An
     * IOException, for example an asset path that does not exist, is printed and leaves no sound
     * playing.
     */
    private void playSound(String sound) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Links rewritten in onCreate arrive as data:Sounds/...; stripping the prefix gives an
            // assets-relative path, e.g. data:Sounds/a.mp3 becomes Sounds/a.mp3.
            if (sound.startsWith("data:"))
                sound = sound.substring("data:".length(), sound.length());

            AssetFileDescriptor afd = getAssets().openFd(sound);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer has already taken the offset and length, so the asset descriptor can be
            // closed before prepare.
            afd.close();

            // prepare() is the blocking variant, so setup finishes on the calling thread before
            // start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_help);

        webView = findViewById(R.id.helpWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing mp3 is consumed and played instead of navigated to;
                // everything else gets the default handling.
                if (url.contains("mp3")) {
                    playSound(url);
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.getSettings().setBuiltInZoomControls(true);

        String fileName = getIntent().getStringExtra("fileName");

        Lang lang = Program.getLanguage();
        // Russian uses the bare file name; other languages add their enum name, e.g. fileName
        // intro with Lang.en opens intro-en.html.
        if (lang != Lang.ru)
            fileName +=  "-" + lang;

        try (InputStream inputStream = getAssets().open(fileName + ".html")) {

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            String content = new String(buffer, "utf-8");
            // drop the rule that hides android-only sections
            content = content.replace("android {display:none;}", "");
            // Sound links get a data: prefix here, which playSound strips again before opening the
            // asset.
            content = content.replace("href=\"Sounds", "href=\"data:Sounds");

            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the last player, if one was created, when the activity goes away.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }
}
