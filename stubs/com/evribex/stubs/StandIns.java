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
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.EvribexServiceClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/**
 * Stand-ins for the devices and the network on Robolectric's shadows: an "evriBex Vest" and an
 * "evriBex ForearmL" are paired and offer the GATT service, Wi-Fi is on 127.0.0.1 with a
 * StreamHostStub there, and the service app is unbindable (legacy mode) or the EvribexServiceStub.
 */
public class StandIns {

    public static BluetoothDevice vest;
    public static BluetoothDevice arm;
    public static StreamHostStub host;

    public static SdkRequestHandler start(boolean legacy) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        if (host != null) {
            host.close();
        }
        host = new StreamHostStub("stub host");
        vest = device("00:11:22:33:44:01", "evriBex Vest");
        arm = device("00:11:22:33:44:02", "evriBex ForearmL");
        pair(vest, arm, device("00:11:22:33:44:03", "Phone"));
        if (legacy) {
            shadowOf(app).declareComponentUnbindable(EvribexServiceClient.SERVICE);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindService(EvribexServiceClient.SERVICE, new EvribexServiceStub(app));
        }
        SdkRequestHandler handler = new SdkRequestHandler(app, "game");
        shadowOf(Looper.getMainLooper()).idle();
        connect(vest, 80, true);
        connect(arm, 55, false);
        return handler;
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    public static void pair(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(devices));
    }

    /** The device offers the GATT service, reports itself connected and answers the status read. */
    private static void connect(BluetoothDevice device, int battery, boolean audioJackIn) {
        BluetoothGattService service = new BluetoothGattService(EvribexManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(EvribexManager.MOTOR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(EvribexManager.STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(status);
        shadowOf(gatt(device)).addDiscoverableService(service);
        shadowOf(gatt(device)).notifyConnection(device.getAddress());
        status.setValue(new byte[]{(byte) battery, (byte) (audioJackIn ? 1 : 0)});
        shadowOf(gatt(device)).readIncomingCharacteristic(status);
    }

    public static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The latest bytes written to the device's motor characteristic. */
    public static byte[] written(BluetoothDevice device) {
        return shadowOf(gatt(device)).getLatestWrittenBytes();
    }
}
