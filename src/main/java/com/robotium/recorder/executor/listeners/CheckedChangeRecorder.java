/*
 * Records checked-state changes of one CompoundButton to the EventWriter and passes changes on to
 * the listener the button had before. Recording runs only when ViewDescriber reports no activity,
 * and it is throttled against the shared last-event time in ViewUtils. The enabled flag inherited
 * from ViewDescriber is read on entry and cleared on exit, and its value on entry decides whether
 * the wrapped listener is called.
 */
package com.robotium.recorder.executor.listeners;

import android.widget.CompoundButton;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class CheckedChangeRecorder extends ViewDescriber implements ListenerHolder,
        CompoundButton.OnCheckedChangeListener {

    protected CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Set after the first change that is written and never reset here.
     */
    boolean recorded = false;
    CompoundButton button = null;

    public CheckedChangeRecorder(EventWriter writer, CompoundButton view,
                                 CompoundButton.OnCheckedChangeListener listener) {
        super(writer);
        this.button = view;
        this.checkedListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton changedButton, boolean isChecked) {
        // Captured before setEnabled(true) below, so forwarding depends on the flag's state at
        // entry, not on what the recording pass sets.
        boolean enabled = isEnabled();
        if (!ViewDescriber.isActive()) {
            setEnabled(true);
            try {
                // Example: a last event at 1000 ms, a minimum interval of 500 ms and a current
                // time of 1400 ms give 400, which is not above 500, so nothing is written.
                long timeSinceLastEvent = System.currentTimeMillis() - ViewUtils
                        .getLastEventTime();
                if (timeSinceLastEvent > ViewUtils.getMinEventInterval()) {
                    writer.recordView(strings, changedButton,
                            describeView(changedButton));
                    recorded = true;
                }

                // Updated even when the write was skipped, so a burst of quick toggles keeps
                // pushing the quiet window forward and the later toggles in the burst are dropped.
                ViewUtils.setLastEventTime(System.currentTimeMillis());
            } catch (Exception e) {
                // errors while recording are ignored
            }
        }

        if (!enabled) {
            if (checkedListener != null) {
                // Passes the button given to the constructor, not changedButton.
                checkedListener.onCheckedChanged(button, isChecked);
            }
        }
        // Always cleared, so the next change starts with the flag off.
        setEnabled(false);

    }

    /**
     * Filled once at class load by XORing each char with a key chosen by its index modulo 5.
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
                    key = 43;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 86;
                    break;
            }
            ret[len] = (char)(ret[len] ^ key);
            len++;
        }
        strings = new String(ret).intern();
    }


}
