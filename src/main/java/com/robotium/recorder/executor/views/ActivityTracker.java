package com.robotium.recorder.executor.views;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.robotium.recorder.executor.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;
import java.util.Timer;

public class ActivityTracker {
	private static final int POLL_INTERVAL = 200;
	protected com.robotium.recorder.executor.writer.EventWriter writer;
	protected ActionBarInstaller config;
	protected boolean active;
	protected Stack<ActivityInfo> activityStack;
	protected WeakReference<Activity> lastActivityRef;
	protected Instrumentation.ActivityMonitor monitor;
	protected Instrumentation instrumentation;
	protected static boolean ignoreEvents;
	protected Stack<WeakReference<Activity>> activityRefStack;
	private Thread thread;
	Timer timer;

	public ActivityTracker(
			com.robotium.recorder.executor.writer.EventWriter paramEventWriter,
			ActionBarInstaller paramActionBarInstaller) {
		this.activityRefStack = new Stack();
		this.writer = paramEventWriter;
		this.config = paramActionBarInstaller;
		this.active = false;
		ignoreEvents = false;
	}

	public com.robotium.recorder.executor.writer.EventWriter getWriter() {
		return this.writer;
	}

	public ActionBarInstaller getConfig() {
		return this.config;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean paramBoolean) {
		this.active = paramBoolean;
	}

	public static void setIgnoreEvents(boolean paramBoolean) {
		ignoreEvents = paramBoolean;
	}

	public boolean isIgnoreEvents() {
		return ignoreEvents;
	}

	public void startMonitoring(Instrumentation paramInstrumentation) {
		this.instrumentation = paramInstrumentation;
		this.monitor = paramInstrumentation.addMonitor((IntentFilter) null, null, false);
		this.activityStack = new Stack();
		ActivityPoller localActivityPoller = new ActivityPoller(this);
		this.thread = new Thread(localActivityPoller, lookupStrings[3]);
		this.thread.start();
	}

	public void recordActivity(
			com.robotium.recorder.executor.writer.EventWriter paramEventWriter,
			ActionBarInstaller paramActionBarInstaller,
			Activity paramActivity){
		try{
			String str4 = getActivityPackageName(paramActivity);
			String str3 = String.valueOf(Build.VERSION.SDK_INT);
			getWriter().record(lookupStrings[1], str4+ lookupStrings[0]+str3);
		} catch (Exception localException) {
		}
		

		pushActivity(paramActivity);
		scheduleActivityCheck();
		notifyActivity(paramActivity);
		String str2;
		try{
			str2 = paramActivity.getClass().getName();
			paramEventWriter.record( lookupStrings[2], str2);
		} catch (Exception localException) {
		}
		

		ViewUtils.setLastEventTime(System.currentTimeMillis());
	}

	public void notifyActivity(Activity paramActivity) {
		try {
			getConfig().install(paramActivity);
		} catch (NoSuchFieldException localNoSuchFieldException) {
			localNoSuchFieldException.printStackTrace();
		} catch (ClassNotFoundException localClassNotFoundException) {
			localClassNotFoundException.printStackTrace();
		} catch (IllegalAccessException localIllegalAccessException) {
			localIllegalAccessException.printStackTrace();
		}
	}

	public void handleRotation(
			com.robotium.recorder.executor.writer.EventWriter paramEventWriter,
			ActionBarInstaller paramActionBarInstaller,
			Activity paramActivity, int paramInt) {
		Activity localActivity = this.monitor.waitForActivity();
		this.instrumentation
				.runOnMainSync(new com.robotium.recorder.executor.window.WindowEventRunnable(
						localActivity.getWindow(), paramEventWriter,
						paramActionBarInstaller));
		paramEventWriter.recordRotation(paramActivity, paramInt);
		removeActivity(localActivity);
	}

	public void handleActivityChange(
			com.robotium.recorder.executor.writer.EventWriter paramEventWriter,
			ActionBarInstaller paramActionBarInstaller,
			Activity paramActivity){
		try {
			String str2 = getCurrentActivityInfo().activityName;
			String str3 = paramActivity.toString();
			boolean bool1 = str2.equals(str3);
			if (bool1) {
				return;
			}
		} catch (Exception localException) {
		}

		boolean bool2 = containsActivity(paramActivity);
		if (bool2) {
			// returning to an activity already on the stack
			try {
				handleActivityClosed(this, paramActivity);
				this.activityRefStack.clear();
				pushActivityRef(paramActivity);
			} catch (Exception localException) {
			}
			return;
		}
		this.activityRefStack.clear();
		pushActivity(paramActivity);
		String str1 = null;
		if (paramActivity != null)
			str1 = paramActivity.getClass().getName();
		String str4 = str1;

		try {
			Thread.sleep(300L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		long l1;
		l1 = System.currentTimeMillis()
				- ViewUtils.getLastEventTime();
		if ((l1 > 600L) && (null != str4)) {
			paramEventWriter.record(lookupStrings[4], str4);
		}

		l1 = System.currentTimeMillis();
		ViewUtils.setLastEventTime(l1);

		paramEventWriter.flush();

		try {
			getConfig().install(paramActivity);
		} catch (Exception localException) {
		}
	}

	/**
	 * The user returned to an activity on the stack: the activities above it are closed.
	 */
	static void handleActivityClosed(ActivityTracker tracker, Activity activity) {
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
			tracker.activityRefStack.clear();
			tracker.pushActivityRef(activity);
		}
	}

	public synchronized void removeActivity(Activity paramActivity) {
		try {
			this.activityStack.pop();
			this.activityRefStack.pop();
		} catch (Exception localException1) {
		}
		pushActivity(paramActivity);
	}

	public synchronized int getActivityCount() {
		return this.activityStack.size();
	}

	public void pushActivityRef(Activity paramActivity) {
		this.lastActivityRef = new WeakReference(paramActivity);
		this.activityRefStack.push(this.lastActivityRef);
	}

	public Activity getCurrentActivity() {
		return (Activity) this.activityRefStack.peek().get();
	}

	public synchronized void pushActivity(Activity paramActivity) {
		this.activityStack.push(new ActivityInfo(this, paramActivity));
		pushActivityRef(paramActivity);
	}

	public synchronized ActivityInfo popActivityInfo() {
		return this.activityStack.pop();
	}

	public synchronized ActivityInfo getCurrentActivityInfo() {
		ActivityInfo localActivityInfo1 = null;
		boolean bool = this.activityStack.isEmpty();
		if (!bool)
			return (ActivityInfo) this.activityStack.peek();
		return localActivityInfo1;
	}

	public synchronized boolean containsActivity(Activity paramActivity) {
		Iterator localIterator = this.activityStack.iterator();
		while (localIterator.hasNext()) {
			ActivityInfo localActivityInfo = (ActivityInfo) localIterator.next();
			boolean bool2 = localActivityInfo.matches(paramActivity);
			if (bool2) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isActivityStackEmpty() {
		return this.activityStack.isEmpty();
	}

	public synchronized Activity getTopActivity() {
		Activity localActivity = null;
		if (this.activityRefStack != null) {
			boolean bool = this.activityRefStack.isEmpty();
			if (!bool)
				localActivity = (Activity) this.activityRefStack.peek().get();
		}
		return localActivity;
	}

	private String getActivityPackageName(Activity paramActivity)
			throws PackageManager.NameNotFoundException {
		return paramActivity == null ? ""
				: paramActivity
						.getPackageManager()
						.getPackageInfo(paramActivity.getPackageName(), 0).packageName;
	}

	private void scheduleActivityCheck() {
		TrackerTask localTrackerTask = new TrackerTask(this);
		this.timer.schedule(localTrackerTask, 0L, 200L);
	}

	private static final String[] lookupStrings;
	// XOR-encoded string table
	static {
		String[] encoded = { "", "", "", "", "" };
		int[] key = { 1, 10, 92, 115, 52 };
		lookupStrings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] localObject = encoded[n].toCharArray();
			for (int m = 0; m < localObject.length; m++) {
				localObject[m] = ((char) (localObject[m] ^ key[m % 5]));
			}
			lookupStrings[n] = new String(localObject).intern();
		}
	}
}
