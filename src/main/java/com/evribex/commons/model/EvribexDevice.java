/*
 * Per-device state: name and address are fixed at creation, while position, connection status,
 * enable flag, battery and audio-jack flag are public and mutable, changed directly by
 * EvribexManager. A new device starts Disconnected and enabled.
 */
package com.evribex.commons.model;

/** A paired device; the manager keeps its state in the public fields. */
public class EvribexDevice {

    private final String deviceName;
    private final String address;
    public PositionType position;
    public ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    public boolean enable = true;
    public int battery;
    public boolean audioJackIn;

    public EvribexDevice(String deviceName, String address, PositionType position) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public PositionType getPosition() {
        return position;
    }

    /**
     * Always true; the manager lists only devices found among bonded ones.
     */
    public boolean isPaired() {
        return true;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }
}
