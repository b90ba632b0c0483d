package com.robotium.recorder.executor.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import com.robotium.recorder.executor.view.TouchRecordTask;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.writer.EventWriter;

public class RecordingTouchListener extends ViewDescriber implements OnTouchListener, ListenerHolder {

    /**
     * The state of the dialog shown, which a touch ends
     */
    protected ActionBarInstaller dialogState;

    /**
     * Fallback listener to run this with
     */
    protected OnTouchListener fallbackListener;

    float threshold;
    /**
     * Thread performing the recording work
     */
    Thread recordingThread;
    /**
     * The worker class that does the recording
     */
    TouchRecordTask touchRecorder;

    public RecordingTouchListener(EventWriter writer, View targetView,
                                  ActionBarInstaller dialogState, OnTouchListener fallbackListener) {

        super(writer);
        this.dialogState = dialogState;
        this.fallbackListener = fallbackListener;
        touchRecorder = new TouchRecordTask(writer, targetView);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        boolean doesConsume = false;
        boolean suppressed = isEnabled();
        if (!isActive()) {
            setEnabled(true);
            try {
                dialogState.setState(-1);
                // start the recording work in another thread once the touch is released
                if (event.getAction() == MotionEvent.ACTION_UP && !ViewUtils.suspended && !ViewUtils.locked) {
                	recordingThread = new Thread(touchRecorder);
                	recordingThread.start();
                }
            } catch (Exception e) {
            }
        }

        if (!suppressed && fallbackListener != null) {
            doesConsume = fallbackListener.onTouch(view, event);
        }
        setEnabled(false);
        return doesConsume;
    }
}
