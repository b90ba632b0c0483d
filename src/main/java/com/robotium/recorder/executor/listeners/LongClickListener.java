/*
 * Records long clicks through the EventWriter, then forwards them to the wrapped listener when the
 * inherited enabled flag was clear at entry.
 */
package com.robotium.recorder.executor.listeners;

import android.view.View;
import android.view.ViewGroup;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class LongClickListener extends ViewDescriber implements View.OnLongClickListener, ListenerHolder {


	protected View.OnLongClickListener listener;
	/**
	 * The wrapped listener receives this view instead of the clicked view the callback gets.
	 */
	private View view;

	public LongClickListener(EventWriter writer, View view, View.OnLongClickListener listener) {
		super(writer);
		this.view = view;
		this.listener = listener;
	}

	@Override
	public boolean onLongClick (View clickedView) {
		boolean enabled = isEnabled();
		if (!isActive()) {
			setEnabled(true);
			try {
				// For a ViewGroup the description comes from a child found inside it, while the
				// recorded target stays the group itself.
				if(clickedView instanceof ViewGroup) {
					View group = ViewUtils.findChildView(((ViewGroup) clickedView));
					writer.recordView(lookupStrings[0], clickedView, describeView(group));
			} else writer.recordView(lookupStrings[1], clickedView, describeView(clickedView));
			} catch (Exception e) {
				// Write errors are printed and swallowed so the forwarding below still happens.
				e.printStackTrace();
			}
		}

		if (!enabled && listener != null)
			listener.onLongClick(view);
		setEnabled(false);
		// Reports the long click as consumed whatever the wrapped listener returns.
		return true;
	}
	
	
	private static final String[] lookupStrings;
		// Decodes the obfuscated lookup strings
		static {
			String[] baseArray = new String[2];
			char xor;
			char buffer[];
			String currentString = "";

			// Uses the same per-char XOR scheme as the other listeners, with its own five-key
			// cycle.
			for (int elementSelectorPosition = 0; elementSelectorPosition < baseArray.length; elementSelectorPosition++) {
				buffer = currentString.toCharArray();
				int stringIndex = 0;
				while (stringIndex < buffer.length) {
					switch (stringIndex % 5) {
					case 0:
						xor = '\"';
						break;
					case 1:
						xor = 'Z';
						break;
					case 2:
						xor = 'N';
						break;
					case 3:
						xor = '&';
						break;
					default:
						xor = 'x';
					}
					buffer[stringIndex] = (char) (buffer[stringIndex] ^ xor);
					stringIndex++;
				}
				String value = new String(buffer).intern();
				baseArray[elementSelectorPosition] = value;
			}
			lookupStrings = baseArray;
		}
}
