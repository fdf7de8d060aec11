/*
 * Decides for each camera frame whether the face passes the smile action, using the score from
 * FaceGrabber.SmileDetection and a rule chosen by the safe mode. Medium and low modes judge each
 * frame alone against the 20..100 score range. High mode keeps a Vector of past scores, and
 * onReset empties it between attempts.
 */
package com.evvemex.bsdk.pose;

import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.ModuleLiving;
import com.evvemex.bsdk.util.LogUtils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.Vector;

/**
 * 动作：微笑
 */

public class SmilePose extends BasePose {
    /**
     * 缓存的数据长度（高安全模式）
     */
    private static final int CACHE_LENGTH = 20;
    /**
     * 微笑分数下限
     */
    private static final int SMILE_DIV = 20;

    /**
     * Created only in high safe mode and null otherwise; onExecute touches it only in that mode
     * and onReset checks for null. The constructor argument is only an initial capacity, and
     * onExecute's size check keeps the CACHE_LENGTH bound.
     */
    private Vector<Integer> cacheData;

    protected SmilePose(FVSdk.FVSafeMode safeMode) {
        super(safeMode);
        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            cacheData = new Vector<>(CACHE_LENGTH);
        }
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return FVSdk.FVLivingType.FVLivingSmile;
    }

    @Override
    protected void onReset() {
        if (cacheData != null) {
            // 清除所有缓存的数据
            cacheData.removeAllElements();
        }
    }

    /**
     * Left empty because onExecute runs SmileDetection itself on every frame.
     */
    @Override
    protected void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
    }

    @Override
    protected boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        boolean ret = false;
        int smile = faceGrabber.SmileDetection(imageBuffer, eyesData);
        LogUtils.debug(TAG, "smile:%d", smile);

        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            // Only an in-range score can seed an empty cache, so element 0 always holds a score in
            // 20..100, yet the seeding frame still returns false. Example: scores 50, 10, 30 give
            // false (seeded), false, true.
            if (cacheData.isEmpty()) {
                // 这里是第一次识别该动作，如果满足分数要求则缓存到集合中
                if (smile >= SMILE_DIV && smile <= 100) {
                    cacheData.addElement(smile);
                }
            } else {
                // 仅高安全模式需要的功能
                if (cacheData.size() >= CACHE_LENGTH) {
                    boolean match = false;

                    // 这里就是匹配操作了
                    if (smile >= SMILE_DIV && smile <= 100) {
                        match = true;
                    } else {
                        // Starts at index 1 to skip the seeding score; a full cache no longer
                        // grows, so this scans the same later scores until a failed match drops
                        // them.
                        for (int i = 1; i < cacheData.size(); i++) {
                            if (cacheData.elementAt(i) >= SMILE_DIV && cacheData.elementAt(i) <= 100) {
                                match = true;
                                break;
                            }
                        }
                    }

                    if (match) {
                        // 匹配成功
                        ret = true;
                    } else {
                        // 匹配失败，清除掉上一轮的数据，只保留第一个
                        int first = cacheData.get(0);
                        // Keeping element 0 leaves the cache non-empty, so later frames are
                        // appended again instead of re-seeding it.
                        cacheData.removeAllElements();
                        cacheData.add(first);
                    }
                } else {
                    // 缓存未满时继续缓存
                    cacheData.addElement(smile);
                    if (smile >= SMILE_DIV && smile <= 100) {
                        ret = true;
                    }
                }
            }
        } else if (safeMode == FVSdk.FVSafeMode.FVSafeMediumMode) {
            if (smile >= SMILE_DIV && smile <= 100) {
                ret = true;
            }
        } else if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
            // Strictly greater here, so a score of exactly 20 passes medium mode but not low mode.
            if (smile > SMILE_DIV && smile <= 100) {
                ret = true;
            }
        }

        return ret;
    }
}
