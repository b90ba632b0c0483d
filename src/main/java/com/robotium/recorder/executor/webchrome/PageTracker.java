package com.robotium.recorder.executor.webchrome;

import android.webkit.WebView;

/**
 * Takes the pages that a web view shows.
 */
public class PageTracker {

    /**
     * @return the page that the web view shows now
     */
    public Page capture(WebView webView) {
        return new Page(String.valueOf(webView.getUrl()), webView.getTitle());
    }

    /**
     * @return the given page as it stands now in the web view
     */
    public Page refresh(WebView webView, Page page) {
        page.url = String.valueOf(webView.getUrl());
        page.title = webView.getTitle();
        return page;
    }
}
