/*
 * Keeps what an activity's action bar recorders need and the state of the dialog currently shown,
 * which the dialog hook sets and others read through the getters.
 */
package com.robotium.recorder.executor.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;

import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Installs the recorders on an activity's action bar and keeps the state of the dialog shown:
 * 4 while a dialog is shown and not yet clicked in, -1 after a click.
 */
public class ActionBarInstaller {

    public static int disabledState;

    private final EventWriter writer;
    private final Instrumentation instrumentation;
    private Dialog dialog;
    private Dialog lastDialog;
    /**
     * Stays 0, Java's default, until a caller sets it.
     */
    private int state;

    public ActionBarInstaller(EventWriter writer, Instrumentation instrumentation) {
        this.writer = writer;
        this.instrumentation = instrumentation;
    }

    /**
     * runOnMainSync blocks until ActionBarTask has run on the main thread, so the listeners are in
     * place when this returns.
     */
    public void install(Activity activity) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
        instrumentation.runOnMainSync(new ActionBarTask(this, activity));
    }

    /**
     * A missing action bar is skipped; a failure while installing is printed and swallowed, so
     * hooking the activity carries on.
     */
    public void install(Activity activity, ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        try {
            ActionBarHelper.installListeners(writer, actionBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getLastDialog() {
        return lastDialog;
    }

    public void setLastDialog(Dialog lastDialog) {
        this.lastDialog = lastDialog;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
