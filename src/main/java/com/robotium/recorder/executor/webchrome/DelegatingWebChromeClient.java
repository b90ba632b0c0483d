/*
 * Wraps a web view's original chrome client so a recorder can intercept JavaScript prompts.
 * attachClient stores the original client, then runs an attach task on the main thread for each
 * web view. onJsPrompt checks each prompt message against three marker strings that the static
 * initializer decodes once; matching prompts are fed to the ActionRecorder and consumed. Every
 * other overridden callback goes to the stored client when one is set; otherwise it returns a
 * fixed default or does nothing. All attached views share one delegate.
 */
package com.robotium.recorder.executor.webchrome;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.List;

public class DelegatingWebChromeClient extends WebChromeClient
{
    /**
     * Original client for every non-marker callback. It is null until attachClient runs, so each
     * override tests it and falls back to a default.
     */
    private WebChromeClient delegate;
    ActionRecorder recorder;
    /**
     * Package-private reference to this instance, set in the constructor.
     */
    WebChromeClient self;
    private Instrumentation instrumentation;
    /**
     * Index 0 and 1 mark a prompt as recorder traffic; index 2 is the exact message that sets the
     * prompt flag instead of being recorded.
     */
    private static final String[] PROMPT_MARKERS;
    
    public DelegatingWebChromeClient(final Instrumentation instrumentation, final ActionRecorder recorder) {
        super();
        this.delegate = null;
        this.instrumentation = instrumentation;
        this.recorder = recorder;
        this.self = this;
    }
    
    /**
     * The delegate is stored before any view is attached, so callbacks reach it as soon as a view
     * uses this client. A later call replaces the delegate for all views attached earlier. A null
     * delegate is accepted and leaves every callback on its default.
     */
    public void attachClient(final List<WebView> list, final WebChromeClient delegate) {
        this.delegate = delegate;
        for (final WebView webView : list) {
            if (webView != null) {
                // runOnMainSync blocks until the task has run on the main thread, because web
                // views must be touched on that thread. Null entries in the list are skipped.
                this.instrumentation.runOnMainSync(new ClientAttachTask(this, webView));
            }
        }
    }
    
    // Prompts carrying a recorder marker are consumed here; all others go to the original client.
    @Override
    public boolean onJsPrompt(final WebView webView, final String url, final String message, final String defaultValue, final JsPromptResult result) {
        // The equality test is nested inside the contains test, so marker 2 takes effect only when
        // the message also contains marker 0 or 1.
        if (message != null && (message.contains(DelegatingWebChromeClient.PROMPT_MARKERS[0]) || message.contains(DelegatingWebChromeClient.PROMPT_MARKERS[1]))) {
            if (message.equals(DelegatingWebChromeClient.PROMPT_MARKERS[2])) {
                this.recorder.setPromptFlag(true);
            }
            else {
                this.recorder.recordPrompt(message, webView);
            }
            // Returning true tells the WebView that this client handles the prompt, so it must
            // confirm the result itself; confirming here lets the page's prompt() call return
            // without showing a dialog.
            result.confirm();
            return true;
        }
        if (this.delegate == null) {
            // false lets the WebView show its own prompt dialog.
            return false;
        }
        return this.delegate.onJsPrompt(webView, url, message, defaultValue, result);
    }
    
    @Override
    public Bitmap getDefaultVideoPoster() {
        if (this.delegate == null) {
            // With no delegate the WebView gets no poster bitmap.
            return null;
        }
        return this.delegate.getDefaultVideoPoster();
    }
    
    @Override
    public View getVideoLoadingProgressView() {
        if (this.delegate == null) {
            return null;
        }
        return this.delegate.getVideoLoadingProgressView();
    }
    
    @Override
    public void getVisitedHistory(final ValueCallback<String[]> visitedHistory) {
        if (this.delegate != null) {
            this.delegate.getVisitedHistory(visitedHistory);
        }
    }
    
    @Override
    public void onCloseWindow(final WebView window) {
        if (this.delegate != null) {
            this.delegate.onCloseWindow(window);
        }
    }
    
    @Override
    public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
        if (this.delegate != null) {
            this.delegate.onConsoleMessage(message, lineNumber, sourceID);
        }
    }
    
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Returning true marks the console message as handled by the client.
        if (this.delegate == null) {
            return true;
        }
        return this.delegate.onConsoleMessage(consoleMessage);
    }
    
    @Override
    public boolean onCreateWindow(final WebView webView, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        if (this.delegate == null) {
            return true;
        }
        return this.delegate.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
    }
    
    @Override
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
        if (this.delegate != null) {
            this.delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }
    
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (this.delegate != null) {
            this.delegate.onGeolocationPermissionsHidePrompt();
        }
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (this.delegate != null) {
            this.delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }
    
    @Override
    public void onHideCustomView() {
        if (this.delegate != null) {
            this.delegate.onHideCustomView();
        }
    }
    
    @Override
    public boolean onJsAlert(final WebView webView, final String url, final String message, final JsResult result) {
        // With no delegate, returning false leaves the WebView's default alert handling in place;
        // onJsBeforeUnload and onJsConfirm follow the same rule.
        if (this.delegate == null) {
            return false;
        }
        return this.delegate.onJsAlert(webView, url, message, result);
    }
    
    @Override
    public boolean onJsBeforeUnload(final WebView webView, final String url, final String message, final JsResult result) {
        if (this.delegate == null) {
            return false;
        }
        return this.delegate.onJsBeforeUnload(webView, url, message, result);
    }
    
    @Override
    public boolean onJsConfirm(final WebView webView, final String url, final String message, final JsResult result) {
        if (this.delegate == null) {
            return false;
        }
        return this.delegate.onJsConfirm(webView, url, message, result);
    }
    
    @Override
    public boolean onJsTimeout() {
        if (this.delegate == null) {
            // true asks the WebView to interrupt the long-running script when no delegate decides.
            return true;
        }
        return this.delegate.onJsTimeout();
    }
    
    @Override
    public void onProgressChanged(final WebView webView, final int newProgress) {
        if (this.delegate != null) {
            this.delegate.onProgressChanged(webView, newProgress);
        }
    }
    
    @Override
    public void onReachedMaxAppCacheSize(final long requiredStorage, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
        if (this.delegate != null) {
            this.delegate.onReachedMaxAppCacheSize(requiredStorage, totalQuota, quotaUpdater);
        }
    }
    
    @Override
    public void onReceivedIcon(final WebView webView, final Bitmap bitmap) {
        if (this.delegate != null) {
            this.delegate.onReceivedIcon(webView, bitmap);
        }
    }
    
    @Override
    public void onReceivedTitle(final WebView webView, final String title) {
        if (this.delegate != null) {
            this.delegate.onReceivedTitle(webView, title);
        }
    }
    
    @Override
    public void onReceivedTouchIconUrl(final WebView webView, final String url, final boolean precomposed) {
        if (this.delegate != null) {
            this.delegate.onReceivedTouchIconUrl(webView, url, precomposed);
        }
    }
    
    @Override
    public void onRequestFocus(final WebView webView) {
        if (this.delegate != null) {
            this.delegate.onRequestFocus(webView);
        }
    }
    
    @Override
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback customViewCallback) {
        if (this.delegate != null) {
            this.delegate.onShowCustomView(view, customViewCallback);
        }
    }
    
    // Each marker is stored XOR-encoded and decoded once at class load.
    static {
        // Ciphertext of the three markers, in the same order as PROMPT_MARKERS.
        final String[] encoded = { "", "", "" };
        final String[] markers = new String[encoded.length];
        for (int n = 0; n < encoded.length; ++n) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int mask;
                // The mask depends only on the character's position and repeats every five
                // characters. For example, index 7 gives 7 % 5 = 2, so mask 98, and index 10 uses
                // 101 again.
                switch (i % 5) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                // XOR with the same mask is its own inverse, so this one loop both encodes and
                // decodes.
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning makes each decoded marker share the pooled instance of any equal string
            // constant.
            markers[n] = new String(chars).intern();
        }
        // Assigned only after all three strings are decoded, so onJsPrompt never sees a partly
        // filled array.
        PROMPT_MARKERS = markers;
    }
}
