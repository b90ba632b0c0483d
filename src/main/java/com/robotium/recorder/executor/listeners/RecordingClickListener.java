package com.robotium.recorder.executor.listeners;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.writer.EventWriter;

/**
 * OnClickListener to use for Actions. Records the user's click on a view
 * and then passes it on to the wrapped listener.
 */
public class RecordingClickListener extends ViewDescriber implements OnClickListener, ListenerHolder {

    /**
     * The state of the dialog shown, which a click ends
     */
    protected ActionBarInstaller dialogState;

    /**
     * Fallback listener to run this with
     */
    protected OnClickListener fallbackListener;

    private View view;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public RecordingClickListener(EventWriter writer, View view, ActionBarInstaller dialogState, OnClickListener fallbackListener) {
        super(writer);
        this.view = view;
        this.dialogState = dialogState;
        this.fallbackListener = fallbackListener;
    }

    @Override
    public void onClick(View view) {
        boolean suppressed = isEnabled();
        if (!isActive()) {
            try {
                long elapsed = System.currentTimeMillis() - ViewUtils.getLastEventTime();
                if (!ViewUtils.suspended && !ViewUtils.locked) {
                    // record only when enough time has passed since the last recorded event
                    if (elapsed > ViewUtils.getMinEventInterval()) {
                        View target = findClickTarget(view);
                        if (target instanceof ViewGroup) {
                            ViewGroup group = (ViewGroup) target;
                            int index = indexOfChild(group, view);
                            if (index > -1) {
                                writer.writeTextAction(STRINGS[2], index + STRINGS[0] + describeView(view), group);
                            } else {
                                writer.recordView(STRINGS[1], view, describeView(view));
                            }
                        } else {
                            writer.recordView(STRINGS[3], view, describeView(view));
                        }
                    }
                    ViewUtils.setLastEventTime(System.currentTimeMillis());
                }
                dialogState.setState(-1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!suppressed && fallbackListener != null) {
            fallbackListener.onClick(this.view);
        }

        setEnabled(false);
    }

    public int indexOfChild(ViewGroup parent, View child) {
        for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).equals(child)) {
				return i;
			}
		}
        return -1;
    }

    /**
     * Browses the ancestor nodes of the initially clicked node until it finds one
     * whose class hierarchy matches the target type. A node without a View parent
     * is returned only if its class hierarchy matches the root type.
     *
     * @param view is the initially clicked node, i.e. child
     * @return the matching node, or null if none matches
     */
    public View findClickTarget(View view) {

        if (view == null) {
            return null;
        }

        if (view.getParent() != null) {
            ViewParent parent = view.getParent();

            if (parent instanceof View) {
                boolean isTarget = hasClassInHierarchy(view.getClass(), STRINGS[4]);
                if (isTarget) {
                    return view;
                } else {
                    return findClickTarget((View) view.getParent());
                }
            }
        }

        boolean isRoot = hasClassInHierarchy(view.getClass(), STRINGS[5]);

        if (isRoot) {
            return view;
        } else {
            return null;
        }
    }

    private boolean hasClassInHierarchy(Class<?> type, String className){

        if(type.getName().contains(className)) {
            return true;
        } else if((type.getSuperclass() != null)) {
            return hasClassInHierarchy(type.getSuperclass(), className);
        }
        return false;
    }
}
