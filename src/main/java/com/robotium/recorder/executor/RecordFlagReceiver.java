/*
 * Flips the recorder's click-coordinate flag on each broadcast and copies the new value into
 * ViewUtils, so the two stay in step; runLoop registers this receiver.
 */
package com.robotium.recorder.executor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.robotium.recorder.executor.view.ViewUtils;

class RecordFlagReceiver extends BroadcastReceiver {

    final Recorder recorder;

    RecordFlagReceiver(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        recorder.recordClickCoordinates = !recorder.recordClickCoordinates;
        ViewUtils.setRecordClickCoordinates(recorder.recordClickCoordinates);
    }

}
