/*
 * Checks the recording file that EventWriter writes by recording instructions against views in a
 * Robolectric activity and reading them back through Recordings. Each test builds a writer for its
 * own test name, so each one reads its own file. setUp resets the static classOverString flag and
 * gives every test a fresh activity whose LinearLayout content view receives the views under test.
 * A view is attached and the main looper idled before it is recorded. Static settings that a test
 * changes are set back before the test ends.
 */
package com.robotium.recorder.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.robotium.recorder.executor.writer.EventWriter;
import com.robotium.recorder.executor.writer.Instructions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The recording and its file: instructions kept in order, views located, the file written.
 */
@RunWith(RobolectricTestRunner.class)
public class EventWriterTest {

    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() {
        // The flag is static and one test sets it to true; resetting it here keeps that choice
        // from changing the locators the next test expects.
        EventWriter.classOverString = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * The test name becomes the file name that Recordings.read looks up in external storage, as
     * the test name plus .xml.
     */
    private EventWriter writer(String testName) throws Exception {
        return new EventWriter(activity, InstrumentationRegistry.getInstrumentation(), testName);
    }

    private <V extends View> V show(V view) {
        layout.addView(view);
        // Idles the main looper so the work posted by adding the view has run before the writer
        // looks for it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static TextView text(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    @Test
    public void twoInstructionsAreReadBackFromTheFileInOrder() throws Exception {
        EventWriter writer = writer("two");
        // An instruction recorded without a view gets no view attribute, which Recordings.read
        // gives back as null at index 1.
        writer.record("", "first");
        writer.recordView("", show(text(activity, "Go")), "second");

        List<String[]> instructions = Recordings.read("two");
        assertEquals(2, instructions.size());
        assertEquals("first", instructions.get(0)[2]);
        assertEquals(null, instructions.get(0)[1]);
        // The locator is the view's text followed by an index; the single view with the text Go is
        // expected as Go1.
        assertEquals("Go1", instructions.get(1)[1]);
        assertEquals("second", instructions.get(1)[2]);
    }

    @Test
    public void classOverStringLocatesTheSameViewAnotherWay() throws Exception {
        TextView view = show(text(activity, "Hello"));
        EventWriter writer = writer("option");
        // The flag is read at each recordView call, so two calls on the same view give different
        // locators: Hello0 while it is set and Hello1 once it is cleared.
        EventWriter.classOverString = true;
        writer.recordView("", view, "on");
        EventWriter.classOverString = false;
        writer.recordView("", view, "off");

        List<String[]> instructions = Recordings.read("option");
        assertEquals("Hello0", instructions.get(0)[1]);
        assertEquals("Hello1", instructions.get(1)[1]);
    }

    @Test
    public void anIdIsNamedThroughTheResourceClass() throws Exception {
        View view = new View(activity);
        view.setId(android.R.id.progress);
        show(view);
        EventWriter writer = writer("id");
        // Registering android.R.id lets the id android.R.id.progress be written by its field name
        // rather than as a number.
        writer.addResourceClass(android.R.id.class);
        writer.recordView("", view, "bar");

        assertTrue(Recordings.read("id").get(0)[1].startsWith("android.R.id.progress"));
    }

    @Test
    public void anIdIsNamedThroughTheAppsPackageName() throws Exception {
        View view = new View(activity);
        view.setId(R.id.save);
        show(view);
        EventWriter writer = writer("package");
        // The static field is set only around the recording; the finally clears it so other tests
        // see no app package.
        Recorder.appResourceId = R.class.getPackage().getName();
        try {
            writer.recordView("", view, "save");
        } finally {
            Recorder.appResourceId = null;
        }

        // The expected prefix is the package of this test's R class,
        // com.robotium.recorder.executor, followed by .R.id.save.
        assertTrue(Recordings.read("package").get(0)[1].startsWith(R.class.getPackage().getName() + ".R.id.save"));
    }

    @Test
    public void viewsWithTheSameTextGetDifferentIndexes() throws Exception {
        TextView first = show(text(activity, "Same"));
        TextView second = show(text(activity, "Same"));
        EventWriter writer = writer("same");
        writer.recordView("", first, "");
        writer.recordView("", second, "");

        List<String[]> instructions = Recordings.read("same");
        // Two views with equal text are told apart by their order in the layout: the first one
        // added is Same1 and the second is Same2.
        assertEquals("Same1", instructions.get(0)[1]);
        assertEquals("Same2", instructions.get(1)[1]);
    }

    @Test
    public void quotesBackslashesAndNewlinesAreReadBackWhole() throws Exception {
        // The string holds quotes, an ampersand, angle brackets, a backslash, a newline, a
        // carriage return and a tab, and each of them must survive the XML round trip.
        String typed = "say \"hi\" & <go>\\ now\nnext line\r\tend";
        EventWriter writer = writer("escaped");
        writer.record("", typed);
        writer.recordView("", show(text(activity, typed)), typed);

        List<String[]> instructions = Recordings.read("escaped");
        assertEquals(typed, instructions.get(0)[2]);
        assertEquals(typed, instructions.get(1)[2]);
        // In the locator the single backslash comes back doubled, while the quotes, the angle
        // brackets and the newline come back unchanged.
        assertTrue(instructions.get(1)[1].startsWith("say \"hi\" & <go>\\\\ now\nnext line"));
    }

    @Test
    public void aFileNameOutsideExternalStorageIsRefused() {
        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "outside.xml");
        // The name climbs one level out of external storage; the assertion checks that no file
        // appears in the parent directory.
        new Instructions().write("../outside.xml", "<recording/>");
        assertFalse(outside.exists());
    }

    @Test
    public void recordingGoesOnWhereTheFileCannotBeOpened() throws Exception {
        File blocked = new File(Environment.getExternalStorageDirectory(), "blocked.xml");
        // A directory under the name the file would take makes opening the file for writing fail.
        assertTrue(blocked.mkdirs());
        EventWriter writer = writer("blocked");
        writer.record("", "first");
        // Removing the directory lets the second write succeed; both instructions are expected in
        // the file, so the first one was kept after its own write failed.
        assertTrue(blocked.delete());
        writer.record("", "second");

        assertEquals(Arrays.asList("first", "second"), Recordings.data("blocked"));
    }
}
