/*
 * Wraps an expandable list's child-click listener so that a child click is written as a recorded
 * view event and then handed to the wrapped listener. The action name for the record is built once
 * in a static initializer. Before each write, the click checks the last-event time and skip flags
 * kept in ViewUtils, and it updates that time whenever the interval test passes.
 */
package com.robotium.recorder.executor.listeners;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class ChildClickRecorder extends ViewDescriber implements OnChildClickListener {

	protected OnChildClickListener childClickListener;
	private static final String actionName;
	ExpandableListView expandableListView;
	
	public ChildClickRecorder(EventWriter eventWriter, OnChildClickListener onChildClickListener) {
		super(eventWriter);
		this.childClickListener = onChildClickListener;
	}
	static {
		// XOR-decode the encoded string
		char[] charArray = "".toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int key;
			// Each character is XORed with one of five keys chosen by its index modulo 5, so index
			// 7 uses the case 2 key.
			switch (i % 5) {
			case 0:
				key = 1;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 3;
				break;
			default:
				key = 76;
				break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
		}
		actionName = new String(charArray).intern();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		boolean handled = false;
		boolean active = isActive();

		if (!isEnabled()) {
			long timeDifference = System.currentTimeMillis() - ViewUtils.getLastEventTime();
			// Record only if enough time has passed since the last recorded click
			if ((timeDifference) > ViewUtils.getMinEventInterval()) {
				if((!ViewUtils.skipNextClick)&&(!ViewUtils.skipListClick)){
					writer.recordView(actionName, v, describeView(v));
				}
				// The time is refreshed even when a skip flag suppresses the write, so a skipped
				// click still starts a new minimum interval.
				ViewUtils.setLastEventTime(System.currentTimeMillis());
			}
		}
		if (!active && childClickListener != null) {
			return childClickListener.onChildClick(parent, v, groupPosition, childPosition, id);
		}
		setEnabled(false);

		return handled;
	}
}
