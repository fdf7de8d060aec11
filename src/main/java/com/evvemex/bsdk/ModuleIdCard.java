/*
 * Detects an ID card in camera frames or a bitmap, crops it (optionally with black borders) and,
 * when the front has a face, crops a portrait as well, reporting through FVIdCardCallback. The
 * byte-array execute attaches the NV21 frame to the shared imageBuffer, optionally finds a face,
 * and reports a blur score that lets the callback skip the frame. It then runs border or card
 * detection, whose corners stay in cidbGrabber, and passes the frame to handleResult for cropping.
 * applyBox sets the capture area used in two-corner mode, and reset clears the grabber's box and
 * corners.
 */
package com.evvemex.bsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.evvemex.bsdk.FVSdk.FVIdCardCallback;
import com.evvemex.bsdk.FVSdk.FVOcrMode;
import com.norlelor.CIDBackGrabber;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;

class ModuleIdCard {

    private FVSdk              sdk;               // SDK对象
    private FVIdCardCallback   callback;          // 回调接口
    private CIDBackGrabber     cidbGrabber;       // 证件提取
    private FaceGrabber        faceGrabber;       // 人脸检测和提取
    private ImageBuffer        imageBuffer;       // 图像缓存
    /**
     * Set only by a successful applyBox. handleResult reads it when checkBoardNum is not 4, so
     * applyBox has to succeed before two-corner results are handled.
     */
    private Rect               area;              // 证件取景区域
    private int                checkBoardNum = 4; // 默认为四角检测模式
    private boolean            blackEdge;         // 裁切后图片是否加黑边

    ModuleIdCard(FVSdk sdk, FVIdCardCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
        cidbGrabber = new CIDBackGrabber();
        cidbGrabber.create();
        faceGrabber = new FaceGrabber();
        faceGrabber.Create(0, "");
        faceGrabber.SetGrabberParam(8, 2, 3);
        imageBuffer = new ImageBuffer();
    }

    /**
     * 设置回调接口
     *
     * @param callback 回调接口
     */
    void setCallback(FVIdCardCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置参数
     *
     * @param ocrMode 识别模式
     * @param blackEdge <b>[true]</b> 加黑边;<b>[false]</b> 不加黑边
     */
    void setParam(FVOcrMode ocrMode, boolean blackEdge) {
        this.blackEdge = blackEdge;
        // 速度模式使用2,其余使用4
        if (ocrMode == FVOcrMode.FVOcrSpeed) {
            checkBoardNum = 2;
        } else {
            checkBoardNum = 4;
        }
    }

    /**
     * 设置取景区域
     * @param pImgSize 源图像宽高
     * @param pFrameOrient 图像方向(角度)
     * @param pFrameBox 若为空则使用内部取景框
     * @return 取景区域
     */
    Rect applyBox(Size pImgSize, int pFrameOrient, Rect pFrameBox) {
        // A null or empty box asks the grabber for its default box. Otherwise the given box is
        // used, and area then refers to the caller's Rect object itself. On failure, null is
        // returned and area keeps its previous value.
        if (pFrameBox == null || pFrameBox.isEmpty()) {
            if (cidbGrabber.getBox(pImgSize.width, pImgSize.height, getFrameOrientation(pFrameOrient))) {
                area = new Rect(cidbGrabber.boxRect);
            } else {
                return null;
            }
        } else {
            if (cidbGrabber.setBox(pImgSize.width, pImgSize.height, pFrameBox)) {
                cidbGrabber.boxRect.set(pFrameBox);
                area = pFrameBox;
            } else {
                return null;
            }
        }
        return area;
    }


    /**
     * 释放资源
     */
    void release() {
        sdk = null;
        callback = null;
        if (cidbGrabber != null) {
            cidbGrabber.release();
            cidbGrabber = null;
        }
        if (faceGrabber != null) {
            faceGrabber.Release();
            faceGrabber = null;
        }
        if (imageBuffer != null) {
            imageBuffer.Release();
            imageBuffer = null;
        }
    }

    /**
     * 重置参数
     */
    void reset() {
        cidbGrabber.boxRect.setEmpty();
        cidbGrabber.edges.setEmpty();
        cidbGrabber.leftTop.set(0, 0);
        cidbGrabber.leftBottom.set(0, 0);
        cidbGrabber.rightTop.set(0, 0);
        cidbGrabber.rightBottom.set(0, 0);
    }

    /**
     * 是否设置了回调接口
     */
    boolean isSetCallBack() {
        return callback != null;
    }

    /**
     * 身份证提取
     *
     * @param data 图像数据-NV21
     * @param size 图像分辨率
     * @param previewOrient 图像方向
     * @param checkBlur 是否证件背面
     * @param onlyBorder <b>[true]</b> 只做边框检测;<b>[false]</b> 做证件检测
     */
    void execute(byte[] data,
                 Size size,
                 int previewOrient,
                 boolean checkBlur,
                 boolean onlyBorder) {
        boolean flag = false;
        try {
            // 附加数据
            flag = imageBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, size.width, size.height, 0);
            FaceEyesFeature face = null;
            // A face is searched for only during full detection of the front side. Without a
            // usable face, a successful front detection produces no result for that frame.
            if (!onlyBorder && !checkBlur) {
                face = frontFaceDetect(data, size, checkBlur);
            }
            // 质量回调
            float blurScore = cidbGrabber.getBlurScore(imageBuffer);
            // A true return from the callback skips detection for this frame.
            if (callback.onIdCardBlurScore(sdk, blurScore)) {
                imageBuffer.DetachByteArray(data);
                return;
            }
            // 证件边框检测
            boolean result;
            if (onlyBorder) {
                result = cidbGrabber.borderDetec(imageBuffer, getFrameOrientation(previewOrient));
            }else{
                result = cidbGrabber.cardDetect(imageBuffer,
                        getFrameOrientation(previewOrient), checkBlur, 1, checkBoardNum);
            }
            // 回调4点位置
            callback.onIdCardRectChanged(sdk, cidbGrabber.edges);
            if (result) {
                // Border-only and back-side detections finish without a face. A front detection
                // finishes only with the face found earlier.
                if (onlyBorder || checkBlur) {
                    // 回调内部提取的原始图以及结果给调用者
                    handleResult(data, null, size, checkBlur);
                } else if (face != null) {
                    // 回调内部提取的原始图以及结果给调用者
                    handleResult(data, face, size, checkBlur);
                }
            }
        } catch (Exception ignored) {

        } finally {
            // 分离数据(结束算法访问)
            if (flag && imageBuffer != null) {
                imageBuffer.DetachByteArray(data);
            }
        }
    }

    /**
     * Replaces the frame buffer with one built from the bitmap, so later frame calls attach into
     * this new buffer. Detection always uses four corners here, and the callback gets the original
     * bitmap only when the card was found.
     */
    void execute(Bitmap bmp, int previewOrient) {
        try {
            // 由位图生成图像缓存, in place of the one held so far
            imageBuffer.Release();
            imageBuffer = ImageBuffer.FromBitmap(bmp, ImageBuffer.HVII_I420);
            // 证件边框检测
            boolean res = cidbGrabber.cardDetect(imageBuffer,
                    getFrameOrientation(previewOrient), true, 0, 4);
            // 回调四个角的坐标
            if (null != callback) {
                callback.onIdCardRectChanged(sdk, cidbGrabber.edges);
            }

            if (null == callback) {
                return;
            }
            // 回调
            callback.onIdCardFinish(sdk, res ? bmp : null, null, res);
        } catch (Exception ignored) {

        }
    }

    // 人脸方向转换为旋转角度
    int angularTransformation(int pOrientation) {
        // Orientation codes not listed map to 0 degrees.
        int degree = 0;
        switch (pOrientation) {
            case FaceEyesFeature.HVPE_FOC_0:
                degree = 0;
                break;
            case FaceEyesFeature.HVPE_FOC_180:
                degree = 180;
                break;
            case FaceEyesFeature.HVPE_FOC_90:
                degree = 90;
                break;
            case FaceEyesFeature.HVPE_FOC_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * 识别人脸和眼睛
     *
     * @param data 帧数据
     * @param size 分辨率
     * @param checkScore 是否证件背面(未使用)
     * @return 包含人脸信息的人脸对象
     */
    private FaceEyesFeature frontFaceDetect(byte[] data, Size size, boolean checkScore) {
        // 人脸
        FaceEyesFeature[] faces = new FaceEyesFeature[2];
        int len = faces.length - 1;
        for (; len >= 0; len--) {
            faces[len] = new FaceEyesFeature();
        }

        int result = faceGrabber.FaceDetection(imageBuffer, faces, 1);
        // 是否为一个人脸
        if (result != 1) {
            // 人脸回调
            callback.onFaceLocation(sdk, null, null, null);
        } else {
            // 人脸信息回调给调用者
            callback.onFaceLocation(sdk, faces[0].facert, faces[0].lefteye, faces[0].righteye);
            // 检测人眼
            if (!faceGrabber.EyeDetection(imageBuffer, faces[0])) {
                return null;
            }
            // 提取人脸特征
            byte[] faceData = faceGrabber.ExtractFaceData(imageBuffer, faces[0]);
            // 判断是否提取到人脸特征
            if (faceData != null && faceData.length != 0) {
                return faces[0];
            }
        }
        return null;
    }

    /**
     * 结果处理
     *
     * @param data 帧数据
     * @param face 包含人脸信息的人脸对象
     * @param size 分辨率
     * @param isIdCardBack 是否证件反面
     */
    private void handleResult(byte[] data, FaceEyesFeature face,
                              Size size, boolean isIdCardBack) {
        float left, top, right, bottom;
        // Bounding box of the four corners, rounded up and kept inside the frame. For example, a
        // minimum x of 100.4 becomes 101 and then 81.
        if (checkBoardNum == 4) {
            // 取4点的最小
            left = Math.min(cidbGrabber.leftTop.x, cidbGrabber.leftBottom.x);
            top = Math.min(cidbGrabber.leftTop.y, cidbGrabber.rightTop.y);
            // 取4点的最大值
            right = Math.max(cidbGrabber.rightTop.x, cidbGrabber.rightBottom.x);
            bottom = Math.max(cidbGrabber.leftBottom.y, cidbGrabber.rightBottom.y);
            // 四边各向外扩展20个像素
            left = Math.max((float)Math.ceil(left) - 20, 0);
            top = Math.max((float)Math.ceil(top) - 20, 0);
            right = Math.min((float)Math.ceil(right) + 20, size.width);
            bottom = Math.min((float)Math.ceil(bottom) + 20, size.height);
        } else {
            left = area.left;
            top = area.top;
            right = area.right;
            bottom = area.bottom;
        }

        // YUV数据
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        // 保存结果字节流
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 剪裁(输出图片)
        Rect rect = new Rect((int)left, (int)top, (int)right, (int)bottom);
        yuvImage.compressToJpeg(rect, sdk.jpgQuality, bos);
        byte[] cardJpeg = bos.toByteArray();
        // 图片识别结果
        Bitmap resultBmp = BitmapFactory.decodeByteArray(cardJpeg, 0, cardJpeg.length);
        // 是否辅助黑边识别
        if (checkBoardNum == 4 && blackEdge) {
            // 依次为左上、右上、左下、右下角点到裁切边的距离
            int[] border = {
                    (int)Math.abs(cidbGrabber.leftTop.x - left),
                    (int)Math.abs(cidbGrabber.leftTop.y - top),
                    (int)Math.abs(cidbGrabber.rightTop.x - right),
                    (int)Math.abs(cidbGrabber.rightTop.y - top),
                    (int)Math.abs(cidbGrabber.leftBottom.x - left),
                    (int)Math.abs(cidbGrabber.leftBottom.y - bottom),
                    (int)Math.abs(cidbGrabber.rightBottom.x - right),
                    (int)Math.abs(cidbGrabber.rightBottom.y - bottom)
            };
            // 添加边框
            resultBmp = PrivateUtil.ocrBlackBorder(resultBmp, border, 2);
        }

        // 按人脸方向旋转证件图
        if (face != null) {
            resultBmp = PrivateUtil.rotateImg(resultBmp, angularTransformation(face.faceorient));
        }

        // 人像截图
        Bitmap portrait = null;
        if (face != null) {
            bos.reset();
            // 扩展区域(放大图像)
            face.facert.left -= 50;
            face.facert.right += 50;
            face.facert.top -= 100;
            face.facert.bottom += 100;
            face.facert.intersect(0, 0, size.width, size.height);
            // 质量取100
            yuvImage.compressToJpeg(face.facert, 100, bos);
            byte[] faceJpeg = bos.toByteArray();
            // 生成人脸位图
            portrait = BitmapFactory.decodeByteArray(faceJpeg, 0, faceJpeg.length);
            // 按人脸方向旋转
            portrait = PrivateUtil.rotateImg(portrait, angularTransformation(face.faceorient));
        }
        // 回调最终结果
        callback.onIdCardFinish(sdk, resultBmp, portrait, isIdCardBack);
    }

    /**
     * 取景帧向量
     *
     * @param frameOrientation 帧角度
     * @return native 端所需要的方向
     */
    private static int getFrameOrientation(int frameOrientation) {
        // 90 and any unlisted angle map to landscape right. 360 is treated like 0.
        int orient = CIDBackGrabber.FrameOrientationLandscapeRight;
        switch (frameOrientation) {
            case 90:
                orient = CIDBackGrabber.FrameOrientationLandscapeRight;
                break;
            case 270:
                orient = CIDBackGrabber.FrameOrientationLandscapeLeft;
                break;
            case 360:
            case 0:
                orient = CIDBackGrabber.FrameOrientationPortrait;
                break;
            case 180:
                orient = CIDBackGrabber.FrameOrientationPortraitUpsideDown;
                break;
        }
        return orient;
    }

}
