/*
 * Unchecked exception a pose check throws to abort, as RollPose does on a roll the wrong way.
 */
package com.evvemex.bsdk.exception;

/**
 * 动作检测异常
 */
public class PoseException extends RuntimeException {

    private static final long serialVersionUID = 6881608948372082871L;

    /**
     * 构造方法
     *
     * @param detailMessage 外部描述
     */
    public PoseException(String detailMessage) {
        super(detailMessage);
    }
}
