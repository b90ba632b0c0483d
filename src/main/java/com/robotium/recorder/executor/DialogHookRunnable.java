package com.robotium.recorder.executor;

import android.app.Dialog;
import android.content.DialogInterface;

import com.robotium.recorder.executor.listeners.CancelRecorder;
import com.robotium.recorder.executor.listeners.DismissRecorder;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.views.ViewListeners;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Installs the dismiss and cancel recorders on a dialog, on the main thread, and marks the dialog
 * as shown and not yet clicked in.
 */
class DialogHookRunnable implements Runnable {

    private final Dialog dialog;
    private final EventWriter writer;
    private final ActionBarInstaller installer;

    DialogHookRunnable(Recorder recorder, Dialog dialog, EventWriter writer, ActionBarInstaller installer) {
        this.dialog = dialog;
        this.writer = writer;
        this.installer = installer;
    }

    @Override
    public void run() {
        DialogInterface.OnDismissListener dismissListener = null;
        DialogInterface.OnCancelListener cancelListener = null;
        try {
            dismissListener = ViewListeners.getOnDismissListener(dialog);
        } catch (Exception e) {
            // the dialog's own listener can't be read: the recorder goes on without it
        }
        try {
            cancelListener = ViewListeners.getOnCancelListener(dialog);
        } catch (Exception e) {
            // likewise
        }
        dialog.setOnDismissListener(new DismissRecorder(writer, installer, dismissListener));
        dialog.setOnCancelListener(new CancelRecorder(writer, cancelListener));
        installer.setDialog(dialog);
        installer.setState(4);
    }
}
