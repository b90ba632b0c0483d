package com.robotium.recorder.executor.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inspector.WindowInspector;
import android.widget.TextView;

import com.robotium.recorder.executor.Recorder;
import com.robotium.recorder.executor.views.ViewListeners;
import com.robotium.recorder.executor.webchrome.ViewFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Locates views (indexes, ids, texts), keeps the recording's timing and the views already hooked.
 * Class, id and view indexes count from 0; text indexes count the views with the same text from 1.
 */
public class ViewUtils {

    /** Two events closer than this (in milliseconds) are recorded once. */
    private static final long MIN_EVENT_INTERVAL = 200L;

    private static volatile long lastEventTime;
    private static final Set<View> handledViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public static boolean skipNextClick, skipListClick, isSuppressed, isClick, suspended, locked, muted;
    public static volatile boolean recordClickCoordinates;
    public static volatile boolean menuVisible;

    private final ViewFilter viewFilter;

    public ViewUtils(ViewFilter viewFilter) {
        this.viewFilter = viewFilter;
    }

    public int getClassIndex(View view, Class<?> viewClass) {
        return indexAmong(viewFilter.getViews(view), view, viewClass::isInstance);
    }

    public int getViewIndex(View view) {
        return viewFilter.getViews(view).indexOf(view);
    }

    public int getIdIndex(View view) {
        return indexAmong(viewFilter.getViews(view), view, other -> other.getId() == view.getId());
    }

    public static int getTextViewIndex(ViewFilter viewFilter, TextView textView) {
        return getIndexByText(viewFilter.getViews(textView), textView, textView.getText().toString());
    }

    public static int getIndexByText(View view, String text) {
        return getIndexByText(new ViewFilter().getViews(view), view, text);
    }

    private static int getIndexByText(List<View> views, View view, String text) {
        return 1 + indexAmong(views, view,
                other -> other instanceof TextView && ((TextView) other).getText().toString().equals(text));
    }

    /** @return the view's index among the views that are like it, or -1 where it is not among them */
    private static int indexAmong(List<View> views, View view, Predicate<View> alike) {
        int index = 0;
        for (View other : views) {
            if (other == view) {
                return index;
            }
            if (alike.test(other)) {
                index++;
            }
        }
        return -1;
    }

    public static int countViewsWithId(View root, int id) {
        int count = root.getId() == id ? 1 : 0;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += countViewsWithId(group.getChildAt(i), id);
            }
        }
        return count;
    }

    /** @return the view itself where it shows text and has an id to name it by, else null */
    public static View getViewWithTextContent(View view) {
        boolean hasText = view instanceof TextView && ((TextView) view).getText().length() > 0;
        return hasText && view.getId() != View.NO_ID ? view : null;
    }

    /** @return the first text view with text inside the group, or null */
    public static View findChildView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                return child;
            }
            View found = child instanceof ViewGroup ? findChildView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View getParentOfType(View view, Class<?> type) {
        ViewParent parent = view.getParent();
        while (parent != null && !type.isInstance(parent)) {
            parent = parent.getParent();
        }
        return (View) parent;
    }

    /** @return the view under root whose id has the given entry name, or null */
    public static View findView(View root, String idName) {
        if (root.getId() != View.NO_ID) {
            try {
                if (root.getResources().getResourceEntryName(root.getId()).equals(idName)) {
                    return root;
                }
            } catch (Resources.NotFoundException e) {
                // an id without a resource name
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the view's index among the views of its class in its window */
    public static int getPosition(View root, View view) {
        return indexAmong(new ViewFilter().getViews(root), view, other -> other.getClass() == view.getClass());
    }

    public static String formatPosition(int position) {
        return (position + 1) + ".";
    }

    /** @return the text with the escape character, and each of the given characters, escaped */
    public static String escape(String text, String characters, char escapeCharacter) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == escapeCharacter || characters.indexOf(c) >= 0) {
                escaped.append(escapeCharacter);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /** @return a text as a locator takes it: escaped, on one line */
    public static String resolveText(String text) {
        return escape(text, "", '\\').replace('\n', ' ');
    }

    /**
     * @return the qualified name of the id's field in the resource classes (or the R.id class of the app's
     * package, Recorder.appResourceId), else its name in the target's resources
     */
    public static String getResourceName(List<Object> resourceClasses, int id, Instrumentation instrumentation) {
        Field field = findIdField(resourceClasses, id);
        if (field != null) {
            return field.getDeclaringClass().getName().replace('$', '.') + "." + field.getName();
        }
        try {
            return instrumentation.getTargetContext().getResources().getResourceName(id);
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(id);
        }
    }

    /** @return the name of the id's field in the resource classes, or null */
    public static String getResourceIdName(List<Object> resourceClasses, int id) {
        Field field = findIdField(resourceClasses, id);
        return field == null ? null : field.getName();
    }

    private static Field findIdField(List<Object> resourceClasses, int id) {
        List<Object> classes = new ArrayList<Object>(resourceClasses);
        if (Recorder.appResourceId != null) {
            try {
                classes.add(Class.forName(Recorder.appResourceId + ".R$id"));
            } catch (ClassNotFoundException e) {
                // the app's ids are named through its resources
            }
        }
        for (Object resourceClass : classes) {
            if (!(resourceClass instanceof Class)) {
                continue;
            }
            for (Field field : ((Class<?>) resourceClass).getFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getInt(null) == id) {
                        return field;
                    }
                } catch (IllegalAccessException e) {
                    // not readable: not an id
                }
            }
        }
        return null;
    }

    public static byte[] combine(byte[] first, byte[] second) {
        byte[] combined = new byte[first.length + second.length];
        System.arraycopy(first, 0, combined, 0, first.length);
        System.arraycopy(second, 0, combined, first.length, second.length);
        return combined;
    }

    /**
     * @return the dialog that the activity shows, found through each window's callback, or null
     */
    public static Dialog getDialog(Activity activity) {
        for (View root : WindowInspector.getGlobalWindowViews()) {
            try {
                Window.Callback callback = ViewListeners.getWindowCallback(root);
                if (callback instanceof Dialog && ((Dialog) callback).isShowing()
                        && ((Dialog) callback).getOwnerActivity() == activity) {
                    return (Dialog) callback;
                }
            } catch (Exception e) {
                // this window's callback can't be read
            }
        }
        return null;
    }

    public static View getDecorView(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** @return whether the view was handled before; it counts as handled from now on */
    public static boolean isHandled(View view) {
        synchronized (handledViews) {
            return !handledViews.add(view);
        }
    }

    public static long getLastEventTime() {
        return lastEventTime;
    }

    public static void setLastEventTime(long time) {
        lastEventTime = time;
    }

    public static long getMinEventInterval() {
        return MIN_EVENT_INTERVAL;
    }

    public static void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    public static void setRecordClickCoordinates(boolean record) {
        recordClickCoordinates = record;
    }
}
