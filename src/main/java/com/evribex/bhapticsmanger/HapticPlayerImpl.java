/*
 * Drives haptic playback through a CoreWrapper engine and reports playback changes to a listener
 * by polling. The constructor starts the core and builds a HapticTimer. Each submit, register or
 * stop call forwards to the core and then starts the timer. Each timer check asks the core for
 * changes, fires the listener's onChange, and stops the timer once nothing is playing. If the core
 * fails to start, the field stays null and every method returns early with an empty, false or void
 * result.
 */
package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HapticPlayerImpl implements HapticPlayer {

    public static final String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);
    /**
     * Listener notified on each timer tick. It can only be set while the core exists, so the timer
     * check reaches checkHaptics only when coreWrapper is non-null.
     */
    HapticPlayerCallback hapticPlayerCallback;
    private CoreWrapper coreWrapper;
    private HapticTimer hapticTimer;

    /**
     * Keys the core has confirmed as registered. Only positive answers are stored, so a key first
     * reported unregistered is asked about again on the next call.
     */
    private Set<String> registeredSet = new HashSet<>();

    public HapticPlayerImpl() {
        Log.v(TAG, "HapticPlayerImpl()");

        // A failure here is logged and leaves coreWrapper null, which every public method checks
        // before use.
        try {
            coreWrapper = new CoreWrapper();
            coreWrapper.start();
        } catch (Exception e) {
            Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e);
        }

        hapticTimer = new HapticTimer(new HapticTimer.Callback() {
            @Override
            public void onCheck() {

                // With no listener the tick returns before asking the core and does not stop the
                // timer, so polling continues every 40 ms until a listener is set.
                if (hapticPlayerCallback == null) {
                    return;
                }

                boolean isAnythingPlaying = coreWrapper.checkHaptics();

                hapticPlayerCallback.onChange();

                // Polling ends on the first tick that finds nothing playing; the next submit,
                // register or stop call restarts it.
                if (!isAnythingPlaying) {
                    hapticTimer.stop();
                }
            }
        });
    }

    @Override
    public byte[] getPositionStatus(PositionType positionType) {
        if (coreWrapper == null) {
            Log.v(TAG, "getPositionStatus() coreWrapper null");
            // Without a core the status is 20 zero bytes, one per motor.
            return new byte[20];
        }

        Log.v(TAG, "getPositionStatus: " + positionType);
        return coreWrapper.getPositionStatus(positionType.toString());
    }

    @Override
    public boolean isAnythingPlaying() {

        if (coreWrapper == null) {
            Log.v(TAG, "isAnythingPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isAnythingPlaying() ");
        return coreWrapper.isAnythingPlaying();
    }

    @Override
    public boolean isPlaying(String key) {

        if (coreWrapper == null) {
            Log.v(TAG, "isPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlaying() " + key);
        return coreWrapper.isPlaying(key);
    }

    @Override
    public boolean isRegistered(String key) {

        if (coreWrapper == null) {
            Log.v(TAG, "isRegistered() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isRegistered() " + key);

        // Example: the first call for a key asks the core and, if the answer is true, stores the
        // key; later calls return true from the set without reaching the core.
        if (this.registeredSet.contains(key)) {
            Log.v(TAG, "isRegistered() hit cache" + key);
            return true;
        }

        boolean isRegistered = coreWrapper.isRegistered(key);

        if (isRegistered) {
            this.registeredSet.add(key);
        }

        return isRegistered;
    }

    @Override
    public void registerProject(String key, String json) {

        if (coreWrapper == null) {
            Log.v(TAG, "registerProject() coreWrapper null");
            return;
        }
        Log.v(TAG, "registerProject() " + key + ", " + json);

        coreWrapper.registerProject(key, json);
        // Starting the timer after registration lets the listener see the resulting state change.
        hapticTimer.start();
    }

    @Override
    public void registerProjectReflected(String key, String json) {

        if (coreWrapper == null) {
            Log.v(TAG, "registerProjectReflected() coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProjectReflected() " + key + ", " + json);
        coreWrapper.registerProjectReflected(key, json);
        hapticTimer.start();
    }

    @Override
    public void setStatusChangeCallback(HapticPlayerCallback hapticPlayerCallback) {

        if (coreWrapper == null) {
            Log.v(TAG, "setStatusChangeCallback() coreWrapper null");
            return;
        }

        // Ignored when the core is missing, which keeps the timer's check from calling a null
        // core.
        this.hapticPlayerCallback = hapticPlayerCallback;
    }

    @Override
    public void submitDot(String key, PositionType deviceType, List<DotPoint> points, int durationMillis) {

        if (coreWrapper == null) {
            return;
        }

        // One slot per motor. Indices must lie in 0..19 or the write throws
        // ArrayIndexOutOfBoundsException. A repeated index keeps the last intensity, e.g. points
        // (3,50) then (3,80) leave motors[3] = 80.
        int[] motors = new int[20];

        for (DotPoint point : points) {
            motors[point.getIndex()] = point.getIntensity();
        }

        coreWrapper.submitDotArray(key, deviceType.toString(), motors, durationMillis);

        hapticTimer.start();
    }

    @Override
    public void submitDot(String key, String position, int[] index, int[] intensity, int durationMillis) {

        if (coreWrapper == null) {
            return;
        }

        // index and intensity are read in parallel for index.length entries, so intensity must be
        // at least as long; motors not listed stay 0.
        int[] motors = new int[20];

        for (int i = 0; i < index.length; i++) {
            Log.v(TAG, "submitDot: " + index[i] + ", " + intensity[i]);
            motors[index[i]] = intensity[i];
        }

        coreWrapper.submitDotArray(key, position, motors, durationMillis);

        hapticTimer.start();

    }

    @Override
    public void submitPath(String key, PositionType positionType, List<PathPoint> points, int durationMillis) {

        // Unpacks the points into three parallel arrays and delegates to the array overload, which
        // checks the core and starts the timer itself.
        float[] x = new float[points.size()];
        float[] y = new float[points.size()];
        int[] intensity = new int[points.size()];

        for (int i = 0; i < points.size(); i++) {
            x[i] = points.get(i).getX();
            y[i] = points.get(i).getY();
            intensity[i] = points.get(i).getIntensity();
        }

        submitPath(key, positionType.toString(), x, y, intensity, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {

        if (coreWrapper == null) {
            return;
        }

        // The loop runs over intensity.length and reads x and y at the same positions, so both
        // must be at least that long.
        for (int i = 0; i < intensity.length; i++) {
            Log.v(TAG, "submitPath: " + x[i] + ", " + y[i] + ", " + intensity[i]);
        }

        coreWrapper.submitPathArray(key, position, x, y, intensity, durationMillis);
        hapticTimer.start();
    }


    @Override
    public void submitRegistered(String key) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key);
        // Plays the pattern unchanged: the key is its own alternate key, both scale factors are 1
        // and both offsets are 0.
        submitRegistered(key, key, 1.f, 1.f, 0, 0);
        hapticTimer.start();
    }

    @Override
    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key + ", " + altKey + ", " + intensity + ", " + duration + ", " + offsetAngleX + ", " + offsetY);
        coreWrapper.submitRegisteredWithOption(key, altKey, intensity, duration, offsetAngleX, offsetY);
        hapticTimer.start();
    }

    @Override
    public void submitRegisteredWithTime(String key, int durationMillis) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitRegisteredWithTime() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegisteredWithTime: " + key + ", " + durationMillis);
        coreWrapper.submitRegisteredWithTime(key, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void turnOff(String key) {

        if (coreWrapper == null) {
            Log.v(TAG, "turnOff() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOff() " + key);
        coreWrapper.turnOff(key);
        // The timer runs after a stop as well, so the listener sees the pattern end; the tick that
        // finds nothing playing then stops it.
        hapticTimer.start();
    }

    @Override
    public void turnOffAll() {

        if (coreWrapper == null) {
            Log.v(TAG, "turnOffAll() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOffAll()");
        coreWrapper.turnOffAll();
        hapticTimer.start();
    }


}
