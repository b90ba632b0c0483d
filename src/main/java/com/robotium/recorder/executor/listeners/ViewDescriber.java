/*
 * Builds short text labels for recorded UI events from views, menu items and dialogs, and keeps
 * the enabled and visible flags that all describers share. describeView walks a view tree and
 * passes the gathered text through sanitize, so labels contain only letters, digits, spaces and a
 * fixed set of punctuation. getDialogTitle reads the title through Reflect and resolves it with
 * ViewUtils. Fixed labels and reflection names come from the strings table, which the static
 * initializer fills when the class loads, before any method can use it.
 */
package com.robotium.recorder.executor.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.robotium.recorder.executor.view.Reflect;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * Base functionality for the view descriptors (describe events)
 *
 */
public class ViewDescriber {

    /** whether this instance is active or not */
    protected boolean active;

    /** whether the events are enabled */
    protected static boolean enabled;

    /** whether the view is visible */
    protected static boolean visible;

    public static int counter = 0;

    // writer for the recorded events
    protected EventWriter writer;

    public ViewDescriber() {
        writer = null;
    }

    public ViewDescriber(EventWriter writer) {
        this.writer = writer;
    }

    public Object getListener() {
        return null;
    }

    public static void setVisible(boolean visible) {
        ViewDescriber.visible = visible;
    }

    public static boolean isVisible() {
        return visible;
    }

    /**
     * @return true if the events are enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }
    /**
     * Sets the shared enabled flag and this instance's active flag to the same value, and always
     * makes the shared visible flag true, even when disabling.
     */
    public void setEnabled(boolean enabled) {
        ViewDescriber.enabled = enabled;
        this.active = enabled;
        setVisible(true);
    }

    /**
     * @return true if the events are enabled
     */
    public static boolean isActive() {
        return enabled;
    }

    public static String getMenuTitle(MenuItem item) {
        // Assumes item is non-null and returns a title.
        return item.getTitle().toString();
    }

    /**
     * Returns fixed labels from strings for a null view, an empty TextView or an ImageView. For a
     * ViewGroup it joins the text of its direct TextView children and the recursive descriptions
     * of nested groups, separated by single spaces. Other child types are skipped. For example,
     * children "OK" and a group describing as "Cancel" give "OK Cancel". An empty result falls
     * back to the class's simple name.
     */
    public static String describeView(View view) {
        if (view == null) {
            return strings[7];
        }
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            if (textView.getText().length() > 0) {
                return ViewDescriber.sanitize(textView.getText().toString());
            } else {
                return strings[5];
            }
        } else if (view instanceof ImageView) {
            return strings[6];
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof TextView) {
                    // for each text view, just append its description on the buffer
                    if (buffer.length() != 0) {
                        buffer.append(" "); // only add whitespaces between texts
                    }
                    // Appended raw and sanitized once at the end; an empty TextView adds only the
                    // separator space.
                    buffer.append(((TextView) child).getText().toString());
                } else if (child instanceof ViewGroup) {
                    // for each group find out its internal description
                    if (buffer.length() != 0) {
                        buffer.append(" ");
                    }
                    // The nested result is already sanitized, which is harmless because sanitize
                    // leaves its own output unchanged.
                    buffer.append(describeView(child));
                }
            }

            if (buffer.length() == 0) {
                return view.getClass().getSimpleName();
            } else {
                return sanitize(buffer.toString());
            }
        }
        return view.getClass().getSimpleName();
    }

    /**
     * Each input char produces exactly one output char, so the length is preserved. Letters and
     * digits are kept, any whitespace becomes a plain space, listed punctuation is kept, and
     * everything else becomes a space. For example, "a~b\t?" gives "a b ?".
     */
    public static String sanitize(String string) {
        StringBuffer buffer = new StringBuffer(string.length());

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (Character.isLetterOrDigit(c)) {
                buffer.append(c);
            } else if (Character.isWhitespace(c)) {
                buffer.append(' ');
            } else {    // other chars
                switch (c) {
                    case '.':
                    case '?':
                    case ':':
                    case '-':
                    case ',':
                    case '$':
                    case '!':
                    case '@':
                    case '|':
                    case '\'':
                    case '_':
                    case '+':
                    case '*':
                    case '(':
                    case ')':
                    case '%':
                    case '&':
                    case '/':
                    case '#':
                        buffer.append(c);
                        break;
                    default:
                        buffer.append(" ");
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Depth-first search in child order. Returns the first TextView text that is not all
     * whitespace, untrimmed, or null if the whole subtree has none.
     */
    public static String findText(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                TextView textChild = (TextView)child;
                if (textChild.getText().toString().trim().length() != 0) {    // if not empty string
                    return textChild.getText().toString();
                }
            } else if (child instanceof ViewGroup) {
                String nested = findText((ViewGroup)child);
                if (nested != null) {
                    return nested;
                }
            }
        }

        return null;
    }
    /**
     * The dialog must be a Dialog, or the cast fails. The title field is first read from the
     * window through Reflect, using the field and class named in strings. If that yields null, a
     * title view is looked up in the decor view and its text field is read. A missing class or
     * field propagates as a checked exception rather than falling back.
     */
    public static String getDialogTitle(DialogInterface dialog) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Window dialogView = ((Dialog)dialog).getWindow();

        Class<?> declaringClass = Class.forName(strings[1]);
        String id = new Reflect(dialogView).field(strings[4]).declaredIn(declaringClass).get(String.class);
        if (id != null) {
            return ViewUtils.resolveText(id);
        }

        View titleTextView = ViewUtils.findView(dialogView.getDecorView(), strings[3]);
        if (titleTextView != null) {
            String title1 = new Reflect(titleTextView).field(strings[0]).declaredIn(TextView.class).get(String.class);
            // An empty string is treated like null here, but not for the first lookup above.
            if (title1 != null && !title1.isEmpty()) {
                return ViewUtils.resolveText(title1);
            }
        }

        // Default label when neither lookup finds a title.
        return strings[2];
    }

    public static String describeWithPosition(View view) {
        // Prefixes the simple class name with the view's position within its root, as computed and
        // formatted by ViewUtils.
        int pos = ViewUtils.getPosition(view.getRootView(), view);
        return ViewUtils.formatPosition(pos) + " " + view.getClass().getSimpleName();
    }

    private static final String[] strings;

    // decodes the string table
    static {
        // Each pass XORs every char of the builder with one of five keys chosen by its index mod
        // 5, interns the result and stores it. The prev switch then advances idx, so the slots are
        // filled in order 0 to 7. When prev is 6, slot 7 is written, strings is assigned and the
        // loop exits.
        String[] decoded = new String[8];
        int idx = 0;
        StringBuilder builder = new StringBuilder();
        int prev = -1;

        while (true) {
            char[] data = builder.toString().toCharArray();
            for (int i = 0, n = data.length; i < n; i++) {
                switch(i % 5) {
                    case 0: data[i] ^= 0x2D; break;
                    case 1: data[i] ^= 0x5A; break;
                    case 2: data[i] ^= 0x09; break;
                    case 3: data[i] ^= 0x0C; break;
                    default: data[i] ^= 0x7E; break;
                }
            }

            String value = new String(data).intern();
            switch (prev) {
                case 3: decoded[idx] = value;idx = 5; builder = new StringBuilder();prev = 4; continue;
                case 4: decoded[idx] = value;idx = 6; builder = new StringBuilder();prev = 5; continue;
                case 1: decoded[idx] = value;idx = 3; builder = new StringBuilder();prev = 2; continue;
                case 0: decoded[idx] = value;idx = 2; builder = new StringBuilder();prev = 1; continue;
                case 2: decoded[idx] = value;idx = 4; builder = new StringBuilder();prev = 3; continue;
                case 5: decoded[idx] = value;idx = 7; builder = new StringBuilder();prev = 6; continue;
                case 6: decoded[idx] = value;strings = decoded;break;
                default: decoded[idx] = value;idx = 1; builder = new StringBuilder();prev = 0; continue;
            }
            break;
        }
    }

}
