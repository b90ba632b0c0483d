/*
 * Watches an ActionBar's overflow menu and writes one event each time the menu closes. Every
 * visibility change is copied into ViewUtils whether or not anything is written. A write is
 * skipped when the last recorded event lies within the minimum interval.
 */
package com.robotium.recorder.executor.listeners;

import android.app.ActionBar;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class MenuVisibilityRecorder extends ViewDescriber implements ActionBar.OnMenuVisibilityListener, ListenerHolder {

	protected int visibleState;
	protected ActionBar.TabListener tabListener;
	ActionBar actionBar;
	
	public MenuVisibilityRecorder(EventWriter writer, ActionBar actionBar) {
		super(writer);
		this.actionBar = actionBar;
	}

	@Override
	public void onMenuVisibilityChanged(boolean isVisible) {
		// Stored before the visibility check, so the shared state reflects openings as well as
		// closings.
		ViewUtils.setMenuVisible(isVisible);
		if (isVisible == false){
			
			long timeSinceLastEvent = System.currentTimeMillis() - ViewUtils
	                .getLastEventTime();
	        // This method never updates the last event time, so a close does not delay later
	        // events.
	        if (timeSinceLastEvent > ViewUtils.getMinEventInterval())
				writer.record(strings);
		}
	}
	
	/**
	 * Built with the same position-keyed XOR scheme, using its own five keys.
	 */
	private static final String strings;
    static {
        // decodes the obfuscated string constant
        char[] ret = "".toCharArray();
        int len = 0;
        while (len < ret.length) {
            int key;
            switch (len % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 102;
                    break;
            }
            ret[len] = (char)(ret[len] ^ key);
            len++;
        }
        strings = new String(ret).intern();
    }

	
	
}
