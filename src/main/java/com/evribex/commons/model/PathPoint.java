/*
 * Immutable path sample: x and y coordinates with an intensity, used by path submissions.
 */
package com.evribex.commons.model;

public class PathPoint {

    private final float x;
    private final float y;
    private final int intensity;

    public PathPoint(float x, float y, int intensity) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getIntensity() {
        return intensity;
    }
}
