package com.evribex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.EvribexServiceClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-ins on Robolectric's shadows: a paired vest and arm over GATT, Wi-Fi on 127.0.0.1, a stream host, the service app or none. */
public class StandIns {

    public static BluetoothDevice vest;
    public static BluetoothDevice arm;
    public static DatagramSocket host;
    public static final Map<String, byte[]> frames = new ConcurrentHashMap<>();

    public static SdkRequestHandler start(boolean legacy) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        DatagramSocket socket = new DatagramSocket(HapticStreamer.PORT, InetAddress.getLoopbackAddress());
        host = socket;
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength());
                    int zero = text.indexOf(0);
                    if (zero < 0) {
                        socket.send(new DatagramPacket("stub host".getBytes(), 9, packet.getSocketAddress()));
                    } else {
                        frames.put(text.substring(0, zero), text.substring(zero + 1).getBytes());
                    }
                }
            } catch (IOException closed) {
                // the host is closed
            }
        }).start();
        vest = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(vest).setName("evriBex Vest");
        arm = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(arm).setName("evriBex ForearmL");
        pair(vest, arm);
        if (legacy) {
            shadowOf(app).declareComponentUnbindable(EvribexServiceClient.SERVICE);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindService(EvribexServiceClient.SERVICE, new EvribexServiceStub(app));
        }
        SdkRequestHandler handler = new SdkRequestHandler(app, "game");
        shadowOf(Looper.getMainLooper()).idle();
        connect(vest, 80, 1);
        connect(arm, 55, 0);
        return handler;
    }

    public static void pair(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(devices));
    }

    private static void connect(BluetoothDevice device, int battery, int audioJack) {
        BluetoothGattService service = new BluetoothGattService(EvribexManager.SERVICE_UUID, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(EvribexManager.MOTOR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(EvribexManager.STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(status);
        status.setValue(new byte[]{(byte) battery, (byte) audioJack});
        shadowOf(gatt(device)).addDiscoverableService(service);
        shadowOf(gatt(device)).notifyConnection(device.getAddress());
        shadowOf(gatt(device)).readIncomingCharacteristic(status);
    }

    public static BluetoothGatt gatt(BluetoothDevice device) {
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    public static byte[] written(BluetoothDevice device) {
        return shadowOf(gatt(device)).getLatestWrittenBytes();
    }
}
