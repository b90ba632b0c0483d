package com.robotium.recorder.executor.webchrome;

import android.webkit.WebView;

/**
 * Sets the delegating chrome client on a web view, on the main thread.
 */
class ClientAttachTask implements Runnable {

    private final DelegatingWebChromeClient client;
    private final WebView webView;

    ClientAttachTask(DelegatingWebChromeClient client, WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.setWebChromeClient(client);
    }
}
