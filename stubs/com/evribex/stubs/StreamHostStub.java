package com.evribex.stubs;

import com.evribex.bhapticsmanger.HapticStreamer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a stream host: a UDP receiver on 127.0.0.1 at the streaming port that answers
 * probes with its name and keeps the latest frame of each position.
 */
public class StreamHostStub implements AutoCloseable {

    public final Map<String, byte[]> frames = new ConcurrentHashMap<>();
    private final DatagramSocket socket = new DatagramSocket(HapticStreamer.PORT, InetAddress.getLoopbackAddress());

    public StreamHostStub(String name) throws IOException {
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength());
                    if (text.equals(HapticStreamer.PROBE)) {
                        socket.send(new DatagramPacket(name.getBytes(), name.length(), packet.getSocketAddress()));
                    } else {
                        int zero = text.indexOf(0);
                        frames.put(text.substring(0, zero), Arrays.copyOfRange(packet.getData(), zero + 1, packet.getLength()));
                    }
                }
            } catch (IOException closed) {
                // the receiver is closed
            }
        }).start();
    }

    @Override
    public void close() {
        socket.close();
    }
}
