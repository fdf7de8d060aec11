/*
 * Runs a liveness check over a stream of NV21 camera frames and reports the outcome through the
 * SDK callbacks. Each frame passed to execute() goes through the face grabber and is checked for
 * face count, backlight, valid eyes and how far the face rectangle moved. It then goes to the
 * current pose in an ordered pose list, and livingIndex moves on each time a pose reports success.
 * The best-quality frame seen so far is kept as extractData with its tag and is sent as a JPEG
 * when every pose has passed. Call setParam (and then setCustomedLivingTypes in customised mode)
 * before frames arrive, reset() to start over, and release() at the end; the permission query is
 * answered through onResponse.
 */
package com.evvemex.bsdk;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.android.snetjob.IJobListener;
import com.android.snetjob.JobResponse;
import com.android.snetjob.RequestBuilder;
import com.evvemex.bsdk.exception.PoseException;
import com.evvemex.bsdk.pose.BasePose;
import com.evvemex.bsdk.pose.BlinkPose;
import com.evvemex.bsdk.util.LogUtils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;
import com.norlelor.utility.Size;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * 活体检测业务处理
 */
public class ModuleLiving implements IJobListener {
    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "LivingComp";

    /**
     * Direction codes returned by getRollDirection and getYawDirection; DIRECTION_NONE also covers
     * a turn too small to count and an unknown angle.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    public static final int DIRECTION_FRONT = 3;

    /**
     * Number of consecutive frames with several faces, or with no face after detection has
     * started, that interrupts the check.
     */
    private static final int MIN_FACE_FAULT = 3;
    /**
     * Largest number of random actions; half of it (2) is the count for which randomLivingTypes
     * moves the smile into second place.
     */
    private static final int MAX_STEP_RANDOM = 4;
    /**
     * Length of the sliding window of blink results that decides whether gamma correction is
     * switched on.
     */
    private static final int MAX_FRAME_SIZE = 15;
    /**
     * Number of -1 blink results within a full window of MAX_FRAME_SIZE frames that turns
     * gammaRunning on, e.g. 12 of 15.
     */
    private static final int GAMMA_TRIGGER = 12;

    private FVSdk sdk;
    private FVSdk.FVLivingCallback callback;
    private FVSdk.FVLoginCallback loginCallback;
    /**
     * Compared against 1 in checkPermission; initData sets it to 1, so frames go on being
     * processed until onResponse stores the server's value.
     */
    private int permission;
    /**
     * checkPermission allows one permission request per initData; isPermissionInChecking stops a
     * second request while one is still waiting for onResponse.
     */
    private boolean checkPermission, isPermissionInChecking;
    private FaceGrabber grabber;
    private ImageBuffer imageBuffer;
    private FVSdk.FVSafeMode safeMode;
    private FVSdk.FVLivingMode livingMode;
    private boolean haveBlink;
    /**
     * Index into livingTypes of the pose being run; it equals livingTypes.length only after the
     * last pose succeeds, and result is set at the same moment, so execute() never indexes past
     * the end.
     */
    private int livingIndex;
    private BasePose[] livingTypes;
    private boolean detectStarted;
    /**
     * Face rectangle from the last frame that passed isDetectRectValid; null until the first one
     * does.
     */
    private Rect lastDetectFaceRC;
    /**
     * Copy of the best-scoring NV21 frame and the image tag made with it, both replaced whenever a
     * higher quality score turns up.
     */
    private byte[] extractData, extractTag;
    /**
     * Non-null once the check has finished in any way; execute() then ignores all further frames.
     */
    private FVSdk.FVLivingResult result;
    private int multiFaceCount, noFaceCount;
    private float qualityScore;
    /**
     * Blink results that feed the gamma trigger in evaluateQualityScore.
     */
    private Vector<Integer> blinkFrameData;
    /**
     * When true, gamma is applied to the buffer around blink evaluation and around smile pose
     * execution.
     */
    private boolean gammaRunning;

    //连续检测到背光的次数，未检测到背光时归0
    private int backLightCount = 0;

    /**
     * Builds the grabber and image buffer once; they are reused for every frame until release()
     * frees them.
     */
    ModuleLiving(FVSdk sdk, FVSdk.FVLivingCallback callback) {
        this.sdk = sdk;
        this.callback = callback;
        blinkFrameData = new Vector<>(MAX_FRAME_SIZE);

        imageBuffer = new ImageBuffer();

        grabber = new FaceGrabber();
        grabber.Create(0, "");
        grabber.SetGrabberParam(8, 2, 2);
    }

    /**
     * Has an effect only when setParam has already set customised mode; in any other mode the call
     * is ignored and the random list is kept.
     */
    void setCustomedLivingTypes(List<FVSdk.FVLivingType> type, List<Long> timeout, List<Long> delay){
        if (livingMode == FVSdk.FVLivingMode.FVLivingCustomedMode) {
            livingTypes = BasePose.makeList(type, safeMode, timeout, delay);
            initData();
        }
    }

    /**
     * Customised mode leaves livingTypes untouched here, so setCustomedLivingTypes must follow
     * before execute() runs, because initData and execute() read the list.
     */
    void setParam(long timeout, long delay, FVSdk.FVLivingMode livingMode, FVSdk.FVSafeMode safeMode) {
        this.livingMode = livingMode;
        this.safeMode = safeMode;
        if (livingMode != FVSdk.FVLivingMode.FVLivingCustomedMode) {
            List<FVSdk.FVLivingType> types = randomLivingTypes(livingMode);
            livingTypes = BasePose.makeList(types, safeMode, timeout, delay);

            initData();
        }
    }

    /**
     * Only the first pose whose type matches gets the new times; later duplicates and missing
     * types are left as they are. It throws once detection has started or before a list exists.
     */
    void setLivingTimes(FVSdk.FVLivingType type, long timeout, long delay) {
        if (detectStarted) {
            throw new RuntimeException("the living detection is started, setLivingTime method can't do it");
        } else {
            if (this.livingTypes == null) {
                throw new RuntimeException("the living types has not initialized");
            } else {
                BasePose[] poses = this.livingTypes;
                int length = poses.length;
                for (int i = 0; i < length; ++i) {
                    BasePose p = poses[i];
                    if (p.getType() == type) {
                        p.setTime(timeout, delay);
                        break;
                    }
                }
                return;
            }
        }
    }

    void setCallback(FVSdk.FVLivingCallback callback) {
        this.callback = callback;
    }

    void setLoginCallback(FVSdk.FVLoginCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * In non-customised modes a new random order is drawn and the old first pose is passed to
     * makeList. A customised list is kept and only has its state cleared by initData.
     */
    void reset() {
        if (livingMode != FVSdk.FVLivingMode.FVLivingCustomedMode) {
            BasePose init = null;
            if (this.livingTypes != null) {
                init = this.livingTypes[0];
            }
            this.livingTypes = BasePose.makeList(randomLivingTypes(livingMode), safeMode, init);
        }

        this.initData();
    }

    boolean isSetCallBack() {
        if (callback != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always puts a blink first, then 0, 1, 2 or 4 shuffled actions chosen by the mode; any other
     * mode keeps the default of 4. The list therefore holds actionCount + 1 entries, for example
     * three in standard mode.
     */
    private static List<FVSdk.FVLivingType> randomLivingTypes(FVSdk.FVLivingMode livingMode) {
        int actionCount = 4;
        if (livingMode == FVSdk.FVLivingMode.FVLivingFastMode) {
            actionCount = 0;
        } else if (livingMode == FVSdk.FVLivingMode.FVLivingBaseMode)
            actionCount = 1;
        else if (livingMode == FVSdk.FVLivingMode.FVLivingStandardMode)
            actionCount = 2;
        else if (livingMode == FVSdk.FVLivingMode.FVLivingAdvancedMode)
            actionCount = 4;

        List<FVSdk.FVLivingType> result = new ArrayList<FVSdk.FVLivingType>(actionCount + 1);

        result.add(FVSdk.FVLivingType.FVLivingBlink);
        if (actionCount > 0) {
            List<FVSdk.FVLivingType> action = new ArrayList<FVSdk.FVLivingType>(3);
            action.add(FVSdk.FVLivingType.FVLivingSmile);
            action.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            action.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            action.add(FVSdk.FVLivingType.FVLivingShake);

            Collections.shuffle(action);

            // Standard mode example: the shuffle gives [Shake, FaceToLeft, Smile, FaceToRight];
            // the first is a head move and the smile is at index 2, so it swaps with index 1,
            // giving [Shake, Smile, FaceToLeft, FaceToRight], and the result is [Blink, Shake,
            // Smile].
            if (actionCount == MAX_STEP_RANDOM / 2) {
                /**
                 * 第一个动作为转头或摇头时，把微笑放到第二个
                 */
                if (action.get(0) == FVSdk.FVLivingType.FVLivingFaceToLeft
                        || action.get(0) == FVSdk.FVLivingType.FVLivingFaceToRight
                        || action.get(0) == FVSdk.FVLivingType.FVLivingShake) {

                    // Starts at 1, so a smile already in second place, or the first slot, causes
                    // no swap.
                    int iSmile = 1;
                    for (int index = 1, size = action.size(); index < size; index++) {
                        if (action.get(index) == FVSdk.FVLivingType.FVLivingSmile) {
                            iSmile = index;
                            break;
                        }
                    }

                    if (iSmile > 1) {
                        FVSdk.FVLivingType temp = action.get(1);
                        action.set(1, action.get(iSmile));
                        action.set(iSmile, temp);
                    }
                }
            } else if (actionCount == MAX_STEP_RANDOM) {
                /**
                 * 向右转放在向左转之前
                 */
                int iLeft = 0, iRight = 0;
                // Both turn types are always in the list, so both indexes get set. Example: [Left,
                // Smile, Right, Shake] gives iLeft 0 and iRight 2, and the swap makes [Right,
                // Smile, Left, Shake].
                for (int index = 0, size = action.size(); index < size; index++) {
                    if (action.get(index) == FVSdk.FVLivingType.FVLivingFaceToLeft) {
                        iLeft = index;
                    } else if (action.get(index) == FVSdk.FVLivingType.FVLivingFaceToRight) {
                        iRight = index;
                    }
                }

                if (iRight > iLeft) {
                    FVSdk.FVLivingType temp = action.get(iRight);
                    action.set(iRight, action.get(iLeft));
                    action.set(iLeft, temp);
                }
            }

            // The list holds four candidates, so all of them are used when actionCount is 4.
            if (action.size() > actionCount) {
                result.addAll(action.subList(0, actionCount));
            } else {
                result.addAll(action);
            }
        }

        return result;
    }

    /**
     * 初始化检测数据
     */
    private void initData() {
        // Clears all per-run state so the same pose list can be run again; livingTypes must be
        // non-null by this point.
        this.permission = 1;
        this.checkPermission = true;
        this.livingIndex = 0;
        this.haveBlink = false;
        BasePose[] poses = this.livingTypes;
        int length = poses.length;
        for (int i = 0; i < length; ++i) {
            BasePose living = poses[i];
            FVSdk.FVLivingType type = living.getType();
            living.reset();
            // haveBlink becomes true if any pose is a blink; it decides whether the best frame is
            // picked per frame in evaluateQualityScore or at the end of each pose in
            // doLivingDetection.
            if (!this.haveBlink) {
                this.haveBlink = type == FVSdk.FVLivingType.FVLivingBlink;
            }
        }

        this.detectStarted = false;
        this.lastDetectFaceRC = null;
        this.extractData = null;
        this.extractTag = null;
        this.result = null;
        this.multiFaceCount = 0;
        this.noFaceCount = 0;
        this.qualityScore = 0.0F;

        this.gammaRunning = false;
        this.blinkFrameData.clear();
        this.backLightCount = 0;
    }

    /**
     * After this, execute() returns at once because grabber is null; the object is not meant to be
     * set up again.
     */
    void release() {
        this.sdk = null;
        this.callback = null;
        this.livingTypes = null;
        this.lastDetectFaceRC = null;
        this.extractData = null;
        this.extractTag = null;

        if (grabber != null) {
            grabber.Release();
            grabber = null;
        }
        if (imageBuffer != null) {
            imageBuffer.Release();
            imageBuffer = null;
        }
    }

    /**
     * Processes one frame for the current pose. Early returns inside the try still go through the
     * finally block. The final report block runs only when the try ends normally or a non-pose
     * exception was caught.
     */
    void execute(byte[] data, Size size, int dir) {
        if (this.result != null || grabber == null) {
            return;
        }
        // Safe to index because result is set in the same step that livingIndex reaches the list
        // length.
        BasePose processor = this.livingTypes[this.livingIndex];
        if (processor.isEnd()) {
            return;
        }
        FaceGrabber grabber = this.grabber;
        try {
            if (processor.isTimeout()) {
                detectInterrupt(FVSdk.FVLivingResult.FVLivingTimeout);
                return;
            }

            imageBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, size.width, size.height, 0);
            // Two feature slots are passed, so a second face can be counted even though only the
            // first is used.
            FaceEyesFeature[] gotResult = new FaceEyesFeature[]{new FaceEyesFeature(), new FaceEyesFeature()};
            int faceCount = grabber.FaceDetection(imageBuffer, gotResult, 1);
            // Reported on every frame, before the face count is checked, so the host sees raw
            // detection results too.
            callback.onBacklightingBC(sdk, faceCount, gotResult[0].facert);
            detectBacklight(faceCount, gotResult[0]);
            // In low safe mode several faces are tolerated and processing goes on with the first
            // one. Otherwise only the third consecutive frame with several faces interrupts; the
            // result set there stops later frames.
            if (faceCount > 1) {
                if (this.safeMode != FVSdk.FVSafeMode.FVSafeLowMode) {
                    ++this.multiFaceCount;
                    imageBuffer.DetachByteArray(data);
                    if (this.multiFaceCount == MIN_FACE_FAULT) {
                        detectInterrupt("Interrupted for more face");
                    }
                    return;
                }
            } else if (faceCount < 1) {
                imageBuffer.DetachByteArray(data);
                if (this.detectStarted) {
                    ++this.noFaceCount;
                    if (this.noFaceCount == MIN_FACE_FAULT) {
                        detectInterrupt(FVSdk.FVLivingResult.FVLivingNotFoundFace);
                    }
                }

                return;
            }

            // A frame with a usable face breaks any run of faulty frames, so the limit of 3 means
            // consecutive frames.
            this.multiFaceCount = 0;
            this.noFaceCount = 0;
            FaceEyesFeature faceResult = gotResult[0];
            if (faceResult.facert.isEmpty()) {
                imageBuffer.DetachByteArray(data);
                return;
            }

            // The incoming dir is replaced by the orientation the detector reports for this face,
            // and that value is used for scoring, tags and the final JPEG.
            dir = PrivateUtil.faceorient2orientation(faceResult.faceorient);
            if (grabber.EyeDetection(imageBuffer, faceResult) && !PrivateUtil.invalidEye(faceResult)) {
                this.detectStarted = true;
                if (processor.isEnd()) {
                    imageBuffer.DetachByteArray(data);
                    return;
                }

                if (!this.isDetectRectValid(faceResult)) {
                    imageBuffer.DetachByteArray(data);
                    detectInterrupt("Interrupted for Rect invalid");
                    return;
                }

                callback.onFaceLocation(sdk, faceResult.facert, faceResult.lefteye, faceResult.righteye);
                FVSdk.FVLivingType type = processor.getType();
                // The best-frame search and the gamma trigger run only while the current pose is a
                // blink.
                if (type == FVSdk.FVLivingType.FVLivingBlink) {
                    this.evaluateQualityScore(size, grabber, imageBuffer, faceResult, dir, processor);
                }

                // A pose that is ready first enters its delay, and the permission check is started
                // at that point; onBeginLiving reports true for this preparation step.
                if (processor.isReady()) {
                    processor.delay();
                    this.checkPermission();
                    imageBuffer.DetachByteArray(data);
                    callback.onBeginLiving(sdk, type, true);
                    return;
                }

                if (processor.isDelay()) {
                    imageBuffer.DetachByteArray(data);
                    return;
                }

                // start() and onBeginLiving(false) happen once per pose, on the first frame after
                // its delay ends.
                if (!processor.isStart()) {
                    processor.start();
                    callback.onBeginLiving(sdk, type, false);
                }

                this.doLivingDetection(size, grabber, imageBuffer, faceResult, dir, processor);
            } else {
                imageBuffer.DetachByteArray(data);
                return;
            }
        } catch (PoseException e) {
            imageBuffer.DetachByteArray(data);
            detectInterrupt(e);
            return;
        } catch (Exception e) {
            // Keeps a result that was already set and turns any other error into
            // FVLivingException, which the block below reports as a failure.
            if (result == null) {
                result = FVSdk.FVLivingResult.FVLivingException;
            }

            LogUtils.debug(TAG, e);
        } finally {
            imageBuffer.DetachByteArray(data);
        }

        // Success is reported with the best stored frame, not the current one.
        if (this.result == FVSdk.FVLivingResult.FVLivingSucceed) {
            int grade = PrivateUtil.getGrade(this.safeMode);
            this.sdk.sendRequest(RequestBuilder.api_2_2_25(0x1, -1, grade, null));
            // NV21, matching how the frame was attached. The best frame is encoded at the SDK's
            // JPEG quality before being packed with its tag.
            YuvImage yuvImage = new YuvImage(this.extractData, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), this.sdk.jpgQuality, bos);
            byte[] img = bos.toByteArray();
            byte[] blob = PrivateUtil.extractJpegData(BitmapFactory.decodeByteArray(img, 0, img.length), dir, this.extractTag, true);
            callback.onFinishLiving(sdk, this.result, blob);
        } else if (this.result != null) {
            int grade = PrivateUtil.getGrade(this.safeMode);
            int step = PrivateUtil.getStep(processor.getType());
            this.sdk.sendRequest(RequestBuilder.api_2_2_25(0x2, step, grade, null));
            callback.onFinishLiving(this.sdk, this.result, null);
        }

    }

    /**
     * Login scan of one frame: it needs exactly one face with valid eyes and passes the extracted
     * face data to loginCallback when one is set. It returns true and stores the frame only when
     * the quality score is above 0.6; each such frame replaces the stored one whatever its score.
     */
    boolean extractionFaceData(byte[] data, Size size, int dir) {
        boolean flag = false;

        try {

            imageBuffer.AttachByteArray(data, ImageBuffer.HVII_NV21, size.width, size.height, 0);
            FaceEyesFeature[] gotResult = new FaceEyesFeature[]{new FaceEyesFeature()};
            if (grabber.FaceDetection(imageBuffer, gotResult, 1) == 1) {
                FaceEyesFeature face = gotResult[0];
                if (grabber.EyeDetection(imageBuffer, face) && !PrivateUtil.invalidEye(face)) {
                    if (loginCallback != null) {
                        byte[] faceData = grabber.ExtractFaceData(imageBuffer, face);
                        loginCallback.onFaceScanning(sdk, faceData);
                    }
                    float frontalScore = grabber.GetFrontalScore(imageBuffer, face);
                    int blurScore = grabber.GetBlurScore(imageBuffer, face);
                    int blinkResult = grabber.BlinkDetection(imageBuffer, face);
                    float score = grabber.IsQualifiedFace(frontalScore, blurScore, blinkResult);
                    if (score > 0.6D) {
                        this.qualityScore = score;
                        this.extractData = PrivateUtil.copyOf(imageBuffer.ToByteArray());
                        this.extractTag = PrivateUtil.createImgTag(face, size, dir);
                        flag = true;
                    }
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            // Any error, including calls after release() has cleared the grabber or buffer, gives
            // false instead of being thrown to the caller.
            return flag;
        } finally {
            // Guards against a buffer that release() has cleared, so the finally block does not
            // throw again.
            if (imageBuffer != null) {
                imageBuffer.DetachByteArray(data);
            }
        }

        return flag;
    }

    /**
     * Rejects a face that jumped between frames: the overlap with the last accepted rectangle must
     * be at least 60% of that rectangle's width and height. Example: a previous 100x100 box at
     * (0,0) and a new one at (50,0) overlap by 50x100, so the width ratio is 0.5 and the frame is
     * rejected.
     */
    private boolean isDetectRectValid(FaceEyesFeature face) {
        Rect rect;
        if (this.lastDetectFaceRC != null) {
            // Works on a copy because Rect.intersect changes its receiver to the overlap.
            rect = new Rect(this.lastDetectFaceRC);
            if (!rect.intersect(face.facert)) {
                LogUtils.info("rect", "no intersect");
                return false;
            }

            float widthRatio = (float) rect.width() / (float) this.lastDetectFaceRC.width();
            float heightRatio = (float) rect.height() / (float) this.lastDetectFaceRC.height();
            if (widthRatio < 0.6F || heightRatio < 0.6F) {
                if (LogUtils.Loggable) {
                    LogUtils.debug("rect", "%s & %s ===> %s;w=%d,h=%d",
                            this.lastDetectFaceRC.toShortString(),
                            face.facert.toShortString(),
                            rect.toShortString(),
                            (int) (widthRatio * 100.0F),
                            (int) (heightRatio * 100.0F));
                }
                return false;
            }
        }

        // The stored rectangle is updated only on success, so a rejected frame leaves the old
        // reference in place.
        this.lastDetectFaceRC = face.facert;
        return true;
    }

    /**
     * Converts the detector's roll code to degrees; an unknown code gives -1, which
     * getRollDirection treats as no direction.
     */
    public static int getRollDegree(FaceEyesFeature face) {
        switch (face.faceroll) {
            case FaceEyesFeature.HVPE_FOC_0:
                return 0;
            case FaceEyesFeature.HVPE_FOC_90:
                return 90;
            case FaceEyesFeature.HVPE_FOC_270:
                return 270;
            case FaceEyesFeature.HVPE_FOC_180:
                return 180;
            case FaceEyesFeature.HVPE_FOC_30:
                return 30;
            case FaceEyesFeature.HVPE_FOC_60:
                return 60;
            case FaceEyesFeature.HVPE_FOC_120:
                return 120;
            case FaceEyesFeature.HVPE_FOC_150:
                return 150;
            case FaceEyesFeature.HVPE_FOC_210:
                return 210;
            case FaceEyesFeature.HVPE_FOC_240:
                return 240;
            case FaceEyesFeature.HVPE_FOC_300:
                return 300;
            case FaceEyesFeature.HVPE_FOC_330:
                return 330;
            default:
                return -1;
        }
    }

    /**
     * Subtracts dir from the roll angle and sorts the difference into a side. Example with dir 90:
     * roll 60 gives -30, which is LEFT outside low mode, roll 90 gives 0 (FRONT), and roll 0 gives
     * -90, which is NONE. Outside low mode a difference of -29..29 other than 0 counts as NONE.
     */
    public static int getRollDirection(FaceEyesFeature face, int dir, FVSdk.FVSafeMode safeMode) {
        int faceroll = getRollDegree(face);
        if (faceroll != -1) {
            faceroll -= dir;
            if (faceroll < 0 && faceroll > -90) {
                if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
                    return DIRECTION_LEFT;
                } else {
                    return faceroll >= -29 ? DIRECTION_NONE : DIRECTION_LEFT;
                }
            } else {
                if (faceroll > 0 && faceroll < 90) {
                    if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
                        return DIRECTION_RIGHT;
                    }

                    if (faceroll < 30) {
                        return DIRECTION_NONE;
                    }
                    return DIRECTION_RIGHT;
                }

                if (faceroll == 0) {
                    return DIRECTION_FRONT;
                }
            }
        }

        return DIRECTION_NONE;
    }

    /**
     * Positive yaw codes mean LEFT and negative ones RIGHT; the 25-degree steps count only in low
     * safe mode, and any other code is NONE.
     */
    public static int getYawDirection(FaceEyesFeature face, FVSdk.FVSafeMode safeMode) {
        switch (face.faceyaw) {
            case FaceEyesFeature.HVPE_YAW_0:
                return DIRECTION_FRONT;
            case FaceEyesFeature.HVPE_YAW_25:
                return safeMode == FVSdk.FVSafeMode.FVSafeLowMode ? DIRECTION_LEFT : DIRECTION_NONE;
            case FaceEyesFeature.HVPE_YAW_45:
            case FaceEyesFeature.HVPE_YAW_60:
                return DIRECTION_LEFT;
            case FaceEyesFeature.HVPE_YAW_N25:
                return safeMode == FVSdk.FVSafeMode.FVSafeLowMode ? DIRECTION_RIGHT : DIRECTION_NONE;
            case FaceEyesFeature.HVPE_YAW_N45:
            case FaceEyesFeature.HVPE_YAW_N60:
                return DIRECTION_RIGHT;
            default:
                return DIRECTION_NONE;
        }
    }

    /**
     * Scores the frame and keeps it as the best frame if it beats the stored score; the first
     * frame is always kept because extractData starts as null.
     */
    private void evaluateQualityScore(Size size, FaceGrabber grabber, ImageBuffer buffer, FaceEyesFeature result, int dir, BasePose action) {
        float frontalScore = grabber.GetFrontalScore(buffer, result);
        int blurScore = grabber.GetBlurScore(buffer, result);

        // Gamma is applied only for the blink measurement and removed right after, so the scores
        // already taken and the stored frame copy see the buffer without it.
        if (gammaRunning) buffer.ApplyGamma();
        int blinkResult;

        FVSdk.FVLivingType type = action.getType();
        if (type == FVSdk.FVLivingType.FVLivingBlink) {
            // For a blink pose, the pose's own pre-detection gives the blink result, so the same
            // value feeds both the pose and the quality score.
            action.preExecute(grabber, buffer, result);
            BlinkPose pose = (BlinkPose) action;
            blinkResult = pose.getPreData();
        } else {
            blinkResult = grabber.BlinkDetection(buffer, result);
        }
        if (gammaRunning) {
            buffer.CancelGamma();
        } else {
            if (type == FVSdk.FVLivingType.FVLivingBlink || type == FVSdk.FVLivingType.FVLivingSmile) {
                // Window rule: a run begins with a -1 result, and a result other than -1 before
                // the run reaches 3 clears it. From 3 entries on, every result is added. At 15
                // entries, 12 or more -1 results turn gamma on and clear the window; otherwise the
                // oldest entry is dropped, so the window slides by one.
                if (!blinkFrameData.isEmpty()) {
                    if (blinkFrameData.size() < 3) {
                        if (blinkResult == -1)
                            blinkFrameData.add(blinkResult);
                        else
                            blinkFrameData.clear();
                    } else {
                        blinkFrameData.add(blinkResult);
                        if (blinkFrameData.size() == MAX_FRAME_SIZE) {
                            int flag = 0;
                            for (Integer one : blinkFrameData) {
                                if (one == -1) flag++;
                            }
                            LogUtils.info(TAG, "gamma test count=%d", flag);
                            if (flag >= GAMMA_TRIGGER) {
                                gammaRunning = true;
                                blinkFrameData.clear();
                            } else {
                                blinkFrameData.removeElementAt(0);
                            }
                        }
                    }
                } else if (blinkResult == -1) {
                    blinkFrameData.add(blinkResult);
                }

            }
        }
        float score = grabber.IsQualifiedFace(frontalScore, blurScore, blinkResult);

        if (this.extractData == null || score > this.qualityScore) {
            this.qualityScore = score;
            this.extractData = PrivateUtil.copyOf(buffer.ToByteArray());
            this.extractTag = PrivateUtil.createImgTag(result, size, dir);
            LogUtils.info(TAG, "extract data:score=%f,index=%d,state=%d", score, this.livingIndex, action.getState());
        }

    }

    /**
     * Runs the current pose on this frame; gamma wraps the execution only for smile poses once it
     * has been switched on.
     */
    private void doLivingDetection(Size size, FaceGrabber grabber, ImageBuffer buffer, FaceEyesFeature result, int dir, BasePose action) {
        FVSdk.FVLivingType type = action.getType();
        if (gammaRunning && type == FVSdk.FVLivingType.FVLivingSmile) {
            buffer.ApplyGamma();
        }

        boolean flag = action.execute(this, grabber, buffer, result, dir);
        if (gammaRunning && type == FVSdk.FVLivingType.FVLivingSmile) {
            buffer.CancelGamma();
        }

        // On success the index moves on before the next type is looked up, so nextType is null
        // after the last pose.
        if (flag) {
            action.end();
            ++livingIndex;
            LogUtils.debug(TAG, "------onEndLiving------");

            byte[] imgTag = PrivateUtil.createImgTag(result, size, dir);
            byte[] blob = PrivateUtil.extractJpegData(buffer.ToBitmap(), dir, imgTag, true);
            // With no blink pose, evaluateQualityScore never runs, so the best frame is chosen
            // among the frames where each pose succeeded.
            if (!this.haveBlink) {
                float score = grabber.GetFrontalScore(buffer, result);
                int blurScore = grabber.GetBlurScore(buffer, result);
                int blinkResult = grabber.BlinkDetection(buffer, result);
                float finalScore = grabber.IsQualifiedFace(score, blurScore, blinkResult);
                if (this.extractData == null || finalScore > qualityScore) {
                    this.extractData = PrivateUtil.copyOf(buffer.ToByteArray());
                    this.qualityScore = finalScore;
                    this.extractTag = imgTag;
                }
            }

            FVSdk.FVLivingType nextType = null;
            if (this.livingIndex < this.livingTypes.length) {
                nextType = this.livingTypes[this.livingIndex].getType();
            }

            callback.onEndLiving(sdk, action.getType(), nextType, true, blob);
            // Setting result here makes execute() send the final success report on this same
            // frame.
            if (this.livingIndex == this.livingTypes.length) {
                this.result = FVSdk.FVLivingResult.FVLivingSucceed;
            }
        }
    }

    //背光检测
    void detectBacklight(final int faceCount, FaceEyesFeature result)
    {
        // With no face the rectangle is zeroed before IsBacklighting is called.
        if(faceCount == 0){
            result.facert.set(0, 0, 0, 0);
        }
        boolean isback = grabber.IsBacklighting(imageBuffer, result);
        // backLightCount counts consecutive backlit frames. The callback fires from the fourth
        // backlit frame on, and once with false on the first clear frame after a run. Example:
        // frames B, B, B, B, N give callbacks on frame 4 (true) and frame 5 (false).
        if(!isback && backLightCount <= 0)
            return;
        backLightCount = isback ? backLightCount + 1 : 0;
        if(backLightCount > 3 || backLightCount == 0)
            callback.onBacklighting(sdk, isback);
    }

    /**
     * Ends the run as a failure: it stores the result, sends the failure request with the step of
     * the current pose, then calls onEndLiving and onFinishLiving in that order.
     */
    private void detectInterrupt(FVSdk.FVLivingResult result) {
        this.result = result;
        FVSdk.FVLivingType type = this.livingTypes[this.livingIndex].getType();
        int grade = PrivateUtil.getGrade(this.safeMode);
        int step = PrivateUtil.getStep(type);
        this.sdk.sendRequest(RequestBuilder.api_2_2_25(0x2, step, grade, null));
        callback.onEndLiving(sdk, type, null, false, null);
        callback.onFinishLiving(sdk, result, null);
    }

    /**
     * Every message-based or pose-exception interrupt is reported as FVLivingFailure; the message
     * only goes to the debug log.
     */
    private void detectInterrupt(RuntimeException t) {
        LogUtils.debug(TAG, t.getMessage());
        this.detectInterrupt(FVSdk.FVLivingResult.FVLivingFailure);
    }

    public void detectInterrupt(String message) {
        this.detectInterrupt(new RuntimeException(message));
    }

    /**
     * A permission value other than 1, stored by an earlier response, ends the run with
     * FVLivingNoPermission. Each initData allows one request, sent only when none is still
     * waiting.
     */
    private void checkPermission() {
        if (this.permission != 1) {
            this.result = FVSdk.FVLivingResult.FVLivingNoPermission;
            FVSdk.FVLivingType type = this.livingTypes[this.livingIndex].getType();
            callback.onEndLiving(sdk, type, null, false, null);
            callback.onFinishLiving(sdk, this.result, null);
        }

        if (!this.isPermissionInChecking && this.checkPermission) {
            LogUtils.debug(TAG, "checkPermission");
            this.isPermissionInChecking = true;
            this.sdk.sendRequest(RequestBuilder.api_2_2_24(this));
        }
    }


    /**
     * A failed request stores -1, so the next checkPermission call ends the run. A successful one
     * reads "permission" and defaults to 1 when the field is absent.
     */
    @Override
    public void onResponse(JobResponse response) {
        this.isPermissionInChecking = false;
        this.checkPermission = false;
        if (response.isSuccess()) {
            this.permission = response.getBusinessData().optInt("permission", 1);
        } else {
            this.permission = -1;
        }

    }

}
