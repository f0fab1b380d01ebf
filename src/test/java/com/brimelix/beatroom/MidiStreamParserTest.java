/*
 * Feeds raw MIDI bytes to MidiStreamParser and collects each complete message as
 * "status,data1,data2", with 0 for a missing second data byte.
 */
package com.brimelix.beatroom;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MidiStreamParserTest {
    private final List<String> messages = new ArrayList<>();
    private final MidiStreamParser parser = new MidiStreamParser(
            (status, data1, data2) -> messages.add(status + "," + data1 + "," + data2));

    private void send(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        parser.send(bytes, 0, bytes.length);
    }

    @Test
    public void runningStatusAndShortMessages() {
        // 0x3E 0x00 reuses the running status 0x90, and program change (0xC1) takes one data byte,
        // so 0x06 alone completes a second message.
        send(0x90, 0x3C, 0x40, 0x3E, 0x00, 0xC1, 0x05, 0x06, 0xD2, 0x70);
        assertEquals(List.of("144,60,64", "144,62,0", "193,5,0", "193,6,0", "210,112,0"), messages);
    }

    @Test
    public void realTimeSystemAndStrayBytes() {
        // Data with no status is dropped, 0xF8 neither interrupts nor emits, 0xF2 and its data
        // emit nothing, and 0x90 cuts off the unfinished 0xB0.
        send(0x3C, 0x40, 0x80, 0x3C, 0xF8, 0x00, 0xF2, 0x10, 0x20, 0xB0, 0x07, 0x90, 0x3C, 0x40);
        assertEquals(List.of("128,60,0", "144,60,64"), messages);
    }

    @Test
    public void messagesSpanSendsAndHonourOffsetAndCount() {
        send(0x90, 0x3C);
        send(0x40);
        // Offset 1 and count 3 pass only 0xE0 0x01 0x02.
        parser.send(new byte[]{0x7F, (byte) 0xE0, 0x01, 0x02, 0x7F}, 1, 3);
        assertEquals(List.of("144,60,64", "224,1,2"), messages);
    }
}
