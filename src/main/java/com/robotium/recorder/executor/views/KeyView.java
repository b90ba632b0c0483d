/*
 * Records key presses through writer before any input method sees them. The EditText measures to
 * zero size, so it takes no layout space. It handles only the Home, Back and Menu keys, and only
 * on release. Only the two-argument constructor sets writer.
 */
package com.robotium.recorder.executor.views;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import com.robotium.recorder.executor.writer.EventWriter;

public class KeyView extends EditText {
	EventWriter writer;

	public KeyView(Context context) {
		super(context);
	}

	public KeyView(Context context, EventWriter writer) {
		super(context);
		this.writer = writer;
	}

	/**
	 * Acting only on ACTION_UP records one event per press rather than two; returning false lets
	 * the key continue to normal dispatch.
	 */
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				this.writer.record(lookupStrings[1]);
				break;
			case KeyEvent.KEYCODE_BACK:
				this.writer.record(lookupStrings[0]);
				break;
			case KeyEvent.KEYCODE_MENU:
				this.writer.record(lookupStrings[2]);
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Returns false so the input method and the view still receive every key.
	 */
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		event.getAction();
		return false;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always reports 0x0.
		setMeasuredDimension(0, 0);
	}

	private static final String[] lookupStrings;
	// XOR-encoded string table
	static {
		String[] encoded = { "", "", "" };
		int[] key = { 70, 101, 61, 38, 95 };
		lookupStrings = new String[encoded.length];
		// Uses the same decoding scheme as ActivityTracker's table, with its own five-entry key.
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int m = 0; m < chars.length; m++) {
				chars[m] = (char) (chars[m] ^ key[m % 5]);
			}
			lookupStrings[n] = new String(chars).intern();
		}
	}
}
