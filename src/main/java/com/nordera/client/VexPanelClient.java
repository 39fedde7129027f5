package com.nordera.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * WebView client for the server panel. It tracks the load state in a failure flag and mirrors that
 * state in an optional heading. On an HTTP, main-frame or SSL error it swaps the panel for an
 * inline error page. Every navigation the page attempts is sent to VexLinkClick.open instead of
 * loading inside the WebView.
 */
public final class VexPanelClient extends WebViewClient {
    private final Activity activity;
    private final TextView heading;
    /**
     * This flag is true after showError and stays true until the next http(s) page start. It stops
     * onPageFinished from overwriting the unavailable heading.
     */
    private boolean failed;

    public VexPanelClient(Activity activity, TextView heading) {
        this.activity = activity;
        this.heading = heading;
    }

    /**
     * Only http(s) starts clear the failure flag. The error page loaded by showError therefore
     * cannot reset it.
     */
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            failed = false;
            if (heading != null) heading.setText("SERVIDOR — CARREGANDO…");
        }
    }

    /**
     * On a successful load, the heading shows the local time of the load as HH:mm:ss, for example
     * "SERVIDOR — LEITURA 14:05:09".
     */
    @Override public void onPageFinished(WebView view, String url) {
        if (heading != null && !failed && (url.startsWith("http://") || url.startsWith("https://"))) {
            heading.setText("SERVIDOR — LEITURA " + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onReceivedError(WebView view, int code, String desc, String url) {
        showError(view, "Falha ao carregar. Tentaremos novamente na próxima atualização.");
    }

    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling refuses the connection with the bad certificate, so the page is never shown
        // and the error page replaces it.
        handler.cancel();
        showError(view, "Certificado HTTPS inválido. Verifique o certificado do servidor.");
    }

    private void showError(WebView view, String text) {
        // The flag is set before the error page loads so that the following page-finished callback
        // keeps the unavailable heading.
        failed = true;
        if (heading != null) heading.setText("SERVIDOR — INDISPONÍVEL");
        // The message is concatenated into the HTML body as is, with the panel's dark colours
        // applied inline.
        view.loadDataWithBaseURL(null, "<html><meta charset='utf-8'><body style='background:#0d0e0e;color:#ded3c5;font:14px sans-serif;padding:12px'>" + text + "</body></html>", "text/html", "UTF-8", null);
    }

    /**
     * Returning true tells the WebView not to load the URL itself, so links leave the panel
     * through the external opener or the toast.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        VexLinkClick.open(activity, url);
        return true;
    }

    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only main-frame errors replace the page. A failing image or script request leaves the
        // panel content in place.
        if (request.isForMainFrame()) showError(view, "A página do painel retornou um erro HTTP. Verifique o endereço no servidor.");
    }
}
