/*
 * The constructor binds an EvribexServiceClient and waits for its bind callback. A status of 3
 * switches the handler into legacy mode by initializing the local module and caching its manager,
 * player and streamer. Every public method then branches on the legacyMode flag. Service-mode
 * calls go to the client, tagged with appName where the client takes it, while legacy playback and
 * status calls first check for a connected device. In legacy mode, each change response from the
 * manager streams the current motor state of five positions to the haptic streamer.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes every SDK call either to the bound service client or, in legacy mode, to the local
 * EvribexModule objects.
 */
public class SdkRequestHandler {

    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);

    /**
     * Application name sent with service-mode calls. It is set from the constructor's
     * applicationId and can be replaced through updateAppName.
     */
    private String appName = "";

    private EvribexServiceClient evribexServiceClient;

    /**
     * False until the bind callback reports status 3. While it is false, evribexManager, player
     * and hapticStreamer are still null, so the legacy branches depend on that callback having
     * run.
     */
    private boolean legacyMode = false;

    private HapticPlayer player;
    private EvribexManager evribexManager;
    private HapticStreamer hapticStreamer;


    /**
     * Positions streamed on every change response in legacy mode.
     */
    private PositionType[] TYPES = {PositionType.ForearmL, PositionType.ForearmR, PositionType.Head, PositionType.VestFront, PositionType.VestBack};

    /**
     * Returned as the position status when no device is connected in legacy mode: 20 zero bytes.
     */
    byte[] EmptyByte = new byte[20];



    private void initializeLegacyMode(Context context) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");
        // Set before the module is initialized, so every branch sees legacy mode from here on.
        legacyMode = true;
        EvribexModule.initialize(context);
        this.evribexManager = EvribexModule.getEvribexManager();
        this.player = EvribexModule.getHapticPlayer();
        this.hapticStreamer = EvribexModule.getHapticStreamer();

        // Host discovery starts here only when streaming auto-start is already on.
        if (this.hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        this.evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onDeviceUpdate(List<EvribexDevice> devices) {

            }

            @Override
            public void onConnect(String address) {

            }

            @Override
            public void onDisconnect(String address) {

            }

            @Override
            public void onChangeResponse() {

                // Nothing is read from the player when streaming is not possible.
                if (!hapticStreamer.canStream()) {
                    return;
                }

                // Sends each position's current status to the streamer, five calls per change
                // response.
                for (PositionType position : TYPES) {
                    byte[] values = EvribexModule.getHapticPlayer().getPositionStatus(position);
                    hapticStreamer.stream(position, values);
                }
            }
        });
    }

    public SdkRequestHandler(Context context, String applicationId) {

        Log.i(TAG, "SdkRequestHandler: " + applicationId);

        this.appName = applicationId;

        this.evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int status, String statusString) {
                Log.i(TAG, "onBindChange: " + status + ", " + statusString);

                // Status 0, and any value other than 3, leave the handler in service mode.
                if (status == 0) {
                    return;
                }

                // status 3: the evriBex service is not available, fall back to the local player
                if (status == 3) {

                    initializeLegacyMode(context);
                    legacyMode = true;
                }
            }
        });
    }

    public void enableDevice(String address, boolean isEnable) {

        Log.i(TAG, "enableDevice: " +  address + ", " + isEnable);

        if (legacyMode) {
            evribexManager.enable(address, isEnable);
            return;
        }

        this.evribexServiceClient.enableDevice(address, isEnable);
    }

    public List<SimpleEvribexDevice> getDeviceList() {

        if (legacyMode) {
            List<SimpleEvribexDevice> converted = new ArrayList<>();

            for(EvribexDevice device : evribexManager.getDeviceList()) {

                // Maps each device field by field. The position is converted through its string
                // name, and connected is true only for ConnectionStatus.Connected, so every other
                // status reports false.
                SimpleEvribexDevice simpleEvribexDevice = new SimpleEvribexDevice(
                        device.getDeviceName(),
                        device.getAddress(),
                        SimpleEvribexDevice.stringToPosition(device.getPosition().toString()),
                        device.isPaired(),
                        (device.getConnectionStatus() == ConnectionStatus.Connected),
                        device.isEnable(),
                        device.getBattery(),
                        device.isAudioJackIn()
                );

                converted.add(simpleEvribexDevice);
            }

            return converted;
        }

        return this.evribexServiceClient.getDeviceList();

    }

    public byte[] getPositionStatus(String type) {

        if (legacyMode) {

            // With no connected device the player is not asked, and the shared zero array is
            // returned.
            if (!evribexManager.isAnyDeviceConnected()) {
                return EmptyByte;
            }

            // type must be the exact PositionType constant name, such as "VestFront", or valueOf
            // throws IllegalArgumentException.
            return this.player.getPositionStatus(PositionType.valueOf(type));
        }

        return this.evribexServiceClient.getStatus(type);
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // Copies the streamer's hosts into a new list for the caller.
            return new ArrayList<>(hapticStreamer.getHosts());
        }

        return this.evribexServiceClient.getStreamingHosts();
    }

    public boolean isAnythingPlaying() {
        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }

            return this.player.isAnythingPlaying();
        }

        return this.evribexServiceClient.isAnythingPlaying();
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public boolean isPlaying(String name) {
        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return this.player.isPlaying(name);
        }

        return this.evribexServiceClient.isPlaying(this.appName, name);
    }

    public boolean isRegistered(String key) {

        if (legacyMode) {
            // Registration lookup does not check for a connected device, unlike the playback
            // calls.
            return this.player.isRegistered(key);
        }

        return this.evribexServiceClient.isRegistered(this.appName, key);
    }

    public boolean isStreamingEnable() {
        if (legacyMode) {
            return hapticStreamer.getAutoStart();
        }

        return this.evribexServiceClient.isStreamingEnable();
    }

    public void ping(String address) {

        if (legacyMode) {
            evribexManager.ping(address);
            return;
        }

        this.evribexServiceClient.ping(address);
    }

    public void quit() {

        if (legacyMode) {
            evribexManager.dispose();
            return;
        }

        // Unbinds and drops the client, so no service-mode call can follow quit.
        this.evribexServiceClient.stopBinding();
        this.evribexServiceClient = null;
    }

    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
            return;
        }

        this.evribexServiceClient.refreshPairing();
    }

    public void register(String name, String jsonProject) {

        if (legacyMode) {
            this.player.registerProject(name, jsonProject);
            return;
        }

        this.evribexServiceClient.registerHapticEvent(this.appName, name, jsonProject);
    }

    public void registerReflected(String name, String jsonProject) {
        if (legacyMode) {
            this.player.registerProjectReflected(name, jsonProject);
            return;
        }

        this.evribexServiceClient.registerReflectHapticEvent(this.appName, name, jsonProject);
    }

    public void submitDot(String name, String position, int[] indices, int[] intensities, int duration) {

        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }

            this.player.submitDot(name, position, indices, intensities, duration);
            return;
        }

        // Service mode takes a 20-byte frame. Each intensity is narrowed to a byte, so values
        // above 127 wrap, e.g. 200 becomes -56. An index outside 0..19 throws
        // ArrayIndexOutOfBoundsException.
        byte[] values = new byte[20];
        for(int i=0;i<indices.length;i++) {
            values[indices[i]] = (byte) intensities[i];
        }

        this.evribexServiceClient.hapticEventDot(this.appName, name, position, values, duration);

    }

    public void submitPath(String name, String position, float[] x, float[] y, int[] intensities, int durationMillis) {

        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }

            this.player.submitPath(name, position, x, y,intensities, durationMillis);
            return;
        }

        // The point count passed is x.length; the legacy branch instead hands the arrays to the
        // player as they are.
        this.evribexServiceClient.hapticEventPath(this.appName, name, position, x.length, x, y, intensities, durationMillis);
    }

    public void submitRegistered(String name, String altKey, float scaleOption, float rotateOption, float offsetAngleX, float offsetY) {

        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            // scaleOption and rotateOption are passed by position as the player's intensity and
            // duration arguments.
            this.player.submitRegistered(name, altKey, scaleOption, rotateOption, offsetAngleX, offsetY);
            return;
        }

        this.evribexServiceClient.hapticEventRegistered(this.appName, name, altKey, scaleOption, rotateOption, offsetAngleX, offsetY);
    }

    public void submitRegisteredWithTime(String name, int durationMillis) {

        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }

            this.player.submitRegisteredWithTime(name, durationMillis);
            return;
        }

        this.evribexServiceClient.hapticEventRegisteredByTime(this.appName, name, durationMillis);
    }

    public void togglePosition(String position) {


        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]" );
            this.evribexManager.togglePosition(position);
            return;
        }

        this.evribexServiceClient.togglePosition(position);
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // Flips the auto-start flag and refreshes the candidate hosts, whether streaming is
            // being turned on or off.
            this.hapticStreamer.setAutoStart(!this.hapticStreamer.getAutoStart());

            this.hapticStreamer.refreshCandidateIps();
            return;
        }

        this.evribexServiceClient.toggleStreamingEnable();
    }

    public void turnOff(String name) {

        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }

            this.player.turnOff(name);
            return;
        }

        // Service mode stops the event under this app's name.
        this.evribexServiceClient.hapticStopEvent(this.appName, name);
    }

    public void turnOffAll() {
        if (legacyMode) {

            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            this.player.turnOffAll();
            return;
        }

        // The stop-all request carries no app name.
        this.evribexServiceClient.hapticStopAllEvent();
    }

    public void updateAppName(String name) {
        this.appName = name;
    }

}
