package com.talvenix.polyglotgerman.engine;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;

import util.ThemeUtils;

/**
 * Shows the HTML from the "html" extra, titled from the "title" extra.
 */
public class HintActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before any view is built.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        K().x(R.string.help_hint);
        K().w(getIntent().getStringExtra("title"));
        K().t(true);
        K().s(true);

        setContentView(R.layout.html_help);
        String html = getIntent().getStringExtra("html");
        WebView webView = (WebView) findViewById(R.id.helpWebView);
        // With a null base URL, relative references in the HTML have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button acts like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
