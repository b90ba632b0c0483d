/*
 * Checks how a hooked window treats web views: the chrome client is replaced by
 * DelegatingWebChromeClient, JavaScript prompts are recorded, and the page is recorded on touch.
 * setUp registers and starts WebActivity, whose own chrome client stores the last progress. It
 * then builds an EventWriter for the recording named web, runs a WindowEventRunnable for the
 * activity's window on the main thread, and polls until the web view's chrome client is the
 * delegating one. Tests act on the main thread through MainThread.run and read the recording back
 * with Recordings.data.
 */
package com.robotium.recorder.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.robotium.recorder.executor.listeners.ViewDescriber;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.webchrome.DelegatingWebChromeClient;
import com.robotium.recorder.executor.window.WindowEventRunnable;
import com.robotium.recorder.executor.writer.EventWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.List;

/**
 * Web views in a hooked window: the delegating chrome client, prompts and touched pages.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class WebViewTest {

    public static class WebActivity extends Activity {
        WebView webView;
        /**
         * Starts at -1 so that a test can tell whether the app's client got any progress callback.
         */
        int progressSeen = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressSeen = progress;
                }
            });
            setContentView(webView);
        }
    }

    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private WebActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        Context context = instrumentation.getTargetContext();
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, WebActivity.class));
        new ViewDescriber().setEnabled(false);
        activity = (WebActivity) instrumentation.startActivitySync(
                new Intent(context, WebActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        webView = activity.webView;
        EventWriter writer = new EventWriter(activity, instrumentation, "web");
        MainThread.run(new WindowEventRunnable(activity.getWindow(), writer,
                new ActionBarInstaller(writer, instrumentation)));
        // Polls up to 100 times at 20 ms; the loop ends without failing on timeout, which leaves
        // the tests' own assertions to fail.
        for (int i = 0; i < 100 && !(chromeClient() instanceof DelegatingWebChromeClient); i++) {
            Thread.sleep(20);
        }
    }

    private WebChromeClient chromeClient() {
        WebChromeClient[] client = new WebChromeClient[1];
        // The client is read on the main thread and passed out through a one-element array,
        // because a lambda cannot assign a local variable.
        MainThread.run(() -> client[0] = webView.getWebChromeClient());
        return client[0];
    }

    private static List<String> recorded() throws Exception {
        return Recordings.data("web");
    }

    @Test
    public void theWebViewGetsTheDelegatingClientAndTheAppsClientStillGetsItsCallbacks() {
        WebChromeClient client = chromeClient();
        assertTrue(client instanceof DelegatingWebChromeClient);
        // The progress goes through the delegating client and should reach the app's client, which
        // sets progressSeen to 40.
        MainThread.run(() -> client.onProgressChanged(webView, 40));
        assertEquals(40, activity.progressSeen);
    }

    @Test
    public void aPromptFromThePageIsRecorded() throws Exception {
        WebChromeClient client = chromeClient();
        boolean[] confirmed = { false };
        // The callback sets confirmed when the prompt result is answered, which shows that the
        // prompt was completed.
        JsPromptResult result = new JsPromptResult(done -> confirmed[0] = true);
        MainThread.run(() -> client.onJsPrompt(webView, "file:///sdcard/a.html", "Your name?", "", result));

        assertTrue(confirmed[0]);
        // Only the prompt's message is recorded, not the URL or the default value.
        assertEquals(Arrays.asList("Your name?"), recorded());
    }

    @Test
    public void withoutTheAppsOwnClientTheWebViewAnswersAlertsAndConfirmationsItself() {
        // the client that the hook gives a web view on which the app set none
        WebChromeClient client = new DelegatingWebChromeClient(instrumentation, null);
        JsResult result = new JsResult(done -> { });
        // A false return tells the web view to handle the dialog itself.
        assertFalse(client.onJsAlert(webView, "file:///sdcard/a.html", "Saved", result));
        assertFalse(client.onJsConfirm(webView, "file:///sdcard/a.html", "Delete?", result));
        assertFalse(client.onJsBeforeUnload(webView, "file:///sdcard/a.html", "Leave?", result));
    }

    @Test
    public void aTouchRecordsThePageOnceAndANewUrlAfterItLoads() throws Exception {
        load("file:///sdcard/a.html");
        touch();
        // The first touch on a loaded page records its URL once.
        assertEquals(Arrays.asList("file:///sdcard/a.html"), recorded());

        load("file:///sdcard/b.html");
        touch();
        List<String> recorded = recorded();
        // After the new page loads, a touch leaves b.html twice in the recording, and a further
        // touch on the same page adds nothing.
        assertEquals(Arrays.asList("file:///sdcard/a.html", "file:///sdcard/b.html", "file:///sdcard/b.html"), recorded);
        touch();
        assertEquals(recorded, recorded());
    }

    private void load(String url) {
        MainThread.run(() -> webView.loadUrl(url));
    }

    private void touch() {
        // Down and up at the same time and at the point 5, 5 make one tap on the web view.
        long now = SystemClock.uptimeMillis();
        MainThread.run(() -> {
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        });
        // The empty action returns only after the main thread has run the work posted before it,
        // including any work the touches posted.
        MainThread.run(() -> { });
    }
}
