/*
 * Finds listeners on the local /24 Wi-Fi network by sending a UDP probe to every host address and
 * collecting the replies, then sends motor frames to each host found. Discovery runs only while
 * the persisted autoStart flag is on, and it fills hosts on a background thread, so the list grows
 * after refreshCandidateIps returns. canStream combines the flag with a non-empty host list.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Streams motor values to the hosts of the Wi-Fi /24 that answer its probe. */
public class HapticStreamer {

    /**
     * Destination port for both probes and frames.
     */
    public static final int PORT = 15882;

    private final Context context;
    private final SharedPreferences preferences;
    private final List<StreamHost> hosts = new CopyOnWriteArrayList<>();

    public HapticStreamer(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("evribex_streaming", Context.MODE_PRIVATE);
    }

    public boolean getAutoStart() {
        return preferences.getBoolean("autoStart", false);
    }

    public void setAutoStart(boolean autoStart) {
        preferences.edit().putBoolean("autoStart", autoStart).apply();
    }

    public List<StreamHost> getHosts() {
        return hosts;
    }

    public boolean canStream() {
        return getAutoStart() && !hosts.isEmpty();
    }

    public void refreshCandidateIps() {
        // Clearing first means a refresh with autoStart off leaves the list empty.
        hosts.clear();
        if (!getAutoStart()) {
            return;
        }
        int ip = context.getSystemService(WifiManager.class).getConnectionInfo().getIpAddress();
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] probe = "evriBex?".getBytes();
                for (int i = 1; i <= 254; i++) {
                    String address = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + i;
                    socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(address), PORT));
                }
                // Set after all probes are sent; the loop below ends only when 500 ms pass with no
                // reply, raising SocketTimeoutException, an IOException.
                socket.setSoTimeout(500);
                while (true) {
                    DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                    socket.receive(answer);
                    // Each reply adds one host named by its payload text; a host that answers
                    // twice is listed twice.
                    hosts.add(new StreamHost(answer.getAddress().getHostAddress(), new String(answer.getData(), 0, answer.getLength())));
                }
            } catch (IOException e) {
                // no host answered for 500 ms
            }
        }).start();
    }

    public void stream(PositionType position, byte[] values) {
        // Frame layout: position name, a NUL byte, then the raw values; VestFront with 20 values
        // gives 9 + 1 + 20 = 30 bytes.
        byte[] name = (position + "\0").getBytes();
        byte[] data = Arrays.copyOf(name, name.length + values.length);
        System.arraycopy(values, 0, data, name.length, values.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (StreamHost host : hosts) {
                // An exception ends the loop, so the remaining hosts miss this frame too.
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host.address()), PORT));
            }
        } catch (IOException e) {
            // the hosts miss this frame
        }
    }
}
