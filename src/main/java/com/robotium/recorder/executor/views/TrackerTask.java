package com.robotium.recorder.executor.views;

import android.app.Activity;
import android.app.Instrumentation;

import java.util.TimerTask;

class TrackerTask extends TimerTask {
	final ActivityTracker tracker;

	TrackerTask(ActivityTracker paramActivityTracker) {
		this.tracker = paramActivityTracker;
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
				&& this.tracker.activityStack.peek().matches(localActivity)) {
			return;
		}
		boolean bool3 = this.tracker.containsActivity(localActivity);
		if (bool3) {
			ActivityTracker.handleActivityClosed(this.tracker, localActivity);
		}
		if (!localActivity.isFinishing()) {
			ActivityTracker.handleActivityFinished(this.tracker, localActivity);
		}
	}
}
