/*
 * Checks the recorder's top activity for a newly shown dialog on every timer tick. For each new
 * dialog instance it runs WindowEventRunnable on the dialog's window and DialogHookRunnable on the
 * dialog, both on the main thread, then remembers the dialog on the shared ActionBarInstaller.
 * When there is no top activity or installer, the task cancels itself if the tracker reports
 * active.
 */
package com.robotium.recorder.executor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.robotium.recorder.executor.window.WindowEventRunnable;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;
import com.robotium.recorder.executor.views.ActionBarInstaller;

import java.util.TimerTask;

class DialogPollTask extends TimerTask {

    final Recorder recorder;

    DialogPollTask(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        try {
            Activity activity = recorder.getActivityTracker().getTopActivity();
            ActionBarInstaller actionBarInstaller = recorder.getActionBarInstaller();
            EventWriter eventWriter = recorder.getWriter();

            if (activity != null && actionBarInstaller != null) {
                Dialog dialog = ViewUtils.getDialog(activity);

                // The identity comparison keeps the same dialog instance from being handled again
                // on every tick.
                if (dialog != null && dialog != actionBarInstaller.getLastDialog()) {
                    // runOnMainSync blocks this timer thread until the runnable has run. So the
                    // window runnable finishes before the dialog runnable, and both finish before
                    // the dialog is stored as the last one.
                    recorder.instrumentation.runOnMainSync(new WindowEventRunnable(dialog.getWindow(),
							eventWriter, actionBarInstaller));

                    recorder.instrumentation.runOnMainSync(new DialogHookRunnable(recorder, dialog, eventWriter, actionBarInstaller));

                    actionBarInstaller.setLastDialog(dialog);

					View decorView = ViewUtils.getDecorView(dialog);
					if(!ViewUtils.isHandled(decorView)) {
						// Only a decor view that is not yet marked handled gets this extra record.
						recorder.writer.record(stringTable[1], stringTable[0]);
					}

                }
                return;

            }

            if (recorder.getActivityTracker().isActive()) {
                cancel();
            }

        } catch (Exception ex) {
            // Catching here stops an exception from ending the Timer thread, which would stop all
            // later polls.
            ex.printStackTrace();
        }
    }

	private static final String[] stringTable;
	static {
		String[] strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
		stringTable = strings;
	}

	/**
	 * Decodes an XOR-obfuscated string literal.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with one of five keys, chosen by its index mod 5; index 7, for
		// example, uses the case 2 key.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 3;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
