/*
 * Walks a window's view tree and wraps the app's listeners in recording ones. A window can be
 * hooked again as it gains views: views already marked by ViewUtils.isHandled are passed over, but
 * their children are still visited. run hooks the decor view's children, then adds the KeyView,
 * then wraps the window callback. hook picks recorders by the view's type, and hookWebView
 * finishes web views on a separate thread. read turns any failure to get an app listener into
 * null.
 */
package com.robotium.recorder.executor.window;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.robotium.recorder.executor.listeners.CheckedChangeRecorder;
import com.robotium.recorder.executor.listeners.ChildClickRecorder;
import com.robotium.recorder.executor.listeners.ContextMenuRecorder;
import com.robotium.recorder.executor.listeners.EditorActionRecorder;
import com.robotium.recorder.executor.listeners.GroupClickRecorder;
import com.robotium.recorder.executor.listeners.ItemClickListener;
import com.robotium.recorder.executor.listeners.LongClickListener;
import com.robotium.recorder.executor.listeners.RatingChangeListener;
import com.robotium.recorder.executor.listeners.RecordingClickListener;
import com.robotium.recorder.executor.listeners.RecordingTouchListener;
import com.robotium.recorder.executor.listeners.SeekBarLogger;
import com.robotium.recorder.executor.listeners.TextChangeRecorder;
import com.robotium.recorder.executor.listeners.TextInputLogger;
import com.robotium.recorder.executor.listeners.TouchListenerWrapper;
import com.robotium.recorder.executor.listeners.TouchTracker;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ActionBarInstaller;
import com.robotium.recorder.executor.views.KeyView;
import com.robotium.recorder.executor.views.ViewListeners;
import com.robotium.recorder.executor.webchrome.ActionRecorder;
import com.robotium.recorder.executor.webchrome.DelegatingWebChromeClient;
import com.robotium.recorder.executor.writer.EventWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Hooks a window, on the main thread: installs on each of its views, once per view, the recorders
 * that fit it, gives the window a KeyView for its keys and, with click coordinates on, hands the
 * window's touches to a TouchTracker. The app's own listener is handed on where ViewListeners can
 * read it, else the recorder is installed without it.
 */
public class WindowEventRunnable implements Runnable {

    private final Window window;
    private final EventWriter writer;
    private final ActionBarInstaller installer;

    public WindowEventRunnable(Window window, EventWriter writer, ActionBarInstaller installer) {
        this.window = window;
        this.writer = writer;
        this.installer = installer;
    }

    @Override
    public void run() {
        // The decor view itself is never passed to hook; only its children and their descendants
        // are.
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
            hook(decorView.getChildAt(i));
        }
        // Only direct children are checked, which is where the KeyView is added, so a window
        // hooked again keeps a single KeyView.
        if (!hasKeyView(decorView)) {
            // focused, it gets the keys before the input method does; it needs bounds off the origin for that
            KeyView keyView = new KeyView(decorView.getContext(), writer);
            decorView.addView(keyView, new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.END));
            keyView.requestFocus();
        }
        Window.Callback callback = window.getCallback();
        // A proxy callback is taken to be this wrapper from an earlier run, so touches are not
        // tracked twice.
        if (ViewUtils.recordClickCoordinates && callback != null && !Proxy.isProxyClass(callback.getClass())) {
            window.setCallback(trackTouches(callback, new TouchTracker(writer)));
        }
    }

    private static boolean hasKeyView(ViewGroup decorView) {
        for (int i = 0; i < decorView.getChildCount(); i++) {
            if (decorView.getChildAt(i) instanceof KeyView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are hooked before their parent and are visited even when the parent was handled, so
     * views added to a group since the last run still get hooked.
     */
    private void hook(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hook(group.getChildAt(i));
            }
        }
        // KeyView is tested first so that it never enters the handled set; isHandled marks each
        // other view as it answers, so each one gets past here once.
        if (view instanceof KeyView || ViewUtils.isHandled(view)) {
            return;
        }
        // Views without a click listener are left alone, so clicks the app ignores are not
        // recorded.
        if (view.hasOnClickListeners()) {
            view.setOnClickListener(new RecordingClickListener(writer, view, installer,
                    read(() -> ViewListeners.getClickListener(view))));
        }
        // A long-clickable view without a long-click listener gets a context menu recorder
        // instead, for the menu that a long click can open.
        if (view.isLongClickable() && view.hasOnLongClickListeners()) {
            view.setOnLongClickListener(new LongClickListener(writer, view,
                    read(() -> ViewListeners.getLongClickListener(view))));
        } else if (view.isLongClickable()) {
            view.setOnCreateContextMenuListener(new ContextMenuRecorder(writer, view,
                    read(() -> ViewListeners.getCreateContextMenuListener(view))));
        }
        // Web views are excluded here because hookWebView gives them their own touch wrapper.
        if (ViewUtils.recordClickCoordinates && view.isClickable() && !(view instanceof WebView)) {
            view.setOnTouchListener(new RecordingTouchListener(writer, view, installer,
                    read(() -> ViewListeners.getTouchListener(view))));
        }
        // Spinner is left out because AdapterView.setOnItemClickListener throws on a Spinner; the
        // item listener comes from the public getter, so no lookup is needed.
        if (view instanceof AdapterView && !(view instanceof Spinner)) {
            AdapterView<?> adapterView = (AdapterView<?>) view;
            adapterView.setOnItemClickListener(new ItemClickListener(writer, adapterView.getOnItemClickListener()));
        }
        // An ExpandableListView is also an AdapterView, so it gets the item recorder above as well
        // as these two.
        if (view instanceof ExpandableListView) {
            ExpandableListView listView = (ExpandableListView) view;
            listView.setOnGroupClickListener(new GroupClickRecorder(writer,
                    read(() -> ViewListeners.getGroupClickListener(listView))));
            listView.setOnChildClickListener(new ChildClickRecorder(writer,
                    read(() -> ViewListeners.getChildClickListener(listView))));
        }
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            button.setOnCheckedChangeListener(new CheckedChangeRecorder(writer, button,
                    read(() -> ViewListeners.getCheckedChangeListener(button))));
        }
        // onCheckIsTextEditor picks editable text views, not labels; addTextChangedListener adds
        // to the app's watchers rather than replacing them, so the two watchers need no lookup.
        if (view instanceof TextView && view.onCheckIsTextEditor()) {
            TextView textView = (TextView) view;
            textView.addTextChangedListener(new TextInputLogger(writer, textView));
            textView.addTextChangedListener(new TextChangeRecorder(writer));
            textView.setOnEditorActionListener(new EditorActionRecorder(writer,
                    read(() -> ViewListeners.getEditorActionListener(textView))));
        }
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            seekBar.setOnSeekBarChangeListener(new SeekBarLogger(writer, seekBar,
                    read(() -> ViewListeners.getSeekBarChangeListener(seekBar))));
        }
        if (view instanceof RatingBar) {
            RatingBar ratingBar = (RatingBar) view;
            ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(writer, ratingBar,
                    read(() -> ViewListeners.getRatingBarChangeListener(ratingBar))));
        }
        if (view instanceof WebView) {
            hookWebView((WebView) view);
        }
    }

    private void hookWebView(WebView webView) {
        webView.setOnTouchListener(new TouchListenerWrapper(writer, webView,
                read(() -> ViewListeners.getTouchListener(webView))));
        DelegatingWebChromeClient client = new DelegatingWebChromeClient(writer.getInstrumentation(),
                new ActionRecorder(writer));
        // The app's own chrome client is read here on the main thread, before the thread starts,
        // and passed on to the delegating client.
        WebChromeClient ownClient = webView.getWebChromeClient();
        // attachClient sets the client through the main thread, which this runnable holds now
        new Thread(() -> client.attachClient(Collections.singletonList(webView), ownClient)).start();
    }

    /** A window callback that hands each touch to the tracker before the window gets it. */
    private static Window.Callback trackTouches(Window.Callback callback, TouchTracker tracker) {
        // Every callback method goes to the original callback with the same arguments, and its
        // result is returned unchanged.
        return (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, (proxy, method, args) -> {
                    // The tracker only sees the touch before the window does; it never consumes
                    // it. args is null for methods without parameters, which method.invoke
                    // accepts.
                    if (method.getName().equals("dispatchTouchEvent")) {
                        tracker.recordTouch((MotionEvent) args[0]);
                    }
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        // The original callback's exception is rethrown unwrapped, so callers see
                        // it rather than an InvocationTargetException.
                        throw e.getCause();
                    }
                });
    }

    /**
     * Lets the lookup lambdas throw checked exceptions, which a Supplier cannot.
     */
    private interface Lookup<T> {
        T get() throws Exception;
    }

    /** @return the app's listener that the lookup reads, or null where it can't be read */
    private static <T> T read(Lookup<T> lookup) {
        // Unchecked exceptions are caught too, so a lookup failing on one view doesn't stop the
        // walk over the rest.
        try {
            return lookup.get();
        } catch (Exception e) {
            return null;
        }
    }
}
