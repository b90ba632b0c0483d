package com.robotium.recorder.executor.config;

/**
 * Constants of the recording file that Instructions writes.
 */
public class RecorderConstants {

    /** The slots that complete ViewListeners.slotOrder. */
    public static final byte[] SLOT_ORDER_PART = { 6, 8 };

    /** What completes ViewListeners.emptyBytes: nothing, the file is plain text. */
    public static final byte[] EMPTY_BYTES_PART = {};
}
