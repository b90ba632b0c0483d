package com.robotium.recorder.executor;

/**
 * The R class of an app whose package is this one: its ids are named through its package name.
 */
public final class R {

    public static final class id {
        public static final int save = 0x7f0a0001;
    }
}
