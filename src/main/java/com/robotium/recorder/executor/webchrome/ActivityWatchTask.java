package com.robotium.recorder.executor.webchrome;

import android.app.Activity;
import android.app.Instrumentation;

import java.util.TimerTask;

class ActivityWatchTask extends TimerTask {
	final ActivityWatcher tracker;

	ActivityWatchTask(ActivityWatcher paramActivityWatcher) {
		this.tracker = paramActivityWatcher;
	}

	public void run() {
		Instrumentation.ActivityMonitor localActivityMonitor = this.tracker.monitor;
		if (localActivityMonitor == null) {
			return;
		}
		Activity localActivity = this.tracker.monitor.getLastActivity();
		if (localActivity == null) {
			return;
		}
		// nothing to do while the last activity is still on top
		if (!this.tracker.activityStack.isEmpty()
				&& ((String) this.tracker.activityStack.peek()).equals(localActivity
						.toString())) {
			return;
		}
		boolean bool3 = this.tracker.activityStack.remove(localActivity
				.toString());
		if (bool3) {
			ActivityWatcher.handleActivityClosed(this.tracker, localActivity);
		}
		if (!localActivity.isFinishing()) {
			ActivityWatcher.handleActivityFinished(this.tracker, localActivity);
		}
	}
}
