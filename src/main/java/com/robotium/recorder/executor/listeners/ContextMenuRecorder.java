/*
 * Records the long-press that opens a context menu, then forwards the callback to the wrapped
 * listener. When the menu comes from an adapter, the adapter's target view replaces the stored
 * one. A record is written only while the inherited enabled flag is off and more than the minimum
 * interval has passed since the last event time shared through ViewUtils. The text depends on
 * whether the target is found among the list's children, is used itself, or has a child found
 * inside it.
 */
package com.robotium.recorder.executor.listeners;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * This is the event recorder of all context menu clicks.
 */
public class ContextMenuRecorder extends ViewDescriber implements
		OnCreateContextMenuListener, ListenerHolder {
	protected OnCreateContextMenuListener contextMenuListener;
	/**
	 * Overwritten on each adapter-backed callback, so it keeps the last adapter target for later
	 * calls.
	 */
	private View targetView;

	public ContextMenuRecorder(EventWriter writer, View targetView,
			OnCreateContextMenuListener contextMenuListener) {
		super(writer);
		this.targetView = targetView;
		this.contextMenuListener = contextMenuListener;
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View clickedView,
			ContextMenuInfo contextMenuInfo) {
		try {
			if (contextMenuInfo instanceof AdapterContextMenuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) contextMenuInfo;
				targetView = info.targetView;
			}
			boolean visible = isActive();
			if (isEnabled()) {
				// Leaves without forwarding and without clearing the flag.
				return;
			}
			setEnabled(true);
			try {
				View childView = null;
				if (targetView instanceof ViewGroup) {
					try {
						// A failed lookup leaves childView null, which selects the branch that
						// records the target itself.
						childView = ViewUtils.findChildView((ViewGroup) targetView);
					} catch (Exception ex) {
					}
				}
				AbsListView listView = (AbsListView) ViewUtils.getParentOfType(
						targetView, AbsListView.class);
				boolean inList = false;
				int position = 0;
				if (listView != null) {
					for (int i = 0; i < listView.getCount(); i++) {
						if (targetView.equals(listView.getChildAt(i))) {
							inList = true;
							// One-based: a target at child index 2 gives position 3.
							position = i + 1;
							break;
						}
					}
				}
				long timeDifference = System.currentTimeMillis()
						- ViewUtils.getLastEventTime();
				// With the last event at 1000 ms, now at 1300 ms and a minimum of 500, the
				// difference of 300 is not greater, so nothing is written and the last event time
				// stays 1000.
				if (timeDifference > ViewUtils.getMinEventInterval()) {
					if (inList && listView != null
							&& listView.getFirstVisiblePosition() == 0) {
						String clickedViewString = describeView(targetView);
						writer.writeTextAction(strings[1], Integer
								.toString(position)
								+ strings[0]
								+ clickedViewString,
								listView);
					} else if (childView == null) {
						writer.recordView(strings[2],
								targetView,
								describeView(targetView));
					} else {
						writer.recordView(strings[3], childView,
								describeView(targetView));
					}
					// Updated only after a write, so skipped events do not restart the interval.
					ViewUtils
							.setLastEventTime(System.currentTimeMillis());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!visible && contextMenuListener != null) {
				// Receives the stored target view rather than clickedView.
				contextMenuListener.onCreateContextMenu(
						contextMenu, targetView, contextMenuInfo);
			}
			setEnabled(false);
		} catch (Throwable throwable) {
			// Rethrows the same throwable unwrapped.
			throw rethrow$(throwable);

		}
	}

	/**
	 * Four strings, indexed 0 to 3 by the branches above.
	 */
	private static final String[] strings;

	static {
		// Each entry is built at class load by XORing its characters with a key picked by position
		// modulo 5.
		String[] buffer = new String[4];
		for (int index = 0; index < buffer.length; index++) {
			char[] array = "".toCharArray();
			int position = 0;
			while (position < array.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 38;
					break;
				case 3:
					key = 21;
					break;
				default:
					key = 77;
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
		throw (T) thrown;
	}
}
