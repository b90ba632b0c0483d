/*
 * Records done, go and search actions from a text view, then forwards the action to the wrapped
 * listener. The enabled flag is set before recording and cleared afterwards. A call that arrives
 * while the flag is set returns false without recording or forwarding.
 */
package com.robotium.recorder.executor.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Wrapper of onEditorActionListener to record editor actions events.
 */
public class EditorActionRecorder extends ViewDescriber implements OnEditorActionListener, ListenerHolder {

	protected OnEditorActionListener editorActionListener;
	private static final String[] actionNames;

	public EditorActionRecorder(EventWriter eventWriter, OnEditorActionListener editorActionListener) {
		super(eventWriter);
		this.editorActionListener = editorActionListener;
	}
	static {
		// XOR-decode the encoded strings
		String[] encoded = { "", "", "" };
		actionNames = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] charArray = encoded[n].toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				int key;
				// This uses the same five-key rotation by index modulo 5, with its own keys, and
				// the three strings are decoded separately into matching slots.
				switch (i % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 99;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 40;
					break;
				}
				charArray[i] = (char) (charArray[i] ^ key);
			}
			actionNames[n] = new String(charArray).intern();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		boolean active = isActive();
		if (isEnabled()) {
			return handled;
		}
		setEnabled(true);
		try{
			// Other action ids, such as next or send, write nothing but are still forwarded below.
			switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				writer.recordView(actionNames[0], v, describeView(v));
				break;
			case EditorInfo.IME_ACTION_GO:
				writer.recordView(actionNames[1], v, describeView(v));
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				writer.recordView(actionNames[2], v, describeView(v));
				break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (!active && editorActionListener != null) {
			handled = editorActionListener.onEditorAction(v, actionId, event);
		}
		setEnabled(false);

		return handled;
	}

}
