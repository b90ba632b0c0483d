/*
 * Turns a stream of MotionEvents into either a tap or a drag. ACTION_DOWN resets the move counter
 * and saves the start point, each ACTION_MOVE increments the counter, and ACTION_UP decides
 * between the two. Fewer than five moves writes a tap at the release point; otherwise a drag is
 * written from the saved start to the release point. Callers must feed every event of a gesture
 * through recordTouch, in order.
 */
package com.robotium.recorder.executor.listeners;

import android.view.MotionEvent;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.writer.EventWriter;

public class TouchTracker {


    EventWriter writer;
    int moveCount = 0;

    private float rawX;
    private float rawY;
    private float downX;
    private float downY;

    public TouchTracker(EventWriter writer) {
        this.writer = writer;
    }

    public void recordTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: down, three moves and up give a moveCount of 3 and a tap; down, seven moves
            // and up give a drag.
            if (moveCount < 5) {
                long timeSinceLastEvent =
                        System.currentTimeMillis() - ViewUtils.getLastEventTime();

                // Only taps are throttled, and the timestamp below is set even when the tap was
                // skipped.
                if (timeSinceLastEvent > ViewUtils.getMinEventInterval())
                    writer.record(strings[2], event.getRawX() + strings[5]
                            + event.getRawY());

                ViewUtils.setLastEventTime(System.currentTimeMillis());
            } else {
                // Drags bypass the throttle and leave the last event time unchanged.
                rawX = event.getRawX();
                rawY = event.getRawY();
                // If no ACTION_DOWN came first, the start point still holds the previous gesture's
                // values, or zero for a new tracker.
                writer.record(strings[0], downX + strings[4] + downY);
                writer.record(strings[1], rawX + strings[3] + rawY);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            moveCount = 0;
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            moveCount++;
        }
    }

    /**
     * Six entries decoded at class load by XORing each char with a key picked by its index modulo
     * 5.
     */
    private static final String[] strings;
    static {
        // decodes the obfuscated string constants
        String[] encoded = {"", "", "", "", "", ""};
        String[] str = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] ret = encoded[i].toCharArray();
            int len = 0;
            while (len < ret.length) {
                int key;
                switch (len % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 116;
                        break;
                    default:
                        key = 28;
                        break;
                }
                ret[len] = (char)(ret[len] ^ key);
                len++;
            }
            str[i] = new String(ret).intern();
        }
        strings = str;
    }
}
