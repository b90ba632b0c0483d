/*
 * Sets ActivityTracker's static ignore-events flag on any broadcast. The recorder's runLoop sees
 * the flag within about 100 ms and then shuts recording down.
 */
package com.robotium.recorder.executor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.robotium.recorder.executor.views.ActivityTracker;

class ViewDialogReceiver extends BroadcastReceiver {

    final Recorder recorder;

    ViewDialogReceiver(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityTracker.setIgnoreEvents(true);
    }

}
