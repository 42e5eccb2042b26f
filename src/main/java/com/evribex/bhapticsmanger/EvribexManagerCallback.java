/*
 * Listener for manager events: device list updates, connects and disconnects by address, and a
 * notice after each player change.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    void onDeviceUpdate(List<EvribexDevice> devices);

    void onConnect(String address);

    void onDisconnect(String address);

    void onChangeResponse();
}
