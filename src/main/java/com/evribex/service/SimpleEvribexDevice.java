/*
 * Serializable device snapshot for binder replies, with the position held as a PositionType
 * ordinal.
 */
package com.evribex.service;

import com.evribex.commons.model.PositionType;

import java.io.Serializable;

public record SimpleEvribexDevice(String deviceName, String address, int position, boolean paired, boolean connected,
                                  boolean enable, int battery, boolean audioJackIn) implements Serializable {

    /**
     * Maps a position name to its ordinal, e.g. "ForearmR" to 3; an unknown name makes valueOf
     * throw IllegalArgumentException.
     */
    public static int stringToPosition(String position) {
        return PositionType.valueOf(position).ordinal();
    }
}
