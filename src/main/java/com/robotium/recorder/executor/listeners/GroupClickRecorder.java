/*
 * Records group clicks in an expandable list and forwards them to the wrapped group-click
 * listener. When the list shows its first row and the position is not negative, the click is
 * written as a text action against the parent list. That action holds a one-based group index and
 * the view description. Otherwise it is recorded as a plain view event. Writing depends on the
 * minimum interval and skip flags in ViewUtils.
 */
package com.robotium.recorder.executor.listeners;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class GroupClickRecorder extends ViewDescriber implements OnGroupClickListener {
	protected OnGroupClickListener groupClickListener;
	private static final String[] actionNames;
	ExpandableListView expandableListView;

	public GroupClickRecorder(EventWriter eventWriter, OnGroupClickListener onGroupClickListener) {
		super(eventWriter);
		this.groupClickListener = onGroupClickListener;
	}
	static {
		// XOR-decode the encoded strings
		String[] encoded = { "", "", "" };
		actionNames = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] charArray = encoded[n].toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 8;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 8;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ key);
			}
			actionNames[n] = new String(charArray).intern();
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		boolean handled = false;
		boolean active = isActive();

		if (!isEnabled()) {
			long timeDifference = System.currentTimeMillis() - ViewUtils.getLastEventTime();
			// Record only if enough time has passed since the last recorded click
			if ((timeDifference) > ViewUtils.getMinEventInterval() && (!ViewUtils.skipNextClick) && (!ViewUtils.skipListClick)) {
				if (groupPosition >= 0 && parent.getFirstVisiblePosition() == 0) {
					String dv = describeView(v);

					// Positions are zero-based, so group 0 is written as 1 and group 2 as 3.
					int index = groupPosition + 1;
					// The text is the index, then actionNames[1], then the description; for group
					// 2 it begins with 3.
					writer.writeTextAction(actionNames[2], index + actionNames[1] + dv, parent);
				}
				else {
					writer.recordView(actionNames[0], v, describeView(v));
				}


				ViewUtils.setLastEventTime(System.currentTimeMillis());
			}
		}
		if (!active && groupClickListener != null) {
			return groupClickListener.onGroupClick(parent, v, groupPosition, id);
		}
		setEnabled(false);

		return handled;
	}

}
