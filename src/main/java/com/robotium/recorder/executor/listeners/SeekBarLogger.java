/*
 * Wraps a seek bar change listener. It records the start of touch tracking, user-made progress
 * changes and the end of tracking through the event writer, then passes each callback on to the
 * wrapped listener. Each callback reads isActive first and records only while isEnabled is false,
 * setting it true before recording. It forwards only when isActive was false and always ends with
 * setEnabled(false). Recording failures are printed and do not block forwarding.
 */
package com.robotium.recorder.executor.listeners;

import android.widget.SeekBar;
import com.robotium.recorder.executor.writer.EventWriter;

public class SeekBarLogger extends ViewDescriber implements SeekBar.OnSeekBarChangeListener, ListenerHolder {
    protected SeekBar.OnSeekBarChangeListener listener;
    private SeekBar seekBar;

    public SeekBarLogger(EventWriter writer, SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener) {
        super(writer);
        this.listener = listener;
        this.seekBar = seekBar;
    }

    /**
     * Exposes the wrapped listener through ListenerHolder; it may be null.
     */
    @Override
    public Object getListener() {
        return listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean active = isActive();
        if (!isEnabled()) {
            setEnabled(true);
            // Progress set from code, with fromUser false, is not recorded, but the wrapped
            // listener is still told.
            if (fromUser) {
                try {
                    String viewDescription = describeView(seekBar);
                    // The value joins the progress, the locator's description and describeView's
                    // text with separators taken from messages; progress 42 gives a value that
                    // starts with "42" followed by messages[2].
                    writer.record(messages[3],
                            String.valueOf(progress) + messages[2] + writer.getViewLocator().describeView(seekBar) + messages[4] + viewDescription);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        if (!active && listener != null) {
            // Unlike the tracking callbacks, this passes on the seek bar the callback received.
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
        setEnabled(false);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        boolean active = isActive();
        if (!isEnabled()) {
            setEnabled(true);
            try {
                writer.record(messages[1], writer.getViewLocator().describeView(seekBar));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The wrapped listener receives the seek bar this logger was created for.
        if (!active && listener != null) {
            listener.onStartTrackingTouch(this.seekBar);
        }
        setEnabled(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        boolean active = isActive();
        if (!isEnabled()) {
            setEnabled(true);
            try {
                writer.record(messages[0], writer.getViewLocator().describeView(seekBar));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!active && listener != null) {
            // Passes the stored seek bar, as onStartTrackingTouch does.
            listener.onStopTrackingTouch(this.seekBar);
        }
        setEnabled(false);
    }

    // Reverses the XOR applied to the string constants.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once when the class loads; the callbacks use these indexes directly, so the order
     * matters.
     */
    private static final String[] messages = { decode(""), // 0
            decode(""), // 1
            decode(""), // 2
            decode(""), // 3
            decode(""), // 4
    };
}
