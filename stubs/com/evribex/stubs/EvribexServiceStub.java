package com.evribex.stubs;

import static com.evribex.service.EvribexServiceClient.*;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.HapticPlayerImpl;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.service.SimpleEvribexDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/** Stand-in for the evriBex service app: a Binder answering every code from its own player (keys per app name), devices and streamer. */
public class EvribexServiceStub extends Binder {

    private final HapticPlayerImpl player = new HapticPlayerImpl();
    private final EvribexManager manager;
    private final HapticStreamer streamer;

    public EvribexServiceStub(Context context) {
        manager = new EvribexManager(context, player);
        player.setStatusChangeCallback(manager);
        streamer = new HapticStreamer(context);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        List<Object> args = new ArrayList<>();
        while (data.dataAvail() > 0) {
            args.add(data.readValue(getClass().getClassLoader()));
        }
        String first = args.isEmpty() ? null : (String) args.get(0);
        String key = first + "/" + (args.size() > 1 ? args.get(1) : "");
        Object result = null;
        switch (code) {
            case ENABLE_DEVICE -> manager.enable(first, (Boolean) args.get(1));
            case GET_DEVICE_LIST -> result = manager.getDeviceList().stream().map(device -> new SimpleEvribexDevice(device.getDeviceName(),
                    device.getAddress(), device.getPosition().ordinal(), device.isPaired(), device.getConnectionStatus() == ConnectionStatus.Connected,
                    device.isEnable(), device.getBattery(), device.isAudioJackIn())).toList();
            case GET_STATUS -> result = player.getPositionStatus(PositionType.valueOf(first));
            case GET_STREAMING_HOSTS -> result = streamer.getHosts();
            case IS_ANYTHING_PLAYING -> result = player.isAnythingPlaying();
            case IS_PLAYING -> result = player.isPlaying(key);
            case IS_REGISTERED -> result = player.isRegistered(key);
            case IS_STREAMING_ENABLE -> result = streamer.getAutoStart();
            case PING -> manager.ping(first);
            case REFRESH_PAIRING -> manager.refreshPairingInfo();
            case REGISTER -> player.registerProject(key, (String) args.get(2));
            case REGISTER_REFLECTED -> player.registerProjectReflected(key, (String) args.get(2));
            case SUBMIT_DOT -> {
                byte[] values = (byte[]) args.get(3);
                player.submitDot(key, (String) args.get(2), IntStream.range(0, 20).toArray(),
                        IntStream.range(0, 20).map(i -> values[i]).toArray(), (Integer) args.get(4));
            }
            case SUBMIT_PATH -> player.submitPath(key, (String) args.get(2), (float[]) args.get(4), (float[]) args.get(5),
                    Arrays.copyOf((int[]) args.get(6), (Integer) args.get(3)), (Integer) args.get(7));
            case SUBMIT_REGISTERED -> player.submitRegistered(key, first + "/" + args.get(2), (Float) args.get(3), (Float) args.get(4),
                    (Float) args.get(5), (Float) args.get(6));
            case SUBMIT_REGISTERED_BY_TIME -> player.submitRegisteredWithTime(key, (Integer) args.get(2));
            case TOGGLE_POSITION -> manager.togglePosition(first);
            case TOGGLE_STREAMING -> {
                streamer.setAutoStart(!streamer.getAutoStart());
                streamer.refreshCandidateIps();
            }
            case TURN_OFF -> player.turnOff(key);
            case TURN_OFF_ALL -> player.turnOffAll();
        }
        reply.writeNoException();
        reply.writeValue(result);
        // Every code, even one not listed above, is answered with true and a null result, unlike
        // Android's Binder, whose own onTransact returns false for codes it does not handle.
        return true;
    }
}
