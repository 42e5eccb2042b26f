/*
 * Single notice that playback changed; EvribexManager implements it.
 */
package com.evribex.bhapticsmanger;

public interface HapticPlayerCallback {
    void onChange();
}
