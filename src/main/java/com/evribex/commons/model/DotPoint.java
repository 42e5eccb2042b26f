/*
 * Immutable pair of a motor index and its intensity, one dot of a dot submission.
 */
package com.evribex.commons.model;

public class DotPoint {

    private final int index;
    private final int intensity;

    public DotPoint(int index, int intensity) {
        this.index = index;
        this.intensity = intensity;
    }

    public int getIndex() {
        return index;
    }

    public int getIntensity() {
        return intensity;
    }
}
