package com.robotium.recorder.executor.webchrome;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The views that locator indexes count among: the shown views of the window that holds a view.
 */
public class ViewFilter {

    /**
     * @return the shown views of the window holding the given view, in tree order
     */
    public List<View> getViews(View view) {
        List<View> views = new ArrayList<View>();
        addShown(view.getRootView(), views);
        return views;
    }

    private void addShown(View view, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addShown(group.getChildAt(i), views);
            }
        }
    }
}
