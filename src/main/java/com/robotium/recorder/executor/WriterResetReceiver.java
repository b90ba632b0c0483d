/*
 * Each broadcast flips EventWriter's static classOverString flag, so an even number of broadcasts
 * restores the value the Recorder constructor set.
 */
package com.robotium.recorder.executor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Toggles the writer's class-over-string flag.
 */
class WriterResetReceiver extends BroadcastReceiver {

    final Recorder recorder;

    WriterResetReceiver(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventWriter.classOverString = !EventWriter.classOverString;
    }

}
