/*
 * Turns each prompt that a page raises into a "prompt" instruction through the event writer,
 * located by its web view and carrying the prompt's message.
 */
package com.robotium.recorder.executor.webchrome;

import android.webkit.WebView;

import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Records the prompts that a page hands to DelegatingWebChromeClient.
 */
public class ActionRecorder {

    private final EventWriter writer;
    private boolean promptFlag;

    public ActionRecorder(EventWriter writer) {
        this.writer = writer;
    }

    public void setPromptFlag(boolean promptFlag) {
        this.promptFlag = promptFlag;
    }

    public void recordPrompt(String message, WebView webView) {
        writer.recordView("prompt", webView, message);
    }
}
