/*
 * Checks the activity, rotation and menu events that a running Recorder records, reading the
 * recording named activities back after each step. setUp registers both activities with
 * Robolectric's package manager, clears the last event time, builds the Recorder for
 * SampleActivity, waits until its activity tracker is active and keeps the first top activity.
 * Actions on activities go through MainThread.run, and results are awaited by polling, because the
 * recording happens on the recorder's own threads. tearDown stops the recorder's timer and sets
 * the tracker to ignore events.
 */
package com.robotium.recorder.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.Surface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarHelper;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.views.ActivityTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Activities, rotations and the action bar, recorded through Recorder as the start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RecorderTest {

    /**
     * Its options menu has one item, which gives the overflow menu test a menu to open and close.
     */
    public static class OtherActivity extends Activity {
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            menu.add("Settings");
            return true;
        }
    }

    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private Recorder recorder;
    private Activity first;

    @Before
    public void setUp() throws Exception {
        Context context = instrumentation.getTargetContext();
        for (Class<?> activity : new Class<?>[] { SampleActivity.class, OtherActivity.class }) {
            // Robolectric starts only the activities its package manager knows, so both are
            // registered before the recorder starts one.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, activity));
        }
        // Resets the shared last event time, so the gap that decides whether an activity is
        // recorded is measured from zero in each test.
        ViewUtils.setLastEventTime(0);
        recorder = new Recorder(instrumentation, SampleActivity.class, "org.robolectric.default", android.R.id.class,
                false, false, "activities");
        // The top activity is read only once the tracker reports itself active.
        waitFor(() -> recorder.getActivityTracker().isActive());
        first = recorder.getActivityTracker().getTopActivity();
    }

    @After
    public void tearDown() {
        recorder.stopTimer();
        ActivityTracker.setIgnoreEvents(true);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so that a
        // condition still false fails with the message timed out.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static int count(List<String> recorded, String data) {
        return Collections.frequency(recorded, data);
    }

    private Activity open(Class<? extends Activity> activity) throws InterruptedException {
        // a new activity is recorded when it opens more than 600 ms after the last event
        Thread.sleep(700);
        return instrumentation.startActivitySync(
                new Intent(instrumentation.getTargetContext(), activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void theFirstActivityIsRecordedWithItsPackageAndSdk() {
        // Expects exactly two entries: the package name with the SDK level appended, for example
        // the package followed by 28 on SDK 28, then the activity's class name.
        assertEquals(Arrays.asList(first.getPackageName() + Build.VERSION.SDK_INT, SampleActivity.class.getName()), data());
    }

    @Test
    public void aSecondActivityIsRecordedOnceAndTheTrackerReturnsWhenItCloses() throws Exception {
        Activity other = open(OtherActivity.class);
        String name = OtherActivity.class.getName();
        // Waits for exactly one entry; the check after closing compares against this count to show
        // that closing adds no second entry.
        waitFor(() -> count(data(), name) == 1);

        MainThread.run(other::finish);
        // the device resumes the activity below; Robolectric keeps no activity stack of its own
        MainThread.run(() -> instrumentation.callActivityOnResume(first));
        // The tracker is expected to come back to the first activity and to count one activity.
        waitFor(() -> recorder.getActivityTracker().getTopActivity() == first);
        assertEquals(1, recorder.getActivityTracker().getActivityCount());
        assertEquals(1, count(data(), name));
    }

    @Test
    public void aRotationIsRecordedWithItsNewRotation() throws Exception {
        MainThread.run(() -> {
            // The rotation is set before recreate, so the recreated activity sees ROTATION_90,
            // which the recording should hold after the class name and a space.
            shadowOf(first.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
            first.recreate();
        });
        waitFor(() -> data().contains(SampleActivity.class.getName() + " " + Surface.ROTATION_90));
    }

    @Test
    public void openingAndClosingTheOverflowMenuIsRecorded() throws Exception {
        // Without a permanent menu key the options menu is the overflow kind that this test opens.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Activity other = open(OtherActivity.class);
        waitFor(() -> data().contains(OtherActivity.class.getName()));
        int before = data().size();
        // Waits past the minimum event interval, so the menu events come more than that interval
        // after the last recorded event.
        Thread.sleep(ViewUtils.getMinEventInterval() + 1);

        MainThread.run(other::openOptionsMenu);
        waitFor(() -> ViewUtils.menuVisible);
        // Opening the menu alone adds nothing; only closing it adds one entry, which is awaited
        // below.
        assertEquals(before, data().size());
        MainThread.run(other::closeOptionsMenu);
        waitFor(() -> data().size() == before + 1);
    }

    @Test
    public void anActionBarWithoutTabsIsHookedWhateverTheDisabledState() {
        // The static setting is changed for this call only; the finally restores 0 so other tests
        // keep the default.
        ActionBarInstaller.disabledState = 1;
        try {
            MainThread.run(() -> {
                try {
                    // The test passes if installing listeners on the activity's action bar throws
                    // nothing; any exception fails it as an AssertionError.
                    ActionBarHelper.installListeners(recorder.getWriter(), first.getActionBar());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            ActionBarInstaller.disabledState = 0;
        }
    }

    private static List<String> data() {
        try {
            // Checked exceptions from reading are rethrown as AssertionError, so data can be
            // called inside BooleanSupplier lambdas.
            return Recordings.data("activities");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
