/*
 * Shows a hint page in a WebView under an action bar. The HTML comes from the intent's "html"
 * extra and the subtitle from its "title" extra, and the up button acts like back.
 */
package com.talvenix.polyglotgerman.engine;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;

import util.ThemeUtils;

public class HintActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the activity's views are built with
        // it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.help_hint);
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setContentView(R.layout.html_help);
        String html = getIntent().getStringExtra("html");
        WebView webView = findViewById(R.id.helpWebView);
        // The HTML string is loaded directly as UTF-8 text/html with no base URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow is routed to the back behavior instead of a parent
            // activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
