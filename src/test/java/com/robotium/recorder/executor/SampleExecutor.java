/*
 * Runs the Executor as a Robolectric test for the sample app: a separate user thread drives the
 * app while the inherited testExecute records on the test thread, and the test then checks the
 * file sample.xml. The user thread waits until the top activity's window has a KeyView child. It
 * then taps a point, clicks the button and the check box, types text, picks a list item and
 * presses back, pausing between steps. It always ends by setting stopSent and sending the
 * broadcast that the test expects to end testExecute. The check then finds each expected
 * instruction in the file text, in order.
 */
package com.robotium.recorder.executor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.robotium.recorder.executor.views.KeyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start, for the sample app: Robolectric runs this Executor as the instrumentation would.
 * Its host part registers the sample activity, acts as the user while testExecute records,
 * then sends the stop broadcast and prints the recording.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SampleExecutor extends Executor<SampleActivity> {

    /**
     * Written by the user thread and read by the test thread after testExecute returns, hence
     * volatile.
     */
    private volatile boolean stopSent;

    public SampleExecutor() throws IOException {
        // The last argument names the recording, which is read back as sample.xml in external
        // storage.
        super(SampleActivity.class, "org.robolectric.default", android.R.id.class, false, true, "sample");
    }

    @Before
    @Override
    public void setUp() throws Exception {
        Context context = getInstrumentation().getTargetContext();
        // The activity is registered before super.setUp runs.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, SampleActivity.class));
        super.setUp();
    }

    @Test
    @Override
    public void testExecute() {
        // The user thread is started before testExecute, because testExecute does not return until
        // the stop broadcast.
        Thread user = new Thread(this::actAsUser);
        user.start();
        super.testExecute();
        // Fails if testExecute returned before the user thread reached its finally block.
        assertTrue("runLoop returned before the stop broadcast", stopSent);

        File recording = new File(Environment.getExternalStorageDirectory(), "sample.xml");
        String text = read(recording);
        System.out.println("Recording written to " + recording.getAbsolutePath() + ":\n" + text);
        // The tap at 15, 25 is expected as the two coordinates written as floats, 15.0 then 25.0,
        // and the typed hello appears with its quotes escaped as &quot;.
        String[] expected = {
                "<instruction name=\"\">" + SampleActivity.class.getName() + "</instruction>",
                "<instruction name=\"\">15.025.0</instruction>",
                "<instruction name=\"\" view=\"Send1\">Send</instruction>",
                "<instruction name=\"\" view=\"Remember me1\">Remember me</instruction>",
                "&quot;hello&quot;",
                "<instruction name=\"\" view=\"Banana1\">Banana</instruction>",
                "<instruction name=\"\"/>" };
        int from = 0;
        for (String instruction : expected) {
            // Each search starts after the previous match, so the instructions must appear in this
            // order, though other text may lie between them.
            int at = text.indexOf(instruction, from);
            assertTrue("no " + instruction + " after the earlier instructions in\n" + text, at >= 0);
            from = at + instruction.length();
        }
    }

    private void actAsUser() {
        try {
            useSampleApp(waitForHookedActivity());
        } finally {
            // Set in the finally and before the broadcast, so a failing user thread still ends the
            // recording and the flag is already true when testExecute returns.
            stopSent = true;
            // An Intent with an empty action serves as the stop broadcast.
            getInstrumentation().getTargetContext().sendBroadcast(new Intent(""));
        }
    }

    private void useSampleApp(Activity activity) {
        tap(activity, 15, 25);
        pause();
        MainThread.run(() -> activity.findViewById(android.R.id.button1).performClick());
        pause();
        MainThread.run(() -> activity.findViewById(android.R.id.checkbox).performClick());
        pause();
        MainThread.run(() -> ((EditText) activity.findViewById(android.R.id.edit)).setText("hello"));
        pause();
        MainThread.run(() -> {
            ListView list = activity.findViewById(android.R.id.list);
            // Position 1 is Banana, the list's second child.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        });
        pause();
        pressKey(activity, KeyEvent.KEYCODE_BACK);
        pause();
    }

    /** Taps the window at a point, as a device delivers a touch to the window's view. */
    private void tap(Activity activity, float x, float y) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Both events use the same time as down time and event time, which makes an instant tap;
        // each one is dispatched to the decor view on the main thread.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            MainThread.run(() -> decor.dispatchTouchEvent(event));
        }
    }

    /** Delivers a key press as a device's input stages do: first before the input method, then to the views. */
    private void pressKey(Activity activity, int keyCode) {
        View decor = activity.getWindow().getDecorView();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent event = new KeyEvent(action, keyCode);
            MainThread.run(() -> {
                // The view tree gets the key only when the pre-IME stage did not consume it.
                if (!decor.dispatchKeyEventPreIme(event)) {
                    decor.dispatchKeyEvent(event);
                }
            });
        }
    }

    private Activity waitForHookedActivity() {
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; ) {
            // init is the inherited recorder; a KeyView child in the decor view is taken as the
            // sign that the window has been hooked.
            Activity activity = init.getActivityTracker().getTopActivity();
            if (activity != null) {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                for (int i = 0; i < decor.getChildCount(); i++) {
                    if (decor.getChildAt(i) instanceof KeyView) {
                        // Pauses once the hook is found, so the first action comes 400 ms after
                        // it.
                        pause();
                        return activity;
                    }
                }
            }
            // Polls every 50 ms for up to 10 seconds before failing.
            sleep(50);
        }
        throw new AssertionError("the sample activity's window was not hooked");
    }

    private static void pause() {
        sleep(400);
    }

    /** Lets the time pass for the app's clock, which Robolectric keeps apart, and for the threads. */
    private static void sleep(long millis) {
        SystemClock.sleep(millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("no recording at " + file, e);
        }
    }
}
