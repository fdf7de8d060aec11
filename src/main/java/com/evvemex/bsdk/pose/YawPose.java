package com.evvemex.bsdk.pose;

import com.evvemex.bsdk.FVSdk;
import com.evvemex.bsdk.ModuleLiving;
import com.evvemex.bsdk.exception.PoseException;
import com.evvemex.bsdk.util.LogUtils;
import com.norlelor.FaceEyesFeature;
import com.norlelor.FaceGrabber;
import com.norlelor.utility.ImageBuffer;

import java.util.Vector;

/**
 * 左右转脸
 */

public class YawPose extends BasePose {
    private final FVSdk.FVLivingType type;
    // 1表示左, 2表示右
    private final int direction;

    /**
     * direction is compared with ModuleLiving.getYawDirection: 1 for left, 2 for right.
     */
    protected YawPose(FVSdk.FVSafeMode safeMode, boolean left) {
        super(safeMode);
        if (left) {
            type = FVSdk.FVLivingType.FVLivingFaceToLeft;
            direction = 1;
        } else {
            type = FVSdk.FVLivingType.FVLivingFaceToRight;
            direction = 2;
        }
        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            fpsData = new Vector<>(3);
        }
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return type;
    }

    @Override
    protected void onReset() {
        count = 0;
        yawLeftCount = 0;
        yawRightCount = 0;
    }

    /**
     * Fills smallFormat.faceyaw ahead of onExecute; onExecute estimates again only when isPretreat
     * is false.
     */
    @Override
    protected void onPreExecute(FaceGrabber faceGrabber, ImageBuffer frame, FaceEyesFeature smallFormat) {
        faceGrabber.PoseEstimation(frame, smallFormat);
    }

    private int yawLeftCount;

    private int yawRightCount;

    /**
     * 转向错误方向的次数
     */
    private int count = 0;

    @Override
    protected boolean onExecute(ModuleLiving callback, FaceGrabber faceGrabber, ImageBuffer frame, FaceEyesFeature smallFormat, int poseValue) {
        if (!isPretreat) {
            // 如果没有被预处理过，这里进行一次姿态评估
            boolean pe = faceGrabber.PoseEstimation(frame, smallFormat);
            if (!pe) return false;
        }
        LogUtils.debug("FacePose", "yaw=%d", smallFormat.faceyaw);
        // 同一方向需要连续3帧，方向变化时清空计数
        if (smallFormat.faceyaw >= 2 && smallFormat.faceyaw <= 4) {
            if (yawRightCount > 0) {
                yawLeftCount = 0;
                yawRightCount = 0;
                return false;
            }

            yawLeftCount++;
            if (yawLeftCount < 3) {
                return false;
            }
        } else if (smallFormat.faceyaw >= 5 && smallFormat.faceyaw <= 7) {
            if (yawLeftCount > 0) {
                yawLeftCount = 0;
                yawRightCount = 0;
                return false;
            }

            yawRightCount++;
            if (yawRightCount < 3) {
                return false;
            }
        } else {
            // Outside both ranges the counters clear, but the frame still goes on to
            // getYawDirection.
            if (yawLeftCount > 0 || yawRightCount > 0) {
                // 再次回正时，清空状态
                yawLeftCount = 0;
                yawRightCount = 0;
            }
        }
        int val = ModuleLiving.getYawDirection(smallFormat, safeMode);
        LogUtils.debug("FacePose", "yaw dir:%d", val);
        // A result of 0 is rejected without counting as a wrong turn.
        if (val == 0) {
            return false;
        }
        boolean ret = val == direction;
        // Only a decided opposite direction counts. count adds up until onReset clears it for the
        // next attempt.
        if (!ret && (val == 1 || val == 2)) {
            LogUtils.debug("FacePose", "yaw=%d,direction=%d", smallFormat.faceyaw, direction);
            count++;
            // 转向错误方向超过2次则中断
            if (count > 2) {
                throw new PoseException("Interrupted for yaw direction");
            }
        }
        return ret;
    }
}
