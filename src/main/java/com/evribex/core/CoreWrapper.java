package com.evribex.core;

import android.os.SystemClock;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The haptic core: registered projects and the events playing now. Every position has 20 motors,
 * 4 columns by 5 rows (index = row * 4 + col), values 0..100. Calls come from two threads.
 */
public class CoreWrapper {

    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);
    private static final int COLS = 4;
    private static final int ROWS = 5;
    private static final int MOTORS = COLS * ROWS;

    /** The motor values of one position from start for duration millis, both relative to the event. */
    private static class Frame {
        final String position;
        final long start;
        final long duration;
        final int[] motors;

        Frame(String position, long start, long duration, int[] motors) {
            this.position = position;
            this.start = start;
            this.duration = duration;
            this.motors = motors;
        }
    }

    /** Frames played from start, a time from start(). */
    private static class Event {
        final long start;
        final List<Frame> frames;

        Event(long start, List<Frame> frames) {
            this.start = start;
            this.frames = frames;
        }

        boolean isPlaying(long now) {
            for (Frame frame : frames) {
                if (now - start < frame.start + frame.duration) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Map<String, List<Frame>> projects = new HashMap<>();
    private final Map<String, Event> events = new HashMap<>();
    private long startTime;

    public synchronized void start() {
        startTime = SystemClock.uptimeMillis();
    }

    private long now() {
        return SystemClock.uptimeMillis() - startTime;
    }

    public synchronized void registerProject(String key, String json) {
        register(key, json, false);
    }

    /** Stores the project mirrored left to right. */
    public synchronized void registerProjectReflected(String key, String json) {
        register(key, json, true);
    }

    private void register(String key, String json, boolean reflect) {
        List<Frame> frames = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("frames");
            for (int i = 0; i < array.length(); i++) {
                JSONObject frame = array.getJSONObject(i);
                int[] motors = new int[MOTORS];
                JSONArray dots = frame.optJSONArray("dots");
                for (int j = 0; dots != null && j < dots.length(); j++) {
                    int index = dots.getJSONObject(j).getInt("index");
                    int col = index % COLS;
                    motors[reflect ? index - col + COLS - 1 - col : index] = dots.getJSONObject(j).getInt("intensity");
                }
                JSONArray path = frame.optJSONArray("path");
                for (int j = 0; path != null && j < path.length(); j++) {
                    JSONObject point = path.getJSONObject(j);
                    float x = (float) point.getDouble("x");
                    drive(motors, reflect ? 1 - x : x, (float) point.getDouble("y"), point.getInt("intensity"));
                }
                String position = frame.getString("position");
                if (reflect && position.startsWith("Forearm")) {
                    position = position.equals("ForearmL") ? "ForearmR" : "ForearmL";
                }
                frames.add(new Frame(position, frame.optLong("startTime"), frame.getLong("durationMillis"), motors));
            }
        } catch (JSONException e) {
            Log.e(TAG, "registerProject: " + key + " " + e.getMessage());
            return;
        }
        projects.put(key, frames);
    }

    /** A path point drives its nearest motor. */
    private static void drive(int[] motors, float x, float y, int intensity) {
        int index = Math.round(y * (ROWS - 1)) * COLS + Math.round(x * (COLS - 1));
        motors[index] = Math.max(motors[index], intensity);
    }

    public synchronized boolean isRegistered(String key) {
        return projects.containsKey(key);
    }

    private void play(String key, List<Frame> frames) {
        events.put(key, new Event(now(), frames));
    }

    public synchronized void submitDotArray(String key, String position, int[] motors, int durationMillis) {
        List<Frame> frames = new ArrayList<>();
        frames.add(new Frame(position, 0, durationMillis, motors.clone()));
        play(key, frames);
    }

    public synchronized void submitPathArray(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        int[] motors = new int[MOTORS];
        for (int i = 0; i < intensity.length; i++) {
            drive(motors, x[i], y[i], intensity[i]);
        }
        submitDotArray(key, position, motors, durationMillis);
    }

    /**
     * Plays project key under altKey: intensities times intensity (at most 100), times times
     * duration, VestFront and VestBack turned offsetAngleX degrees around the body (45 a column)
     * and every motor moved round(offsetY * 5) rows; motors moved off the grid are dropped.
     */
    public synchronized void submitRegisteredWithOption(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        List<Frame> project = projects.get(key);
        if (project == null) {
            Log.w(TAG, "submitRegisteredWithOption: not registered " + key);
            return;
        }
        int shift = Math.round(offsetAngleX / 45);
        int rows = Math.round(offsetY * ROWS);
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : project) {
            boolean vest = frame.position.startsWith("Vest");
            int[][] targets = {new int[MOTORS], new int[MOTORS]};
            for (int i = 0; i < MOTORS; i++) {
                int row = i / COLS + rows;
                int col = i % COLS;
                int side = 0;
                if (vest) {
                    // front columns 0..3 and back columns 3..0 make a ring of 8
                    int ring = Math.floorMod((frame.position.equals("VestFront") ? col : 2 * COLS - 1 - col) + shift, 2 * COLS);
                    side = ring / COLS;
                    col = side == 0 ? ring : 2 * COLS - 1 - ring;
                }
                if (row >= 0 && row < ROWS) {
                    targets[side][row * COLS + col] = Math.min(100, Math.round(frame.motors[i] * intensity));
                }
            }
            long start = Math.round(frame.start * duration);
            long length = Math.round(frame.duration * duration);
            frames.add(new Frame(vest ? "VestFront" : frame.position, start, length, targets[0]));
            if (vest) {
                frames.add(new Frame("VestBack", start, length, targets[1]));
            }
        }
        play(altKey, frames);
    }

    /** Plays project key scaled to last durationMillis. */
    public synchronized void submitRegisteredWithTime(String key, int durationMillis) {
        long length = 0;
        for (Frame frame : projects.getOrDefault(key, new ArrayList<>())) {
            length = Math.max(length, frame.start + frame.duration);
        }
        if (length > 0) {
            submitRegisteredWithOption(key, key, 1, durationMillis / (float) length, 0, 0);
        }
    }

    /** The per-motor maximum over all frames of the position active now. */
    public synchronized byte[] getPositionStatus(String position) {
        byte[] status = new byte[MOTORS];
        for (Event event : events.values()) {
            long time = now() - event.start;
            for (Frame frame : event.frames) {
                if (frame.position.equals(position) && time >= frame.start && time < frame.start + frame.duration) {
                    for (int i = 0; i < MOTORS; i++) {
                        status[i] = (byte) Math.max(status[i], frame.motors[i]);
                    }
                }
            }
        }
        return status;
    }

    public synchronized boolean isPlaying(String key) {
        return events.containsKey(key) && events.get(key).isPlaying(now());
    }

    public synchronized boolean isAnythingPlaying() {
        return events.values().stream().anyMatch(event -> event.isPlaying(now()));
    }

    /** Drops ended events; says whether anything still plays. */
    public synchronized boolean checkHaptics() {
        events.values().removeIf(event -> !event.isPlaying(now()));
        return !events.isEmpty();
    }

    public synchronized void turnOff(String key) {
        events.remove(key);
    }

    public synchronized void turnOffAll() {
        events.clear();
    }
}
