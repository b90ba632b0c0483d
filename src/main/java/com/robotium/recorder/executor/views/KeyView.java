package com.robotium.recorder.executor.views;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyView extends EditText {
	com.robotium.recorder.executor.writer.EventWriter writer;

	public KeyView(Context paramContext) {
		super(paramContext);
	}

	public KeyView(Context paramContext,
			com.robotium.recorder.executor.writer.EventWriter paramEventWriter) {
		super(paramContext);
		this.writer = paramEventWriter;
	}

	public boolean dispatchKeyEventPreIme(KeyEvent paramKeyEvent) {
		int j = paramKeyEvent.getAction();
		if (j == 1) {
			int i = paramKeyEvent.getKeyCode();
			switch (i) {
			case 3:
				this.writer.record(lookupStrings[1]);
				break;
			case 4:
				this.writer.record(lookupStrings[0]);
				break;
			case 82:
				this.writer.record(lookupStrings[2]);
				break;
			default:
				break;
			}
		}
		return false;
	}

	public boolean onKeyPreIme(int paramInt, KeyEvent paramKeyEvent) {
		paramKeyEvent.getAction();
		return false;
	}

	protected void onMeasure(int paramInt1, int paramInt2) {
		setMeasuredDimension(0, 0);
	}

	private static final String[] lookupStrings;
	// XOR-encoded string table
	static {
		String[] encoded = { "", "", "" };
		int[] key = { 70, 101, 61, 38, 95 };
		lookupStrings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] localObject = encoded[n].toCharArray();
			for (int m = 0; m < localObject.length; m++) {
				localObject[m] = ((char) (localObject[m] ^ key[m % 5]));
			}
			lookupStrings[n] = new String(localObject).intern();
		}
	}
}
