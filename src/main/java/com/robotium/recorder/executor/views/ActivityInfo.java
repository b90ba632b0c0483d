/*
 * Keeps a snapshot of one activity as it is pushed onto an ActivityTracker stack: its toString
 * identity, its display rotation, its class and its title. matches compares a live activity
 * against that stored toString value.
 */
package com.robotium.recorder.executor.views;

import android.app.Activity;

import java.util.Timer;

public class ActivityInfo {
	protected int rotation;
	protected Class<? extends Activity> activityClass;
	protected String activityTitle;
	String activityName;
	final ActivityTracker owner;

	public ActivityInfo(ActivityTracker owner, Activity activity) {
		this.owner = owner;
		// The toString value acts as the instance identity for matches and for
		// handleActivityChange's top-of-stack check.
		this.activityName = activity.toString();
		this.rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		this.activityClass = activity.getClass();
		this.activityTitle = String.valueOf(activity.getTitle());
		// Creating a snapshot lazily creates the owner's shared Timer, which scheduleActivityCheck
		// later depends on.
		if (this.owner.timer == null)
			this.owner.timer = new Timer();
	}

	public boolean matches(Activity activity) {
		return activity.toString().equals(this.activityName);
	}

	public Class getActivityClass() {
		return this.activityClass;
	}

	public String getActivityTitle() {
		return this.activityTitle;
	}
}
