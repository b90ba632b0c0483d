/*
 * Records action bar interaction by attaching recorder listeners. installListeners registers a
 * menu-visibility recorder, then walks the tabs, reading each tab's current listener by reflection
 * and creating a TabSelectionRecorder for any tab not already handled by one. The menu listener
 * lives in a static field, so it is shared across calls and is rebuilt only while the disabled
 * state is 0.
 */
package com.robotium.recorder.executor.views;

import android.app.ActionBar;

import com.robotium.recorder.executor.listeners.MenuVisibilityRecorder;
import com.robotium.recorder.executor.listeners.TabSelectionRecorder;
import com.robotium.recorder.executor.view.Reflect;
import com.robotium.recorder.executor.writer.EventWriter;

public class ActionBarHelper {

	static MenuVisibilityRecorder menuListener;
	private static final String[] strings;
	/**
	 * Fills the two-slot table in order, slot 0 then slot 1, then assigns the final field once;
	 * getTabListener reads slot 1 as a class name and slot 0 as a field name.
	 */
	static
	 { 
	 	String[] strings_temp = new String[2];
		int stringsCount = 0;
		int stringIndex = -1;
		 while (true) { 
		 	String obfuscatedString = "";
		 	switch (stringIndex) {
			 	case 0:
		 		strings_temp[stringsCount] = obfuscatedString.intern();
		 		strings = strings_temp;
		 		break;
		 		default:
		 		strings_temp[stringsCount] = obfuscatedString.intern();
		 		stringsCount = 1;
		 		obfuscatedString = "";
		 		stringIndex = 0;
		 		continue;
		 	}
		 	break;
		 }
	 }
	
	// Reads the listener of the tab at the given position by reflection
	@SuppressWarnings("deprecation")
	public static ActionBar.TabListener getTabListener (ActionBar actionBar, int position)
	  throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
		ActionBar.Tab tab = actionBar.getTabAt(position);
        // Throws ClassNotFoundException if the name in slot 1 does not load, and
        // NoSuchFieldException if that class lacks the field.
        Class<?> c = Class.forName(strings[1]);
        return new Reflect(tab)
            .field(strings[0])
            .declaredIn(c)
            .get(ActionBar.TabListener.class);
	}
	
	public static void installListeners (EventWriter eventWriter, ActionBar actionBar) 
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
		int state = ActionBarInstaller.disabledState;
		// In any other state the existing menuListener is added again unchanged, without removing
		// or rebuilding it.
		if (state == 0) {
			if(menuListener != null){
				actionBar.removeOnMenuVisibilityListener(menuListener);
			}
				menuListener = new MenuVisibilityRecorder(eventWriter, actionBar);
		}
		actionBar.addOnMenuVisibilityListener(menuListener);
		
		// With no tabs there is nothing more to install.
		if (actionBar.getTabCount() <= 0) {
			return;
		}
		int i = 0;
		do {
			actionBar.getTabAt(i);
			// Skipping tabs whose listener is already a TabSelectionRecorder keeps repeated
			// installs from creating a second recorder for the same tab; the loop re-reads
			// getTabCount on each pass.
			if (!(getTabListener(actionBar, i) instanceof TabSelectionRecorder)) {
				new TabSelectionRecorder(eventWriter, actionBar, i);
			}
			i++;
		} while (i < actionBar.getTabCount());
	}


}
