/*
 * Scans a preview frame for up to faceNum faces, picks the first whose eye, frontal, blur and
 * blink checks pass, and crops a padded, orientation-corrected portrait of it as a Bitmap for the
 * callback. execute attaches the NV21 bytes, runs the per-face checks, reports the feature array
 * through onFaceLocation and detaches. clipImage then encodes the crop and rotates it with the
 * Matrix that getPortraitRect fills. No count is kept between frames, so each call stands alone.
 */
package com.evvemex.bsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;

/**
 * 批量抽取模块
 */

public class ModuleMExtract {

    private FVExtractCallback callback;

    private FaceGrabber grabber;
    private ImageBuffer imageBuffer;

    /**
     * Sets the length of the feature array built on each execute, so a change takes effect on the
     * next call.
     */
    private int faceNum = 1;

    public ModuleMExtract() {
        this(null);
    }

    public ModuleMExtract(FVExtractCallback callback) {
        this.callback = callback;
        grabber = getFaceGrabber();
        imageBuffer = new ImageBuffer();
    }

    /**
     * 设置回调函数
     *
     * @param callback 回调函数
     */
    public void setCallback(FVExtractCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置支持多少个人脸
     *
     * @param max 最大个数
     */
    public void setFaceNum(int max) {
        faceNum = max;
    }

    public void release() {
        if (grabber != null) {
            grabber.Release();
        }
        if (imageBuffer != null) {
            imageBuffer.Release();
        }
        grabber = null;
        imageBuffer = null;
    }

    public void execute(byte[] data, Size previewSize, int jpegQuality) {
        imageBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, previewSize.width, previewSize.height, 0);

        // 搜索指定数量的人脸出来
        FaceEyesFeature[] faceFeatures = new FaceEyesFeature[faceNum];
        // 每个元素需要单独创建对象
        for (int i = 0; i < faceNum; i++) {
            faceFeatures[i] = new FaceEyesFeature();
        }
        int faceCount = grabber.FaceDetection(imageBuffer, faceFeatures, 1);
        // With no face found, neither callback is called.
        if (faceCount == 0) {
            imageBuffer.DetachByteArray(data);
            return;
        }

        // 找到第一个质量合格的人脸
        int index = -1;
        for (int i = 0; i < faceCount; i++) {
            FaceEyesFeature feature = faceFeatures[i];
            boolean eye = grabber.EyeDetection(imageBuffer, feature);
            if (!eye || feature.lefteye.x <= 0 || feature.lefteye.y <= 0 || feature.righteye.x <= 0 || feature.righteye.y <= 0) {
                continue;
            }

            float frontalScore = grabber.GetFrontalScore(imageBuffer, feature);
            int blurScore = grabber.GetBlurScore(imageBuffer, feature);
            int state = grabber.BlinkDetection(imageBuffer, feature);
            double qualityScore = grabber.IsQualifiedFace(frontalScore, blurScore, state);
            // Written as a negation, so a NaN score also counts as qualified; qualityScore >= 0.6
            // would reject it.
            if (!(qualityScore < 0.6)) {
                index = i;
                break;
            }
        }
        // Called even when no face qualified, and it receives the whole array, including slots
        // past faceCount.
        callback.onFaceLocation(faceFeatures);
        // clipImage still reads data through YuvImage after this detach, so the caller must leave
        // the array unchanged until execute returns.
        imageBuffer.DetachByteArray(data);
        if (index == -1) {
            return;
        }
        clipImage(data, previewSize, jpegQuality, faceFeatures[index]);
    }

    private FaceGrabber getFaceGrabber() {
        FaceGrabber result = new FaceGrabber();
        result.Create(0, "");
        result.SetGrabberParam(8, 2, 2);
        return result;
    }

    /**
     * Pads the face box by half its width and height on each side, capped by the nearest image
     * edge so the box stays in the frame, and fills matrix with the rotation for faceorient.
     * Example: face (200,100,400,300) in 640x480 gets pads 100 and 100, giving (100,0,500,400);
     * face (30,100,230,300) caps widthPad at 30, giving (0,0,260,400).
     */
    private Rect getPortraitRect(Rect rect, int rotation, Size size, Matrix matrix) {
        int width = size.width;
        int height = size.height;
        // 当前是 1.0
        float hvcFaceImageScale = 1.f;
        int widthPad = Math.min((int) (hvcFaceImageScale * rect.width() / 2.f), rect.left);
        // Both sides use the same pad, so the face stays centred horizontally even when only one
        // edge is close.
        widthPad = Math.min(widthPad, width - rect.right);
        // 上述代码会得到 widthPad 如果有一个边界点(left或right)少于人脸宽度一半则获取当前距离边界点距离
        // 或者得到等于人脸宽度一半
        int heightPad = Math.min((int) (hvcFaceImageScale * rect.height() / 2.f), rect.top);
        heightPad = Math.min(heightPad, height - rect.bottom);

        // 如果左边界值少于宽度一半则得到左边界值，右边应用为正常的右边界值
        int portraitLeft = rect.left - widthPad;
        int portraitTop = rect.top - heightPad;
        int portraitWidth = rect.width() + 2 * widthPad;
        int portraitHeight = rect.height() + 2 * heightPad;

        // 开始朝向计算
        switch (rotation) {
            case FaceEyesFeature.HVPE_FOC_90:
                matrix.setRotate(90.f);
                break;
            case FaceEyesFeature.HVPE_FOC_270:
                matrix.setRotate(270.f);
                break;
            case FaceEyesFeature.HVPE_FOC_180:
                matrix.setRotate(180.f);
                break;
        }

        return new Rect(portraitLeft, portraitTop, portraitLeft + portraitWidth, portraitTop + portraitHeight);
    }

    private void clipImage(byte[] data, Size size, int jpegQuality, FaceEyesFeature feature) {
        Rect rect = feature.facert;
        // Empty boxes and faces 100 pixels wide or narrower end the call without onExtractFinish.
        if (rect.isEmpty() || rect.width() <= 100) {
            // 人脸宽度需大于100
            return;
        }
        // 这是需要处理的方向
        Matrix matrix = new Matrix();
        // 获取到头像框
        Rect portraitRect = getPortraitRect(rect, feature.faceorient, size, matrix);

        // 开始剪切图片
        // NV21 - 420sp
        YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Passing portraitRect crops while encoding, so only the padded face region is decoded
        // afterwards.
        image.compressToJpeg(portraitRect, jpegQuality, stream);
        byte[] jpgData = stream.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpgData, 0, jpgData.length);

        // 这里的方向需要校正回来
        Bitmap finalImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same bitmap when no transform is needed, so the source is
        // recycled only when a new bitmap was made.
        if (finalImage != bitmap) {
            bitmap.recycle();
        }

        // Only the Bitmap is delivered and the byte slot is null; nothing here recycles
        // finalImage.
        callback.onExtractFinish(null, finalImage);
    }

    public interface FVExtractCallback {
        void onFaceLocation(FaceEyesFeature[] features);

        void onExtractFinish(byte[] data, Bitmap bitmap);
    }
}
