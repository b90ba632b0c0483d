/*
 * Runnable that fetches the given activity's action bar when run and passes the activity and bar
 * to the owning ActionBarInstaller's install.
 */
package com.robotium.recorder.executor.views;

import android.app.ActionBar;
import android.app.Activity;

class ActionBarTask implements Runnable {
	private final Activity activity;
	final ActionBarInstaller owner;

	ActionBarTask(ActionBarInstaller owner,
		        Activity activity) {
		         this.owner = owner;
		         this.activity = activity;
		    }

    @Override	
	public void run() {
		ActionBar actionBar = activity.getActionBar();
		owner.install(activity, actionBar);
	}



}
