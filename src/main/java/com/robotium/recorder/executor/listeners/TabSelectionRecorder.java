/*
 * Takes the place of a tab's TabListener in an ActionBar, records tab selections and forwards all
 * three tab callbacks to the listener it replaced. The constructor saves the old listener through
 * ActionBarHelper and then installs this object on the tab. Recording depends on the platform
 * level: below Ice Cream Sandwich it writes one combined event, and from there up it writes two
 * view events, throttled by ViewUtils.
 */
package com.robotium.recorder.executor.listeners;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.view.View;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarHelper;
import com.robotium.recorder.executor.writer.EventWriter;

public class TabSelectionRecorder extends ViewDescriber implements ActionBar.TabListener, ListenerHolder {

	protected ActionBar.TabListener tabListener;
	protected int tabPosition;


    public TabSelectionRecorder(EventWriter writer, ActionBar actionbar,
			int index) {
		super(writer);
		// Any failure, such as a missing tab, is printed and swallowed, which leaves tabListener
		// null so that the callbacks only record.
		try{
		this.tabPosition = index;
		// Read before setTabListener, so the saved reference is taken before this object is
		// installed on the tab.
		tabListener = ActionBarHelper.getTabListener(actionbar, index);
		actionbar.getTabAt(index).setTabListener(this);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		String tabIndex = Integer.toString(tabPosition);
		// Example: a tabPosition of 2 and a tab text of Home give 2, then the two constant pieces,
		// then Home.
		String action = tabIndex + strings[4] + strings[3] + tab.getText();
        // Older releases get the single combined record with no throttling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	writer.record(strings[2], action);
        } else {
            View view = null;
            long timeSinceLastEvent =
                    System.currentTimeMillis() - ViewUtils.getLastEventTime();
            // The last event time is not updated here, so selections do not hold back later
            // events.
            if (timeSinceLastEvent > ViewUtils.getMinEventInterval()) {
                // Both records pass a null view and identify the tab only by its text.
                writer.recordView(strings[1], view, tab.getText().toString());
                writer.recordView(strings[0], view, tab.getText().toString());
            }
		}
		// Forwarding happens after recording, whether or not the throttle skipped the write.
		if (tabListener != null)
			tabListener.onTabSelected(tab, ft);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Unselect and reselect are forwarded only and never recorded.
		if (tabListener != null)
			tabListener.onTabUnselected(tab, ft);

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (tabListener != null)
			tabListener.onTabReselected(tab, ft);

	}
	/**
	 * Five entries, each decoded with the same index-modulo-5 XOR keys.
	 */
	private static final String[] strings;
    static {
        // decodes the obfuscated string constants
        String[] encoded = {"", "", "", "", ""};
        String[] str = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] ret = encoded[i].toCharArray();
            int len = 0;
            while (len < ret.length) {
                int key;
                switch (len % 5) {
                    case 0:
                        key = 93;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 66;
                        break;
                    default:
                        key = 37;
                        break;
                }
                ret[len] = (char)(ret[len] ^ key);
                len++;
            }
            str[i] = new String(ret).intern();
        }
        strings = str;
    }
}
