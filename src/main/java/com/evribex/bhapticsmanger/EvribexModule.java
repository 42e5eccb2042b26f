/*
 * Holds one player, manager and streamer in static fields; initialize must run before the getters,
 * which return null until then. It registers the manager as the player's status callback, so every
 * player change pushes motor values out to the devices.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;

public class EvribexModule {

    private static HapticPlayer hapticPlayer;
    private static EvribexManager evribexManager;
    private static HapticStreamer hapticStreamer;

    public static void initialize(Context context) {
        hapticPlayer = new HapticPlayerImpl();
        evribexManager = new EvribexManager(context, hapticPlayer);
        hapticPlayer.setStatusChangeCallback(evribexManager);
        hapticStreamer = new HapticStreamer(context);
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
