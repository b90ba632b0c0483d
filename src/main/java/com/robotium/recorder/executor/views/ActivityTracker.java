/*
 * Tracks the activities of the app under test on two parallel stacks, one of ActivityInfo
 * snapshots and one of weak references, and writes activity events through the EventWriter.
 * startMonitoring must run first: it registers a catch-all ActivityMonitor, creates activityStack
 * and starts an ActivityPoller thread. That thread calls recordActivity once, then handleRotation
 * or handleActivityChange for later activities. Most stack methods synchronize on the tracker,
 * because the poller thread and timer tasks share this state.
 */
package com.robotium.recorder.executor.views;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.window.WindowEventRunnable;
import com.robotium.recorder.executor.writer.EventWriter;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;
import java.util.Timer;

public class ActivityTracker {
	/**
	 * Period in milliseconds between TrackerTask runs on the shared timer.
	 */
	private static final int POLL_INTERVAL = 200;
	protected EventWriter writer;
	protected ActionBarInstaller actionBarInstaller;
	protected boolean active;
	protected Stack<ActivityInfo> activityStack;
	protected WeakReference<Activity> lastActivityRef;
	protected Instrumentation.ActivityMonitor monitor;
	protected Instrumentation instrumentation;
	/**
	 * Static, so it is shared by every tracker; each constructor call resets it to false.
	 */
	protected static boolean ignoreEvents;
	/**
	 * Weak references, so the tracker never keeps a destroyed activity alive; several paths clear
	 * it down to a single entry.
	 */
	protected Stack<WeakReference<Activity>> activityRefStack;
	private Thread thread;
	/**
	 * Set by the first ActivityInfo constructor, not here.
	 */
	Timer timer;

	public ActivityTracker(EventWriter writer, ActionBarInstaller actionBarInstaller) {
		this.activityRefStack = new Stack<WeakReference<Activity>>();
		this.writer = writer;
		this.actionBarInstaller = actionBarInstaller;
		this.active = false;
		ignoreEvents = false;
	}

	public EventWriter getWriter() {
		return this.writer;
	}

	public ActionBarInstaller getActionBarInstaller() {
		return this.actionBarInstaller;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static void setIgnoreEvents(boolean ignore) {
		ignoreEvents = ignore;
	}

	public boolean isIgnoreEvents() {
		return ignoreEvents;
	}

	public void startMonitoring(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
		// A null filter and null result make a non-blocking monitor that matches every activity
		// start, so waitForActivity reports each one.
		this.monitor = instrumentation.addMonitor((IntentFilter) null, null, false);
		// The stack is created before the thread starts, so the poller's isActivityStackEmpty
		// never sees null.
		this.activityStack = new Stack<ActivityInfo>();
		this.thread = new Thread(new ActivityPoller(this), lookupStrings[3]);
		this.thread.start();
	}

	public void recordActivity(
			EventWriter writer,
			ActionBarInstaller actionBarInstaller,
			Activity activity){
		// Records the package name joined to the SDK level; any failure, such as
		// NameNotFoundException, is swallowed so the activity is still pushed.
		try{
			String packageName = getActivityPackageName(activity);
			String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
			getWriter().record(lookupStrings[1], packageName + lookupStrings[0] + sdkVersion);
		} catch (Exception e) {
		}
		

		// pushActivity must come first: building the ActivityInfo creates the timer that
		// scheduleActivityCheck uses.
		pushActivity(activity);
		scheduleActivityCheck();
		notifyActivity(activity);
		try{
			writer.record(lookupStrings[2], activity.getClass().getName());
		} catch (Exception e) {
		}
		

		// This timestamp is the baseline for the 600 ms gap test in handleActivityChange.
		ViewUtils.setLastEventTime(System.currentTimeMillis());
	}

	public void notifyActivity(Activity activity) {
		try {
			getActionBarInstaller().install(activity);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public void handleRotation(
			EventWriter writer,
			ActionBarInstaller actionBarInstaller,
			Activity activity, int rotation) {
		// Blocks until the recreated instance appears. That instance gets the window hook, the
		// rotation is recorded against the old instance, and removeActivity then swaps the top
		// entries for the new one.
		Activity rotated = this.monitor.waitForActivity();
		this.instrumentation
				.runOnMainSync(new WindowEventRunnable(
						rotated.getWindow(), writer,
						actionBarInstaller));
		writer.recordRotation(activity, rotation);
		removeActivity(rotated);
	}

	public void handleActivityChange(
			EventWriter writer,
			ActionBarInstaller actionBarInstaller,
			Activity activity){
		// An empty stack makes getCurrentActivityInfo return null; the resulting exception is
		// swallowed and treated as a different activity.
		try {
			if (getCurrentActivityInfo().activityName.equals(activity.toString())) {
				return;
			}
		} catch (Exception e) {
		}

		if (containsActivity(activity)) {
			// returning to an activity already on the stack
			try {
				// Trims the stack down to the matching entry, then resets the reference stack to
				// this activity alone.
				handleActivityClosed(this, activity);
				this.activityRefStack.clear();
				pushActivityRef(activity);
			} catch (Exception e) {
			}
			return;
		}
		// A new activity resets the reference stack before going onto both stacks.
		this.activityRefStack.clear();
		pushActivity(activity);
		String activityName = null;
		if (activity != null)
			activityName = activity.getClass().getName();

		try {
			// Waits 300 ms, then records only if more than 600 ms have passed since the last
			// event. For example, with the last event at t=0 and detection at t=100, the check
			// runs at t=400, and 400 is not over 600, so nothing is recorded.
			Thread.sleep(300L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long timeSinceLastEvent = System.currentTimeMillis()
				- ViewUtils.getLastEventTime();
		if ((timeSinceLastEvent > 600L) && (null != activityName)) {
			writer.record(lookupStrings[4], activityName);
		}

		ViewUtils.setLastEventTime(System.currentTimeMillis());

		// Flushes even when nothing was recorded, so earlier buffered events are written.
		writer.flush();

		try {
			getActionBarInstaller().install(activity);
		} catch (Exception e) {
		}
	}

	/**
	 * The user returned to an activity on the stack: the activities above it are closed.
	 */
	static void handleActivityClosed(ActivityTracker tracker, Activity activity) {
		// Pops entries until the top matches the activity; if none matches, the stack ends empty,
		// which stops the poller loop.
		synchronized (tracker) {
			while (!tracker.activityStack.isEmpty() && !tracker.activityStack.peek().matches(activity)) {
				tracker.activityStack.pop();
			}
		}
	}

	/**
	 * The activity that the monitor saw last is on top now.
	 */
	static void handleActivityFinished(ActivityTracker tracker, Activity activity) {
		synchronized (tracker) {
			// Leaves only the given activity in the reference stack; activityStack is untouched.
			tracker.activityRefStack.clear();
			tracker.pushActivityRef(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		try {
			// Replaces the top entry on both stacks; an empty stack's exception is ignored and the
			// push still happens.
			this.activityStack.pop();
			this.activityRefStack.pop();
		} catch (Exception e) {
		}
		pushActivity(activity);
	}

	public synchronized int getActivityCount() {
		return this.activityStack.size();
	}

	public void pushActivityRef(Activity activity) {
		this.lastActivityRef = new WeakReference<Activity>(activity);
		this.activityRefStack.push(this.lastActivityRef);
	}

	public Activity getCurrentActivity() {
		// Not synchronized; this throws on an empty stack and returns null once the activity is
		// collected. getTopActivity is the guarded form.
		return this.activityRefStack.peek().get();
	}

	public synchronized void pushActivity(Activity activity) {
		this.activityStack.push(new ActivityInfo(this, activity));
		pushActivityRef(activity);
	}

	public synchronized ActivityInfo popActivityInfo() {
		return this.activityStack.pop();
	}

	public synchronized ActivityInfo getCurrentActivityInfo() {
		if (!this.activityStack.isEmpty())
			return this.activityStack.peek();
		return null;
	}

	public synchronized boolean containsActivity(Activity activity) {
		Iterator<ActivityInfo> iterator = this.activityStack.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().matches(activity)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isActivityStackEmpty() {
		return this.activityStack.isEmpty();
	}

	public synchronized Activity getTopActivity() {
		Activity activity = null;
		if (this.activityRefStack != null) {
			if (!this.activityRefStack.isEmpty())
				activity = this.activityRefStack.peek().get();
		}
		return activity;
	}

	private String getActivityPackageName(Activity activity)
			throws PackageManager.NameNotFoundException {
		// A null activity short-circuits before the PackageManager lookup.
		return activity == null ? ""
				: activity
						.getPackageManager()
						.getPackageInfo(activity.getPackageName(), 0).packageName;
	}

	private void scheduleActivityCheck() {
		// Runs at once, then every POLL_INTERVAL ms; each call adds another repeating task to the
		// shared timer.
		this.timer.schedule(new TrackerTask(this), 0L, POLL_INTERVAL);
	}

	private static final String[] lookupStrings;
	// XOR-encoded string table
	static {
		String[] encoded = { "", "", "", "", "" };
		int[] key = { 1, 10, 92, 115, 52 };
		lookupStrings = new String[encoded.length];
		// Each character at position m is XORed with key[m % 5], and the result is interned at
		// class load, so lookupStrings[n] lines up with encoded[n].
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int m = 0; m < chars.length; m++) {
				chars[m] = (char) (chars[m] ^ key[m % 5]);
			}
			lookupStrings[n] = new String(chars).intern();
		}
	}
}
