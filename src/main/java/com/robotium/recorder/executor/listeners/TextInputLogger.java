/*
 * Watches edits to one TextView and records them through the event writer. beforeTextChanged
 * records the quoted, escaped text from before a change together with start, count and after.
 * onTextChanged builds a line with the new text plus start, before and count, and keeps it in
 * pendingLogLine. afterTextChanged writes that line when textChanged is set. The guarded steps run
 * only while isEnabled is false and set it true first, and afterTextChanged also sets it true at
 * its end.
 */
package com.robotium.recorder.executor.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class TextInputLogger extends ViewDescriber implements TextWatcher {
    protected TextView textView;
    /**
     * Set by onTextChanged when the new text is not blank; afterTextChanged reads it to decide
     * whether pendingLogLine is written.
     */
    boolean textChanged = false;
    boolean tracking;
    /**
     * The escaped text from before the change, with newlines removed, stored by beforeTextChanged.
     */
    String lastText = "";
    String escapedText = "";
    /**
     * Null until onTextChanged first builds a line.
     */
    String pendingLogLine;

    public TextInputLogger(EventWriter writer, TextView textView) {
        super(writer);
        this.textView = textView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The line written is the one built by the last onTextChanged that saw non-blank text.
        if (textChanged) {
            writer.record(messages[0], pendingLogLine);
        }
        setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!isEnabled()) {
            setEnabled(true);
            try {
                String viewDescription = describeView(textView);
                // Newlines left after escaping are removed so the recorded text stays on one line.
                lastText = ViewUtils.escape(s.toString(), "", '\\').replaceAll("\n", "");
                String escapedText = '"' + lastText + '"';
                // Unlike onTextChanged, this records at once instead of waiting for
                // afterTextChanged.
                writer.record(messages[6], escapedText + messages[9] + start + messages[7] + count + messages[8] + after + messages[11] + writer.getViewLocator().describeView(textView) + messages[10] + viewDescription);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!isEnabled()) {
            setEnabled(true);
            try {
                // Text made only of whitespace, such as "   ", trims to empty, clears textChanged
                // and leaves nothing for afterTextChanged to write.
                if (!s.toString().trim().isEmpty()) {
                    textChanged = true;
                    String viewDescription = describeView(textView);
                    escapedText = ViewUtils.escape(s.toString(), "", '\\').replaceAll("\n", "");
                    // Kept until afterTextChanged writes it out.
                    pendingLogLine = '"' + escapedText
                            + '"'
                            + messages[5]
                            + start
                            + messages[2]
                            + before
                            + messages[1]
                            + count
                            + messages[4]
                            + writer.getViewLocator().describeView(textView)
                            + messages[3]
                            + viewDescription;
                } else {
                    textChanged = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reverses the XOR applied to the string constants.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The message builders above use these indexes directly, so the order matters.
     */
    private static final String[] messages = {
            // 0
    decode(""),
            // 1
    decode(""),
            // 2
    decode(""),
            // 3
    decode(""),
            // 4
    decode(""),
            // 5
    decode(""),
            // 6
    decode(""),
            // 7
    decode(""),
            // 8
    decode(""),
            // 9
    decode(""),
            // 10
    decode(""),
            // 11
    decode("")
    };
}
