/*
 * Detects a head shake from per-frame yaw. A frame at an extreme yaw code counts only once three
 * such frames come in a row, and an opposite extreme resets the counters. Frames that pass are
 * mapped by ModuleLiving.getYawDirection into cacheData. The shake is complete when the sequence
 * runs from one side, through front, to a side other than the first.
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
 * 摇摆脑袋检测(头部朝左\朝右摇摆，至少朝各边各摇一次)
 */
public class ShakePose extends BasePose {
    private Vector<Integer> cacheData;
    private int yawLeftCount, yawRightCount;

    protected ShakePose(FVSdk.FVSafeMode mode) {
        super(mode);
        cacheData = new Vector<>();
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return FVSdk.FVLivingType.FVLivingShake;
    }

    @Override
    protected void onReset() {
        cacheData.removeAllElements();
        yawLeftCount = yawRightCount = 0;
    }

    @Override
    protected void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
        faceGrabber.PoseEstimation(imageBuffer, eyesData);
    }

    @Override
    protected boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        if (!isPretreat) {
            if (!faceGrabber.PoseEstimation(imageBuffer, eyesData)) {
                return false;
            }
        }
        // The first two frames in a row at HVPE_YAW_25 return false, and the third and later ones
        // go on. A frame at the opposite extreme clears both counters and is dropped.
        if (eyesData.faceyaw == FaceEyesFeature.HVPE_YAW_25) {
            if (yawRightCount > 0) {
                yawLeftCount = yawRightCount = 0;
                return false;
            } else {
                ++yawLeftCount;
                if (yawLeftCount < 3) {
                    return false;
                }
            }
        } else if (eyesData.faceyaw == FaceEyesFeature.HVPE_YAW_N25) {
            if (yawLeftCount > 0) {
                yawLeftCount = yawRightCount = 0;
                return false;
            } else {
                ++yawRightCount;
                if (yawRightCount < 3) {
                    return false;
                }
            }
        } else if (yawLeftCount > 0 || yawRightCount > 0) {
            // A frame at neither extreme clears both counters but still goes on to direction
            // mapping.
            yawLeftCount = yawRightCount = 0;
        }
        int dir = ModuleLiving.getYawDirection(eyesData, safeMode);
        LogUtils.debug(TAG, "shake dir:%d,yaw=%d", dir, eyesData.faceyaw);
        if (dir == ModuleLiving.DIRECTION_NONE) {
            return false;
        }
        // Recording starts only with a side, never with front, so the first element is always a
        // side.
        if (cacheData.isEmpty()) {
            if (dir != ModuleLiving.DIRECTION_FRONT) {
                cacheData.addElement(dir);
            }
        } else if (cacheData.size() >= 2) {
            // From the third element on, every new direction is appended and the whole list is
            // scanned again.
            cacheData.addElement(dir);
            boolean hasFront = false, shakeError = false;
            // Example: [left, left, front, right] returns true on right. [left, right] with no
            // front between them sets shakeError and empties the list, so the next side starts
            // over.
            int first = cacheData.firstElement();
            // 先出现正脸方向，之后再出现与首个方向相反的方向即为摇头完成
            for (int i = 1; i < cacheData.size(); i++) {
                dir = cacheData.elementAt(i);
                if (hasFront) {
                    if (dir != ModuleLiving.DIRECTION_FRONT && dir != first) {
                        return true;
                    }
                } else {
                    if (dir == ModuleLiving.DIRECTION_FRONT) {
                        hasFront = true;
                    } else if (dir != first) {
                        shakeError = true;
                        break;
                    }
                }
            }
            if (shakeError) {
                cacheData.removeAllElements();
            }
        } else {
            cacheData.addElement(dir);
        }
        return false;
    }
}
