/*
 * Factory methods that each build a ready JobRequest for one numbered API call: a request ID, a
 * timestamp field, and the arguments as fields, files or a raw payload. The mix chosen fixes the
 * wire format through JobRequest. A payload sends the fields in the URL and the image as the body,
 * file parts produce a multipart body, and GET puts everything in the URL. The returned request is
 * not started here, and the listener can tell replies apart through JobResponse.getRequestID.
 */
package com.android.snetjob;

import com.android.snetjob.code.MultipartJob;

import java.util.HashMap;

public class RequestBuilder {
    /**
     * Integer division drops the milliseconds, so 12345678 ms gives "12345".
     */
    private static String getTimestamp(){
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    // 常用静态变量
    public static final String CONNECT_GET = "GET", CONNECT_POST = "POST";

    /**
     * JobRequest writes these into the Content-Type header followed by ";boundary=" and the
     * boundary; CONTENT_DATA is also the JobRequest default.
     */
    public static final String CONTENT_DATA = "multipart/form-data",
            CONTENT_STREAM = "application/octet-stream",
            CONTENT_JPG = "image/jpeg",
            CONTENT_PNG = "image/png";

    // 请求接口编号
    public static final int REQUESTID_2_2_1 = 221;//终端能力配置
    /**
     * The IDs are the numbers from the constant names joined without separators, so 2_2_13 becomes
     * 2213.
     */
    public static final int REQUESTID_2_2_2 = 222;
    public static final int REQUESTID_2_2_3 = 223;
    public static final int REQUESTID_2_2_4 = 224;
    public static final int REQUESTID_2_2_5 = 225;
    public static final int REQUESTID_2_2_6 = 226;
    public static final int REQUESTID_2_2_7 = 227;
    public static final int REQUESTID_2_2_8 = 228;
    public static final int REQUESTID_2_2_9 = 229;
    public static final int REQUESTID_2_2_13 = 2213;
    public static final int REQUESTID_2_2_14 = 2214;
    public static final int REQUESTID_2_2_15 = 2215;
    public static final int REQUESTID_2_2_16 = 2216;
    public static final int REQUESTID_2_2_17 = 2217;
    public static final int REQUESTID_2_2_18 = 2218;
    public static final int REQUESTID_2_2_19 = 2219;
    public static final int REQUESTID_2_2_20 = 2220;
    public static final int REQUESTID_2_2_21 = 2221;
    public static final int REQUESTID_2_2_24 = 2224;
    public static final int REQUESTID_2_2_25 = 2225;
    public static final int REQUESTID_2_2_100 = 22100;// API通用demo

    /**
     * 终端能力配置
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_1(HashMap<String, String > otherParam, IJobListener listener) {
        // otherParam is added after the timestamp, so it can replace it. setMethod is not called,
        // so the inherited Method decides; anything but "GET" goes out as POST with the fields as
        // multipart parts.
        JobRequest request = new JobRequest(REQUESTID_2_2_1, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam(otherParam);
        request.setContentType(CONTENT_DATA);
        return request;
    }

    /**
     * 参考人脸创建
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_2(String name, IJobListener listener) {
        // The name argument is sent under the field name personid.
        JobRequest request = new JobRequest(REQUESTID_2_2_2, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("personid", name);
        request.setContentType(CONTENT_DATA);
        return request;
    }

    /**
     * 参考人脸创建
     *
     * @param imgFile  原始字节流(需要是jpg格式的图片)
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_3(String name, byte[] imgFile, HashMap<String,String> otherParam, IJobListener listener) {
        // Because a payload is set, getUrl moves timestamp, personid and the otherParam entries
        // into the query string, and the JPEG bytes become the whole body.
        JobRequest request = new JobRequest(REQUESTID_2_2_3, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("personid", name);
        request.addParam(otherParam);
        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 获取参考图片
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_4(String faceid, IJobListener listener) {
        // As a GET, timestamp and faceid go into the URL, no body is written and timeOut is not
        // applied. setRawKeep delivers the reply as bytes marked successful without parsing.
        JobRequest request = new JobRequest(REQUESTID_2_2_4, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("faceid", faceid);
        request.setMethod(CONNECT_GET);
        request.setRawKeep();
        return request;
    }

    /**
     * 参考人脸信息查询
     *
     * @param faceid
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_5(String faceid, IJobListener listener) {
        // With no payload or files, the body is multipart form data closed by the final boundary.
        JobRequest request = new JobRequest(REQUESTID_2_2_5, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("faceid", faceid);
        request.setContentType(CONTENT_DATA);
        return request;
    }

    /**
     * 参考人脸删除
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_6(String name, IJobListener listener) {
        // Uses the same fields as api_2_2_2 under a different request ID.
        JobRequest request = new JobRequest(REQUESTID_2_2_6, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("personid", name);
        request.setContentType(CONTENT_DATA);
        return request;
    }

    /**
     * 新增特征
     *
     * @param imgFile  参考图片
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_7(String name, byte[] imgFile, HashMap<String,String> otherParam, IJobListener listener) {
        // Same layout as api_2_2_3: the fields go in the URL and the image bytes form the body.
        JobRequest request = new JobRequest(REQUESTID_2_2_7, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("personid", name);
        request.addParam(otherParam);
        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 比对算法
     *
     * @param imgFile  比对图片
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_8(byte[] imgFile, HashMap<String,String> otherParam, IJobListener listener) {
        // The payload moves the fields, otherParam entries included, into the URL, so the body is
        // only the image.
        JobRequest request = new JobRequest(REQUESTID_2_2_8, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam(otherParam);
        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 获取人脸列表
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_9(String name, IJobListener listener) {
        // No content type is set here, so the constructor's multipart default applies.
        JobRequest request = new JobRequest(REQUESTID_2_2_9, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("name", name);
        return request;
    }

    /**
     * 单张图片人脸检测
     *
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_13(byte[] imgFile,HashMap<String,String> otherParam, IJobListener listener) {
        // Same payload layout as api_2_2_8.
        JobRequest request = new JobRequest(REQUESTID_2_2_13, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam(otherParam);
        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 单张图片合规算法
     *
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_14(byte[] imgFile, IJobListener listener) {
        // Only the timestamp travels in the URL. setRawKeep hands the reply to the listener as
        // unparsed bytes instead of parsed JSON.
        JobRequest request = new JobRequest(REQUESTID_2_2_14, listener);
        request.addParam("timestamp", getTimestamp());

        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        request.setRawKeep();
        return request;
    }

    /**
     * 单张图片活体检测
     *
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_15(byte[] imgFile, String contentType,
                                        HashMap<String,String > otherParam, IJobListener listener) {
        // The caller's type comes before ";boundary=" in the header, so "image/png" gives
        // image/png;boundary= and the boundary, while the bytes still go out unframed.
        JobRequest request = new JobRequest(REQUESTID_2_2_15, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam(otherParam);
        request.setContentType(contentType);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 多张图片多人比对
     *
     * @param targetId
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_16(int targetId, byte[] imgFile,
                                        String contentType,HashMap<String,String> otherParam, IJobListener listener) {
        JobRequest request = new JobRequest(REQUESTID_2_2_16, listener);
        request.addParam("timestamp", getTimestamp());
        // targetId is sent as text, so 7 becomes "7" in the query string along with the other
        // fields.
        request.addParam("targetid", String.valueOf(targetId));
        request.addParam(otherParam);
        request.setContentType(contentType);
        request.setPayload(imgFile);
        return request;
    }

    /**
     * 两张图片一对一比较
     *
     * @param imgFile1
     * @param imgFile2
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_17(byte[] imgFile1, byte[] imgFile2,HashMap<String,String> otherParam, IJobListener listener) {
        // With no payload, the fields stay in the body as parts, and the two file parts image_1
        // and image_2 follow them. Order within each group follows HashMap iteration.
        JobRequest request = new JobRequest(REQUESTID_2_2_17, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam(otherParam);
        request.setContentType(CONTENT_DATA);
        request.addFile("image_1", new MultipartJob(imgFile1, "image_1", CONTENT_JPG));
        request.addFile("image_2", new MultipartJob(imgFile2, "image_2", CONTENT_JPG));
        return request;
    }

    /**
     * 单张照片发起OCR识别
     *
     * @param front    1：身份证正面识别，0：身份证反面识别
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_18(int front, byte[] imgFile, IJobListener listener) {
        JobRequest request = new JobRequest(REQUESTID_2_2_18, listener);
        // flag carries front as text, "1" or "0", and the image goes out as a file part named
        // image in the default multipart body.
        request.addParam("flag", String.valueOf(front));
        request.addParam("timestamp", getTimestamp());
        request.addFile("image", new MultipartJob(imgFile, "image", CONTENT_JPG));
        return request;
    }

    /**
     * 两张照片发起OCR识别
     *
     * @param imgFile_front
     * @param imgFile_behind
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_19(byte[] imgFile_front, byte[] imgFile_behind, IJobListener listener) {
        // Both images become file parts, image_front and image_behind, in one multipart body.
        JobRequest request = new JobRequest(REQUESTID_2_2_19, listener);
        request.addParam("timestamp", getTimestamp());
        request.setContentType(CONTENT_DATA);
        request.addFile("image_front", new MultipartJob(imgFile_front, "image_front", CONTENT_JPG));
        request.addFile("image_behind", new MultipartJob(imgFile_behind, "image_behind", CONTENT_JPG));
        return request;
    }

    /**
     * 查询OCR识别结果
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_20(String name, String value, IJobListener listener) {
        // Two text fields, name and card_no, are sent as multipart parts.
        JobRequest request = new JobRequest(REQUESTID_2_2_20, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("name", name);
        request.addParam("card_no", value);
        return request;
    }

    /**
     * 使用 姓名、身份证号、2张照片 完成快速实名
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_21(String name, String cardNo, byte[] sfz, byte[] cjz,HashMap<String,String > otherParam, IJobListener listener) {
        JobRequest request = new JobRequest(REQUESTID_2_2_21, listener);
        request.addParam("timestamp", getTimestamp());
        // otherParam is merged before name and card_no, so those two override same-named entries
        // in it, while it can still replace the timestamp.
        request.addParam(otherParam);
        request.setContentType(CONTENT_DATA);
        request.addParam("name", name);
        request.addParam("card_no", cardNo);
        request.addFile("img_sfz", new MultipartJob(sfz, "img_sfz", CONTENT_JPG));
        request.addFile("img_ht", new MultipartJob(cjz, "img_ht", CONTENT_JPG));
        return request;

    }

    /**
     * 人脸在线活体检测
     *
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_24(IJobListener listener) {
        // Carries only the timestamp field.
        JobRequest request = new JobRequest(REQUESTID_2_2_24, listener);
        request.addParam("timestamp", getTimestamp());
        return request;
    }

    /**
     * APP上报活体检测结果（闯关模式用）
     *
     * @param result   0 通过、1 锁定、2 失败
     * @param step     大于0时才上报
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_25(int result, int step, int grade, IJobListener listener) {
        JobRequest request = new JobRequest(REQUESTID_2_2_25, listener);
        request.addParam("timestamp", getTimestamp());
        request.addParam("result", String.valueOf(result));
        // step is left out at 0 or below: step 0 sends only result, grade and timestamp, while
        // step 3 adds step "3".
        if (step > 0) {
            request.addParam("step", String.valueOf(step));
        }
        request.addParam("grade", String.valueOf(grade));
        return request;
    }

    /**
     * API通用demo
     *
     * @param imgFile
     * @param listener
     * @return JobRequest
     */
    public static JobRequest api_2_2_100(byte[] imgFile, IJobListener listener) {
        // The JPEG goes out as the raw body, with the timestamp moved into the URL.
        JobRequest request = new JobRequest(REQUESTID_2_2_100, listener);
        request.addParam("timestamp", getTimestamp());
        request.setContentType(CONTENT_JPG);
        request.setPayload(imgFile);
        return request;
    }

}
