/*
 * Runs FVSdk liveness on NV21 frames drawn by Frames and checks the callbacks. events collects
 * begin, end and backlit notices, while result and bestFace keep the last finish. setUp gives each
 * test a fresh FVSdk and a running StandInServer, which records the licence request and the 2.2.25
 * reports the sdk sends; reported() polls those reports. living() sets up a custom list of actions
 * with zero delays, and feed() repeats one frame as many times as asked. ShadowSystemClock moves
 * time forward for the timeout case.
 */
package com.evvemex.bsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.evvemex.bsdk.FVSdk.FVLivingResult;
import com.evvemex.bsdk.FVSdk.FVLivingType;
import com.evvemex.bsdk.FVSdk.FVSafeMode;
import com.lorritor.stubs.Frames;
import com.lorritor.stubs.Frames.Face;
import com.lorritor.stubs.StandInServer;
import com.norlelor.utility.Size;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job B2: liveness on frames drawn by the engine stand-in's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LivingTest {
    private static final Size SIZE = new Size(Frames.W, Frames.H);
    private StandInServer server;
    private FVSdk sdk;
    /**
     * Never cleared, so it holds the events of every run within a test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Tests set this to null before each run so a value left by an earlier run cannot pass.
     */
    private FVLivingResult result;
    private byte[] bestFace;

    private final FVSdk.FVLivingCallback callback = new FVSdk.FVLivingCallback() {
        public void onFaceLocation(FVSdk s, Rect rect, Point l, Point r) {
        }

        public void onBeginLiving(FVSdk s, FVLivingType type, boolean delay) {
            events.add("begin " + type);
        }

        public void onEndLiving(FVSdk s, FVLivingType type, FVLivingType next, boolean back, byte[] photo) {
            events.add("end " + type + (photo != null ? " photo" : ""));
        }

        public void onFinishLiving(FVSdk s, FVLivingResult r, byte[] face) {
            result = r;
            bestFace = face;
        }

        public void onBacklighting(FVSdk s, boolean backlit) {
            events.add("backlit " + backlit);
        }

        public void onBacklightingBC(FVSdk s, int brightness, Rect rect) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        sdk = new FVSdk();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void living(FVSafeMode mode, FVLivingType... types) {
        // The 6-second clock jump in the timeout case goes past the 5000 passed here.
        sdk.setLivingParams(mode, 5000, 0, FVSdk.FVLivingMode.FVLivingCustomedMode);
        // One zero delay per action, so the sizes match; with null delays an exception is thrown
        // instead.
        sdk.setLivingTypeCustomize(Arrays.asList(types), null, Collections.nCopies(types.length, 0L));
        sdk.setLivingCallback(callback);
    }

    private void feed(int times, Face... faces) {
        // The frame is drawn once and the same buffer is fed each time.
        byte[] frame = Frames.nv21(Frames.face(faces));
        for (int i = 0; i < times; i++) {
            sdk.detectLiving(frame, SIZE, 0);
        }
    }

    /**
     * Eight open frames, three with the eyes closed, then nine open ones.
     */
    private void blink() {
        feed(8, Face.front());
        feed(3, Face.front().closed());
        feed(9, Face.front());
    }

    /** Waits for the face cloud to hold a 2.2.25 report with these fields and values. */
    private void reported(String... fields) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100; i++) {
            // The server adds reports from its own thread, so the list is read under its lock.
            synchronized (server.reports) {
                for (JSONObject report : server.reports) {
                    boolean all = true;
                    for (int f = 0; f < fields.length; f += 2) {
                        // fields holds name and value pairs; optString gives "" for a missing
                        // field, which matches no expected value.
                        all &= fields[f + 1].equals(report.optString(fields[f]));
                    }
                    if (all) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no report " + Arrays.toString(fields) + " in " + server.reports);
    }

    @Test
    public void singleBlinkSucceedsWithTaggedFaceInEverySafeMode() throws Exception {
        // Each mode ends with release(), so the next mode starts from a fresh run on the same sdk.
        for (FVSafeMode mode : FVSafeMode.values()) {
            result = null;
            living(mode, FVLivingType.FVLivingBlink);
            // One plain frame comes before the blink.
            feed(1, Face.front());
            blink();
            assertEquals(mode.toString(), FVLivingResult.FVLivingSucceed, result);
            Bitmap jpeg = BitmapFactory.decodeByteArray(bestFace, 0, bestFace.length);
            assertEquals(Frames.W, jpeg.getWidth());
            // The same TAG_MAGIC check as the tracking test: the four bytes ending 32 bytes before
            // the end of the image.
            byte[] tail = Arrays.copyOfRange(bestFace, bestFace.length - 36, bestFace.length - 32);
            assertArrayEquals(PrivateUtil.TAG_MAGIC, tail);
            reported("result", "1", "grade", String.valueOf(PrivateUtil.getGrade(mode)));
            sdk.release();
        }
        assertTrue(events.contains("end FVLivingBlink photo"));
    }

    @Test
    public void eachActionEndsItsStepWhenDrawn() {
        Object[][] cases = {
                {FVLivingType.FVLivingSmile, new Face[]{Face.front().mouth(0.6f)}},
                {FVLivingType.FVLivingFaceToLeft, new Face[]{Face.front().yaw(-0.2f)}},
                {FVLivingType.FVLivingFaceToRight, new Face[]{Face.front().yaw(0.2f)}},
                {FVLivingType.FVLivingShake, new Face[]{Face.front().yaw(-0.2f), Face.front().yaw(-0.2f), Face.front(), Face.front().yaw(0.2f)}},
                {FVLivingType.FVLivingRollToLeft, new Face[]{Face.front().angle(60)}},
                {FVLivingType.FVLivingRollToRight, new Face[]{Face.front().angle(-60)}},
        };
        for (Object[] c : cases) {
            result = null;
            living(FVSafeMode.FVSafeHighMode, (FVLivingType) c[0]);
            Face[] frames = (Face[]) c[1];
            // A plain face at the same roll angle as the first action frame comes first.
            feed(1, Face.front().angle(frames[0].angle));
            for (Face face : frames) {
                // A single-frame action is fed three times; the shake sequence is fed once per
                // frame, in order.
                feed(frames.length == 1 ? 3 : 1, face);
            }
            assertEquals(c[0].toString(), FVLivingResult.FVLivingSucceed, result);
            sdk.release();
        }
    }

    @Test
    public void interruptionsEndTheRun() throws Exception {
        living(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingFaceToLeft);
        feed(1, Face.front());
        // Turning the wrong way for five frames ends the run as a failure.
        feed(5, Face.front().yaw(0.2f));
        assertEquals(FVLivingResult.FVLivingFailure, result);
        // a new attempt starts with no wrong turns counted
        result = null;
        // The true flag starts a new attempt, and three wrong turns after it give no result yet.
        sdk.detectLiving(Frames.nv21(Frames.face(Face.front())), SIZE, 0, true);
        feed(3, Face.front().yaw(0.2f));
        assertNull(result);

        result = null;
        living(FVSafeMode.FVSafeLowMode, FVLivingType.FVLivingBlink);
        feed(2, Face.front());
        // Frames with no face end the low-mode run as not found.
        feed(3);
        assertEquals(FVLivingResult.FVLivingNotFoundFace, result);

        Face left = Face.front().at(160, 240, 150), right = Face.front().at(480, 240, 150);
        result = null;
        living(FVSafeMode.FVSafeMediumMode, FVLivingType.FVLivingBlink);
        feed(1, left);
        // A second face ends a medium-mode run as a failure, but not a low-mode one.
        feed(3, left, right);
        assertEquals(FVLivingResult.FVLivingFailure, result);
        result = null;
        living(FVSafeMode.FVSafeLowMode, FVLivingType.FVLivingBlink);
        feed(1, left);
        feed(3, left, right);
        assertNull(result);

        result = null;
        living(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingBlink);
        feed(2, Face.front());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        feed(1, Face.front());
        assertEquals(FVLivingResult.FVLivingTimeout, result);

        result = null;
        living(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingBlink);
        // Frames drawn on white make the sdk report backlight.
        feed(6, Face.front().on(Frames.WHITE));
        assertTrue(events.contains("backlit true"));
        // the missing face's report, the only one of a low-mode run
        reported("result", "2", "step", String.valueOf(PrivateUtil.getStep(FVLivingType.FVLivingBlink)),
                "grade", String.valueOf(PrivateUtil.getGrade(FVSafeMode.FVSafeLowMode)));
    }

    @Test
    public void secondActionEndsAtTheLicenceRefusal() throws Exception {
        living(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingBlink, FVLivingType.FVLivingSmile);
        feed(1, Face.front());
        // Waits up to about five seconds for the licence request 2224, then a little longer for
        // its answer to arrive.
        for (int i = 0; i < 100 && !server.received.containsKey("2224"); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        blink();
        // The blink step ends with a photo, and no result comes yet.
        assertEquals("end FVLivingBlink photo", events.get(events.size() - 1));
        assertNull(result);
        feed(1, Face.front());
        // The next frame ends the run with NoPermission, and the smile step ends without a photo.
        assertEquals(FVLivingResult.FVLivingNoPermission, result);
        assertTrue(events.contains("end FVLivingSmile"));
    }

    @Test
    public void faceDataAndSettersKeepTheirChecks() {
        // Setting times before living() is called throws.
        assertThrows(RuntimeException.class, () -> sdk.setLivingTimes(FVLivingType.FVLivingBlink, 1, 1));
        assertThrows(RuntimeException.class, () -> sdk.setLivingTypeCustomize(List.of(FVLivingType.FVLivingBlink), null, null));
        living(FVSafeMode.FVSafeHighMode, FVLivingType.FVLivingBlink);
        // Two delays for one action throw.
        assertThrows(RuntimeException.class, () -> sdk.setLivingTypeCustomize(List.of(FVLivingType.FVLivingBlink), List.of(1L, 2L), null));

        List<byte[]> scanned = new ArrayList<>();
        sdk.setLoginCallback((s, data) -> scanned.add(data));
        assertTrue(sdk.detectLivingFaceData(Frames.nv21(Frames.face(Face.front())), SIZE, 0));
        assertFalse(sdk.detectLivingFaceData(Frames.nv21(Frames.blurred(Frames.face(Face.front()))), SIZE, 0));
        assertFalse(sdk.detectLivingFaceData(Frames.nv21(Frames.face()), SIZE, 0));
        // The login callback fires twice across the three calls, the first time with data.
        assertEquals(2, scanned.size());
        assertNotNull(scanned.get(0));

        // This is accepted after living() but throws once frames have been fed.
        sdk.setLivingTimes(FVLivingType.FVLivingBlink, 100, 0);
        feed(2, Face.front());
        assertThrows(RuntimeException.class, () -> sdk.setLivingTimes(FVLivingType.FVLivingBlink, 1, 1));
    }
}
