package com.evribex.bhapticsmanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams motor values to the hosts on this device's Wi-Fi /24 that answer a probe datagram on
 * PORT. A frame is one datagram: the position name, a 0 byte, then the 20 motor bytes.
 */
public class HapticStreamer {

    public static final String TAG = LogUtils.makeLogTag(HapticStreamer.class);
    public static final int PORT = 15882;
    public static final String PROBE = "evriBex?";
    private static final String AUTO_START = "autoStart";
    private static final int ANSWER_MILLIS = 500;

    private final Context context;
    private final SharedPreferences preferences;
    private final List<StreamHost> hosts = new CopyOnWriteArrayList<>();

    public HapticStreamer(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("evribex_streaming", Context.MODE_PRIVATE);
    }

    public boolean getAutoStart() {
        return preferences.getBoolean(AUTO_START, false);
    }

    public void setAutoStart(boolean autoStart) {
        preferences.edit().putBoolean(AUTO_START, autoStart).apply();
    }

    public List<StreamHost> getHosts() {
        return hosts;
    }

    public boolean canStream() {
        return getAutoStart() && !hosts.isEmpty();
    }

    /** Off, clears the hosts; on, probes .1 to .254 of the Wi-Fi /24 in the background. */
    public void refreshCandidateIps() {
        hosts.clear();
        if (!getAutoStart()) {
            return;
        }
        int ip = context.getSystemService(WifiManager.class).getConnectionInfo().getIpAddress();
        String prefix = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + ".";
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] probe = PROBE.getBytes(StandardCharsets.UTF_8);
                for (int i = 1; i <= 254; i++) {
                    socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(prefix + i), PORT));
                }
                socket.setSoTimeout(ANSWER_MILLIS);
                byte[] buffer = new byte[256];
                while (true) {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    hosts.add(new StreamHost(answer.getAddress().getHostAddress(),
                            new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8)));
                }
            } catch (SocketTimeoutException e) {
                Log.i(TAG, "refreshCandidateIps: hosts " + hosts);
            } catch (IOException e) {
                Log.e(TAG, "refreshCandidateIps: " + e.getMessage());
            }
        }).start();
    }

    public void stream(PositionType position, byte[] values) {
        byte[] name = position.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[name.length + 1 + values.length];
        System.arraycopy(name, 0, data, 0, name.length);
        System.arraycopy(values, 0, data, name.length + 1, values.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (StreamHost host : hosts) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host.address), PORT));
            }
        } catch (IOException e) {
            Log.e(TAG, "stream: " + e.getMessage());
        }
    }
}
