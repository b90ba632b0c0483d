package com.robotium.recorder.executor.views;

import android.app.Activity;

import com.robotium.recorder.executor.listeners.ViewDescriber;

class ActivityPoller implements Runnable {
	final ActivityTracker recorder;

	ActivityPoller(ActivityTracker r) {
		this.recorder = r;
	}

	public void run() {
		com.robotium.recorder.executor.writer.EventWriter writer = recorder
				.getWriter();
		ActionBarInstaller config = recorder.getConfig();
		boolean first = true;
		int j = 0;

		while (true) {
			// stop once the tracked activities are all gone
			if (!first && this.recorder.isActivityStackEmpty()) {
				return;
			}
			try {
				Activity localActivity = this.recorder.monitor
						.waitForActivity();
				if (localActivity == null) {
					continue;
				}
				ViewDescriber.setVisible(false);
				if (first) {
					recorder.recordActivity(writer, config, localActivity);
					recorder.instrumentation
							.runOnMainSync(new com.robotium.recorder.executor.window.WindowEventRunnable(
									localActivity.getWindow(), writer,
									config));
					recorder.setActive(true);
					first = false;
					j = localActivity.getWindowManager()
							.getDefaultDisplay().getRotation();
					continue;
				}

				int rotation = localActivity.getWindowManager().getDefaultDisplay()
						.getRotation();

				if (rotation != j) {
					j = rotation;
					recorder.handleRotation(writer, config, localActivity,
							rotation);
					continue;
				}
				boolean activityFinishing = localActivity.isFinishing();
				if (activityFinishing) {
					continue;
				}
				recorder.handleActivityChange(writer, config,
						localActivity);
				recorder.instrumentation
						.runOnMainSync(new com.robotium.recorder.executor.window.WindowEventRunnable(
								localActivity.getWindow(), writer,
								config));
			} catch (Exception localException) {
				localException.printStackTrace();
			}

		}

	}
}
