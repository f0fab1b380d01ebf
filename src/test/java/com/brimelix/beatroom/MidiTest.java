/*
 * Tests the activity's MIDI paths through the bridge: publishing the device list, forwarding
 * keyboard notes to the page, handling unplug and disconnect, and picking a Bluetooth LE device.
 * Each test gets its own Host with the keyboard plugged in, and the device list, note batches and
 * panic reach the page as evaluated scripts. Note batches are posted from another thread, so they
 * are awaited rather than read right after an idle.
 */
package com.brimelix.beatroom;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
    private static final String DEVICES = "window.__beatRoomMidiDevices && window.__beatRoomMidiDevices(";
    private static final String PANIC = "window.__beatRoomMidiPanic && window.__beatRoomMidiPanic()";
    private final Host host = new Host();

    @Test
    public void usbKeyboardPlaysIntoThePage() throws Exception {
        host.call("midiConnect");
        // midiConnect opens the keyboard and publishes a JSON array of device names.
        assertEquals(DEVICES + "[\"Stand-in keyboard\"])", host.script());
        // Two note-on messages sent in one packet reach the page as one batch.
        host.midi.keyboard.play(0x90, 0x3C, 0x40, 0x3E, 0x00);
        assertEquals("window.__beatRoomMidiBatch && window.__beatRoomMidiBatch([[144,60,64],[144,62,0]])",
                host.awaitScript("Batch"));
    }

    @Test
    public void usbKeyboardUnpluggedAndDisconnected() throws Exception {
        host.call("midiConnect");
        host.midi.unplug();
        // Running one task shows that the panic script runs before the emptied device list is
        // published.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(PANIC, shadowOf(host.web).getLastEvaluatedJavascript());
        assertEquals(DEVICES + "[])", host.script());
        assertFalse(host.midi.isOpen());

        host.midi.plugIn();
        assertEquals(DEVICES + "[\"Stand-in keyboard\"])", host.script());
        host.call("midiDisconnect");
        assertFalse(host.midi.isOpen());
        host.midi.keyboard.play(0x90, 0x3C, 0x40);
        // After midiDisconnect the port is closed, so a later note never reaches the page, and the
        // last script stays the device list.
        Thread.sleep(200);
        assertEquals(DEVICES + "[\"Stand-in keyboard\"])", host.script());
    }

    @Test
    public void withoutMidiAnEmptyListIsPublished() throws Exception {
        // Without the MIDI system feature, connecting publishes an empty list and opens no port.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        host.call("midiConnect");
        assertEquals(DEVICES + "[])", host.script());
        assertFalse(host.midi.isOpen());
    }

    @Test
    public void bluetoothPickerOpensTheChosenDevice() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = host.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The USB keyboard is unplugged so the list published after the pick comes from the
        // Bluetooth open.
        host.midi.unplug();
        host.call("midiBluetooth");
        assertEquals("Bluetooth MIDI · searching…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        // The scan is filtered by a single service UUID.
        assertEquals(ParcelUuid.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"), scan.scanFilters().get(0).getServiceUuid());
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        byte[] advertised = {9, 0x09, 'B', 'L', 'E', ' ', 'K', 'e', 'y', 's'};
        // The same device is reported twice but listed once. A device with a name in its scan
        // record shows that name, and a device without one shows a label built from its address.
        scan.scanCallback().onScanResult(1, new ScanResult(named, ScanRecord.parseFromBytes(advertised), -50, 0));
        scan.scanCallback().onScanResult(1, new ScanResult(unnamed, null, -60, 0));
        scan.scanCallback().onScanResult(1, new ScanResult(named, null, -50, 0));
        host.idle();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"BLE Keys", "MIDI device 66:77:88:99:AA:BB"}, picker.getItems());

        // Picking an item opens that device through the MIDI service, stops the scan and publishes
        // the device list again.
        picker.clickOnItem(0);
        host.idle();
        assertEquals(Arrays.asList(named), host.midi.bluetoothOpened);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(DEVICES + "[\"Stand-in keyboard\"])", host.script());
    }

    @Test
    public void bluetoothRefusalsAndTimeout() throws Exception {
        host.call("midiBluetooth");
        // Without Nearby devices permissions, the activity asks for scan and connect together with
        // request code 74.
        assertEquals(74, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // Denying connect alone is enough to show the refusal message.
        host.answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("Bluetooth MIDI needs Nearby devices permission. You can still use USB MIDI.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        host.call("midiBluetooth");
        host.answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // With both permissions but the adapter off, the activity asks the user to turn Bluetooth
        // on.
        assertEquals("Turn on Bluetooth in Android settings, then try Bluetooth MIDI again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(host.activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        host.call("midiBluetooth");
        // With no scan results within eight seconds, the dialog title changes to the empty-search
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals("No MIDI devices · wake device and retry",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
