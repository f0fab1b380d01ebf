/*
 * Stand-in for a MIDI keyboard: the device server behind one MIDI device with a single output
 * port. Each opened output port is a named pipe (FIFO); play() writes the bytes as one data packet
 * (type 1, the bytes, an 8-byte timestamp) into every open port, where the real MidiOutputPort
 * reads them and hands them to its receivers. A closed port gets nothing more.
 */
package com.brimelix.beatroom.stubs;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class MidiKeyboard extends IMidiDeviceServer.Default {
    public final MidiDeviceInfo info;
    private final Map<IBinder, FileOutputStream> ports = new HashMap<>();

    public MidiKeyboard(int id, String name) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        // Type USB, no input ports, one output port, public, no default protocol (a byte stream).
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, 1, new String[0],
                new String[]{"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Sends the bytes out of every open output port as one packet. */
    public synchronized void play(int... bytes) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(1 + bytes.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 1);
        for (int value : bytes) packet.put((byte) value);
        packet.putLong(System.nanoTime());
        for (FileOutputStream port : ports.values()) port.write(packet.array());
    }

    @Override
    public MidiDeviceInfo getDeviceInfo() {
        return info;
    }

    @Override
    public synchronized FileDescriptor openOutputPort(IBinder token, int port) {
        try {
            File dir = Files.createTempDirectory("midi").toFile();
            File fifo = new File(dir, "port" + port);
            Process mkfifo = new ProcessBuilder("mkfifo", fifo.getPath()).start();
            if (mkfifo.waitFor() != 0) return null;
            // Opened read-write first, so that neither end waits for the other.
            RandomAccessFile readEnd = new RandomAccessFile(fifo, "rw");
            ports.put(token, new FileOutputStream(fifo));
            fifo.delete();
            dir.delete();
            return readEnd.getFD();
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    @Override
    public synchronized void closePort(IBinder token) {
        FileOutputStream port = ports.remove(token);
        try {
            if (port != null) port.close();
        } catch (IOException ignored) {
        }
    }
}
