/*
 * Drives a recording session. The constructor builds the event writer and installer, starts a 300
 * ms dialog poll and the activity tracker, and launches the activity under test. runLoop then
 * registers three broadcast receivers and waits until the tracker reports ignored events; at that
 * point it unregisters them and cancels the poll timer. The writer, installer and tracker are
 * shared with DialogPollTask and the receivers through getters and package fields.
 */
package com.robotium.recorder.executor;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.PopupWindow;

import com.robotium.recorder.executor.listeners.ViewDescriber;
import com.robotium.recorder.executor.view.Reflect;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.views.ActivityTracker;
import com.robotium.recorder.executor.writer.EventWriter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Recorder {

	/**
	 * Frequency of checking (in millisecond) for open dialogs
	 */
	private static final long pollPeriod = 300L;

	/**
	 * This is set only when the app resource id argument is a String; any other value goes to the
	 * writer as a resource class.
	 */
	public static String appResourceId = null;

	private BroadcastReceiver viewReceiver;
	private BroadcastReceiver writerReceiver;
	private BroadcastReceiver recordReceiver;
	protected Context context;
	protected Instrumentation instrumentation;
	protected String activityName;
	private String testName;
	private Timer timer = null;
	EventWriter writer;
	/**
	 * startRecording flips this relative to its value on entry, unless ViewDescriber.counter is
	 * zero.
	 */
	public static boolean aborted;
	private ActionBarInstaller actionBarInstaller;
	private ActivityTracker activityTracker = null;
	boolean recordClickCoordinates = false;

	public Recorder(Instrumentation instrumentation, Class<? extends Activity> clazz, Object resourceIdApp, Object resourceIdAndroid,
					boolean classOverString, boolean recordClickCoordinates, String testName) throws Exception {

		viewReceiver = new ViewDialogReceiver(this);
		writerReceiver = new WriterResetReceiver(this);
		recordReceiver = new RecordFlagReceiver(this);

		this.instrumentation = instrumentation;
		this.activityName = clazz.getCanonicalName();
		this.testName = testName;
		this.recordClickCoordinates = recordClickCoordinates;
		ViewUtils.setRecordClickCoordinates(this.recordClickCoordinates);
		// This call must come before the addResourceClass calls, because it creates the writer
		// through initContext and getWriter returns null until then.
		this.startRecording(clazz);
		if (resourceIdApp instanceof String){
			appResourceId = (String)resourceIdApp;
		}
		else {
			this.getWriter().addResourceClass(resourceIdApp);
		}

		this.getWriter().addResourceClass(resourceIdAndroid);
		EventWriter.classOverString = classOverString;
	}

	public void initContext(Context context) throws IOException {

		this.context = context;
		this.writer = new EventWriter(context, instrumentation, testName);
		this.actionBarInstaller = new ActionBarInstaller(writer, instrumentation);
	}

	/**
	 * Starts the activity under test and the dialog polling.
	 */
	public void startRecording(Class<? extends Activity> clazz) throws Exception {
		boolean wasAborted = aborted;

		this.initContext(this.getInstrumentation().getContext());

		timer = new Timer();
		// The tracker is set before the poll is scheduled because the task runs with no delay and
		// reads the tracker at once.
		activityTracker = new ActivityTracker(this.getWriter(), this.getActionBarInstaller());

		scheduleDialogPoll();
		activityTracker.startMonitoring(this.getInstrumentation());
		Intent intent = new Intent(stringTable[4]);
		// The instrumentation context is not an activity, so a new task is needed to start an
		// activity from it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName(this.getInstrumentation().getTargetContext(), this.activityName);
		// This call blocks until the launched activity is up.
		this.getInstrumentation().startActivitySync(intent);
		if (ViewDescriber.counter == 0) {
			return;
		}
		// For example, aborted false on entry with a nonzero counter gives true, while a counter
		// of zero leaves it false.
		aborted = !wasAborted;

	}

    private void scheduleDialogPoll() {
        TimerTask task = new DialogPollTask(this);
        // The task runs at once and then every 300 ms on the timer's own thread.
        timer.schedule(task, 0, pollPeriod);
    }

	private static final String[] stringTable;
	static {
		String[] strings = new String[5];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		stringTable = strings;
	}

	/**
	 * Decodes an XOR-obfuscated string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 29;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 11;
					break;
				default:
					key = 40;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public View getPopupView(PopupWindow popupWindow) throws IllegalAccessException, NoSuchFieldException {
		// Reads a private PopupWindow field, named by a table entry, through reflection; a missing
		// field throws NoSuchFieldException to the caller.
		WeakReference<View> viewRef = new Reflect(popupWindow)
				.field(stringTable[3])
				.declaredIn(PopupWindow.class)
				.get(WeakReference.class);
		// A null reference and a cleared referent both give null.
		View view = null;
		if (viewRef != null) {
			view = viewRef.get();
		}
		return view;
	}

	public void stopTimer() {
		// Cancelling the Timer drops the scheduled DialogPollTask, and the timer cannot take new
		// tasks afterwards.
		this.timer.cancel();
	}

	public EventWriter getWriter() {
		return this.writer;
	}
	public ActionBarInstaller getActionBarInstaller() {
		return this.actionBarInstaller;
	}
	public ActivityTracker getActivityTracker() {
		return this.activityTracker;
	}
	public Instrumentation getInstrumentation(){
		return this.instrumentation;
	}
	public void runLoop(){
		this.instrumentation.getTargetContext().registerReceiver(viewReceiver, new IntentFilter(stringTable[2]));
		this.instrumentation.getTargetContext().registerReceiver(writerReceiver, new IntentFilter(stringTable[0]));
		this.instrumentation.getTargetContext().registerReceiver(recordReceiver, new IntentFilter(stringTable[1]));
		try {
			while (true) {
				// 300 / 3 gives a check interval of 100 ms.
				Thread.sleep(pollPeriod / 3);
				// ViewDialogReceiver sets this flag through ActivityTracker's static setter.
				if (this.activityTracker.isIgnoreEvents()) {
					this.instrumentation.getTargetContext().unregisterReceiver(viewReceiver);
					this.instrumentation.getTargetContext().unregisterReceiver(writerReceiver);
					this.instrumentation.getTargetContext().unregisterReceiver(recordReceiver);
					stopTimer();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
