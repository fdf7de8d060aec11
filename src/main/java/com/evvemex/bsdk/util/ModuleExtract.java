/*
 * Watches preview frames for one good-quality face, and once three frames in a row qualify, turns
 * the whole frame into a rotated JPEG and hands it to the callback. execute attaches the NV21
 * bytes to the shared ImageBuffer, runs face, eye, frontal, blur and blink checks, and detaches
 * before encoding. Any failed check resets the run count. The constructor creates the FaceGrabber
 * and buffer, release frees them, and after release execute can no longer be used.
 */
package com.evvemex.bsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;

/**
 * 提取标准照片模块
 */

class ModuleExtract {
    /**
     * Null after the no-argument constructor; it must be set before execute reaches a qualifying
     * face, because onFaceLocation and onExtractFinish are called without a check.
     */
    private FVExtractCallback callback;

    private FaceGrabber faceGrabber;
    private ImageBuffer faceBuffer;
    private int count;

    public ModuleExtract() {
        this(null);
    }

    public ModuleExtract(FVExtractCallback callback) {
        this.callback = callback;
        faceGrabber = getFaceGrabber();
        faceBuffer = new ImageBuffer();
    }

    public void setCallback(FVExtractCallback callback) {
        this.callback = callback;
    }

    /**
     * 重置提取计数
     */
    public void setReset() {
        // A rejected frame clears count too.
        count = 0;
    }

    public void release() {
        if (faceGrabber != null) {
            faceGrabber.Release();
        }
        if (faceBuffer != null) {
            faceBuffer.Release();
        }
        // Nulling the fields after Release makes a second release call do nothing.
        faceGrabber = null;
        faceBuffer = null;
    }

    public void execute(byte[] data, Size previewSize, int rotation, int jpegQuality) {
        faceBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, previewSize.width, previewSize.height, previewSize.width);
        FaceEyesFeature[] arrFace = new FaceEyesFeature[1];
        arrFace[0] = new FaceEyesFeature();

        // Only one face is requested, and any other result resets the count and leaves the frame
        // unused.
        int faceNum = faceGrabber.FaceDetection(faceBuffer, arrFace, 1);
        if (faceNum != 1) {
            count = 0;
            faceBuffer.DetachByteArray(data);
            return;
        }

        FaceEyesFeature eyesFeature = arrFace[0];
        boolean eye = faceGrabber.EyeDetection(faceBuffer, eyesFeature);
        // Non-positive eye coordinates count as a failed detection even when EyeDetection reports
        // success.
        if (!eye || eyesFeature.lefteye.x <= 0 || eyesFeature.lefteye.y <= 0 ||
                eyesFeature.righteye.x <= 0 || eyesFeature.righteye.y <= 0) {
            count = 0;
            faceBuffer.DetachByteArray(data);
            return;
        }

        float frontalScore = faceGrabber.GetFrontalScore(faceBuffer, eyesFeature);
        int blurScore = faceGrabber.GetBlurScore(faceBuffer, eyesFeature);
        int state = faceGrabber.BlinkDetection(faceBuffer, eyesFeature);
        double qualityScore = faceGrabber.IsQualifiedFace(frontalScore, blurScore, state);
        if (qualityScore < 0.6) {
            // 人脸质量不合格
            count = 0;
            faceBuffer.DetachByteArray(data);
            return;
        }

        // Reported for every face that passes the quality check, before extraction; an empty
        // ExtractFaceData result afterwards still resets the count.
        callback.onFaceLocation(eyesFeature.facert, eyesFeature.lefteye, eyesFeature.righteye);
        byte[] faceData = faceGrabber.ExtractFaceData(faceBuffer, eyesFeature);
        if (faceData == null || faceData.length == 0) {
            count = 0;
            faceBuffer.DetachByteArray(data);
            return;
        }

        // A rejected frame clears count, so three qualifying frames in a row trigger extraction.
        // Every qualifying frame after that extracts again until a frame is rejected or setReset.
        count++;
        faceBuffer.DetachByteArray(data);
        // 连续3次合格后开始提取
        if (count < 3) {
            return;
        }

        // data is read again after DetachByteArray, so the caller must leave the array unchanged
        // until execute returns. The full preview frame is encoded here, not a face crop.
        YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), jpegQuality, stream);
        byte[] stdImage = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(stdImage, 0, stdImage.length);
        // rotation is in degrees, and 0 or below keeps the frame as captured; extractJpegData
        // recycles the decoded bitmap.
        byte[] retImage = extractJpegData(bitmap, rotation, null, true);
        callback.onExtractFinish(retImage);
    }

    private static FaceGrabber getFaceGrabber() {
        FaceGrabber grabber = new FaceGrabber();
        grabber.Create(0, "");
        grabber.SetGrabberParam(8, 2, 3);
        return grabber;
    }

    /**
     * 创建一个jpeg数据
     */
    private byte[] extractJpegData(Bitmap bm, int rotation, byte[] other, boolean release) {
        // 根据方向来调整
        if (rotation > 0) {
            // The source bitmap is recycled once the rotated copy exists, so with release true
            // only the copy is recycled at the end.
            Matrix m = new Matrix();
            m.setRotate(rotation);
            Bitmap bTmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), m, true);
            bm.recycle();
            bm = bTmp;
        }

        byte[] result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encodes at quality 100, so jpegQuality only affects the first compression of the
            // raw frame.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] pData = stream.toByteArray();
            stream.close();

            // When other is non-empty, its bytes are appended after the JPEG data; execute always
            // passes null.
            if (other != null && other.length > 0) {
                result = new byte[pData.length + other.length];
                System.arraycopy(pData, 0, result, 0, pData.length);

                System.arraycopy(other, 0, result, pData.length, other.length);
            } else {
                result = pData;
            }
        } catch (Exception e) {
            // 出错时返回已生成的结果
        }
        if (release) {
            bm.recycle();
        }

        // Stays null if compression throws before result is assigned.
        return result;
    }

    public interface FVExtractCallback {
        void onFaceNum(int faceNum);

        void onFaceLocation(Rect rect, Point left, Point right);

        void onExtractFinish(byte[] result);
    }
}
