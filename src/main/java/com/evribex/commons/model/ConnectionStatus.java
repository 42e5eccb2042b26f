/*
 * Link state of a device, set from GATT callbacks and on close.
 */
package com.evribex.commons.model;

public enum ConnectionStatus {
    Connected, Disconnected
}
