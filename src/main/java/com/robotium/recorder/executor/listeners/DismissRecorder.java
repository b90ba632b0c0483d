/*
 * Records a dialog dismissal and forwards it to the wrapped listener, keeping shared dialog state
 * in an ActionBarInstaller. While the inherited enabled flag is off, onDismiss clears the stored
 * dialog and writes one of two strings with the dialog title. Which string it writes depends on
 * whether that state equals 4. A state of 4 is then reset to -1, so only one dismissal consumes
 * it.
 */
package com.robotium.recorder.executor.listeners;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * This is the recorder for all DialogInterfaces.OnDismiss events.
 */
public class DismissRecorder extends ViewDescriber implements
		OnDismissListener {
	protected OnDismissListener dismissListener;
	protected ActionBarInstaller dialogState;

	public DismissRecorder(EventWriter writer, ActionBarInstaller dialogState,
			OnDismissListener dismissListener) {
		super(writer);
		this.dismissListener = dismissListener;
		this.dialogState = dialogState;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			boolean visible = isActive();
			if (!isEnabled()) {
				setEnabled(true);
				try {
					// Cleared before the title lookup, so it happens even if recording later
					// throws.
					dialogState.setDialog(null);
					String dialogTitle = getDialogTitle(dialog);
					// A state of 4 writes strings[0] and resets to -1; any other value, such as
					// -1, writes strings[1] and leaves the state unchanged.
					if (dialogState.getState() == 4) {
						writer.record(strings[0], dialogTitle);
						dialogState.setState(-1);
					} else {
						writer.record(strings[1], dialogTitle);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Forwarded only when isActive() was false on entry and a listener was given.
			if (!visible && dismissListener != null) {
				dismissListener.onDismiss(dialog);
			}
			// Cleared on every path that does not throw.
			setEnabled(false);
		} catch (Throwable throwable) {
			throw rethrow$(throwable);

		}
	}

	private static final String[] strings;

	static {
		// Builds two strings at class load by XORing each character with a key picked by position
		// modulo 5.
		String[] buffer = new String[2];
		for (int index = 0; index < buffer.length; index++) {
			char[] array = "".toCharArray();
			int position = 0;
			while (position < array.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 120;
				}
				array[position] = (char) (array[position] ^ key);
				position++;
			}
			buffer[index] = new String(array).intern();
		}
		strings = buffer;
	}

	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown)
			throws T {
		// Rethrows the same throwable unwrapped.
		throw (T) thrown;
	}
}
