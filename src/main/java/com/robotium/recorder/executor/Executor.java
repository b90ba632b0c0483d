/*
 * Runs a recording session as an instrumentation test. The constructor keeps the activity class
 * and recorder options, setUp builds the Recorder, which launches the activity, and testExecute
 * blocks in the Recorder's loop until recording ends.
 */
package com.robotium.recorder.executor;

import android.app.Activity;
import android.test.ActivityInstrumentationTestCase2;

import java.io.IOException;

public abstract class Executor<T extends Activity> extends ActivityInstrumentationTestCase2<T> {

    /**
     * This field is static, so setUp passes the class from the most recently constructed Executor.
     */
    protected static Class<? extends Activity> activity;
    protected Recorder init;
    protected boolean recordClickCoordinates;
    /**
     * Either value may be a String or a resource class object; the Recorder tells them apart by
     * type.
     */
    protected Object resourceIdApp, resourceIdAndroid;
    protected boolean classOverString;
    protected String name;

    public Executor(Class<T> activityClass, Object resourceIdApp, Object resourceIdAndroid, boolean classOverString,
                    boolean recordClickCoordinates, String name)
            throws IOException {
        super(activityClass);
        activity = activityClass;
        this.resourceIdAndroid = resourceIdAndroid;
        this.resourceIdApp = resourceIdApp;
        this.classOverString = classOverString;
        this.recordClickCoordinates = recordClickCoordinates;
        this.name = name;
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        init = new Recorder(getInstrumentation(), activity, resourceIdApp, resourceIdAndroid, classOverString, recordClickCoordinates, name);
    }

    public void testExecute() {
        init.runLoop();
    }

}
