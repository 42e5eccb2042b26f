/*
 * Stores haptic projects parsed from JSON as timed frames of 20 motor intensities per position,
 * and plays them as events under a key. Each submission creates an Event stamped with now();
 * getPositionStatus then merges, per position, every frame whose time window covers the current
 * moment. Projects can be mirrored at registration, or scaled, stretched and shifted at
 * submission, where vest frames turn around the body. Every public method is synchronized on the
 * instance, which guards both maps.
 */
package com.evribex.core;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The haptic core: 20 motors a position, 4 columns by 5 rows, index = row * 4 + col. */
public class CoreWrapper {

    /**
     * start and duration are in milliseconds; start counts from the owning event's start.
     */
    private record Frame(String position, long start, long duration, int[] motors) {
    }

    private record Event(long start, List<Frame> frames) {
        boolean isPlaying(long now) {
            // An event plays until its last frame ends; frames ending at 200 and 400 keep it
            // playing for 400 ms after submission.
            return frames.stream().anyMatch(frame -> now - start < frame.start + frame.duration);
        }
    }

    private final Map<String, List<Frame>> projects = new HashMap<>();
    private final Map<String, Event> events = new HashMap<>();
    /**
     * Only differences of now() are used, so the base just needs to stay fixed while events exist.
     */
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

    public synchronized void registerProjectReflected(String key, String json) {
        register(key, json, true);
    }

    /**
     * Expects {"frames":[...]} with position and durationMillis per frame, optional startTime
     * (default 0), dots of index and intensity, and path points of x, y and intensity. A JSON
     * error is rethrown as IllegalArgumentException carrying the key, and projects is written only
     * after every frame parses.
     */
    private void register(String key, String json, boolean reflect) {
        List<Frame> frames = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("frames");
            for (int i = 0; i < array.length(); i++) {
                JSONObject frame = array.getJSONObject(i);
                int[] motors = new int[20];
                JSONArray dots = frame.optJSONArray("dots");
                for (int j = 0; dots != null && j < dots.length(); j++) {
                    int index = dots.getJSONObject(j).getInt("index");
                    // Mirroring flips the column: index + 3 - 2 * col turns column c into 3 - c,
                    // so index 0 becomes 3 and index 5 becomes 6.
                    motors[reflect ? index + 3 - 2 * (index % 4) : index] = dots.getJSONObject(j).getInt("intensity");
                }
                JSONArray path = frame.optJSONArray("path");
                for (int j = 0; path != null && j < path.length(); j++) {
                    JSONObject point = path.getJSONObject(j);
                    float x = (float) point.getDouble("x");
                    drive(motors, reflect ? 1 - x : x, (float) point.getDouble("y"), point.getInt("intensity"));
                }
                String position = frame.getString("position");
                if (reflect && position.startsWith("Forearm")) {
                    // A mirrored project also swaps forearms.
                    position = position.equals("ForearmL") ? "ForearmR" : "ForearmL";
                }
                frames.add(new Frame(position, frame.optLong("startTime"), frame.getLong("durationMillis"), motors));
            }
            // Re-registering a key replaces its frames.
            projects.put(key, frames);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /**
     * Needs x and y within 0..1 to stay inside the 20 motors; the max keeps the stronger of two
     * points on one motor. E.g. x 0.9, y 0.4 gives row round(1.6) = 2 and column round(2.7) = 3,
     * index 11.
     */
    private static void drive(int[] motors, float x, float y, int intensity) {
        int index = Math.round(y * 4) * 4 + Math.round(x * 3);
        motors[index] = Math.max(motors[index], intensity);
    }

    public synchronized boolean isRegistered(String key) {
        return projects.containsKey(key);
    }

    public synchronized void submitDotArray(String key, String position, int[] motors, int durationMillis) {
        // The clone keeps later changes to the caller's array out of the event; reusing a key
        // replaces and restarts that event.
        events.put(key, new Event(now(), List.of(new Frame(position, 0, durationMillis, motors.clone()))));
    }

    public synchronized void submitPathArray(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        int[] motors = new int[20];
        // Loops over intensity, so x and y need at least as many entries.
        for (int i = 0; i < intensity.length; i++) {
            drive(motors, x[i], y[i], intensity[i]);
        }
        submitDotArray(key, position, motors, durationMillis);
    }

    /** Vest motors turn around the body: front columns 0..3 and back columns 3..0 make a ring of 8. */
    public synchronized void submitRegisteredWithOption(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : projects.getOrDefault(key, List.of())) {
            boolean vest = frame.position.startsWith("Vest");
            int[][] sides = {new int[20], new int[20]};
            for (int i = 0; i < 20; i++) {
                // offsetY shifts rows by round(offsetY * 5); motors pushed past row 0 or 4 are
                // dropped.
                int row = i / 4 + Math.round(offsetY * 5);
                // Ring position: front column c is c, back column c is 7 - c, and vest frames turn
                // one step per 45 degrees of offsetAngleX. E.g. front index 0 with offsetAngleX
                // -45 and offsetY 0.2 gives row 1 and ring 7, the back side at column 0, so
                // VestBack index 4.
                int ring = Math.floorMod((frame.position.equals("VestBack") ? 7 - i % 4 : i % 4) + (vest ? Math.round(offsetAngleX / 45) : 0), 8);
                if (row >= 0 && row < 5) {
                    // Scaled and capped at 100; with intensity 0.5 a dot of 100 becomes 50.
                    sides[ring / 4][row * 4 + (ring < 4 ? ring : 7 - ring)] = Math.min(100, Math.round(frame.motors[i] * intensity));
                }
            }
            // duration multiplies both start and length, so 2 doubles them.
            long start = Math.round(frame.start * duration);
            long length = Math.round(frame.duration * duration);
            // Any frame whose position starts with "Vest" yields a VestFront and a VestBack frame;
            // other positions keep theirs.
            frames.add(new Frame(vest ? "VestFront" : frame.position, start, length, sides[0]));
            if (vest) {
                frames.add(new Frame("VestBack", start, length, sides[1]));
            }
        }
        events.put(altKey, new Event(now(), frames));
    }

    public synchronized void submitRegisteredWithTime(String key, int durationMillis) {
        // The scale factor makes the project end at durationMillis: frames ending at 200 with 1000
        // give 5, so a frame at 100..200 plays at 500..1000. A missing key gives no frames, so the
        // event stays empty.
        long length = projects.getOrDefault(key, List.of()).stream().mapToLong(frame -> frame.start + frame.duration).max().orElse(0);
        submitRegisteredWithOption(key, key, 1, durationMillis / (float) length, 0, 0);
    }

    /**
     * Takes, per motor, the highest value among the active frames of this position across all
     * events, rather than adding them.
     */
    public synchronized byte[] getPositionStatus(String position) {
        byte[] status = new byte[20];
        for (Event event : events.values()) {
            for (Frame frame : event.frames) {
                long time = now() - event.start - frame.start;
                if (frame.position.equals(position) && time >= 0 && time < frame.duration) {
                    for (int i = 0; i < 20; i++) {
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
        return checkHaptics();
    }

    public synchronized boolean checkHaptics() {
        // Removes finished events as a side effect of the check.
        events.values().removeIf(event -> !event.isPlaying(now()));
        return !events.isEmpty();
    }

    public synchronized void turnOff(String key) {
        // Stops the event at once; registered projects stay.
        events.remove(key);
    }

    public synchronized void turnOffAll() {
        events.clear();
    }
}
