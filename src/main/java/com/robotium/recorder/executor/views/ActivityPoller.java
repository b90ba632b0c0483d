/*
 * Runs on the tracker's background thread and turns each activity reported by the monitor into
 * tracker calls. The first activity goes to recordActivity. After that, a changed display rotation
 * goes to handleRotation, and any other non-finishing activity goes to handleActivityChange. Each
 * recorded activity's window also gets a WindowEventRunnable on the main thread.
 */
package com.robotium.recorder.executor.views;

import android.app.Activity;

import com.robotium.recorder.executor.listeners.ViewDescriber;
import com.robotium.recorder.executor.window.WindowEventRunnable;
import com.robotium.recorder.executor.writer.EventWriter;

class ActivityPoller implements Runnable {
	final ActivityTracker tracker;

	ActivityPoller(ActivityTracker tracker) {
		this.tracker = tracker;
	}

	public void run() {
		EventWriter writer = tracker.getWriter();
		ActionBarInstaller actionBarInstaller = tracker.getActionBarInstaller();
		boolean first = true;
		int lastRotation = 0;

		// The emptiness check waits until the first activity is recorded, because activityStack
		// starts empty and the loop would otherwise exit at once.
		while (true) {
			// stop once the tracked activities are all gone
			if (!first && this.tracker.isActivityStackEmpty()) {
				return;
			}
			try {
				Activity activity = this.tracker.monitor
						.waitForActivity();
				// waitForActivity can return null, and the loop then simply waits again.
				if (activity == null) {
					continue;
				}
				ViewDescriber.setVisible(false);
				if (first) {
					tracker.recordActivity(writer, actionBarInstaller, activity);
					tracker.instrumentation
							.runOnMainSync(new WindowEventRunnable(
									activity.getWindow(), writer,
									actionBarInstaller));
					tracker.setActive(true);
					first = false;
					// This baseline is what later rotations are compared against; a launch in
					// rotation 1 followed by an activity in rotation 0 counts as a rotation.
					lastRotation = activity.getWindowManager()
							.getDefaultDisplay().getRotation();
					continue;
				}

				int rotation = activity.getWindowManager().getDefaultDisplay()
						.getRotation();

				if (rotation != lastRotation) {
					lastRotation = rotation;
					tracker.handleRotation(writer, actionBarInstaller, activity,
							rotation);
					continue;
				}
				// Activities that are already finishing are skipped, so they are not pushed onto
				// the stack.
				if (activity.isFinishing()) {
					continue;
				}
				tracker.handleActivityChange(writer, actionBarInstaller,
						activity);
				tracker.instrumentation
						.runOnMainSync(new WindowEventRunnable(
								activity.getWindow(), writer,
								actionBarInstaller));
			} catch (Exception e) {
				// Any failure is printed and the loop goes on, so one bad activity does not stop
				// polling.
				e.printStackTrace();
			}

		}

	}
}
