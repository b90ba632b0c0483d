package com.robotium.recorder.executor.webchrome;

/**
 * A page that a web view shows: its URL and title.
 */
public class Page {

    String url;
    String title;

    Page(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
