package com.evribex.service;

import com.evribex.commons.model.PositionType;

import java.io.Serializable;

/** A device as it crosses the service binder. */
public class SimpleEvribexDevice implements Serializable {

    public String deviceName;
    public String address;
    public int position;
    public boolean paired;
    public boolean connected;
    public boolean enable;
    public int battery;
    public boolean audioJackIn;

    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired, boolean connected, boolean enable, int battery, boolean audioJackIn) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.paired = paired;
        this.connected = connected;
        this.enable = enable;
        this.battery = battery;
        this.audioJackIn = audioJackIn;
    }

    public static int stringToPosition(String position) {
        return PositionType.valueOf(position).ordinal();
    }

    @Override
    public String toString() {
        return deviceName + " " + address + " " + PositionType.values()[position] + (connected ? " connected" : "")
                + (enable ? " enabled" : "") + " battery " + battery + (audioJackIn ? " jack in" : "");
    }
}
