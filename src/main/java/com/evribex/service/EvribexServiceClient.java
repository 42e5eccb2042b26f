/*
 * Talks to a service in a separate app over a raw binder. The constructor starts binding, the
 * ServiceConnection methods store or clear the binder and report status 0 connected, 2
 * disconnected or 3 not available, and each public method sends one transaction with its code and
 * arguments. Calls made before onServiceConnected or after stopBinding do nothing and yield
 * defaults: false, an empty list or 20 zero bytes. Every result comes back synchronously from
 * call.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/** Binds the evriBex service app; each call is one binder transaction. */
public class EvribexServiceClient implements ServiceConnection {

    public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
    public static final ComponentName SERVICE = new ComponentName("com.evribex.player", "com.evribex.player.EvribexService");
    public static final String DESCRIPTOR = "com.evribex.service.IEvribexService";
    /**
     * Sent as the transaction code in call; each public method uses exactly one.
     */
    public static final int ENABLE_DEVICE = 1, GET_DEVICE_LIST = 2, GET_STATUS = 3, GET_STREAMING_HOSTS = 4,
            IS_ANYTHING_PLAYING = 5, IS_PLAYING = 6, IS_REGISTERED = 7, IS_STREAMING_ENABLE = 8, PING = 9,
            REFRESH_PAIRING = 10, REGISTER = 11, REGISTER_REFLECTED = 12, SUBMIT_DOT = 13, SUBMIT_PATH = 14,
            SUBMIT_REGISTERED = 15, SUBMIT_REGISTERED_BY_TIME = 16, TOGGLE_POSITION = 17,
            TOGGLE_STREAMING = 18, TURN_OFF = 19, TURN_OFF_ALL = 20;

    public interface Callback {
        void onBindChange(int status, String statusString);
    }

    private final Context context;
    private final Callback callback;
    private IBinder binder;

    public EvribexServiceClient(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        // BIND_AUTO_CREATE starts the service if needed; false means the component could not be
        // bound, reported as status 3.
        if (!context.bindService(new Intent().setComponent(SERVICE), this, Context.BIND_AUTO_CREATE)) {
            callback.onBindChange(3, "not available");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        callback.onBindChange(0, "connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
        callback.onBindChange(2, "disconnected");
    }

    /**
     * Writes the interface token, then each argument with writeValue in the given order, so
     * argument order is part of the transaction format. readException rethrows an exception the
     * service sent back; that and any other failure is logged and gives null.
     */
    private Object call(int code, Object... args) {
        if (binder == null) {
            Log.w(TAG, "call " + code + ": not bound");
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            for (Object arg : args) {
                data.writeValue(arg);
            }
            // Flags 0 makes this a blocking two-way call that waits for the reply.
            binder.transact(code, data, reply, 0);
            reply.readException();
            // Uses this class's loader so Serializable replies such as lists of StreamHost or
            // SimpleEvribexDevice can be rebuilt.
            return reply.readValue(getClass().getClassLoader());
        } catch (Exception e) {
            Log.e(TAG, "call " + code + ": " + e.getMessage());
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> callList(int code) {
        Object list = call(code);
        // The cast is unchecked; a reply with another element type surfaces only when an element
        // is used.
        return list == null ? new ArrayList<>() : (List<T>) list;
    }

    public void stopBinding() {
        context.unbindService(this);
        // Clearing the binder makes later calls return defaults instead of using the old
        // connection.
        binder = null;
    }

    public void enableDevice(String address, boolean isEnable) {
        call(ENABLE_DEVICE, address, isEnable);
    }

    public List<SimpleEvribexDevice> getDeviceList() {
        return callList(GET_DEVICE_LIST);
    }

    public byte[] getStatus(String position) {
        Object status = call(GET_STATUS, position);
        // An unbound or failed call gives 20 zeros, one per motor.
        return status == null ? new byte[20] : (byte[]) status;
    }

    public List<StreamHost> getStreamingHosts() {
        return callList(GET_STREAMING_HOSTS);
    }

    public boolean isAnythingPlaying() {
        // Boolean.TRUE.equals turns the null of a failed call into false.
        return Boolean.TRUE.equals(call(IS_ANYTHING_PLAYING));
    }

    public boolean isPlaying(String appName, String key) {
        return Boolean.TRUE.equals(call(IS_PLAYING, appName, key));
    }

    public boolean isRegistered(String appName, String key) {
        return Boolean.TRUE.equals(call(IS_REGISTERED, appName, key));
    }

    public boolean isStreamingEnable() {
        return Boolean.TRUE.equals(call(IS_STREAMING_ENABLE));
    }

    public void ping(String address) {
        call(PING, address);
    }

    public void refreshPairing() {
        call(REFRESH_PAIRING);
    }

    public void registerHapticEvent(String appName, String key, String json) {
        call(REGISTER, appName, key, json);
    }

    public void registerReflectHapticEvent(String appName, String key, String json) {
        call(REGISTER_REFLECTED, appName, key, json);
    }

    public void hapticEventDot(String appName, String key, String position, byte[] values, int durationMillis) {
        call(SUBMIT_DOT, appName, key, position, values, durationMillis);
    }

    public void hapticEventPath(String appName, String key, String position, int count, float[] x, float[] y, int[] intensities, int durationMillis) {
        // count is sent as its own value alongside the arrays.
        call(SUBMIT_PATH, appName, key, position, count, x, y, intensities, durationMillis);
    }

    public void hapticEventRegistered(String appName, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        call(SUBMIT_REGISTERED, appName, key, altKey, intensity, duration, offsetAngleX, offsetY);
    }

    public void hapticEventRegisteredByTime(String appName, String key, int durationMillis) {
        call(SUBMIT_REGISTERED_BY_TIME, appName, key, durationMillis);
    }

    public void togglePosition(String position) {
        call(TOGGLE_POSITION, position);
    }

    public void toggleStreamingEnable() {
        call(TOGGLE_STREAMING);
    }

    public void hapticStopEvent(String appName, String key) {
        call(TURN_OFF, appName, key);
    }

    public void hapticStopAllEvent() {
        call(TURN_OFF_ALL);
    }
}
