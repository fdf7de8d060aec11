package com.evvemex.bsdk.util;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 工具类
 */

public final class Utils {

    /**
     * 拼接URL数据
     *
     * @param url     原始请求数据
     * @param map     需要拼接的参数
     * @param charset 拼接的编码方式
     * @return 返回完整的URL数据
     */
    public static String urlBuildQuery(String url, Map<String, String> map, String charset) {
        // A null or empty map returns url unchanged, with no '?' added.
        if (map == null || map.isEmpty()) {
            return url;
        }

        StringBuilder sb = new StringBuilder(url);
        // Adds '?' only when url does not already end with one.
        if (!url.endsWith("?")) {
            sb.append('?');
        }

        try {
            boolean isFirst = true;
            Set<Map.Entry<String, String>> entries = map.entrySet();
            // Parameters follow the map's iteration order. Keys are appended as given, and only
            // values are URL-encoded.
            for (Map.Entry<String, String> item : entries) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append('&');
                }
                sb.append(item.getKey());
                sb.append('=');
                String val = URLEncoder.encode(item.getValue(), charset);
                sb.append(val);
            }
        } catch (UnsupportedEncodingException e) {
            // 编码不支持时返回已拼接的部分
        }
        // If charset is unsupported, the string built so far is returned, possibly ending in
        // "key=".
        return sb.toString();
    }

    /**
     * 打开指定方向的摄像头
     *
     * @param front 是否是前置的
     * @param info  参数信息
     * @return 摄像头信息
     */
    public static Camera openCamera(boolean front, Camera.CameraInfo info) {
        // getCameraID fills info for the caller. Returns null when no camera matches or
        // Camera.open throws.
        int id = getCameraID(front, info);
        if (id >= 0) {
            Camera camera = null;
            try {
                camera = Camera.open(id);
                return camera;
            } catch (Exception ignore) {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * 获取指定方向的摄像头ID
     *
     * @param front 是否是前置的
     * @param info  摄像头参数
     * @return 返回摄像头ID
     */
    public static int getCameraID(boolean front, Camera.CameraInfo info) {
        // info is optional. When a match is found it holds that camera's data; otherwise it holds
        // the last camera queried.
        if (info == null) {
            info = new Camera.CameraInfo();
        }

        int count = Camera.getNumberOfCameras();
        // With a single camera, ID 0 is returned whatever its facing. With no cameras the result
        // is -1.
        if (count == 1) {
            Camera.getCameraInfo(0, info);
            return 0;
        }

        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (front) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取预览数据格式
     *
     * @param params       参数信息
     * @param desiredFormat 期望获取的格式数据
     * @return 返回格式数据
     */
    public static int getPreviewFormat(Camera.Parameters params, int desiredFormat) {
        List<Integer> formats = params.getSupportedPreviewFormats();
        // Falls back to NV21 when the wanted format is absent or the supported list is null or
        // empty.
        if (formats != null && !formats.isEmpty() && formats.contains(desiredFormat)) {
            return desiredFormat;
        } else {
            return ImageFormat.NV21;
        }
    }

    /**
     * 获取预览分辨率
     *
     * @param params   预览数据
     * @param maxWidth 期望的宽度
     * @param ratio    比例
     * @param limit    分辨率需整除的基数
     * @return 返回合适的分辨率
     */
    public static Camera.Size getPreviewSize(Camera.Parameters params, int maxWidth, float ratio, int limit) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        return getCameraSize(sizes, maxWidth, ratio, limit);
    }

    /**
     * 获取拍照(图片)分辨率
     *
     * @param params   拍照/图片数据
     * @param maxWidth 期望的宽度
     * @param ratio    比例
     * @param limit    分辨率需整除的基数
     * @return 返回合适的分辨率
     */
    public static Camera.Size getPictureSize(Camera.Parameters params, int maxWidth, float ratio, int limit) {
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        return getCameraSize(sizes, maxWidth, ratio, limit);
    }

    /**
     * Sorts the caller's list in place and swaps width and height of portrait Size objects in
     * place, so the sizes passed in are modified. list must not be empty, and limit must not be 0.
     */
    private static Camera.Size getCameraSize(List<Camera.Size> list, int desireWidth, float ratio, int limit) {
        // Sorting uses the width before any swap, so the normalised candidates need not be in
        // width order.
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o1.width - o2.width;
            }
        });

        List<Camera.Size> candidates = new ArrayList<>();
        for (Camera.Size size : list) {
            // 统一为横向分辨率
            if (size.width < size.height) {
                int tmp = size.width;
                size.width = size.height;
                size.height = tmp;
            }
            // 正方形分辨率不支持
            if (size.width == size.height) {
                continue;
            }

            // After the swap, width is always the larger side, so maxWidth equals width.
            int maxWidth = Math.max(size.width, size.height);
            if (maxWidth < desireWidth) {
                continue;
            }

            // All sizes exactly as wide as desireWidth are kept. A wider size is kept only if no
            // candidate exists yet and both sides divide by limit.
            if (maxWidth == desireWidth) {
                candidates.add(size);
                continue;
            }

            // 没有完全匹配时，取第一个宽高都能被 limit 整除的分辨率
            if (candidates.isEmpty() && size.width % limit == 0 && size.height % limit == 0) {
                candidates.add(size);
            }
        }

        // With no candidate, the last element after sorting is returned, the widest by original
        // width.
        if (candidates.isEmpty()) {
            return list.get(list.size() - 1);
        }

        if (candidates.size() == 1) {
            return candidates.get(0);
        }

        // 根据比例取接近的比例
        // Picks the candidate whose width/height ratio is nearest to ratio, the earliest on a tie.
        // Example: ratio 1.78 chooses 1280x720 (1.778) over 1280x960 (1.333).
        float minRatio = 100.f;
        int index = 0;
        for (int i = 0; i < candidates.size(); i++) {
            Camera.Size size = candidates.get(i);
            float r = 0.f;
            if (size.width > size.height) {
                r = size.width * 1.f / size.height;
            } else {
                r = size.height * 1.f / size.width;
            }
            float diff = Math.abs(ratio - r);
            if (diff < minRatio) {
                minRatio = diff;
                index = i;
            }
        }
        return candidates.get(index);
    }

    /**
     * 矩形旋转
     *
     * @param oldRect  旧矩形
     * @param width    图片宽度
     * @param height   图片高度
     * @param degrees  旋转角度
     * @param portrait 是否是竖屏显示
     * @param isFrontC 是否是前置摄像头
     * @return 返回旋转矩形
     */
    public static Rect rotateRect(Rect oldRect, int width, int height, int degrees, boolean portrait, boolean isFrontC) {
        if (isFrontC) {
            if (portrait) { // 竖屏显示
                return rotateRectPortrait(oldRect, width, height, degrees);
            } else { // 横屏显示
                return rotateRectLandscape(oldRect, width, height, degrees);
            }
        } else { // 后置摄像头
            // Only 90 degrees is mapped. For example, with height 480, (10,20,110,220) becomes
            // (260,10,460,110). Other angles return oldRect itself, not a copy.
            switch (degrees) {
                case 90:
                    return new Rect(height - oldRect.bottom, oldRect.left,
                            height - oldRect.top, oldRect.right);
                default:
                    return oldRect;
            }
        }
    }

    /**
     * 计算矩形在竖直显示下旋转后的结果
     *
     * @param rect   原矩形
     * @param width  预览数据的宽度
     * @param height 预览数据的高度
     * @return 返回旋转后的矩形
     */
    private static Rect rotateRectPortrait(Rect rect, int width, int height, int degrees) {
        switch (degrees) {
            case 0:
                return new Rect(rect.top, rect.left, rect.bottom, rect.right);
            case 90:
                return new Rect(rect.top, width - rect.right,
                        rect.bottom, width - rect.left);
            case 180:
                return new Rect(rect.top, width - rect.right,
                        rect.bottom, width - rect.left);
            case 270:
                return new Rect(height - rect.bottom, width - rect.right,
                        height - rect.top, width - rect.left);
            default: // 上述状态均不符合返回原矩形
                return rect;
        }
    }

    /**
     * 计算矩形在横屏显示下旋转后的结果
     *
     * @param rect   原矩形
     * @param width  预览数据的宽度
     * @param height 预览数据的高度
     * @return 返回旋转后的矩形
     */
    private static Rect rotateRectLandscape(Rect rect, int width, int height, int degrees) {
        switch (degrees) {
            // Example: width 640 maps left 100 and right 200 to left 440 and right 540; top and
            // bottom are kept.
            case 0:
            case 270:
                // 按宽度进行镜像翻转
                return new Rect(width - rect.right, rect.top,
                        width - rect.left, rect.bottom);
            default: // 上述状态均不符合返回原矩形
                return rect;
        }
    }

    /**
     * 点的旋转计算
     *
     * @param point    坐标
     * @param width    图片宽度
     * @param height   图片高度
     * @param degrees  旋转角度
     * @param portrait 是否是竖屏显示
     * @param isFrontC 是否是前置摄像头
     * @return 返回旋转点
     */
    public static Point rotatePoint(Point point, int width, int height, int degrees, boolean portrait, boolean isFrontC) {
        if (isFrontC) {
            if (portrait) { // 竖屏显示
                return rotatePointPortrait(point, width, height, degrees);
            } else { // 横屏显示
                return rotatePointLandscape(point, width, height, degrees);
            }
        } else { // 后置摄像头
            switch (degrees) {
                case 90:
                    // Same mapping as rotateRect uses for 90 degrees, so points and rectangles
                    // stay aligned. Other angles return point itself.
                    return new Point(height - point.y, point.x);
                default:
                    return point;
            }
        }
    }

    /**
     * 计算点在竖直显示下旋转后的结果
     *
     * @param point  坐标点
     * @param width  预览数据的宽度
     * @param height 预览数据的高度
     * @return 返回旋转后的点
     */
    private static Point rotatePointPortrait(Point point, int width, int height, int degrees) {
        switch (degrees) {
            case 0:
                // Case 0 swaps x and y.
                return new Point(point.y, point.x);
            case 270:
                // Example: width 640 and height 480 map (100,50) to (430,540).
                return new Point(height - point.y, width - point.x);
            default:
                return point;
        }
    }

    /**
     * 计算点在横屏显示下旋转后的结果
     *
     * @param point  坐标点
     * @param width  预览数据的宽度
     * @param height 预览数据的高度
     * @return 返回旋转后的点
     */
    private static Point rotatePointLandscape(Point point, int width, int height, int degrees) {
        switch (degrees) {
            case 0: // 使用宽度进行镜像翻转
            case 270:
                // Example: width 640 maps x 100 to 540 and keeps y.
                return new Point(width - point.x, point.y);
            default: // 上述状态均不符合返回原点
                return point;
        }
    }
}
