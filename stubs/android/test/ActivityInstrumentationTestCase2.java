/*
 * Stand-in for the device's test library class android.test.ActivityInstrumentationTestCase2, which no
 * registry serves in a working form. It holds only what Executor calls and hands on the
 * instrumentation that is running (on a device the test runner's, here Robolectric's).
 */
package android.test;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;

import junit.framework.TestCase;

public abstract class ActivityInstrumentationTestCase2<T extends Activity> extends TestCase {

    public ActivityInstrumentationTestCase2(Class<T> activityClass) {
    }

    public Instrumentation getInstrumentation() {
        return ActivityThread.currentActivityThread().getInstrumentation();
    }
}
