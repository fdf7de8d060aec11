/*
 * Sends HTTPS requests and turns the replies into BaseResponse objects. Every named operation at
 * the bottom goes through request, which builds a RequestData with DeviceInfo and calls post. post
 * can sign the body, sends it as JSON, and readResponse passes a 200 reply to parseResponse, which
 * decrypts a "payload" field with the key, iv and salt carried in the RequestData. uploadFiles
 * instead sends a multipart form with a photo and reads the reply without decryption. Failures
 * come back as BaseResponse error codes, except that post lets IOException reach its caller.
 */
package com.lorritor.net;

import android.content.Context;

import com.lorritor.crypto.PayloadDecryptor;
import com.lorritor.crypto.RequestSigner;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.ApiUrls;
import com.lorritor.util.DeviceInfo;
import com.lorritor.util.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public enum HttpRequester {
    /**
     * The single enum constant gives one shared requester.
     */
    INSTANCE;

    public BaseResponse uploadFiles(byte[] pic, Map<String, String> fileForm) {
        try {
            // A random boundary is made for each request, so form values and photo bytes are
            // unlikely to contain it by chance.
            String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成
            String PREFIX = "--";        //必须有两个--
            String LINE_END = "\r\n";
            String CONTENT_TYPE = "multipart/form-data";   //上传文件的类型
            String CHARSET = "utf-8";

            String urlStr = ApiUrls.buildUrl("upload");
            URL url = new URL(urlStr);
            SdkLogger.logError("url:" + url);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            // Builds a default TLS context and installs its socket factory, wrapped in
            // TlsSocketFactory, as the process-wide default for HttpsURLConnection; this applies
            // to this connection and every later one, and it is redone on each call.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Streams the body in 64 KB chunks, so its total length need not be known before
            // writing.
            conn.setChunkedStreamingMode(64 * 1024);
            // timeout is 150000 ms, so both connecting and each read may take up to 150 seconds.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            StringBuilder sb = new StringBuilder();
            // Writes one text part per form entry; each opens with "--" plus the boundary and ends
            // with CRLF after its value.
            for (Map.Entry<String, String> entry : fileForm.entrySet()) {
                sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"")
                        .append(entry.getKey()).append("\"").append(LINE_END);
                sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                sb.append("Content-Transfer-Encoding: 8bit").append(LINE_END).append(LINE_END);
                sb.append(entry.getValue()).append(LINE_END);
            }

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(sb.toString().getBytes());

            OutputStream outputStream = conn.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

            // The photo part is named "content" with filename "buf_photo" and follows the text
            // parts in the same body.
            StringBuilder content = new StringBuilder();
            content.append(PREFIX).append(BOUNDARY).append(LINE_END);
            content.append("Content-Disposition: form-data; name=\"content\"; ").append("filename=\"").append("buf_photo").append("\"").append(LINE_END);
            content.append("Content-Type: application/octet-stream; ").append("charset=utf-8").append(LINE_END).append(LINE_END);

            dataOutputStream.write(content.toString().getBytes());
            dataOutputStream.write(pic, 0, pic.length);
            dataOutputStream.write(LINE_END.getBytes());
            // The closing delimiter is the boundary with "--" on both sides; it marks the end of
            // the multipart body.
            dataOutputStream.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
            dataOutputStream.flush();

            // Passing null for RequestData makes parseResponse return the reply text as it is,
            // with no payload decryption.
            return readResponse(conn, null);

        } catch (IOException e) {
            SdkLogger.logError(e.toString());
            return new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}");
        } catch (NoSuchAlgorithmException e) {
            SdkLogger.logError(e.toString());
            return new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}");
        } catch (KeyManagementException e) {
            SdkLogger.logError(e.toString());
            return new BaseResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}");
        }
    }

    private final int timeout = 150000;

    private BaseResponse readResponse(HttpURLConnection conn, RequestData data) throws IOException {
        // getResponseCode completes the request and blocks until the status line arrives or the
        // read timeout expires.
        int ret = conn.getResponseCode();
        if (ret == HttpURLConnection.HTTP_OK) {
            return parseResponse(conn.getInputStream(), data);
        }
        // Any status other than 200 yields a response built from an empty string; the status is
        // only logged.
        BaseResponse bodyBean = new BaseResponse("");
        SdkLogger.logError("http_code : " + ret + " -- " + conn.getResponseMessage());
        return bodyBean;
    }

    public BaseResponse post(RequestData requestData, boolean isNeedSign) throws IOException {
        String reqBody = requestData.body;
        SdkLogger.logError("reqBody:" + reqBody);
        // If signing throws, the error is only printed and the unsigned body is sent.
        if (isNeedSign) {
            try {
                reqBody = RequestSigner.sign(requestData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SdkLogger.logError("signedBody:" + reqBody);
        }

        SdkLogger.logError("url:" + requestData.url);
        URL url = new URL(requestData.url);
        HttpURLConnection conn = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));
            conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/json;boundary=" + UUID.randomUUID().toString());
            String CONTENT_TYPE = "multipart/form-data";
            // This replaces the Content-Type set just above, so the request goes out as plain
            // application/json.
            conn.setRequestProperty("Content-Type", "application/json");
            // Declares the body length up front, so the body is sent unchunked with a
            // Content-Length header.
            conn.setFixedLengthStreamingMode(reqBody.length());

            // An IOException from connecting, writing or reading is not caught here and reaches
            // the caller; request turns it into an error response.
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(reqBody.getBytes());
            outputStream.flush();
            return readResponse(conn, requestData);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return BaseResponse.createResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}", e.getMessage());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return BaseResponse.createResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败!\"}", e.getMessage());
        }
    }

    public BaseResponse post(RequestData requestData) throws IOException {
        return post(requestData, true);
    }

    public BaseResponse parseResponse(InputStream inStream, RequestData requestData) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            // Reads the whole body in 1024-byte chunks; if a read fails, whatever was read so far
            // is still used.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = outStream.toByteArray();
        // Decodes the bytes with the platform default charset.
        String responseData = new String(data);
        SdkLogger.logError("resultData:" + responseData);
        // Without a RequestData there is no key material, so the raw text is returned.
        if (requestData == null) {
            return new BaseResponse(responseData);
        } else {
            JSONObject json;
            try {
                json = new JSONObject(responseData);
                // an encrypted response carries its content in "payload"
                if (json.has("payload")) {
                    // Decrypts with the key, iv and salt stored on the RequestData that described
                    // the request, so a reply must be parsed with its own request's data.
                    responseData = PayloadDecryptor.decrypt(json.optString("payload"), requestData.key, requestData.iv, requestData.salt);
                    SdkLogger.logError("decryptData:" + responseData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                responseData = "";
            }
            return new BaseResponse(responseData);
        }
    }

    /**
     * Shared path for every named operation: the third argument goes into the request that
     * DeviceInfo builds, along with the token and the method name.
     */
    private BaseResponse request(Context context, String token, String frontPhoto, String method) {
        BaseResponse bodyBean;
        try {
            RequestData body = DeviceInfo.INSTANCE.buildRequest(context, token, frontPhoto, method);
            // The one-argument post always signs the request body.
            return INSTANCE.post(body);
        } catch (IOException e) {
            SdkLogger.logError("error : " + e.getMessage());
            String msg = e.getMessage();
            // A timeout gets a fixed message in place of the exception text.
            if (e instanceof SocketTimeoutException) {
                msg = "读取响应超时";
            }
            bodyBean = BaseResponse.createResponse("{\"ret_code\":\"900002\",\"ret_msg\":\"服务器连接失败![%s]\"}", msg);
        } catch (JSONException e) {
            SdkLogger.logError("error : " + e.getMessage());
            bodyBean = BaseResponse.createResponse("{\"ret_code\":\"900006\",\"ret_msg\":\"商户请求参数校验错误[%s]\"}", e.getMessage());
        }
        return bodyBean;
    }

    /**
     * The photo string is passed where the other operations pass a fixed code.
     */
    public BaseResponse ocrFrontPhoto(Context context, String token, String frontPhoto) {
        return request(context, token, frontPhoto, "idcard_front_photo_ocr");
    }

    public BaseResponse ocrBackPhoto(Context context, String token, String backPhoto) {
        return request(context, token, backPhoto, "idcard_back_photo_ocr");
    }

    public BaseResponse idcardVerify(Context context, String token) {
        return request(context, token, "2016", "idcard_verify");
    }

    public BaseResponse liveness(Context context, String token) {
        return request(context, token, "2017", "liveness");
    }

    public BaseResponse updateOcrInfo(Context context, String token) {
        return request(context, token, "1022", "update_ocr_info");
    }

    public BaseResponse faceCompare(Context context, String token) {
        return request(context, token, "2019", "face_compare");
    }

    public BaseResponse verifyPackageSession(Context context, String token) {
        return request(context, token, "2020", "verify_package_session_id");
    }

    public BaseResponse videoFaceAuth(Context context, String token) {
        return request(context, token, "F2001005", "video_faceauth");
    }

    public BaseResponse videoUpload(Context context, String token) {
        return request(context, token, "F2001005", "video_upload");
    }

    public BaseResponse livingFaceRealAuth(Context context, String token) {
        return request(context, token, "F2001003", "livingfacerealauth");
    }

    public BaseResponse queryConfig(Context context, String token) {
        return request(context, token, "1021", "queryconfig");
    }
}
