/*
 * Exposes the listener object that a recording wrapper keeps, through getListener.
 */
package com.robotium.recorder.executor.listeners;

public interface ListenerHolder{

    public Object getListener();
}
