/*
 * Playback contract: register JSON projects under a key, submit dot, path or registered events
 * under a key, ask whether anything or a given key plays, stop one or all events, and read the
 * current motor values for a position. The status callback set here is what EvribexManager
 * implements to send those values to devices after each change.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface HapticPlayer {
    byte[] getPositionStatus(PositionType positionType);

    boolean isAnythingPlaying();

    boolean isPlaying(String key);

    boolean isRegistered(String key);

    void registerProject(String key, String json);

    void registerProjectReflected(String key, String json);

    void setStatusChangeCallback(HapticPlayerCallback hapticPlayerCallback);

    void submitDot(String key, PositionType deviceType, List<DotPoint> points, int durationMillis);

    void submitDot(String key, String position, int[] index, int[] intensity, int durationMillis);

    void submitPath(String key, PositionType positionType, List<PathPoint> points, int durationMillis);

    void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis);

    void submitRegistered(String key);

    void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);

    void submitRegisteredWithTime(String key, int durationMillis);

    void turnOff(String key);

    void turnOffAll();
}
