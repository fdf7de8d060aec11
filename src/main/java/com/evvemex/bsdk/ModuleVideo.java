package com.evvemex.bsdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.io.IOException;

/**
 * Checks a recorded video: one frame every `space` ms is scored for face quality, the caller
 * keeps or drops it, and the kept face crops are averaged into one face.
 */
class ModuleVideo {
    private static final int FACE_SIZE = 128;

    private FVSdk sdk;
    private FVSdk.FVVideoCallback callback;
    private String path;
    private int space;
    private FaceGrabber grabber;

    ModuleVideo(FVSdk sdk, FVSdk.FVVideoCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
        grabber = new FaceGrabber();
        grabber.Create(0, "");
        grabber.SetGrabberParam(8, 2, 3);
    }

    void setParam(String path, int space) {
        this.path = path;
        // A non-positive interval would never advance, so one frame a second is read instead.
        this.space = space > 0 ? space : 1000;
    }

    void setCallback(FVSdk.FVVideoCallback callback) {
        this.callback = callback;
    }

    boolean isSetCallBack() {
        return callback != null;
    }

    void release() {
        sdk = null;
        callback = null;
        if (grabber != null) {
            grabber.Release();
            grabber = null;
        }
    }

    void checkVideo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long length = duration == null ? 0 : Long.parseLong(duration);
        long[] sum = new long[FACE_SIZE * FACE_SIZE * 3];
        int kept = 0, dropped = 0, frames = 0;
        for (long time = 0; time <= length; time += space) {
            Bitmap frame = retriever.getFrameAtTime(time * 1000);
            if (frame == null) {
                continue;
            }
            frames++;
            Rect face = new Rect();
            float score = scoreFace(frame, face);
            FVSdk.FVVideoFilter filter = callback.onVideoScore(sdk, score);
            boolean keep = filter == FVSdk.FVVideoFilter.FVVideoSucc
                    || (filter == FVSdk.FVVideoFilter.FVVideoNoFilter && score > 0.6);
            if (keep && !face.isEmpty()) {
                addFace(sum, frame, face);
                kept++;
            } else {
                dropped++;
            }
        }
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        callback.onVideoResult(sdk, kept == 0 ? null : meanFace(sum, kept), kept, dropped, frames);
    }

    /**
     * The engine's quality score of the frame's one face, 0 without a face or eyes; face receives
     * the face rect.
     */
    private float scoreFace(Bitmap frame, Rect face) {
        ImageBuffer buffer = ImageBuffer.FromBitmap(frame, ImageBuffer.HVII_I420);
        try {
            // The second slot lets a second face be found, and then the frame scores 0.
            FaceEyesFeature[] faces = {new FaceEyesFeature(), new FaceEyesFeature()};
            if (grabber.FaceDetection(buffer, faces, 1) != 1
                    || !grabber.EyeDetection(buffer, faces[0]) || PrivateUtil.invalidEye(faces[0])) {
                return 0;
            }
            face.set(faces[0].facert);
            face.intersect(0, 0, frame.getWidth(), frame.getHeight());
            float frontal = grabber.GetFrontalScore(buffer, faces[0]);
            int blur = grabber.GetBlurScore(buffer, faces[0]);
            int blink = grabber.BlinkDetection(buffer, faces[0]);
            return grabber.IsQualifiedFace(frontal, blur, blink);
        } finally {
            buffer.Release();
        }
    }

    private static void addFace(long[] sum, Bitmap frame, Rect face) {
        Bitmap crop = Bitmap.createBitmap(frame, face.left, face.top, face.width(), face.height());
        Bitmap scaled = Bitmap.createScaledBitmap(crop, FACE_SIZE, FACE_SIZE, true);
        int[] pixels = new int[FACE_SIZE * FACE_SIZE];
        scaled.getPixels(pixels, 0, FACE_SIZE, 0, 0, FACE_SIZE, FACE_SIZE);
        for (int i = 0; i < pixels.length; i++) {
            sum[i * 3] += Color.red(pixels[i]);
            sum[i * 3 + 1] += Color.green(pixels[i]);
            sum[i * 3 + 2] += Color.blue(pixels[i]);
        }
    }

    private static Bitmap meanFace(long[] sum, int count) {
        int[] pixels = new int[FACE_SIZE * FACE_SIZE];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb((int) (sum[i * 3] / count), (int) (sum[i * 3 + 1] / count), (int) (sum[i * 3 + 2] / count));
        }
        return Bitmap.createBitmap(pixels, FACE_SIZE, FACE_SIZE, Bitmap.Config.ARGB_8888);
    }
}
