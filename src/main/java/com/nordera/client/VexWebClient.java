package com.nordera.client;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client that loads nothing itself. Each navigation the page attempts goes to
 * VexLinkClick.open, and returning true stops the WebView from loading it.
 */
public final class VexWebClient extends WebViewClient {
    private Activity activity;

    public VexWebClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        VexLinkClick.open(activity, url);
        return true;
    }
}
