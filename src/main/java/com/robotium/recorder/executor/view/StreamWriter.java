package com.robotium.recorder.executor.view;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a recording's text to the stream that Instructions opened, then closes it.
 * The file stays plain UTF-8 text: the slot order and padding handed over shape nothing in it.
 */
public class StreamWriter {

    public StreamWriter(byte[] slotOrder, byte[] padding) {
    }

    public void write(DataOutputStream stream, String fileName, String text) {
        if (stream == null) {
            return;
        }
        try (DataOutputStream out = stream) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("could not write " + fileName + ": " + e);
        }
    }
}
