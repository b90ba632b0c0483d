/*
 * Records a dialog cancellation through the shared EventWriter, then passes the event on to the
 * listener it wraps. onCancel writes the label with the dialog title only while the inherited
 * enabled flag is off, and sets the flag for the duration of the write. It forwards to the wrapped
 * listener only if isActive() was false on entry.
 */
package com.robotium.recorder.executor.listeners;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * This class is the recorder when the dialog is cancelled.
 */
public class CancelRecorder extends ViewDescriber implements
		OnCancelListener, ListenerHolder {
	/**
	 * Wrapped listener; when it is null, nothing is forwarded.
	 */
	protected OnCancelListener cancelListener;

	public CancelRecorder(EventWriter writer, OnCancelListener cancelListener) {
		super(writer);
		this.cancelListener = cancelListener;
	}

	/** {@inheritDoc} */
	@Override
	public Object getListener() {
		return cancelListener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		try {
			// Read before the flag changes, so forwarding depends on the state at entry.
			boolean visible = isActive();
			if (!isEnabled()) {
				setEnabled(true);
				try {
					String dialogTitle = getDialogTitle(dialog);
					writer.record(label, dialogTitle);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (!visible && cancelListener != null) {
				cancelListener.onCancel(dialog);
			}
			// Cleared on every path that does not throw, including when recording was skipped.
			setEnabled(false);
		} catch (Throwable throwable) {
			// Rethrows the same throwable unwrapped.
			throw rethrow$(throwable);

		}
	}

	private static final String label;

	static {
		char[] array = "".toCharArray();
		int position = 0;
		while (position < array.length) {
			int key;
			switch (position % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 41;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 60;
				break;
			default:
				key = 59;
			}
			array[position] = (char) (array[position] ^ key);
			position++;
		}
		label = new String(array).intern();
	}

	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown)
			throws T {
		throw (T) thrown;
	}
}
