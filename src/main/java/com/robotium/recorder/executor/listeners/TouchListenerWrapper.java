/*
 * Wraps a view's touch listener so that each press on the view is recorded as a web view event.
 * The event is then passed to the original listener when the inherited enabled flag was clear on
 * entry. The guarding follows the same enter, record, forward and clear pattern as the
 * checked-change recorder.
 */
package com.robotium.recorder.executor.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import com.robotium.recorder.executor.writer.EventWriter;

public class TouchListenerWrapper extends ViewDescriber implements View.OnTouchListener, ListenerHolder {

    protected View.OnTouchListener touchListener;
    private View view;
    
    public TouchListenerWrapper(EventWriter writer, View view, View.OnTouchListener listener) {
        super(writer);
        this.view = view;
        this.touchListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stays false when nothing is forwarded, so the touch is reported as not consumed.
        boolean result = false;
        boolean enabled = isEnabled();
        if (!ViewDescriber.isActive()){
            setEnabled(true);
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                // Only ACTION_DOWN is recorded, and the cast requires the touched view to be a
                // WebView.
                writer.recordWebView((WebView) v);
            }
        }

        if (!enabled) {
            if (touchListener != null)
                result = touchListener.onTouch(view, event);
        }

        setEnabled(false);
        return result;
    }
    

}
