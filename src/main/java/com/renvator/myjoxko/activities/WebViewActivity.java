package com.renvator.myjoxko.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.R;

/**
 * Shows a web page (sales conditions, terms of use and privacy) under the title it is given.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // The title is a string resource id, not display text.
        Intent intent = getIntent();
        setTitle(intent.getIntExtra(ActivityManager.INTENT_EXTRA_WEB_VIEW_TITLE, R.string.app_name));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The page and its redirects stay in this screen instead of opening a browser.
        WebView webView = findViewById(R.id.wv_web_view);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra(ActivityManager.INTENT_EXTRA_WEB_VIEW_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
