/*
 * Checks the turn-left or turn-right head action one camera frame at a time. PoseEstimation, run
 * in onPreExecute or again in onExecute, fills eyesData.faceyaw, and the yaw must sit in the same
 * range on three frames in a row before ModuleLiving.getYawDirection decides the direction. That
 * direction is compared with the one fixed at construction. The frame counters and the wrong-turn
 * count live on the instance, and onReset clears them between attempts.
 */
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
    private final int direction;

    /**
     * direction is compared with ModuleLiving.getYawDirection.
     */
    protected YawPose(FVSdk.FVSafeMode safeMode, boolean left) {
        super(safeMode);
        if (left) {
            type = FVSdk.FVLivingType.FVLivingFaceToLeft;
            direction = ModuleLiving.DIRECTION_LEFT;
        } else {
            type = FVSdk.FVLivingType.FVLivingFaceToRight;
            direction = ModuleLiving.DIRECTION_RIGHT;
        }
        // fpsData is allocated here only in high safe mode, with MIN_FPS_POSE as its initial
        // capacity.
        if (safeMode == FVSdk.FVSafeMode.FVSafeHighMode) {
            fpsData = new Vector<>(MIN_FPS_POSE);
        }
    }

    @Override
    public FVSdk.FVLivingType getType() {
        return type;
    }

    @Override
    protected void onReset() {
        wrongTurnCount = 0;
        yawLeftCount = 0;
        yawRightCount = 0;
    }

    /**
     * Fills eyesData.faceyaw ahead of onExecute; onExecute estimates again only when isPretreat
     * is false.
     */
    @Override
    protected void onPreExecute(FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData) {
        faceGrabber.PoseEstimation(imageBuffer, eyesData);
    }

    /**
     * Counts consecutive frames in the first and second yaw range; after any frame at most one of
     * the two is non-zero.
     */
    private int yawLeftCount;

    private int yawRightCount;

    /**
     * 转向错误方向的次数
     */
    private int wrongTurnCount = 0;

    @Override
    protected boolean onExecute(ModuleLiving module, FaceGrabber faceGrabber, ImageBuffer imageBuffer, FaceEyesFeature eyesData, int screenOrientation) {
        if (!isPretreat) {
            // 如果没有被预处理过，这里进行一次姿态评估
            if (!faceGrabber.PoseEstimation(imageBuffer, eyesData)) return false;
        }
        LogUtils.debug(TAG, "yaw=%d", eyesData.faceyaw);
        // 同一方向需要连续3帧，方向变化时清空计数
        if (eyesData.faceyaw >= FaceEyesFeature.HVPE_YAW_25 && eyesData.faceyaw <= FaceEyesFeature.HVPE_YAW_60) {
            // A frame in the opposite range clears both counts and is itself rejected, so
            // switching from left to right takes that frame plus three more.
            if (yawRightCount > 0) {
                yawLeftCount = 0;
                yawRightCount = 0;
                return false;
            }

            yawLeftCount++;
            if (yawLeftCount < 3) {
                return false;
            }
        } else if (eyesData.faceyaw >= FaceEyesFeature.HVPE_YAW_N25 && eyesData.faceyaw <= FaceEyesFeature.HVPE_YAW_N60) {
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
            // There is no return here, so a frame outside both ranges still goes on to
            // getYawDirection, which decides it alone.
            if (yawLeftCount > 0 || yawRightCount > 0) {
                // 再次回正时，清空状态
                yawLeftCount = 0;
                yawRightCount = 0;
            }
        }
        int dir = ModuleLiving.getYawDirection(eyesData, safeMode);
        LogUtils.debug(TAG, "yaw dir:%d", dir);
        // DIRECTION_NONE is rejected without counting as a wrong turn.
        if (dir == ModuleLiving.DIRECTION_NONE) {
            return false;
        }
        boolean result = dir == direction;
        // Only a decided opposite direction counts. wrongTurnCount adds up until onReset clears it
        // for the next attempt.
        if (!result && (dir == ModuleLiving.DIRECTION_LEFT || dir == ModuleLiving.DIRECTION_RIGHT)) {
            LogUtils.debug(TAG, "yaw=%d,direction=%d", eyesData.faceyaw, direction);
            wrongTurnCount++;
            // 转向错误方向超过2次则中断
            if (wrongTurnCount > 2) {
                throw new PoseException("Interrupted for yaw direction");
            }
        }
        return result;
    }
}
