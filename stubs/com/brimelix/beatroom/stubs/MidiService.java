/*
 * Stand-in for the phone's MIDI service, which Robolectric lacks: the real MidiManager around an
 * IMidiManager that knows one MidiKeyboard. It lists the keyboard while it is plugged in, keeps
 * the device listeners to tell them of unplugging and plugging in, and opens the keyboard for
 * openDevice and openBluetoothDevice. Not a rebuild of the service: nothing else is answered.
 */
package com.brimelix.beatroom.stubs;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

public final class MidiService extends IMidiManager.Default {
    public final MidiKeyboard keyboard;
    /** Bluetooth devices that openBluetoothDevice was asked for, in order. */
    public final List<BluetoothDevice> bluetoothOpened = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final Set<IBinder> openTokens = new HashSet<>();
    private boolean plugged = true;

    private MidiService(MidiKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    /** Turns on the MIDI feature and puts this service into the activity's context. */
    public static MidiService plugInto(Activity activity, MidiKeyboard keyboard) {
        MidiService service = new MidiService(keyboard);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService(Context.MIDI_SERVICE, new MidiManager(service));
        return service;
    }

    /** True while any opening of the keyboard is not closed. */
    public boolean isOpen() {
        return !openTokens.isEmpty();
    }

    public void unplug() throws RemoteException {
        plugged = false;
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) listener.onDeviceRemoved(keyboard.info);
    }

    public void plugIn() throws RemoteException {
        plugged = true;
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) listener.onDeviceAdded(keyboard.info);
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        return plugged ? new MidiDeviceInfo[]{keyboard.info} : new MidiDeviceInfo[0];
    }

    @Override
    public void registerListener(IBinder token, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        open(info.getId() == keyboard.info.getId(), callback);
    }

    @Override
    public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        bluetoothOpened.add(device);
        open(true, callback);
    }

    private void open(boolean known, IMidiDeviceOpenCallback callback) throws RemoteException {
        IBinder deviceToken = new Binder();
        if (known) openTokens.add(deviceToken);
        callback.onDeviceOpened(known ? keyboard : null, deviceToken);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        openTokens.remove(deviceToken);
    }
}
