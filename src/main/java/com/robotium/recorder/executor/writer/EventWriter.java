package com.robotium.recorder.executor.writer;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.robotium.recorder.executor.view.ViewDescriber;
import com.robotium.recorder.executor.webchrome.Page;
import com.robotium.recorder.executor.webchrome.PageTracker;
import com.robotium.recorder.executor.webchrome.ViewFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recording: each instruction, in the order it is recorded, with its name, the locator of
 * its view where it has one, and its data. After each instruction the whole recording is written out
 * as XML through Instructions, to a file named after the test.
 */
public class EventWriter {

    /** Locate views by class and index (true), or by text, id or class (false). */
    public static boolean classOverString;
    public static boolean disabled;

    Page currentPage;
    Page lastPage;
    String lastUrl;
    String pageDescription;
    final PageTracker pageTracker = new PageTracker();

    private final Instrumentation instrumentation;
    private final String fileName;
    private final String testName;
    private final ViewFilter viewFilter = new ViewFilter();
    private final ViewDescriber viewLocator;
    private final Instructions instructions = new Instructions();
    private final List<String[]> recording = new ArrayList<String[]>();

    public EventWriter(Context context, Instrumentation instrumentation, String testName) throws IOException {
        this.instrumentation = instrumentation;
        this.testName = testName;
        this.fileName = testName + ".xml";
        this.viewLocator = new ViewDescriber(instrumentation, viewFilter);
    }

    /** Takes an R.id class whose fields name the views' ids. */
    public void addResourceClass(Object resourceClass) {
        viewLocator.addResourceClass(resourceClass);
    }

    public ViewDescriber getViewLocator() {
        return viewLocator;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public void record(String name) {
        add(name, null, null);
    }

    public void record(String name, String data) {
        add(name, null, data);
    }

    /** Records an action on a view, located as the class-over-string option says. */
    public void recordView(String name, View view, String description) {
        add(name, locate(view), description);
    }

    /** Records a text on a list or group view, such as an item's index and description. */
    public void writeTextAction(String name, String text, View listView) {
        add(name, locate(listView), text);
    }

    public void recordRotation(Activity activity, int rotation) {
        record("rotation", activity.getClass().getName() + " " + rotation);
    }

    /** Records what a touch on the web view shows, on the main thread. */
    public void recordWebView(WebView webView) {
        webView.post(new PageCaptureTask(this, webView));
    }

    String describeUrl(Page page) {
        return page.getUrl();
    }

    String describePage(Page page) {
        String title = page.getTitle();
        return title == null || title.isEmpty() ? page.getUrl() : title;
    }

    private String locate(View view) {
        if (view == null) {
            return null;
        }
        try {
            return classOverString ? viewLocator.describeView(view) : viewLocator.describeView(view, viewFilter);
        } catch (Exception e) {
            return null;
        }
    }

    private void add(String name, String locator, String data) {
        synchronized (recording) {
            recording.add(new String[] { name, locator, data });
        }
        flush();
    }

    /** Writes the whole recording out. */
    public void flush() {
        synchronized (recording) {
            StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recording test=\"")
                    .append(escapeXml(testName)).append("\">\n");
            for (String[] instruction : recording) {
                text.append("  <instruction name=\"").append(escapeXml(instruction[0])).append('"');
                if (instruction[1] != null) {
                    text.append(" view=\"").append(escapeXml(instruction[1])).append('"');
                }
                if (instruction[2] == null) {
                    text.append("/>\n");
                } else {
                    text.append('>').append(escapeXml(instruction[2])).append("</instruction>\n");
                }
            }
            instructions.write(fileName, text.append("</recording>\n").toString());
        }
    }

    /** Escapes a text so that an XML reader reads it back whole, line breaks and quotes included. */
    static String escapeXml(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\n': escaped.append("&#10;"); break;
                case '\r': escaped.append("&#13;"); break;
                case '\t': escaped.append("&#9;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
