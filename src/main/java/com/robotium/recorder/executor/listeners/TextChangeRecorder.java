/*
 * Takes no part in recording. Each of its three text-watcher callbacks only sets the enabled flag
 * inherited from ViewDescriber to false, whatever the text or range passed in.
 */
package com.robotium.recorder.executor.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Text watcher that clears the recorder flag on every text change.
 */
public class TextChangeRecorder extends ViewDescriber implements TextWatcher {

	public TextChangeRecorder(EventWriter eventWriter) {
		super(eventWriter);
	}
	@Override
	public void afterTextChanged(Editable s) {
		setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		setEnabled(false);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setEnabled(false);
	}


}
