package com.evribex.bhapticsmanger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the paired evriBex devices over Bluetooth LE: on each status change of the player it
 * writes every connected, enabled device's motor bytes, then calls onChangeResponse.
 */
public class EvribexManager implements HapticPlayerCallback {

    public static final String TAG = LogUtils.makeLogTag(EvribexManager.class);
    public static final String NAME_PREFIX = "evriBex ";
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID MOTOR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID STATUS_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final int PING_MILLIS = 100;

    private final Context context;
    private final HapticPlayer player;
    private final List<EvribexDevice> devices = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final List<EvribexManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public EvribexManager(Context context, HapticPlayer player) {
        this.context = context;
        this.player = player;
        refreshPairingInfo();
    }

    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        callbacks.add(callback);
    }

    public List<EvribexDevice> getDeviceList() {
        return new ArrayList<>(devices);
    }

    public boolean isAnyDeviceConnected() {
        for (EvribexDevice device : devices) {
            if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChange() {
        for (EvribexDevice device : devices) {
            if (device.getConnectionStatus() == ConnectionStatus.Connected && device.isEnable()) {
                write(device, frame(device.getPosition()));
            }
        }
        for (EvribexManagerCallback callback : callbacks) {
            callback.onChangeResponse();
        }
    }

    /** The device's motor bytes: the status of its position, for a vest VestFront then VestBack. */
    private byte[] frame(PositionType position) {
        if (position != PositionType.Vest) {
            return player.getPositionStatus(position);
        }
        byte[] bytes = new byte[40];
        System.arraycopy(player.getPositionStatus(PositionType.VestFront), 0, bytes, 0, 20);
        System.arraycopy(player.getPositionStatus(PositionType.VestBack), 0, bytes, 20, 20);
        return bytes;
    }

    private static byte[] filled(PositionType position, int value) {
        byte[] bytes = new byte[position == PositionType.Vest ? 40 : 20];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private void write(EvribexDevice device, byte[] bytes) {
        BluetoothGatt gatt = gatts.get(device.getAddress());
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.w(TAG, "write: no service " + device.getAddress());
            return;
        }
        gatt.writeCharacteristic(service.getCharacteristic(MOTOR_UUID), bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private EvribexDevice find(String address) {
        for (EvribexDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    public void enable(String address, boolean isEnable) {
        EvribexDevice device = find(address);
        if (device != null) {
            device.setEnable(isEnable);
            notifyUpdate();
        }
    }

    /** Writes a full-intensity frame to the device, then zeros. */
    public void ping(String address) {
        EvribexDevice device = find(address);
        if (device == null) {
            return;
        }
        write(device, filled(device.getPosition(), 100));
        new Handler(Looper.getMainLooper()).postDelayed(() -> write(device, filled(device.getPosition(), 0)), PING_MILLIS);
    }

    /** Swaps ForearmL and ForearmR for the devices at that position. */
    public void togglePosition(String position) {
        for (EvribexDevice device : devices) {
            if (device.getPosition().toString().equals(position)) {
                if (device.getPosition() == PositionType.ForearmL) {
                    device.setPosition(PositionType.ForearmR);
                } else if (device.getPosition() == PositionType.ForearmR) {
                    device.setPosition(PositionType.ForearmL);
                }
            }
        }
        notifyUpdate();
    }

    /** Reads the paired devices again: new ones are connected, gone ones dropped. */
    public void refreshPairingInfo() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        List<String> paired = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : manager.getAdapter().getBondedDevices()) {
            String name = bluetoothDevice.getName();
            PositionType position = null;
            for (PositionType type : PositionType.values()) {
                if ((NAME_PREFIX + type).equals(name)) {
                    position = type;
                }
            }
            if (position == null) {
                continue;
            }
            paired.add(bluetoothDevice.getAddress());
            if (find(bluetoothDevice.getAddress()) == null) {
                devices.add(new EvribexDevice(name, bluetoothDevice.getAddress(), position));
                gatts.put(bluetoothDevice.getAddress(), bluetoothDevice.connectGatt(context, true, gattCallback));
            }
        }
        for (EvribexDevice device : devices) {
            if (!paired.contains(device.getAddress())) {
                close(device);
                devices.remove(device);
            }
        }
        notifyUpdate();
    }

    private void close(EvribexDevice device) {
        BluetoothGatt gatt = gatts.remove(device.getAddress());
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        device.setConnectionStatus(ConnectionStatus.Disconnected);
    }

    public void dispose() {
        for (EvribexDevice device : devices) {
            close(device);
        }
        notifyUpdate();
    }

    private void notifyUpdate() {
        for (EvribexManagerCallback callback : callbacks) {
            callback.onDeviceUpdate(getDeviceList());
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            EvribexDevice device = find(address);
            if (device == null) {
                return;
            }
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            device.setConnectionStatus(connected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected);
            if (connected) {
                gatt.discoverServices();
            }
            for (EvribexManagerCallback callback : callbacks) {
                if (connected) {
                    callback.onConnect(address);
                } else {
                    callback.onDisconnect(address);
                }
            }
            notifyUpdate();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                gatt.readCharacteristic(service.getCharacteristic(STATUS_UUID));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EvribexDevice device = find(gatt.getDevice().getAddress());
            byte[] value = characteristic.getValue();
            if (device != null && STATUS_UUID.equals(characteristic.getUuid()) && value != null && value.length >= 2) {
                device.setStatus(value[0], value[1] == 1);
                notifyUpdate();
            }
        }
    };
}
