/*
 * Tests that the recorders WindowEventRunnable installs on a window turn clicks, long clicks, list
 * and group clicks, typing, editor actions, bar moves, keys and touches into recorded lines. Each
 * test adds views to a Robolectric activity, hooks the window through hook(), drives the views
 * directly and then reads back what the EventWriter named "hooks" stored. Recorders share static
 * timing and settings, so setUp resets them before every test. Events closer together than the
 * minimum interval collapse into one line, which is why some tests call nextEvent() between
 * actions.
 */
package com.robotium.recorder.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.robotium.recorder.executor.listeners.RecordingTouchListener;
import com.robotium.recorder.executor.listeners.ViewDescriber;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.window.WindowEventRunnable;
import com.robotium.recorder.executor.writer.EventWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The recorders that WindowEventRunnable hooks onto a window's views, keys and touches.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowHookTest {

    private Activity activity;
    private LinearLayout layout;
    private EventWriter writer;

    @Before
    public void setUp() throws Exception {
        EventWriter.classOverString = false;
        // the static state that earlier tests in this sandbox left, where the clock began again
        ViewUtils.setRecordClickCoordinates(false);
        ViewUtils.setLastEventTime(0);
        // The new instance is dropped at once, so this call has effect only through the state it
        // changes.
        new ViewDescriber().setEnabled(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);
        // The name given here is the one that recorded() and Recordings.read() use to read the
        // output back.
        writer = new EventWriter(activity, InstrumentationRegistry.getInstrumentation(), "hooks");
    }

    /** Adds the views to the window, lays it out and hooks it as the program does. */
    private void hook(View... views) {
        for (View view : views) {
            layout.addView(view);
        }
        // Lays out and attaches the new views before the hook walks the window, so the runnable
        // sees them.
        idle();
        // The runnable is run directly on this thread, not posted, so the hooks are in place when
        // the method returns.
        new WindowEventRunnable(activity.getWindow(), writer, new ActionBarInstaller(writer,
                InstrumentationRegistry.getInstrumentation())).run();
        // Runs any work the hook left queued on the main looper before the test starts driving
        // views.
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets more than the minimum interval pass, so that the next event is recorded. */
    private static void nextEvent() throws InterruptedException {
        // The extra millisecond makes the gap strictly larger than the interval, not equal to it.
        Thread.sleep(ViewUtils.getMinEventInterval() + 1);
    }

    private static List<String> recorded() throws Exception {
        return Recordings.data("hooks");
    }

    private Button button(String text) {
        Button button = new Button(activity);
        button.setText(text);
        // Gives the button a click listener of its own, as an app's button would have.
        button.setOnClickListener(view -> { });
        return button;
    }

    private ListView list(String... items) {
        ListView list = new ListView(activity);
        // The adapter gives one row per string, so row i of the list shows items[i].
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        return list;
    }

    @Test
    public void aClickIsRecorded() throws Exception {
        Button button = button("Send");
        hook(button);
        button.performClick();

        assertEquals(Arrays.asList("Send"), recorded());
        // The test expects the second field of the first stored row to read Send1.
        assertEquals("Send1", Recordings.read("hooks").get(0)[1]);
    }

    @Test
    public void aLongClickIsRecorded() throws Exception {
        Button button = button("Hold");
        button.setOnLongClickListener(view -> false);
        hook(button);
        button.performLongClick();

        assertEquals(Arrays.asList("Hold"), recorded());
    }

    @Test
    public void anItemClickIsRecordedAndReachesTheAppsListener() throws Exception {
        ListView list = list("Apple", "Banana");
        // A one-element array, so the lambda can write back the position it receives.
        int[] clicked = { -1 };
        list.setOnItemClickListener((parent, view, position, id) -> clicked[0] = position);
        hook(list);
        list.performItemClick(list.getChildAt(1), 1, 1);

        // Position 1 must still reach the app's own listener after the hook adds its recorder to
        // the list.
        assertEquals(1, clicked[0]);
        assertEquals(Arrays.asList("Banana"), recorded());
    }

    @Test
    public void checkingABoxIsRecorded() throws Exception {
        CheckBox box = new CheckBox(activity);
        box.setText("Remember me");
        hook(box);
        box.performClick();

        assertEquals(Arrays.asList("Remember me"), recorded());
    }

    @Test
    public void typedTextIsRecordedBeforeAndAfter() throws Exception {
        EditText field = new EditText(activity);
        hook(field);
        field.setText("hi");

        List<String> recorded = recorded();
        // Setting the text gives two lines: one for the empty field before the change and one for
        // hi after it.
        assertEquals(2, recorded.size());
        assertTrue(recorded.get(0).startsWith("\"\"002"));
        assertTrue(recorded.get(1).startsWith("\"hi\"002"));
    }

    @Test
    public void editorActionsDoneGoAndSearchAreRecordedAndOthersNot() throws Exception {
        EditText field = new EditText(activity);
        field.setText("query");
        hook(field);
        for (int action : new int[] { EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT }) {
            field.onEditorAction(action);
        }

        // Of the four actions, only done, go and search are expected, so NEXT adds nothing and
        // three lines remain.
        assertEquals(Arrays.asList("query", "query", "query"), recorded());
    }

    @Test
    public void seekAndRatingBarsAreRecordedWhenTheUserMovesThem() throws Exception {
        SeekBar seekBar = new SeekBar(activity);
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setStepSize(1);
        hook(seekBar, ratingBar);
        // Values set by code are not expected in the output; only the two key presses below are.
        seekBar.setProgress(50);
        ratingBar.setRating(2);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ratingBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        List<String> recorded = recorded();
        assertEquals(2, recorded.size());
        assertTrue(recorded.get(0), recorded.get(0).startsWith("51"));
        // The rating bar goes from 2 up by one step of 1 to 3; the seek bar line is expected to
        // start with 51.
        assertTrue(recorded.get(1), recorded.get(1).startsWith("3"));
    }

    @Test
    public void aContextMenuIsRecordedAndTheNextActionToo() throws Exception {
        TextView view = new TextView(activity);
        view.setText("Options");
        activity.registerForContextMenu(view);
        CheckBox box = new CheckBox(activity);
        box.setText("Remember me");
        hook(view, box);
        view.performLongClick();
        // Without this pause the box click would fall inside the interval after the long click and
        // be dropped.
        nextEvent();
        box.performClick();

        assertEquals(Arrays.asList("Options", "Remember me"), recorded());
    }

    @Test
    public void groupAndChildClicksAreRecorded() throws Exception {
        ExpandableListView list = new ExpandableListView(activity);
        list.setAdapter(new SimpleExpandableListAdapter(activity,
                Collections.singletonList(Collections.singletonMap("name", "Fruit")),
                android.R.layout.simple_expandable_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 },
                Collections.singletonList(Collections.<Map<String, String>>singletonList(Collections.singletonMap("name", "Apple"))),
                android.R.layout.simple_list_item_1, new String[] { "name" }, new int[] { android.R.id.text1 }));
        hook(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking the group expands it, and the layout pass run here puts the child Apple at
        // child index 1 before it is clicked.
        idle();
        nextEvent();
        list.performItemClick(list.getChildAt(1), 1, 0);

        // the first group is the list's first line
        assertEquals(Arrays.asList("1Fruit", "Apple"), recorded());
    }

    @Test
    public void backAndMenuKeysAreRecordedThroughTheKeyView() throws Exception {
        hook(button("Send"));
        View decor = activity.getWindow().getDecorView();
        // Each key is pressed and released; KEYCODE_A is the control, and only back and menu are
        // expected to give rows.
        for (int keyCode : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_A }) {
            decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }

        // Two rows: one for back and one for menu.
        assertEquals(2, Recordings.read("hooks").size());
    }

    @Test
    public void withCoordinatesOnAClickAndADragAreRecordedAtTheirCoordinates() throws Exception {
        // This is set before hooking so that touches on the decor view are recorded by position.
        ViewUtils.setRecordClickCoordinates(true);
        hook(button("Send"));
        View decor = activity.getWindow().getDecorView();
        touch(decor, MotionEvent.ACTION_DOWN, 10, 20);
        touch(decor, MotionEvent.ACTION_UP, 10, 20);
        nextEvent();
        touch(decor, MotionEvent.ACTION_DOWN, 30, 40);
        for (int i = 1; i <= 5; i++) {
            // With i from 1 to 5 the moves reach (80, 140), the same point as the ACTION_UP below;
            // the moves themselves are not expected in the output.
            touch(decor, MotionEvent.ACTION_MOVE, 30 + 10 * i, 40 + 20 * i);
        }
        touch(decor, MotionEvent.ACTION_UP, 80, 140);

        // Each line is x then y as floats: the tap at (10, 20), then the drag's start (30, 40) and
        // its end (80, 140).
        assertEquals(Arrays.asList("10.020.0", "30.040.0", "80.0140.0"), recorded());
    }

    @Test
    public void theAppsOwnTouchListenerStillGetsTheTouch() {
        // made as the hook makes it where it can read the app's listener (here ViewListeners can't)
        int[] touches = { 0 };
        RecordingTouchListener listener = new RecordingTouchListener(writer, layout,
                new ActionBarInstaller(writer, InstrumentationRegistry.getInstrumentation()), (view, event) -> {
                    touches[0]++;
                    return true;
                });
        long now = SystemClock.uptimeMillis();

        // The recorder is expected to pass the app listener's true back and to call it exactly
        // once.
        assertTrue(listener.onTouch(layout, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(1, touches[0]);
    }

    private static void touch(View decor, int action, float x, float y) {
        // Down time and event time are the same, and meta state is 0, so each call makes a new
        // single-pointer event.
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aViewHookedTwiceRecordsOnce() throws Exception {
        Button button = button("Send");
        hook(button);
        // Hooking again with no new views runs the runnable over the same window a second time,
        // and the button must still record only once.
        hook();
        button.performClick();

        assertEquals(Arrays.asList("Send"), recorded());
    }

    @Test
    public void anEventRaisedInsideAnotherIsNotRecordedTwice() throws Exception {
        CheckBox box = new CheckBox(activity);
        box.setText("Remember me");
        ListView list = list("Apple", "Banana");
        list.setOnItemClickListener((parent, view, position, id) -> box.toggle());
        hook(box, list);
        // The item click toggles the box from inside the app's listener.
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(box.isChecked());
        // The box changes state, but only the outer item click is expected as a line.
        assertEquals(Arrays.asList("Apple"), recorded());
    }

    @Test
    public void twoClicksInsideTheIntervalGiveOneInstruction() throws Exception {
        Button button = button("Send");
        hook(button);
        button.performClick();
        // The second click falls inside the interval after the first and is merged with it.
        button.performClick();
        nextEvent();
        button.performClick();

        // Three clicks give two lines: the first two as one and the third, after nextEvent, as
        // another.
        assertEquals(Arrays.asList("Send", "Send"), recorded());
    }
}
