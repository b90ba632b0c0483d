/*
 * Wraps a dialog's dismiss listener so that a dismissal is written to the event writer before the
 * original listener runs. onDismiss clears the dialog held by the shared ActionBarInstaller, and
 * only when that object's state is 4 does it record the dialog title and reset the state to -1.
 * The wrapped listener is called only when isActive was false on entry, and the enabled flag is
 * cleared at the end.
 */
package com.robotium.recorder.executor.listeners;

import android.content.DialogInterface;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.writer.EventWriter;

public class DialogDismissLogger extends ViewDescriber implements DialogInterface.OnDismissListener {
	protected DialogInterface.OnDismissListener listener;
	protected ActionBarInstaller dialogState;

	public DialogDismissLogger(EventWriter writer, ActionBarInstaller dialogState,
			DialogInterface.OnDismissListener listener) {
		super(writer);
		this.listener = listener;
		this.dialogState = dialogState;

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		boolean active = isActive();
		if (!isEnabled()) {
			setEnabled(true);
			try {
				dialogState.setDialog(null);
				// The title is looked up even when the state check below fails.
				String title = getDialogTitle(dialog);
				// The dismissal is only recorded while the controller is in state 4.
				if (dialogState.getState() == 4) {
					writer.record(messages, title);
					dialogState.setState(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Forwarding still happens if recording threw, because the exception is caught above.
		if (!active && listener != null) {
			listener.onDismiss(dialog);
		}
		setEnabled(false);
	}

	// Reverses the XOR applied to the string constant.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 103;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 35;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String messages = decode("");
}
