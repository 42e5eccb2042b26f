/*
 * Body positions; names match device-name suffixes and ordinals are sent as positions.
 */
package com.evribex.commons.model;

public enum PositionType {
    Vest, Head, ForearmL, ForearmR, VestFront, VestBack
}
