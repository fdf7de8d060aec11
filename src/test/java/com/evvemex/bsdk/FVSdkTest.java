/*
 * Checks FVSdk's face and card features on frames drawn by Frames, which come as NV21 buffers or
 * Bitmaps of Frames.W by Frames.H. The tests cover init and release, portrait cropping, the output
 * modes of multi-face tracking, finding and cutting an ID card inside a guide box, batch
 * extraction through ModuleMExtract, what the overlay views draw, and the Utils camera, URL and
 * geometry helpers. Most tests build their own FVSdk; the first one works on the shared default
 * instance. Where a result depends on time, ShadowSystemClock moves the clock past the limit set
 * on the sdk.
 */
package com.evvemex.bsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import com.evvemex.bsdk.FVSdk.FVExtract2OutputFDMode;
import com.evvemex.bsdk.FVSdk.FVExtract2OutputMode;
import com.evvemex.bsdk.util.ModuleMExtract;
import com.evvemex.bsdk.util.Utils;
import com.evvemex.bsdk.view.CardRectView;
import com.evvemex.bsdk.view.FaceLocationView;
import com.lorritor.stubs.Frames;
import com.lorritor.stubs.Frames.Face;
import com.norlelor.FaceEyesFeature;
import com.norlelor.utility.Edges;
import com.norlelor.utility.Size;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs B1, B3, B4, B5, B8, B10 and B11 on frames drawn by the engine stand-in's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FVSdkTest {
    /**
     * The size of every NV21 buffer passed to the sdk, so the byte array can be read as an image.
     */
    private static final Size SIZE = new Size(Frames.W, Frames.H);

    @Test
    public void initChecksItsKeyAndReleaseFreesTheModules() {
        FVSdk sdk = FVSdk.getDefault();
        // An empty key is refused with an exception, while "any key" is accepted.
        assertThrows(RuntimeException.class, () -> sdk.init(null, ""));
        assertTrue(sdk.init(null, "any key"));
        sdk.setLivingParams(FVSdk.FVSafeMode.FVSafeHighMode);
        sdk.release();
        // After release the liveness module is gone, so restarting liveness throws. The default
        // instance stays the same until destory() drops it.
        assertThrows(RuntimeException.class, () -> sdk.detectLivingRestart());
        assertSame(sdk, FVSdk.getDefault());
        FVSdk.destory();
        assertNotSame(sdk, FVSdk.getDefault());
    }

    @Test
    public void portraitIsCutAroundTheFace() {
        FVSdk sdk = new FVSdk();
        Bitmap portrait = sdk.extractPortrait(Frames.nv21(Frames.face(Face.front())), SIZE, 0);
        // face (220,140)-(420,340) padded by half its size on each side
        assertEquals(400, portrait.getWidth());
        assertEquals(400, portrait.getHeight());
        // The Bitmap overload gives the same 400-pixel cut as the NV21 path: a face 200 wide plus
        // 100 on each side.
        assertEquals(400, FVSdk.extractPortrait(Frames.face(Face.front())).getWidth());
        // a face turned a quarter comes out upright, its eyes above its middle
        Bitmap turned = sdk.extractPortrait(Frames.nv21(Frames.face(Face.front().angle(-90))), SIZE, 0);
        assertTrue(Color.green(turned.getPixel(240, 172)) < 64);

        assertNull(sdk.extractPortrait(Frames.nv21(Frames.face()), SIZE, 0));
        // A frontal face drawn at(320, 240, 100) also gives null, like a frame with no face at
        // all.
        assertNull(sdk.extractPortrait(Frames.nv21(Frames.face(Face.front().at(320, 240, 100))), SIZE, 0));
        assertNull(FVSdk.extractPortrait(Frames.face()));
    }

    @Test
    public void trackingGivesTheFaceEachOutputModeChooses() {
        // Three faces: a large upright one on the left, a smaller one in the centre, and a turned
        // one on the right.
        Face big = Face.front().at(130, 240, 200), centre = Face.front().at(320, 240, 100),
                turned = Face.front().at(520, 240, 120).yaw(0.12f);
        byte[] frame = Frames.nv21(Frames.face(big, centre, turned));
        Map<FVExtract2OutputMode, Integer> expected = new LinkedHashMap<>();
        expected.put(FVExtract2OutputMode.FVOnlyBigFace, 0);
        expected.put(FVExtract2OutputMode.FVOnlyMaxScore, 1);
        expected.put(FVExtract2OutputMode.FVOnlyCenterFace, 2);
        // Every face-data mode is crossed with every output mode, each on a fresh FVSdk, so no
        // tracking state carries over between pairs.
        for (FVExtract2OutputFDMode fd : FVExtract2OutputFDMode.values()) {
            for (Map.Entry<FVExtract2OutputMode, Integer> mode : expected.entrySet()) {
                List<Object[]> results = new ArrayList<>();
                List<Integer> located = new ArrayList<>();
                FVSdk sdk = new FVSdk();
                // The clock is later moved 1001 ms, just past the 1000 passed here, before the
                // second frame.
                sdk.setExtract2Params(mode.getKey(), fd, 3, 1000);
                sdk.setExtract2Callback(new FVSdk.FVExtract2Callback() {
                    public void onFaceLocation(FVSdk s, FaceEyesFeature[] eyes) {
                        located.add(eyes == null ? 0 : eyes.length);
                    }

                    public void onFaceResult(FVSdk s, int id, byte[] face, int[] faceCoords) {
                        results.add(new Object[]{id, face, faceCoords});
                    }
                });
                // The first frame only reports where the faces are; no result comes yet.
                sdk.extractPortrait2(1, frame, SIZE, 0, true);
                assertTrue(results.isEmpty());
                ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
                // A clone gives the second call a buffer of its own.
                sdk.extractPortrait2(2, frame.clone(), SIZE, 0, false);
                // Both calls report all three faces.
                assertEquals(Arrays.asList(3, 3), located);
                assertEquals(1, results.size());
                assertEquals(mode.getKey().toString(), mode.getValue(), results.get(0)[0]);
                byte[] jpeg = (byte[]) results.get(0)[1];
                // Takes the four bytes that end 32 bytes before the end of the JPEG; they equal
                // TAG_MAGIC only when face data is integrated into the image.
                byte[] tail = Arrays.copyOfRange(jpeg, jpeg.length - 36, jpeg.length - 32);
                assertEquals(fd == FVExtract2OutputFDMode.FVIntegrateFaceData, Arrays.equals(PrivateUtil.TAG_MAGIC, tail));
                assertEquals(fd == FVExtract2OutputFDMode.FVSeparateFaceData, results.get(0)[2] != null);
                if (fd == FVExtract2OutputFDMode.FVSeparateFaceData && mode.getValue() == 1) {
                    // turned face (460,180)-(580,300), cut from (430,120): face at (30,60) in the cut
                    int[] faceCoords = (int[]) results.get(0)[2];
                    // Worked numbers: 460-430=30, 180-120=60, 580-430=150 and 300-120=180.
                    assertArrayEquals(new int[]{30, 60, 150, 180}, Arrays.copyOf(faceCoords, 4));
                }
            }
        }

        // one face asked for with three in view
        List<Integer> ids = new ArrayList<>();
        FVSdk one = new FVSdk();
        one.setExtract2Params(FVExtract2OutputMode.FVOnlyBigFace, FVExtract2OutputFDMode.FVIntegrateFaceData, 1, 1000);
        one.setExtract2Callback(new FVSdk.FVExtract2Callback() {
            public void onFaceLocation(FVSdk s, FaceEyesFeature[] eyes) {
            }

            public void onFaceResult(FVSdk s, int id, byte[] face, int[] faceCoords) {
                ids.add(id);
            }
        });
        // Same two-step timing as above, but only one result is asked for.
        one.extractPortrait2(1, frame, SIZE, 0, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        one.extractPortrait2(2, frame.clone(), SIZE, 0, false);
        assertEquals(List.of(0), ids);
    }

    /**
     * Records the blur scores and the finish results in got, in order, and keeps the last edges
     * reported.
     */
    private static class CardCallback implements FVSdk.FVIdCardCallback {
        final List<Object> got = new ArrayList<>();
        Edges edges;
        boolean dropBlurred = true;

        public void onFaceLocation(FVSdk sdk, Rect face, Point l, Point r) {
        }

        public void onIdCardRectChanged(FVSdk sdk, Edges e) {
            // Keeps its own Edges built from e rather than the object passed in.
            edges = new Edges(e);
        }

        public boolean onIdCardBlurScore(FVSdk sdk, float sharpness) {
            got.add(sharpness);
            // Returning true for a score under 6 asks the sdk to drop the frame; dropBlurred lets
            // a test switch that off.
            return dropBlurred && sharpness < 6;
        }

        public void onIdCardFinish(FVSdk sdk, Bitmap front, Bitmap back, boolean invalid) {
            got.add(new Object[]{front, back, invalid});
        }
    }

    @Test
    public void idCardIsFoundInItsBoxAndCut() {
        FVSdk sdk = new FVSdk();
        CardCallback cb = new CardCallback();
        sdk.setOcrParams(FVSdk.FVOcrMode.FVOcrQuality, true);
        sdk.setIdCardCallback(cb);
        // With null the box is computed: for 640x480 it is 512x324, 64 in from each side and
        // centred vertically, as (480-324)/2=78.
        Rect box = sdk.applyCardRect(SIZE, 90, null);
        assertEquals(new Rect(64, 78, 576, 402), box);
        Rect given = new Rect(100, 100, 500, 350);
        // A rect that is passed in is used and returned as the same object.
        assertSame(given, sdk.applyCardRect(SIZE, 90, given));
        // Puts the computed box back for the detections that follow.
        sdk.applyCardRect(SIZE, 90, null);

        // front side: the card and its holder's face
        sdk.detectIdCard(Frames.nv21(Frames.card(box, true)), SIZE, 0, false, false, true);
        Object[] front = (Object[]) cb.got.get(cb.got.size() - 1);
        // The first thing recorded is the blur score, which is at least 12 for a sharp card.
        assertTrue((Float) cb.got.get(0) >= 12);
        assertEquals(552, ((Bitmap) front[0]).getWidth());
        assertNotNull(front[1]);
        assertFalse((Boolean) front[2]);

        // back side
        sdk.detectIdCard(Frames.nv21(Frames.card(box, false)), SIZE, 0, true, false, false);
        Object[] back = (Object[]) cb.got.get(cb.got.size() - 1);
        // The back side gives no face bitmap, and its finish flag is true.
        assertNull(back[1]);
        assertTrue((Boolean) back[2]);

        // a card too small for the box: only the edges that meet it are found
        cb.got.clear();
        // This card shares its left and top with the box at (64,78) but stops short of 576 and
        // 402, so only those two edges meet the box.
        sdk.detectIdCard(Frames.nv21(Frames.card(new Rect(64, 78, 400, 300), false)), SIZE, 0, true, false, false);
        assertTrue(cb.edges.left && cb.edges.top && !cb.edges.right && !cb.edges.bottom);
        // Only the blur score was recorded: no finish comes without all four edges.
        assertEquals(1, cb.got.size());

        // a blurred frame is dropped before the card is looked for
        cb.edges = null;
        // Clearing edges first means any edge callback from the blurred frame would show up as a
        // non-null value.
        sdk.detectIdCard(Frames.nv21(Frames.blurred(Frames.card(box, false))), SIZE, 0, true, false, false);
        assertNull(cb.edges);

        // a card in the frame's corner, its face near the edge: both cuts stay inside the frame
        Rect corner = new Rect(340, 0, 640, 200);
        // The box (340,0)-(640,200) touches the frame's top and right borders.
        sdk.applyCardRect(SIZE, 90, corner);
        cb.got.clear();
        sdk.detectIdCard(Frames.nv21(Frames.card(corner, true)), SIZE, 0, false, false, true);
        Object[] cut = (Object[]) cb.got.get(cb.got.size() - 1);
        assertEquals(320, ((Bitmap) cut[0]).getWidth());
        assertNotNull(cut[1]);
        // Puts the usual box back for the Bitmap overload below.
        sdk.applyCardRect(SIZE, 90, box);

        Bitmap still = Frames.card(box, false);
        // For a still Bitmap the same object is handed back as the front, and a frame with only a
        // face and no card gives null.
        sdk.detectIdCard(still, 0, false);
        assertSame(still, ((Object[]) cb.got.get(cb.got.size() - 1))[0]);
        sdk.detectIdCard(Frames.face(), 0, false);
        assertNull(((Object[]) cb.got.get(cb.got.size() - 1))[0]);
    }

    @Test
    public void batchExtractGivesTheFirstQualifiedFace() {
        List<Object> got = new ArrayList<>();
        ModuleMExtract extract = new ModuleMExtract(new ModuleMExtract.FVExtractCallback() {
            public void onFaceLocation(FaceEyesFeature[] features) {
                got.add(features);
            }

            public void onExtractFinish(byte[] data, Bitmap bitmap) {
                got.add(bitmap);
            }
        });
        // Up to two faces are considered.
        extract.setFaceNum(2);
        // A size-200 face turned by yaw 0.2 and an upright size-140 face.
        extract.execute(Frames.nv21(Frames.face(Face.front().at(170, 240, 200).yaw(0.2f), Face.front().at(480, 240, 140))), SIZE, 90);
        // One location callback and one finish callback; the width of 280 is not the 260 that the
        // size-200 face gives below.
        assertEquals(2, got.size());
        assertEquals(280, ((Bitmap) got.get(1)).getWidth());
        // the upright face's bitmap can be read
        assertEquals(0xff, Color.alpha(((Bitmap) got.get(1)).getPixel(140, 140)));

        got.clear();
        extract.execute(Frames.nv21(Frames.face(Face.front().yaw(0.2f))), SIZE, 90);
        // A lone turned face gives only the location callback, with no finish.
        assertEquals(1, got.size());

        got.clear();
        // With one face asked for, the biggest of the three is cut: 200 + 2*30 = 260.
        extract.setFaceNum(1);
        extract.execute(Frames.nv21(Frames.face(Face.front().at(130, 240, 200), Face.front().at(320, 240, 100),
                Face.front().at(520, 240, 120))), SIZE, 90);
        // the biggest face (30,140)-(230,340), padded by 30 on each side
        assertEquals(260, ((Bitmap) got.get(1)).getWidth());
    }

    @Test
    public void overlayViewsDrawEdgesBracketsAndEyes() {
        CardRectView card = new CardRectView(RuntimeEnvironment.getApplication());
        card.layout(0, 0, 200, 100);
        // Frame sides (10,10)-(190,90) inside a 200x100 view, with only the left edge set as
        // found.
        card.setFrameSides(10, 10, 190, 90);
        Edges edges = new Edges();
        edges.left = true;
        card.setEdges(edges);
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bmp));
        // The found left side is drawn in 0xff01d397 and the top side, not found, in white.
        assertEquals(0xff01d397, bmp.getPixel(10, 50));
        assertEquals(0xffffffff, bmp.getPixel(100, 10));

        FaceLocationView face = new FaceLocationView(RuntimeEnvironment.getApplication());
        face.layout(0, 0, 640, 480);
        // The view and the sample are both 640x480, so a frame coordinate lands on the same view
        // pixel.
        face.setSample(SIZE, 0, false, false);
        face.updateLocation(new Rect(100, 100, 300, 300), new Point(150, 150), new Point(250, 150));
        bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        face.draw(new Canvas(bmp));
        assertEquals(0xff00ff00, bmp.getPixel(105, 100));
        assertEquals(0xff00ff00, bmp.getPixel(150, 150));
        // Only the brackets and the eye marks are drawn, so the inside of the face rect stays
        // transparent.
        assertEquals(0, bmp.getPixel(200, 200));
        // the same face again after several faces is drawn alone once more
        face.updateLocation(new FaceEyesFeature[]{new FaceEyesFeature()});
        face.updateLocation(new Rect(100, 100, 300, 300), new Point(150, 150), new Point(250, 150));
        bmp.eraseColor(0);
        face.draw(new Canvas(bmp));
        assertEquals(0xff00ff00, bmp.getPixel(105, 100));
    }

    @Test
    public void cameraAndUrlHelpersGiveTheirDocumentedResults() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        params.put("b", "中");
        // Keys keep map order. The space becomes "+" and the character becomes its UTF-8 bytes in
        // percent form, as URLEncoder does.
        assertEquals("http://h/p?a=x+y&b=%E4%B8%AD", Utils.urlBuildQuery("http://h/p", params, "UTF-8"));
        // Null params leave the base URL unchanged.
        assertEquals("http://h/p", Utils.urlBuildQuery("http://h/p", null, "UTF-8"));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front, so asking for the front camera gives 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        assertEquals(1, Utils.getCameraID(true, null));
        Camera camera = Utils.openCamera(false, new Camera.CameraInfo());
        assertNotNull(camera);
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, Utils.getPreviewSize(parameters, 640, 1.33f, 4).width);
        // Format 12345 is unknown, and the preview format comes back as NV21.
        assertEquals(android.graphics.ImageFormat.NV21, Utils.getPreviewFormat(parameters, 12345));
        assertNotNull(Utils.getPictureSize(parameters, 640, 1.33f, 4));
        camera.release();

        // Worked numbers for 90 degrees with the first flag set: left 480-220=260, right
        // 480-20=460, and x 10..110 becomes y 10..110.
        assertEquals(new Rect(260, 10, 460, 110), Utils.rotateRect(new Rect(10, 20, 110, 220), 640, 480, 90, true, false));
        // No rotation with the second flag set mirrors x: 640-200=440 and 640-100=540.
        assertEquals(new Rect(440, 0, 540, 10), Utils.rotateRect(new Rect(100, 0, 200, 10), 640, 480, 0, false, true));
        // At 270 degrees with both flags, 480-50=430 and 640-100=540.
        assertEquals(new Point(430, 540), Utils.rotatePoint(new Point(100, 50), 640, 480, 270, true, true));
        assertEquals(new Point(540, 7), Utils.rotatePoint(new Point(100, 7), 640, 480, 0, false, true));
    }
}
