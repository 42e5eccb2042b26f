package com.evribex.commons.model;

public class EvribexDevice {

    private final String deviceName;
    private final String address;
    private PositionType position;
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    private boolean enable = true;
    private int battery;
    private boolean audioJackIn;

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

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public boolean isPaired() {
        return true;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setStatus(int battery, boolean audioJackIn) {
        this.battery = battery;
        this.audioJackIn = audioJackIn;
    }
}
