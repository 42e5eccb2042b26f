package com.evribex;

import static com.evribex.stubs.StandIns.arm;
import static com.evribex.stubs.StandIns.vest;
import static com.evribex.stubs.StandIns.written;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game's part, job by job, in legacy mode and in service mode; it prints what comes back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SdkRequestHandlerTest {

    static final String PROJECT = "{\"frames\":[{\"position\":\"VestFront\",\"durationMillis\":200,\"dots\":[{\"index\":0,\"intensity\":100}]},"
            + "{\"position\":\"ForearmL\",\"startTime\":100,\"durationMillis\":100,\"path\":[{\"x\":1,\"y\":0,\"intensity\":80}]}]}";

    @ParameterizedRobolectricTestRunner.Parameters(name = "legacy={0}")
    public static List<Object[]> modes() {
        return List.of(new Object[]{true}, new Object[]{false});
    }

    private final boolean legacy;
    private SdkRequestHandler handler;

    public SdkRequestHandlerTest(boolean legacy) {
        this.legacy = legacy;
    }

    @Before
    public void start() throws Exception {
        handler = StandIns.start(legacy);
    }

    @After
    public void stop() {
        StandIns.host.close();
    }

    private byte[] status(String position) {
        byte[] status = handler.getPositionStatus(position);
        System.out.println((legacy ? "legacy " : "service ") + position + " " + Arrays.toString(status));
        return status;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsInItsMode() {
        assertEquals(legacy, handler.isLegacyMode());
    }

    @Test
    public void registeredPatternsPlayReflectedAndWithOptions() {
        handler.register("hit", PROJECT);
        handler.registerReflected("mirror", PROJECT);
        assertTrue(handler.isRegistered("mirror"));
        assertFalse(handler.isRegistered("miss"));
        handler.submitRegistered("mirror", "mirror", 1, 1, 0, 0);
        handler.submitRegistered("hit", "alt", 0.5f, 2, -45, 0.2f);
        assertEquals(100, status("VestFront")[3]);
        assertEquals(50, status("VestBack")[4]);
        SystemClock.sleep(150);
        assertEquals(80, status("ForearmR")[0]);
        SystemClock.sleep(100);
        assertFalse(handler.isPlaying("mirror"));
        assertEquals(40, status("ForearmL")[7]);
        handler.submitRegisteredWithTime("hit", 1000);
        SystemClock.sleep(600);
        assertEquals(80, status("ForearmL")[3]);
    }

    @Test
    public void dotsAndPathsLightTheirMotors() {
        handler.submitDot("dot", "Head", new int[]{0, 19}, new int[]{100, 50}, 100);
        handler.submitPath("path", "VestBack", new float[]{0.9f, 0.4f}, new float[]{0.4f, 0.6f}, new int[]{70, 30}, 100);
        assertEquals(50, status("Head")[19]);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 70}, Arrays.copyOf(status("VestBack"), 12));
    }

    @Test
    public void playbackReachesEnabledDevices() throws Exception {
        handler.enableDevice(arm.getAddress(), false);
        handler.submitDot("dot", "VestBack", new int[]{5}, new int[]{60}, 1000);
        handler.submitDot("arm", "ForearmL", new int[]{5}, new int[]{60}, 1000);
        assertTrue(handler.isAnythingPlaying());
        await(() -> written(vest) != null && written(vest)[25] == 60);
        assertNull(written(arm));
    }

    @Test
    public void turnOffStopsPlayback() {
        handler.submitDot("a", "Head", new int[]{0}, new int[]{10}, 1000);
        handler.submitDot("b", "Head", new int[]{1}, new int[]{10}, 1000);
        handler.turnOff("a");
        assertFalse(handler.isPlaying("a"));
        assertTrue(handler.isPlaying("b"));
        handler.turnOffAll();
        assertFalse(handler.isAnythingPlaying());
    }

    @Test
    public void devicesAreListedEnabledToggledPingedAndRefreshed() {
        handler.enableDevice(arm.getAddress(), false);
        handler.togglePosition("ForearmL");
        List<SimpleEvribexDevice> devices = handler.getDeviceList();
        System.out.println(devices);
        assertTrue(devices.contains(new SimpleEvribexDevice("evriBex Vest", vest.getAddress(), 0, true, true, true, 80, true)));
        assertTrue(devices.contains(new SimpleEvribexDevice("evriBex ForearmL", arm.getAddress(), 3, true, true, false, 55, false)));
        handler.ping(vest.getAddress());
        assertEquals(40, written(vest).length);
        assertEquals(100, written(vest)[39]);
        assertNull(written(arm));
        StandIns.pair(vest);
        handler.refreshPairing();
        assertEquals(1, handler.getDeviceList().size());
    }

    @Test
    public void streamingFindsHostsAndStreams() throws Exception {
        assertFalse(handler.isStreamingEnable());
        handler.toggleStreamingEnable();
        assertTrue(handler.isStreamingEnable());
        await(() -> !handler.getStreamingHosts().isEmpty());
        System.out.println(handler.getStreamingHosts());
        assertEquals("stub host", handler.getStreamingHosts().get(0).name());
        if (legacy) {
            handler.submitDot("dot", "VestFront", new int[]{3}, new int[]{90}, 1000);
            await(() -> StandIns.host.frames.containsKey("VestFront") && StandIns.host.frames.get("VestFront")[3] == 90);
            assertTrue(StandIns.start(true).isStreamingEnable());
        }
        handler.toggleStreamingEnable();
        assertFalse(handler.isStreamingEnable());
        assertTrue(handler.getStreamingHosts().isEmpty());
    }

    @Test
    public void registrationsFollowTheAppName() {
        handler.register("hit", PROJECT);
        handler.updateAppName("other");
        assertEquals(legacy, handler.isRegistered("hit"));
    }

    @Test
    public void quitDisconnectsOrUnbinds() {
        handler.quit();
        if (legacy) {
            assertTrue(shadowOf(StandIns.gatt(vest)).isClosed());
        } else {
            assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        }
    }
}
