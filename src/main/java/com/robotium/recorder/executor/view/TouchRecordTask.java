package com.robotium.recorder.executor.view;

import android.view.View;

import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Runs after a touch on a view is released, off the main thread: writes the recording out,
 * with the coordinates that the window's TouchTracker recorded for that touch.
 */
public class TouchRecordTask implements Runnable {

    private final EventWriter writer;

    public TouchRecordTask(EventWriter writer, View view) {
        this.writer = writer;
    }

    @Override
    public void run() {
        writer.flush();
    }
}
