package com.evribex;

import android.os.SystemClock;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The game's part, in legacy mode and in service mode: run with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static final String PROJECT = "{\"frames\":[{\"position\":\"VestFront\",\"startTime\":0,\"durationMillis\":200,"
            + "\"dots\":[{\"index\":0,\"intensity\":100}],\"path\":[{\"x\":1,\"y\":1,\"intensity\":80}]}]}";

    @Test
    public void legacyMode() throws Exception {
        play(StandIns.start(true));
    }

    @Test
    public void serviceMode() throws Exception {
        play(StandIns.start(false));
    }

    private void play(SdkRequestHandler handler) throws InterruptedException {
        System.out.println("legacy mode: " + handler.isLegacyMode());
        handler.register("hit", PROJECT);
        System.out.println("registered: " + handler.isRegistered("hit"));
        handler.submitRegistered("hit", "hit2", 0.5f, 1, 45, 0);
        print(handler, "hit2");
        SystemClock.sleep(300);
        print(handler, "hit2");
        handler.submitRegisteredWithTime("hit", 1000);
        handler.submitDot("dot", "Head", new int[]{0, 19}, new int[]{100, 50}, 100);
        handler.submitPath("path", "ForearmL", new float[]{0}, new float[]{0}, new int[]{70}, 100);
        print(handler, "dot");
        Thread.sleep(200);
        System.out.println("vest bytes: " + Arrays.toString(StandIns.written(StandIns.vest)));
        System.out.println("devices: " + handler.getDeviceList());
        handler.enableDevice(StandIns.arm.getAddress(), false);
        handler.togglePosition("ForearmL");
        handler.ping(StandIns.vest.getAddress());
        System.out.println("devices: " + handler.getDeviceList());
        handler.toggleStreamingEnable();
        Thread.sleep(1000);
        System.out.println("streaming: " + handler.isStreamingEnable() + " hosts: " + handler.getStreamingHosts());
        Thread.sleep(200);
        System.out.println("host frames: " + StandIns.host.frames.keySet());
        handler.turnOff("hit");
        handler.turnOffAll();
        System.out.println("after turnOffAll playing: " + handler.isAnythingPlaying());
        handler.quit();
    }

    private void print(SdkRequestHandler handler, String key) {
        System.out.println(key + " playing: " + handler.isPlaying(key) + " VestFront " + Arrays.toString(handler.getPositionStatus("VestFront"))
                + " VestBack " + Arrays.toString(handler.getPositionStatus("VestBack")) + " Head " + Arrays.toString(handler.getPositionStatus("Head"))
                + " ForearmL " + Arrays.toString(handler.getPositionStatus("ForearmL")));
    }
}
