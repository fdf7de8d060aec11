/*
 * Tests FVSdk's video check against clips made from drawn frames. video() registers the frames
 * with Robolectric's metadata retriever shadow, 500 ms apart. check() builds a new FVSdk, runs
 * checkVideo with a callback that returns one fixed filter for every scored frame, and stores the
 * averaged face and the counts in the fields. The tests then compare kept, dropped and total
 * counts under each filter. They also confirm that checkVideo needs setVideoParams and then
 * setVideoCallback first.
 */
package com.evvemex.bsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.lorritor.stubs.Frames;
import com.lorritor.stubs.Frames.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Job B6: the video check over frames drawn by the engine stand-in's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleVideoTest {
    /**
     * Set by onVideoResult on each check, and null when no frame was kept, as the faceless clip
     * shows.
     */
    private Bitmap avgFace;
    /**
     * Holds kept, dropped and total frames in that order, replaced on every check.
     */
    private int[] counts;

    /**
     * The duration is in milliseconds and the frame times are in microseconds, so the last frame
     * falls exactly at the end: three frames give a duration of 1000 and frames at 0, 500000 and
     * 1000000.
     */
    private void video(String path, Bitmap... frames) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf((frames.length - 1) * 500));
        for (int i = 0; i < frames.length; i++) {
            ShadowMediaMetadataRetriever.addFrame(path, i * 500_000L, frames[i]);
        }
    }

    /**
     * A new FVSdk per call means nothing carries over between checks of the same path; the 500
     * passed here equals the spacing video() uses.
     */
    private void check(String path, FVSdk.FVVideoFilter filter) {
        FVSdk sdk = new FVSdk();
        sdk.setVideoParams(path, 500);
        sdk.setVideoCallback(new FVSdk.FVVideoCallback() {
            // Every frame gets the same filter, so the filter alone decides how the scored frames
            // are sorted, as the mixed clip's three checks show.
            public FVSdk.FVVideoFilter onVideoScore(FVSdk s, float score) {
                return filter;
            }

            // The assertions read these fields right after checkVideo returns, so the test depends
            // on the callback having run by then.
            public void onVideoResult(FVSdk s, Bitmap face, int kept, int dropped, int frames) {
                avgFace = face;
                counts = new int[]{kept, dropped, frames};
            }
        });
        sdk.checkVideo();
    }

    @Test
    public void framesAreScoredKeptAndAveraged() {
        Bitmap face = Frames.face(Face.front()), none = Frames.face();
        video("/good.mp4", face, face, face);
        check("/good.mp4", FVSdk.FVVideoFilter.FVVideoNoFilter);
        assertArrayEquals(new int[]{3, 0, 3}, counts);
        // Samples the middle column three quarters of the way down; the test expects red above
        // 240, green above 140 and blue below 90 there, with the pixel's hex as the failure
        // message.
        int skin = avgFace.getPixel(avgFace.getWidth() / 2, avgFace.getHeight() * 3 / 4);
        assertTrue(Integer.toHexString(skin), ((skin >> 16) & 0xff) > 240 && ((skin >> 8) & 0xff) > 140 && (skin & 0xff) < 90);

        // Frames with no face are all dropped, and no averaged face is produced.
        video("/none.mp4", none, none);
        check("/none.mp4", FVSdk.FVVideoFilter.FVVideoNoFilter);
        assertArrayEquals(new int[]{0, 2, 2}, counts);
        assertNull(avgFace);

        // Two clear face frames, one empty frame and one blurred face: with no filter only the two
        // clear frames are kept.
        video("/mixed.mp4", face, none, face, Frames.blurred(face));
        check("/mixed.mp4", FVSdk.FVVideoFilter.FVVideoNoFilter);
        assertArrayEquals(new int[]{2, 2, 4}, counts);
        // FVVideoSucc keeps one more frame than the unfiltered run, yet one frame is still
        // dropped.
        check("/mixed.mp4", FVSdk.FVVideoFilter.FVVideoSucc);
        assertArrayEquals(new int[]{3, 1, 4}, counts);
        // FVVideoFail drops all four frames, whatever their scores.
        check("/mixed.mp4", FVSdk.FVVideoFilter.FVVideoFail);
        assertArrayEquals(new int[]{0, 4, 4}, counts);
    }

    @Test
    public void checkNeedsParamsAndCallback() {
        FVSdk sdk = new FVSdk();
        // Parameters are checked before the callback, so a fresh FVSdk fails on the parameters
        // message first.
        assertEquals("please call setVideoParams method first",
                assertThrows(RuntimeException.class, sdk::checkVideo).getMessage());
        sdk.setVideoParams("/v.mp4", 500);
        assertEquals("please call setVideoCallback method",
                assertThrows(RuntimeException.class, sdk::checkVideo).getMessage());
    }
}
