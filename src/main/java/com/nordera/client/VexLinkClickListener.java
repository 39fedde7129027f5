/*
 * Lets a button open a fixed link. The activity and URL are captured at construction, and each
 * click passes them unchanged to the shared opener.
 */
package com.nordera.client;

import android.view.View;

/**
 * Click listener that hands its stored URL to VexLinkClick.open.
 */
public final class VexLinkClickListener implements View.OnClickListener {
    private final GameBootstrapActivity activity;
    private final String url;

    public VexLinkClickListener(GameBootstrapActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void onClick(View v) {
        VexLinkClick.open(activity, url);
    }
}
