/*
 * Runs on a timer thread and compares the monitor's last activity with the top of the tracker's
 * activity stack, and acts on the tracker only when the two differ.
 */
package com.robotium.recorder.executor.views;

import android.app.Activity;
import android.app.Instrumentation;

import java.util.TimerTask;

class TrackerTask extends TimerTask {
	final ActivityTracker tracker;

	TrackerTask(ActivityTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		Instrumentation.ActivityMonitor monitor = this.tracker.monitor;
		// Without a monitor, or before it has caught an activity, there is nothing to compare and
		// this tick ends.
		if (monitor == null) {
			return;
		}
		Activity activity = monitor.getLastActivity();
		if (activity == null) {
			return;
		}
		// nothing to do while the last activity is still on top
		if (!this.tracker.activityStack.isEmpty()
				&& this.tracker.activityStack.peek().matches(activity)) {
			return;
		}
		// Both handlers can run on one tick: an activity already tracked goes to
		// handleActivityClosed first, then to handleActivityFinished unless it is finishing.
		if (this.tracker.containsActivity(activity)) {
			ActivityTracker.handleActivityClosed(this.tracker, activity);
		}
		if (!activity.isFinishing()) {
			ActivityTracker.handleActivityFinished(this.tracker, activity);
		}
	}
}
