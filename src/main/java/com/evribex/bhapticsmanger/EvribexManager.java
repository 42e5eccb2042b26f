/*
 * Finds bonded Bluetooth LE devices whose name is "evriBex " plus a position name, opens a GATT
 * connection to each, and writes motor values to them whenever the haptic player reports a change.
 * Shared state lives in devices (the listed devices, looked up by address), gatts (one open
 * connection per address) and callbacks (listeners). Each connection change updates the device's
 * status and, on connect, starts service discovery and then a read of the status characteristic,
 * which fills the battery and audio-jack fields. Writes reach a device only after its service has
 * been discovered.
 */
package com.evribex.bhapticsmanger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives the paired "evriBex <position>" devices over Bluetooth LE; the player's status-change callback. */
public class EvribexManager implements HapticPlayerCallback {

    /**
     * The service holds the motor characteristic, which receives per-motor values, and the status
     * characteristic, which is read after each connection for battery and audio jack.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID MOTOR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID STATUS_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private final Context context;
    private final HapticPlayer player;
    /**
     * Concurrent collections because GATT callbacks and player changes can run on different
     * threads; iterating a CopyOnWriteArrayList walks a snapshot, which also lets
     * refreshPairingInfo remove entries while looping.
     */
    private final List<EvribexDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Keyed by device address; an entry exists from refreshPairingInfo until close removes it.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final List<EvribexManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public EvribexManager(Context context, HapticPlayer player) {
        this.context = context;
        this.player = player;
        // Populates devices and starts connections right away, so a new manager already lists the
        // bonded devices.
        refreshPairingInfo();
    }

    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        callbacks.add(callback);
    }

    public List<EvribexDevice> getDeviceList() {
        // A copy, so callers can't add or remove devices, but the EvribexDevice objects inside are
        // shared and keep changing.
        return new ArrayList<>(devices);
    }

    public boolean isAnyDeviceConnected() {
        return devices.stream().anyMatch(device -> device.getConnectionStatus() == ConnectionStatus.Connected);
    }

    /** A vest takes VestFront then VestBack. */
    @Override
    public void onChange() {
        // Only connected, enabled devices get a write; the others receive nothing for this change.
        for (EvribexDevice device : devices) {
            if (device.getConnectionStatus() == ConnectionStatus.Connected && device.isEnable()) {
                boolean vest = device.getPosition() == PositionType.Vest;
                // Arrays.copyOf pads or trims to the frame size, 20 bytes for one position or 40
                // for a vest, whose first 20 bytes are VestFront; VestBack motor 5 at 60 therefore
                // lands at byte 25.
                byte[] bytes = Arrays.copyOf(player.getPositionStatus(vest ? PositionType.VestFront : device.getPosition()), vest ? 40 : 20);
                if (vest) {
                    // Fills bytes 20..39 with the first 20 VestBack values.
                    System.arraycopy(player.getPositionStatus(PositionType.VestBack), 0, bytes, 20, 20);
                }
                write(device, bytes);
            }
        }
        // Listeners hear of every change, even when no device was written.
        callbacks.forEach(EvribexManagerCallback::onChangeResponse);
    }

    /**
     * Drops the frame when the address has no GATT or its service is not discovered yet;
     * no-response writes don't wait for an acknowledgement.
     */
    private void write(EvribexDevice device, byte[] bytes) {
        BluetoothGatt gatt = gatts.get(device.getAddress());
        if (gatt != null && gatt.getService(SERVICE_UUID) != null) {
            gatt.writeCharacteristic(gatt.getService(SERVICE_UUID).getCharacteristic(MOTOR_UUID), bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }

    /**
     * Linear search by address; null when no listed device has it.
     */
    private EvribexDevice find(String address) {
        return devices.stream().filter(device -> device.getAddress().equals(address)).findFirst().orElse(null);
    }

    public void enable(String address, boolean isEnable) {
        // Disabling only stops onChange from writing to the device; its connection stays open.
        find(address).enable = isEnable;
    }

    public void ping(String address) {
        EvribexDevice device = find(address);
        // Full-strength burst: every motor at 100, in 20 bytes or 40 for a vest.
        byte[] bytes = new byte[device.getPosition() == PositionType.Vest ? 40 : 20];
        Arrays.fill(bytes, (byte) 100);
        write(device, bytes);
        // The stop write of the same length of zeros is posted to the main thread 100 ms later, so
        // this call returns before the burst ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> write(device, new byte[bytes.length]), 100);
    }

    public void togglePosition(String position) {
        for (EvribexDevice device : devices) {
            // Only devices currently at the given forearm position swap sides, e.g. "ForearmL"
            // turns a ForearmL device into ForearmR; the device name is unchanged and other
            // positions are ignored.
            if (device.getPosition().toString().equals(position) && position.startsWith("Forearm")) {
                device.position = position.equals("ForearmL") ? PositionType.ForearmR : PositionType.ForearmL;
            }
        }
    }

    /**
     * Each bonded device's name must equal "evriBex " plus a position name exactly, e.g. "evriBex
     * Vest"; devices already listed keep their state and connection.
     */
    public void refreshPairingInfo() {
        List<String> paired = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : context.getSystemService(BluetoothManager.class).getAdapter().getBondedDevices()) {
            String address = bluetoothDevice.getAddress();
            for (PositionType position : PositionType.values()) {
                if (("evriBex " + position).equals(bluetoothDevice.getName())) {
                    paired.add(address);
                    if (find(address) == null) {
                        devices.add(new EvribexDevice(bluetoothDevice.getName(), address, position));
                        // autoConnect true lets the stack connect whenever the device comes in
                        // range instead of failing at once.
                        gatts.put(address, bluetoothDevice.connectGatt(context, true, gattCallback));
                    }
                }
            }
        }
        // Second pass drops devices that are no longer bonded, closing their GATT before removing
        // them.
        for (EvribexDevice device : devices) {
            if (!paired.contains(device.getAddress())) {
                close(device);
                devices.remove(device);
            }
        }
    }

    /**
     * The status is set here because a closed GATT gets no further state callbacks.
     */
    private void close(EvribexDevice device) {
        BluetoothGatt gatt = gatts.remove(device.getAddress());
        gatt.disconnect();
        gatt.close();
        device.connectionStatus = ConnectionStatus.Disconnected;
    }

    /**
     * Closes every connection but leaves the devices listed, marked Disconnected.
     */
    public void dispose() {
        devices.forEach(this::close);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            // Any state other than STATE_CONNECTED, including connecting or disconnecting, is
            // treated as Disconnected.
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            find(address).connectionStatus = connected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected;
            if (connected) {
                // write() can only find the service once discovery finishes; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
            // Each listener gets onConnect or onDisconnect, then a fresh copy of the device list.
            callbacks.forEach(callback -> {
                if (connected) {
                    callback.onConnect(address);
                } else {
                    callback.onDisconnect(address);
                }
                callback.onDeviceUpdate(getDeviceList());
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The value comes back in onCharacteristicRead.
            gatt.readCharacteristic(gatt.getService(SERVICE_UUID).getCharacteristic(STATUS_UUID));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EvribexDevice device = find(gatt.getDevice().getAddress());
            // Byte 0 becomes the battery value and byte 1 the jack flag, where exactly 1 means
            // plugged in.
            device.battery = characteristic.getValue()[0];
            device.audioJackIn = characteristic.getValue()[1] == 1;
        }
    };
}
