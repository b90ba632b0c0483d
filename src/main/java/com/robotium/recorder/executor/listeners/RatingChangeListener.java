/*
 * Records user-made rating changes as a whole star count plus two descriptions of the bar, then
 * forwards the change to the wrapped listener when the inherited enabled flag was clear at entry.
 */
package com.robotium.recorder.executor.listeners;

import android.widget.RatingBar;
import com.robotium.recorder.executor.writer.EventWriter;

public class RatingChangeListener extends ViewDescriber implements RatingBar.OnRatingBarChangeListener, ListenerHolder{


	protected RatingBar.OnRatingBarChangeListener listener;
	private RatingBar ratingBar;


	public RatingChangeListener(EventWriter writer, RatingBar ratingBar, RatingBar.OnRatingBarChangeListener listener) {
		super(writer);
		this.ratingBar = ratingBar;
		this.listener = listener;
	}

	@Override
	public void onRatingChanged(RatingBar view, float rating, boolean fromUser) {
		boolean enabled = isEnabled();
		// The cast truncates toward zero, so 3.5 stars is recorded as 3.
		int ratingStars = (int)rating;
		if (!isActive()) {
			setEnabled(true);
			// Only changes made by the user are recorded
			if (fromUser) {
				try {
					String viewDescription = describeView(view);
					// The message joins the star count, the writer's locator description and this
					// describer's own description, separated by lookup entries.
					writer.record(lookupStrings[1],ratingStars+lookupStrings[2]+writer.getViewLocator().describeView(view)+lookupStrings[0]+viewDescription);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Forwarding uses the stored bar and the unrounded rating, not the truncated count.
		if (!enabled && listener != null)
			listener.onRatingChanged(ratingBar, rating, fromUser);
		setEnabled(false);
	}
	
	
	private static final String[] lookupStrings;
	// Decodes the obfuscated lookup strings
	static {
		String[] baseArray = new String[3];
		char xor;
		char buffer[];
		String currentString = "";

		// Builds each lookup entry by XOR-ing its chars with a key that cycles through five values
		// by index.
		for (int elementSelectorPosition = 0; elementSelectorPosition < baseArray.length; elementSelectorPosition++) {
			buffer = currentString.toCharArray();
			int stringIndex = 0;
			while (stringIndex < buffer.length) {
				switch (stringIndex % 5) {
				case 0:
					xor = '^';
					break;
				case 1:
					xor = '\026';
					break;
				case 2:
					xor = '~';
					break;
				case 3:
					xor = '-';
					break;
				default:
					xor = '$';
				}
				buffer[stringIndex] = (char) (buffer[stringIndex] ^ xor);
				stringIndex++;
			}
			String value = new String(buffer).intern();
			baseArray[elementSelectorPosition] = value;
		}
		lookupStrings = baseArray;
	}

	@Override
	public Object getListener() {
		// Returns the wrapped listener, which may be null.
		return listener;
	}
}
