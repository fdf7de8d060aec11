/*
 * Picks the best face from a stream of NV21 video frames and, once per delay period, passes a
 * cropped JPEG of it to the callback; a static helper also crops a rotated portrait from a single
 * bitmap. For each frame, execute runs face detection, eye detection, scoring and tracking against
 * the cached faces, then prunes cached frames that no cached face still points to. When the delay
 * has passed, one cached face is chosen by the output mode and cropped from the frame whose id it
 * carries. cacheFace (track id to face) and cacheFrame (frame id to raw bytes) carry state across
 * frames. setParam sizes the detection array, so it has to run before execute, and reset clears
 * tracking between sessions.
 */
package com.evvemex.bsdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.evvemex.bsdk.FVSdk.FVExtract2Callback;
import com.evvemex.bsdk.FVSdk.FVExtract2OutputFDMode;
import com.evvemex.bsdk.FVSdk.FVExtract2OutputMode;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance keeps its own grabber, image buffer and caches, so each stream of frames needs its
 * own instance.
 */
@SuppressLint("DefaultLocale")
class ModuleExtract2 {

    /**
     * A cached face is dropped once it has gone unmatched in this many calls to trackFace in a
     * row.
     */
    private static final int   MIN_FACE_FAULT = 3;  // 允许单张人脸在N帧内无法跟踪
    /**
     * Base bonus for a face whose eyes were found; the blur score divided by 1000 is added on top
     * of it.
     */
    private static final int   FACE_SCORE_IS_BLUR = 40;            // 相对最大模糊分数的加分权重
    private static final int   FACE_SCORE_FACE_SIZE = 5;           // 人脸宽度加分/减分
    private static final int   FACE_SCORE_IS_FRONTAL = 20;         // 相对最大正脸分数的加分权重
    private static final int   FACE_SCORE_HAS_FEATURE = 100;       // 能提取人脸特征加分

    private FVSdk              sdk;
    private FVExtract2Callback callback;              // 回调接口

    private FVExtract2OutputMode   outputMode;        // 取脸模式
    private FVExtract2OutputFDMode fdMode;            // 特征格式

    private int                faceCountMax;       // 最大取脸数量
    private int                faceWidthMin;       // 最小脸宽(px)
    private long               delay;              // 延时,达到延时时间后回调保存人脸图片
    /**
     * Time in milliseconds of the last result check. Zero means no frame has been processed since
     * construction or reset.
     */
    private long               runTime;

    private FaceGrabber        faceGrabber;        // 人脸处理
    private ImageBuffer        faceBuffer;         // 图片

    /**
     * Id handed to the next face that matches no cached face. It starts at 0 and grows by one for
     * each new face.
     */
    private int                m_nextTrackId;      // 跟踪编号
    /**
     * Holds the caller's frame arrays themselves, so a frame encoded later shows whatever that
     * array holds at that time.
     */
    private Map<Integer,byte[]> cacheFrame;        // 帧缓存
    private Map<Integer, FaceEyesFeature> cacheFace;   // 人脸缓存

    @SuppressLint("UseSparseArrays")
    ModuleExtract2(FVSdk pSdk) {
        sdk = pSdk;
        runTime = 0;
        m_nextTrackId = 0;
        // Lower bound of the face width, in pixels, that earns the size bonus in calcFaceScore.
        faceWidthMin = 110;
        faceGrabber = ModuleExtract2.getFaceGrabber();
        faceBuffer = new ImageBuffer();
        cacheFrame = new HashMap<>();
        cacheFace = new HashMap<>();
    }

    ModuleExtract2(FVSdk pSdk, FVExtract2Callback callback) {
        this(pSdk);
        this.callback = callback;
    }

    /**
     * 参数设置
     *
     * @param outputMode 取脸模式
     *        faceCountMax 最大取脸数量(1 ~ 5)
     *        delay 保存延时(ms)
     */
    void setParam(FVExtract2OutputMode outputMode,
                  FVExtract2OutputFDMode fdMode,
                  int faceCountMax,
                  long delay) {
        this.outputMode = outputMode;
        this.faceCountMax = faceCountMax;
        this.delay = delay;
        this.fdMode = fdMode;
        // Clamps the face count to 1..5. For example, 8 becomes 5 and 0 becomes 1.
        if (this.faceCountMax > 5) {
            this.faceCountMax = 5;
        }else if (this.faceCountMax <= 0) {
            this.faceCountMax = 1;
        }
        // A negative delay falls back to 1000 ms. A delay of 0 allows a result check on any frame
        // where the clock has moved on since the last check.
        if (this.delay < 0) {
            this.delay = 1000L;
        }
    }

    /**
     * 设置回调接口
     *
     * @param callback 回调接口
     */
    void setCallback(FVExtract2Callback callback) {
        this.callback = callback;
    }

    /**
     * 释放资源
     */
    void release() {
        // The caches and native objects are set to null here, so reset and execute must not be
        // called on this instance afterwards.
        if (cacheFace != null) {
            cacheFace.clear();
            cacheFace = null;
        }
        if (cacheFrame != null) {
            cacheFrame.clear();
            cacheFrame = null;
        }
        if (faceGrabber != null) {
            faceGrabber.Release();
            faceGrabber = null;
        }
        if (faceBuffer != null) {
            faceBuffer.Release();
            faceBuffer = null;
        }
    }

    /**
     * 重置参数<br />
     * 调用特征提取方法 execute(int, byte[], Size, int, int) 时必须调用该方法重置部分标志位
     */
    void reset() {
        // Clears both caches and restarts track ids at 0, so faces from a previous session are
        // neither matched nor returned.
        runTime = 0;
        m_nextTrackId = 0;
        cacheFace.clear();
        cacheFrame.clear();
    }

    /**
     * 提取<a>证件照</a>
     *
     * @param pBitmap 证件位图
     * @return 标准证件照
     */
    public static Bitmap extractPortrait(Bitmap pBitmap) {
        // Creates and releases its own grabber and buffer, so it does not touch any instance
        // state. Any exception leaves idPortrait null, which is then returned.
        if (pBitmap == null) {
            return null;
        }
        Bitmap idPortrait = null;
        FaceGrabber faceGrabber = null;
        ImageBuffer faceBuffer = null;
        try {
            faceGrabber = ModuleExtract2.getFaceGrabber();
            faceBuffer = ImageBuffer.FromBitmap(pBitmap, ImageBuffer.HVII_I420);
            if (faceGrabber == null || faceBuffer == null) {
                return null;
            }

            // Two feature slots are allocated, but only feats[0] is read afterwards.
            FaceEyesFeature[] feats = new FaceEyesFeature[2];
            int len = feats.length - 1;
            for ( ; len >= 0; len--) {
                feats[len] = new FaceEyesFeature();
            }

            // 最多检测20次
            int count = 0;
            // Detection is repeated on the same buffer. If no call finds a face after 20 attempts,
            // null is returned.
            while (true) {
                int num = faceGrabber.FaceDetection(faceBuffer, feats, 1);
                if (num > 0) {
                    break;
                }
                if (++count >= 20) {
                    return null;
                }
            }
            Matrix matrix = new Matrix();
            Size size = new Size(0, 0);
            size.width = pBitmap.getWidth();
            size.height = pBitmap.getHeight();
            // getPortraitRect both returns the crop and puts the face rotation into matrix.
            // createBitmap then crops and rotates in one step, with filtering turned on.
            Rect rect = getPortraitRect(feats[0].facert, feats[0].faceorient, size, matrix);
            idPortrait = Bitmap.createBitmap(pBitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
        } catch (Exception ignored) {

        } finally {
            if (faceGrabber != null) {
                faceGrabber.Release();
                faceGrabber = null;
            }
            if (faceBuffer != null) {
                faceBuffer.Release();
                faceBuffer = null;
            }
        }
        return idPortrait;
    }

    /**
     * 提取人脸图片和特征<br />
     * <b style="color:red">调用方法前务必先调用 reset() 方法</b>
     *
     * @param frameID 帧ID
     * @param data 视频帧
     * @param size 分辨率
     * @param orient 图片方向
     * @param quality JPEG质量
     */
    void execute(int frameID, byte[] data, Size size, int orient, int quality) {
        // Starting the clock on the first frame means the first result can come no earlier than
        // one delay period later.
        if (runTime == 0) {
            runTime = System.currentTimeMillis();
        }
        // 附加图片数据
        faceBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, size.width, size.height, size.width);
        // 人脸检测
        FaceEyesFeature[] faces = new FaceEyesFeature[faceCountMax];
        int len = faces.length - 1;
        for ( ; len >= 0; len--) {
            faces[len] = new FaceEyesFeature();
            faces[len].frameId = frameID;
        }
        int num = faceGrabber.FaceDetection(faceBuffer, faces, 1);
        if (num > 0) {
            // 帧缓存
            cacheFrame.put(frameID, data);

            // 人眼检测(计算人脸分数时,需要获取双眼位置)
            calcFaceEye(faces);
            // 人脸位置回调
            callback.onFaceLocation(sdk, faces);
            // 计算人脸分数
            calcFaceScore(size, faces);
            // 人脸跟踪(取分数最高的脸)
            trackFace(num, faces, size);
            // 清除无人脸匹配的帧
            updateCacheFrame();
        } else {
            // 人脸跟踪(无人脸时累计缓存人脸的丢失次数)
            trackFace(0, faces, size);
            callback.onFaceLocation(sdk, null);
        }
        long currTime = System.currentTimeMillis();
        // 判断回调时间
        if (currTime - runTime > delay) {
            runTime = System.currentTimeMillis();
            // 回调图片给调用方
            callBackResult(findBestFace(size), size, orient, quality);
        }
        // 释放资源
        faceBuffer.DetachByteArray(data);
    }

    /**
     * 计算人眼位置
     *
     * @param pFaces 包含脸部位置信息的人脸对象
     */
    private void calcFaceEye(FaceEyesFeature[] pFaces) {
        for (FaceEyesFeature pFace : pFaces) {
            faceGrabber.EyeDetection(faceBuffer, pFace);
        }
    }

    /**
     * 计算人脸分数
     *
     * @param pSize 分辨率
     * @param pFaces 包含人眼位置的人脸对象
     */
    private void calcFaceScore(Size pSize, FaceEyesFeature[] pFaces) {
        // Only faces with both eye coordinates positive score above 0. For example, a blur value
        // of 25000 gives 40+25; a frontal value of 0.5 adds 20+5; a 200-px-wide face in a 1280-px
        // frame (limit 853) adds 5; and extracted feature data adds 100, for a total of 195. A
        // frontal value outside 0..0.7 earns nothing, and a width under faceWidthMin earns no size
        // bonus.
        for (FaceEyesFeature pFace : pFaces) {
            int score = 0;
            // 脸宽
            int widthVal = pFace.facert.right - pFace.facert.left;
            // 有眼睛的分数
            if (pFace.lefteye.x > 0 && pFace.lefteye.y > 0 && pFace.righteye.x > 0 && pFace.righteye.y > 0) {
                int blur = faceGrabber.GetBlurScore(faceBuffer, pFace) / 1000;
                score += FACE_SCORE_IS_BLUR + blur;
                // 正脸加分
                float frontal = faceGrabber.GetFrontalScore(faceBuffer, pFace);
                if (frontal >= 0 && frontal <= .7f) {
                    score += FACE_SCORE_IS_FRONTAL + (int)((1 - frontal) * 10);
                }
                if (widthVal > (pSize.width * 2 / 3)) {
                    // 脸太大
                    score -= FACE_SCORE_FACE_SIZE;
                } else if (widthVal >= faceWidthMin && widthVal <= (pSize.width * 2 / 3)) {
                    // 脸型合适
                    score += FACE_SCORE_FACE_SIZE;
                }
                // 可以提取到人脸特征
                byte[] faceData = faceGrabber.ExtractFaceData(faceBuffer, pFace);
                if (faceData != null && faceData.length > 0) {
                    score += FACE_SCORE_HAS_FEATURE;
                }
            }
            pFace.faceScore = score;
        }
    }

    /**
     * 人脸对比
     *
     * @param num 当前人脸总数
     * @param pNewFaces 当前帧人脸列表
     * @param pSize 分辨率
     */
    private void trackFace(int num, FaceEyesFeature[] pNewFaces, Size pSize) {
        // 当前帧人脸列表
        List<FaceEyesFeature> faceNewList = new ArrayList<>(Arrays.asList(pNewFaces));
        FaceEyesFeature faceOld;
        boolean hasSame;
        // Only existing track ids may be written inside this loop. A put with a new key would
        // change the map's structure and make this iterator throw.
        for (Iterator<FaceEyesFeature> iterator = cacheFace.values().iterator(); iterator.hasNext(); ) {
            faceOld = iterator.next();
            hasSame = false;
            for (int len = 0; len < num; len++) {
                // 是否是相似脸
                if (trackFace(faceOld, faceNewList.get(len))) {
                    // 新脸分数不低于缓存时替换
                    if (faceOld.faceScore <= faceNewList.get(len).faceScore) {
                        // 更新缓存
                        addCacheFace(faceOld.trackId, faceNewList.get(len), pSize);
                    }
                    // 删除相似的人脸
                    faceNewList.remove(faceNewList.get(len));
                    num--;
                    hasSame = true;
                    break;
                }
            }
            // 若与当前帧人脸均不匹配
            if (!hasSame) {
                faceOld.faultCount++;
            }
        }
        // 未匹配的新人脸加入缓存
        for (int i = 0; i < num; i++) {
            addCacheFace(m_nextTrackId, faceNewList.get(i), pSize);
            m_nextTrackId++;
        }
        // 清除长时间无人脸匹配的缓存
        Map.Entry<Integer, FaceEyesFeature> entry;
        for (Iterator<Map.Entry<Integer, FaceEyesFeature>> iterator = cacheFace.entrySet().iterator();
             iterator.hasNext();) {
            entry = iterator.next();
            // The count grows by one per call and goes back to 0 when an entry is replaced, so
            // equality with the limit is reached before it could be passed.
            if (entry.getValue().faultCount == MIN_FACE_FAULT) {
                iterator.remove();
            }
        }
    }

    /**
     * 比较两张脸是否像<br />
     * 相交的矩形宽或高< 60%则视为不像
     *
     * @param faceOld 缓存中的人脸
     * @param pFaceNew 待检测的人脸
     * @return 人脸结果(true相似,false不相似)
     */
    private boolean trackFace(FaceEyesFeature faceOld, FaceEyesFeature pFaceNew) {
        // intersect shrinks the rectangle it is called on, so a copy is used to leave the cached
        // face unchanged. The ratios are measured against the old face's size. For example, old
        // (0,0,100,100) and new (30,20,130,120) overlap 70x80, which counts as the same face,
        // while a 50-px horizontal shift gives a 0.5 ratio, which does not.
        Rect oldRect = new Rect(faceOld.facert);
        if (oldRect.intersect(pFaceNew.facert)) {
            // 检查是否为同一个人脸
            float wRatio = (float)oldRect.width() / faceOld.facert.width();
            float hRatio = (float)oldRect.height() / faceOld.facert.height();
            return !(wRatio < .6f) && !(hRatio < .6f);
        }
        return false;
    }

    /**
     * 加入人脸缓存
     *
     * @param id 跟踪编号
     * @param pNewFaceFeat 当前找到的人脸
     * @param pSize 分辨率
     */
    private void addCacheFace(int id, FaceEyesFeature pNewFaceFeat, Size pSize) {
        // radius is the squared distance from the frame centre. For example, in a 640x480 frame a
        // face centred at (400,300) gets 80*80+60*60 = 10000. The new face object itself is
        // stamped and stored.
        int centerX = pSize.width >> 1;
        int centerY = pSize.height >> 1;
        int x = ((pNewFaceFeat.facert.left + pNewFaceFeat.facert.right) >> 1) - centerX;
        int y = ((pNewFaceFeat.facert.top + pNewFaceFeat.facert.bottom) >> 1) - centerY;
        pNewFaceFeat.trackId = id;         // 编号从0开始
        pNewFaceFeat.faultCount = 0;    // 检测不到时+1,用于清除缓存
        pNewFaceFeat.faceArea = pNewFaceFeat.facert.width() * pNewFaceFeat.facert.height();     // 面积
        pNewFaceFeat.radius = x * x + y * y;   // 和中心点距离
        cacheFace.put(pNewFaceFeat.trackId, pNewFaceFeat);
    }

    /**
     * 清除帧缓存
     */
    private void updateCacheFrame() {
        // 要清空图片缓存:一直收不到face则不清空刚开始的图片缓存
        boolean hasId;
        Map.Entry<Integer, byte[]> entry;
        for (Iterator<Map.Entry<Integer,byte[]>> iterator = cacheFrame.entrySet().iterator();
             iterator.hasNext(); ) {
            entry = iterator.next();
            hasId = true;
            for (FaceEyesFeature value : cacheFace.values()) {
                // getKey is unboxed here, so this is a numeric comparison of frame ids.
                if (entry.getKey() == value.frameId) {
                    hasId = false;
                    break;
                }
            }
            // 如果没有则删除
            if (hasId) {
                iterator.remove();
            }
        }
    }

    /**
     * 查找缓存中最适合的人脸
     *
     * @return 最适合的人脸
     */
    private FaceEyesFeature findBestFace(Size pSize) {
        FaceEyesFeature faceBest = null;
        // In this mode, faces with score 0 are never chosen. Because <= is used, ties go to the
        // face visited later in HashMap order.
        if (outputMode == FVExtract2OutputMode.FVOnlyMaxScore) {
            for (FaceEyesFeature value : cacheFace.values()) {
                // 分数得大于0
                if (value.faceScore == 0) {
                    continue;
                }
                if (faceBest == null || faceBest.faceScore <= value.faceScore) {
                    faceBest = value;
                }
            }
        } else if (outputMode == FVExtract2OutputMode.FVOnlyBigFace) {
            for (FaceEyesFeature value : cacheFace.values()) {
                if (faceBest == null || faceBest.faceArea < value.faceArea) {
                    faceBest = value;
                } else if (faceBest.faceArea == value.faceArea) {
                    // 若面积相等则去离中心近的脸
                    if (faceBest.radius > value.radius) {
                        faceBest = value;
                    }
                }
            }
        } else if (outputMode == FVExtract2OutputMode.FVOnlyCenterFace) {
            for (FaceEyesFeature value : cacheFace.values()) {
                if (faceBest == null || faceBest.radius > value.radius) {
                    faceBest = value;
                } else if (faceBest.radius == value.radius) {
                    // 若距离相等则去面积大的脸
                    if (faceBest.faceArea < value.faceArea) {
                        faceBest = value;
                    }
                }
            }
        }
        return faceBest;
    }

    /**
     * 回调图片
     *
     * @param pBestFaceFeat 最适合的人脸
     */
    private void callBackResult(FaceEyesFeature pBestFaceFeat, Size pSize, int orient, int quality) {
        if (pBestFaceFeat != null) {
            byte[] jpgBytes = null;
            byte[] tag = null;
            int[] faceCoords = null;
            // 取图片
            byte[] yuvBytes = cacheFrame.get(pBestFaceFeat.frameId);
            if (yuvBytes != null && yuvBytes.length > 0) {
                Rect face = pBestFaceFeat.facert;
                // 截图范围
                int left = 0;
                int right = 0;
                int top = 0;
                int bottom = 0;
                // 人脸宽高
                int fWidth = face.right - face.left;
                int fHeight = face.bottom - face.top;
                // 画图方式
                orient = PrivateUtil.faceorient2orientation(pBestFaceFeat.faceorient);
                // 根据方向画图
                if (orient == 270 || orient == 90) {
                    // 左右各扩展半脸宽,上下各扩展1/4脸高
                    left = face.left - (fWidth / 2);
                    right = face.right + (fWidth / 2);
                    top = face.top - (fHeight / 4);
                    bottom = face.bottom + (fHeight / 4);
                } else if (orient == 0 || orient == 180) {
                    // 左右各扩展1/4脸宽,上下各扩展半脸高
                    left = face.left - (fWidth / 4);
                    right = face.right + (fWidth / 4);
                    top = face.top - (fHeight / 2);
                    bottom = face.bottom + (fHeight / 2);
                }
                // 控制不要越界
                if (left < 0) {
                    left = 0;
                }
                if (right > pSize.width) {
                    right = pSize.width;
                }
                if (top < 0) {
                    top = 0;
                }
                if (bottom > pSize.height) {
                    bottom = pSize.height;
                }

                Rect jpgRect = new Rect(left, top, right, bottom);
                // YUV数据
                YuvImage yuvImage = new YuvImage(yuvBytes, ImageFormat.NV21, pSize.width, pSize.height, null);
                // 剪裁(输出图片)
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(jpgRect, quality, bos);
                jpgBytes = bos.toByteArray();

                // 创建标签
                if (fdMode != null) {
                    // 脸部矩形
                    int sX = face.left - left;
                    int sY = face.top - top;
                    face = new Rect(sX, sY, sX + fWidth, sY + fHeight);
                    // 左眼
                    Point lEye = new Point(pBestFaceFeat.lefteye.x - left, pBestFaceFeat.lefteye.y - top);
                    // 右眼
                    Point rEye = new Point(pBestFaceFeat.righteye.x - left, pBestFaceFeat.righteye.y - top);
                    if (fdMode == FVExtract2OutputFDMode.FVIntegrateFaceData) {
                        tag = PrivateUtil.createImgTag(face, lEye, rEye, jpgRect.width(), jpgRect.height(), orient);
                    } else if (fdMode == FVExtract2OutputFDMode.FVSeparateFaceData) {
                        faceCoords = PrivateUtil.createImgCoords(face, lEye, rEye, jpgRect.width(), jpgRect.height(), orient);
                    }
                }

                // 加入标签的图片
                jpgBytes = PrivateUtil.extractJpegData(
                        BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length), orient, tag, true);
            }
            callback.onFaceResult(sdk, pBestFaceFeat.trackId, jpgBytes, faceCoords);
        }
    }

    /**
     * <b style="color:red">fixme:计算证件照规则可以修改</b><br />
     * 根据脸部位置计算证件照矩形
     *
     * @param pFaceRect 脸部矩形
     * @param pFaceOrient 脸部角度
     * @param pImgSize 图片原始大小
     * @param pMatrix 变形状态
     * @return 证件照矩形
     */
    private static Rect getPortraitRect(Rect pFaceRect,
                                        int pFaceOrient,
                                        Size pImgSize,
                                        Matrix pMatrix) {
        // 图片宽高
        int imgWidth = pImgSize.width;
        int imgHeight = pImgSize.height;
        // 计算范围
        float scale = 1.0f;
        // 左右延伸半脸宽,上下延伸半脸高,均不超出图片边界
        int edge = Math.min((int)((float)pFaceRect.width() * scale / 2), pFaceRect.left);
        edge = Math.min(edge, imgWidth - pFaceRect.right);
        int edgeVertical = Math.min((int)((float)pFaceRect.height() * scale / 2), pFaceRect.top);
        edgeVertical = Math.min(edgeVertical, imgHeight - pFaceRect.bottom);
        // 矩形
        int x = pFaceRect.left - edge;
        int y = pFaceRect.top - edgeVertical;
        int width = pFaceRect.width() + edge * 2;
        int height = pFaceRect.height() + edgeVertical * 2;
        // 旋转矩阵
        pMatrix.setRotate(PrivateUtil.faceorient2orientation(pFaceOrient));
        // 返回证件照区域
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * 提取器初始化
     */
    private static FaceGrabber getFaceGrabber() {
        // Each call builds a new native grabber, and the caller owns it and must call Release on
        // it.
        FaceGrabber faceGrabber = new FaceGrabber();
        faceGrabber.Create(0, "");
        faceGrabber.SetGrabberParam(8, 2, 2);
        return faceGrabber;
    }
}
