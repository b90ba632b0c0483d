/*
 * Records item clicks on adapter views through the EventWriter, then forwards each one to the
 * wrapped listener when the inherited enabled flag was clear at entry. A row of an enclosing
 * AbsListView that is scrolled to its top is written with a 1-based index; any other click records
 * the view or a child found inside it.
 */
package com.robotium.recorder.executor.listeners;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class ItemClickListener extends ViewDescriber implements AdapterView.OnItemClickListener, ListenerHolder {


	protected AdapterView.OnItemClickListener listener;

	public ItemClickListener(EventWriter writer, AdapterView.OnItemClickListener listener) {
		super(writer);
		this.listener = listener;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
		
		// Read before setEnabled(true), so forwarding below depends on the flag's state at entry.
		boolean enabled = isEnabled();
		if (!isActive()) {
			setEnabled(true);
			View group = null;
			AbsListView list = null;
			int elementIndex = 0;
			boolean isListElement = false;
			if(view instanceof ViewGroup) {
				group = ViewUtils.findChildView(((ViewGroup) view));
				list = ((AbsListView) ViewUtils.getParentOfType(view, AbsListView.class));
				if(list != null){
			        // Child i gives elementIndex i + 1, so the third child yields 3.
			        for (int i=0; i<list.getCount() && !isListElement; i++)
			        	if(view.equals(list.getChildAt(i))){
			        		elementIndex = i + 1;
			        		isListElement = true;
			        	}	
				}
			}
			try {
				long currentTime = System.currentTimeMillis();
				// Example: last event at 1000 ms, now 1300 ms and an interval of 500 ms give 300,
				// which is not above 500, so nothing is written.
				long lastEventDelta = currentTime - ViewUtils.getLastEventTime();
				long clickTime = ViewUtils.getMinEventInterval();
				// Only record when enough time has passed since the last recorded event
				if(lastEventDelta > clickTime && !ViewUtils.isSuppressed && !ViewUtils.isClick) {
					// The index form is used only when the first visible position is 0, where
					// child index matches item position.
					if(isListElement && list != null && list.getFirstVisiblePosition()==0) {
						String viewDescription = describeView(view);
						writer.writeTextAction(lookupStrings[0], elementIndex + lookupStrings[1] + viewDescription, list);
					}
					else if(group == null) {
						writer.recordView(lookupStrings[3], view, describeView(view));
					}
					else {
						writer.recordView(lookupStrings[2], group, describeView(view));
					}
					// The time is stamped only after a write, so skipped clicks don't delay the
					// next allowed event.
					ViewUtils.setLastEventTime(System.currentTimeMillis());
				}
			} catch (Exception e) {
				// Caught here so a failed write still lets the wrapped listener run.
				e.printStackTrace();
			}
		}

		if (!enabled && listener != null)
			listener.onItemClick(parent, view, position, id);
		setEnabled(false);
	}
	
	
	private static final String[] lookupStrings;
	// Decodes the obfuscated lookup strings
	static {
		String[] baseArray = new String[4];
		char xor;
		char buffer[];
		String currentString = "";

		// Each entry XORs every char of the source string with a key chosen by the char's index
		// mod 5.
		for (int elementSelectorPosition = 0; elementSelectorPosition < baseArray.length; elementSelectorPosition++) {
			buffer = currentString.toCharArray();
			int stringIndex = 0;
			while (stringIndex < buffer.length) {
				switch (stringIndex % 5) {
				case 0:
					xor = 'D';
					break;
				case 1:
					xor = 'p';
					break;
				case 2:
					xor = 'V';
					break;
				case 3:
					xor = 's';
					break;
				default:
					xor = 'W';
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
