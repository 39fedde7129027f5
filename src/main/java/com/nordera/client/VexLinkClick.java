package com.nordera.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class VexLinkClick implements View.OnClickListener {
    private Activity activity;
    private String url;

    public VexLinkClick(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public static void open(Activity activity, String url) {
        // This default message survives when anything in the try block throws. That covers a null
        // url, and startActivity failing when no app can handle the intent.
        String message = "Não foi possível abrir o link";
        try {
            if (url.startsWith("https://") || url.startsWith("http://")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            // This is reached only for non-http(s) URLs, replacing the generic failure text.
            message = "Configure este link em nordera_launcher.properties";
        } catch (Exception ignored) {
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void onClick(View view) {
        open(activity, url);
    }
}
