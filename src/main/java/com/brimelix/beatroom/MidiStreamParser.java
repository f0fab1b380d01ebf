/*
 * Turns a raw MIDI byte stream into complete channel messages for the Sink. Status and partial
 * data are kept across calls, so one message may span several send calls. Data bytes that arrive
 * with no current channel status are dropped.
 */
package com.brimelix.beatroom;

final class MidiStreamParser {
    interface Sink {
        void message(int status, int data1, int data2);
    }

    private final Sink sink;
    private final int[] data = new int[2];
    private int status;
    private int needed;
    private int used;

    MidiStreamParser(Sink sink) {
        this.sink = sink;
    }

    /**
     * Synchronized because the partial-message state persists between calls; offset and count must
     * lie within bytes.
     */
    synchronized void send(byte[] bytes, int offset, int count) {
        for (int index = offset; index < offset + count; index++) {
            int value = bytes[index] & 0xff;
            // System real-time bytes are ignored and do not disturb the running message.
            if (value >= 0xF8) continue;
            if (value >= 0x80) {
                // A new status byte throws away any half-collected data bytes.
                used = 0;
                if (value >= 0xF0) {
                    // System common / exclusive: drop running status until the next channel status.
                    status = 0;
                    needed = 0;
                } else {
                    status = value;
                    int kind = value & 0xF0;
                    // Program change and channel pressure carry a single data byte.
                    needed = kind == 0xC0 || kind == 0xD0 ? 1 : 2;
                }
                continue;
            }
            if (status == 0) continue;
            // Example: 0x90, 0x3C, 0x40 sends (0x90, 0x3C, 0x40); a following 0x3E, 0x00 sends
            // (0x90, 0x3E, 0x00).
            data[used++] = value;
            if (used == needed) {
                // One-byte messages pass 0 as data2.
                sink.message(status, data[0], needed == 2 ? data[1] : 0);
                // Keep the status so following data bytes reuse it (running status).
                used = 0;
            }
        }
    }
}
