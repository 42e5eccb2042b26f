/*
 * Runs every test twice, with legacy true and then false, against a handler from start(legacy),
 * checking playback values, device handling, streaming and shutdown through the handler's public
 * calls. Several results are printed so a run shows what comes back. Device writes and host
 * discovery finish after the call returns, so those checks go through await.
 */
package com.evribex;

import static com.evribex.stubs.StandIns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.SimpleEvribexDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The example: the game's part, call by call, in both modes; it prints what comes back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SdkRequestHandlerTest {

    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Boolean> modes() {
        // Each value becomes the legacy field for one full run of the class.
        return List.of(true, false);
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public boolean legacy;
    SdkRequestHandler handler;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        handler = start(legacy);
    }

    @After
    public void tearDown() {
        host.close();
    }

    byte[] status(String position) {
        byte[] status = handler.getPositionStatus(position);
        System.out.println(position + Arrays.toString(status));
        return status;
    }

    /**
     * Polls up to 100 times, 50 ms apart, about five seconds, and fails only if the condition is
     * still false then.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registeredPatternsPlayWithOptions() {
        String project = "{'frames':[{'position':'VestFront','durationMillis':200,'dots':[{'index':0,'intensity':100}]},"
                + "{'position':'ForearmL','startTime':100,'durationMillis':100,'path':[{'x':1,'y':0,'intensity':80}]}]}";
        handler.register("hit", project);
        handler.registerReflected("mirror", project);
        // Mirrored project: the VestFront dot at 0 is expected at index 3, and the ForearmL path
        // point at x 1, y 0 moves to ForearmR index 0.
        handler.submitRegistered("mirror", "mirror", 1, 1, 0, 0);
        // Expected for alt: offsetY 0.2 shifts one row and -45 degrees turns one step, putting the
        // front index 0 dot at VestBack index 4 with 100 * 0.5 = 50; duration 2 makes the forearm
        // frame run from 200 to 400 ms.
        handler.submitRegistered("hit", "alt", 0.5f, 2, -45, 0.2f);
        assertEquals(100, status("VestFront")[3]);
        assertEquals(50, status("VestBack")[4]);
        SystemClock.sleep(150);
        assertEquals(80, status("ForearmR")[0]);
        SystemClock.sleep(100);
        // At about 250 ms the mirror event, which ends at 200 ms, has stopped while alt still
        // plays; its forearm motor 3 sits one row lower at index 7, at 80 * 0.5 = 40.
        assertTrue(handler.isPlaying("alt") && !handler.isPlaying("mirror"));
        assertEquals(40, status("ForearmL")[7]);
        // Stretching to 1000 ms scales by 5, so the forearm frame plays from 500 ms and index 3
        // holds 80 at 600 ms.
        handler.submitRegisteredWithTime("hit", 1000);
        SystemClock.sleep(600);
        assertEquals(80, status("ForearmL")[3]);
        handler.updateAppName("other");
        // The key is expected to stay registered after the app name changes only in legacy mode.
        assertEquals(legacy, handler.isRegistered("hit"));
    }

    @Test
    public void dotsAndPathsPlayUntilTurnedOff() {
        handler.submitDot("dot", "Head", new int[]{19}, new int[]{50}, 100);
        handler.submitPath("path", "Head", new float[]{0.9f, 0.4f}, new float[]{0.4f, 0.6f}, new int[]{70, 30}, 100);
        // Head indexes 8..19: the path points land on 11 (x 0.9, y 0.4, at 70) and 9 (x 0.4, y
        // 0.6, at 30), and the dot on 19, offset 11 of the slice.
        assertArrayEquals(new byte[]{0, 30, 0, 70, 0, 0, 0, 0, 0, 0, 0, 50}, Arrays.copyOfRange(status("Head"), 8, 20));
        handler.turnOff("dot");
        assertTrue(handler.isPlaying("path") && !handler.isPlaying("dot"));
        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
    }

    @Test
    public void playbackReachesEnabledDevices() throws Exception {
        handler.enableDevice(arm.getAddress(), false);
        handler.submitDot("dot", "VestBack", new int[]{5}, new int[]{60}, 1000);
        handler.submitDot("arm", "ForearmL", new int[]{5}, new int[]{60}, 1000);
        assertTrue(handler.isAnythingPlaying());
        // A vest frame is 40 bytes with VestBack from byte 20, so motor 5 is byte 25; the disabled
        // arm gets no write.
        await(() -> written(vest) != null && written(vest)[25] == 60);
        assertNull(written(arm));
    }

    @Test
    public void devicesAreListedAndDriven() {
        handler.enableDevice(arm.getAddress(), false);
        handler.togglePosition("ForearmL");
        System.out.println(handler.getDeviceList());
        // After the toggle the arm is expected to report position 3, the ForearmR ordinal, under
        // its unchanged name, with enable false.
        assertTrue(handler.getDeviceList().containsAll(List.of(new SimpleEvribexDevice("evriBex Vest", vest.getAddress(), 0, true, true, true, 80, true),
                new SimpleEvribexDevice("evriBex ForearmL", arm.getAddress(), 3, true, true, false, 55, false))));
        handler.ping(vest.getAddress());
        // A vest ping fills all 40 bytes with 100, so the last byte, 39, is 100.
        assertEquals(100, written(vest)[39]);
        assertNull(written(arm));
        pair(vest);
        handler.refreshPairing();
        // Only one device is expected to remain listed after the refresh.
        assertEquals(1, handler.getDeviceList().size());
    }

    @Test
    public void streamingFindsHostsAndStreams() throws Exception {
        assertFalse(handler.isStreamingEnable());
        handler.toggleStreamingEnable();
        await(() -> !handler.getStreamingHosts().isEmpty());
        System.out.println(handler.getStreamingHosts());
        if (legacy) {
            handler.submitDot("dot", "VestFront", new int[]{3}, new int[]{90}, 1000);
            await(() -> frames.containsKey("VestFront") && frames.get("VestFront")[3] == 90);
            // The streaming setting is expected to be visible to a second handler made for app
            // "game".
            assertTrue(new SdkRequestHandler(app, "game").isStreamingEnable());
        }
        handler.toggleStreamingEnable();
        // Turning streaming off again is expected to empty the host list too.
        assertTrue(!handler.isStreamingEnable() && handler.getStreamingHosts().isEmpty());
    }

    @Test
    public void startsInItsModeAndQuits() {
        assertEquals(legacy, handler.isLegacyMode());
        handler.quit();
        // Quitting is expected to close the vest's GATT in legacy mode, or otherwise to unbind
        // exactly one service connection.
        assertTrue(legacy ? shadowOf(gatt(vest)).isClosed() : shadowOf(app).getUnboundServiceConnections().size() == 1);
    }
}
