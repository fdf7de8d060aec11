/*
 * Detects a blink from per-frame BlinkDetection codes. In low safe mode one blinked frame is
 * enough. In medium and high modes the last 20 codes form a sliding window: its first and newest
 * codes must be normal, with at least two blinked codes between them and few unknown ones.
 */
package com.evvemex.bsdk.pose;

import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.ModuleLiving;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.Vector;

/**
 * 眨眼检测
 */
public class BlinkPose extends BasePose {
    public static final int NORMAL = 1, BLINKED = 0, UNKNOWN = -1;
    private static final int CACHE_LENGTH = 20, CACHE_LAST = CACHE_LENGTH - 1;
    private int predata = UNKNOWN;
    private Vector<Integer> cacheData;

    protected BlinkPose(FVSdk.FVSafeMode mode) {
        super(mode);
        cacheData = new Vector<>(CACHE_LENGTH);
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return FVSdk.FVLivingType.FVLivingBlink;
    }

    @Override
    protected void onReset() {
        predata = UNKNOWN;
        cacheData.removeAllElements();
    }

    @Override
    public boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        int blink = UNKNOWN;
        // A code stored by onPreExecute is used once; predata is then set back to UNKNOWN, which
        // getPreData returns until the next preExecute.
        if (isPretreat) {
            blink = predata;
        } else {
            blink = faceGrabber.BlinkDetection(imageBuffer, eyesData);
        }
        predata = UNKNOWN;
        if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
            return blink == BLINKED;
        }

        cacheData.add(blink);
        // The first 19 frames only fill the window and return false. After that, each frame that
        // does not match drops the oldest code, so the window stays at 20.
        if (cacheData.size() != CACHE_LENGTH) {
            return false;
        }
        //以下只限制中高算法模式
        int i = 1, unknownCount = 0, blinkedCount = 0, normalCount = 0;
        // Only the 18 inner codes, indexes 1 to 18, are counted. Example in high mode: 2 blinked,
        // 12 normal and 4 unknown passes, while 5 unknown fails.
        for (; i < CACHE_LAST; i++) {
            switch (cacheData.elementAt(i)) {
                case BLINKED:
                    ++blinkedCount;
                    break;
                case NORMAL:
                    ++normalCount;
                    break;
                case UNKNOWN:
                    ++unknownCount;
                    break;
                default:
                    break;
            }
        }
        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            if (blink == NORMAL && cacheData.firstElement() == NORMAL && blinkedCount >= 2 && normalCount >= 5 && unknownCount <= 4) {
                return true;
            }
        } else if (safeMode == FVSdk.FVSafeMode.FVSafeMediumMode) {
            if (blink == NORMAL && cacheData.firstElement() == NORMAL && blinkedCount >= 2 && normalCount >= 3 && unknownCount <= 4) {
                return true;
            }
        } else if (safeMode == FVSdk.FVSafeMode.FVSafeLowMode) {
            if (blinkedCount >= 2) {
                return true;
            }
        }
        cacheData.removeElementAt(0);
        return false;
    }

    @Override
    public void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
        predata = faceGrabber.BlinkDetection(imageBuffer, eyesData);
    }

    public int getPreData() {
        return predata;
    }
}
