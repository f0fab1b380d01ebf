/*
 * Starts Beat Room with Robolectric as its host, a stand-in MIDI keyboard plugged in, and prints
 * what the WebView loaded and was served. Left out of the default test run; start it with
 * mvn -B -q test -Dtest=BeatRoomLauncher
 */
package com.brimelix.beatroom;

import android.media.midi.MidiDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeatRoomLauncher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        System.out.println("Loaded " + shadowOf(host.web).getLastLoadedUrl());
        System.out.println("Served " + host.page.getMimeType() + ", "
                + host.page.getData().available() + " bytes");
        System.out.println("MIDI: " + host.midi.keyboard.info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME)
                + " plugged in");
    }
}
