/*
 * Builds and runs one HTTP call and hands the outcome to an IJobListener as a JobResponse. Callers
 * fill the request with form fields, a raw byte payload or file parts. doWork then runs
 * openConnection, writeData and readData in that order, using the connection and stream fields
 * inherited from BaseRequest, and clears those fields when it is done. The URL is computed once
 * and cached in strURL, and at that moment the form fields may be moved into its query string, so
 * openConnection has to run before writeData decides what goes in the body. GET requests skip
 * headers and the body and read the reply directly, while every other method is sent as a POST.
 */
package com.android.snetjob;

import android.text.TextUtils;

import com.android.snetjob.code.MultipartJob;
import com.evvemex.bsdk.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

public class JobRequest extends BaseRequest {

    /**
     * These levels only pick the read timeout in the constructor: 5, 20 and 30 seconds for high,
     * medium and low.
     */
    public static final int LEVEL_HIGH = 1, LEVEL_MEDIUM = 2, LEVEL_LOW = 3;

    /**
     * When set, form fields go into the URL, these bytes are written as they are and no closing
     * boundary is added.
     */
    private byte[] payload;
    /**
     * Created on the first addParam; getUrl sets it to null once it has moved the fields into the
     * query string.
     */
    protected Map<String, String> params;
    /**
     * Keyed by form name, and writeData also uses the key as the part's filename.
     */
    private Map<String, MultipartJob> files;

    private String contentType;
    /**
     * queryKeep forces fields into the URL even without a payload, rawKeep makes the response
     * carry bytes instead of a UTF-8 string, and backgroundMode is only stored here and read back.
     */
    private boolean queryKeep, rawKeep, backgroundMode;

    /**
     * In milliseconds, and applied only on the non-GET path in openConnection.
     */
    private int timeOut;
    /**
     * Once set, later getUrl calls reuse it, including those from a second doWork, since doWork
     * never clears it.
     */
    private String strURL;

    /**
     * LEVEL_LOW gives a 30-second read timeout.
     */
    public JobRequest(int requestID, IJobListener listener) {
        this(requestID, listener, LEVEL_LOW);
    }

    public JobRequest(int requestID, IJobListener listener, int level) {
        super(requestID, listener);
        // Multipart form data stays the type unless a later setContentType replaces it.
        setContentType(RequestBuilder.CONTENT_DATA);
        // Any other level matches no case and leaves timeOut at 0, which setReadTimeout treats as
        // no limit.
        switch (level) {
            case LEVEL_HIGH:
                this.timeOut = 5000;
                break;
            case LEVEL_MEDIUM:
                this.timeOut = 20000;
                break;
            case LEVEL_LOW:
                this.timeOut = 30000;
                break;
        }
    }

    public final void setRawKeep() {
        this.rawKeep = true;
    }

    public final void setQueryKeep() {
        this.queryKeep = true;
    }

    /**
     * Only "GET" changes behaviour; openConnection sends any other string as POST.
     */
    public void setMethod(String method) {
        Method = method;
    }

    protected void openConnection() throws Exception {
        strURL = getUrl();
        con = (HttpURLConnection) new URL(strURL).openConnection();
        // A GET keeps the connection's default method and gets no headers, no read timeout and no
        // custom SSL socket factory.
        if (RequestBuilder.CONNECT_GET.equals(Method))
            return;

        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);

        con.setRequestMethod(RequestBuilder.CONNECT_POST);
        con.setReadTimeout(timeOut);
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, application/msword, application/vnd.ms-excel, application/vnd.ms-powerpoint, */*");
        con.setRequestProperty("Accept-Encoding", "gzip, deflate");
        con.setRequestProperty("Charset", "UTF-8");
        // The boundary is appended even for raw payload types, so a JPEG payload is announced as
        // image/jpeg;boundary= followed by the boundary.
        con.setRequestProperty("Content-Type", contentType + ";boundary=" + boundary);

        // If getSSLContext returns null, the platform's default socket factory stays in use.
        if (con instanceof HttpsURLConnection) {
            SSLContext sslContext = getSSLContext();
            if (sslContext != null) {
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                ((HttpsURLConnection) con).setSSLSocketFactory(socketFactory);
            }
        }
    }

    protected void writeData() throws Exception {
        if (RequestBuilder.CONNECT_GET.equals(Method))
            return;
        // After this call the connection is open, so request properties can no longer change. With
        // a payload set, getUrl has already set params to null, so no field parts are written.
        dos = new DataOutputStream(con.getOutputStream());
        // 提交文字参数
        if (params != null) {
            String key, value;
            // Parts follow HashMap iteration order, not the order of addParam calls. Each part is
            // a boundary line, a Content-Disposition line, a blank line and the value as UTF-8.
            for (Iterator<String> i = params.keySet().iterator(); i.hasNext(); ) {
                key = i.next();
                value = params.get(key);
                dos.writeBytes(twoHyphens + boundary + enterNewline);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + enterNewline);
                dos.writeBytes(enterNewline);
                dos.write(value.getBytes("UTF-8"));
                dos.writeBytes(enterNewline);
            }
        }
        // 原始字节
        if (payload != null) {
            dos.write(payload);
        }
        // 提交文件参数
        if (files != null) {
            String key;
            MultipartJob file;
            // Each file becomes a part whose name and filename are both the map key, followed by
            // its type line and its bytes.
            for (Iterator<String> i = files.keySet().iterator(); i.hasNext(); ) {
                key = i.next();
                file = files.get(key);
                dos.writeBytes(twoHyphens + boundary + enterNewline);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "; filename=\"" + key + "\"" + enterNewline);
                dos.writeBytes("Content-Type: " + file.type + enterNewline);
                dos.writeBytes(enterNewline);
                dos.write(file.data);
                dos.writeBytes(enterNewline);
            }
        }
        // 最后末尾分隔符, only after form parts: a payload body is sent as it is
        if (payload == null)
            dos.writeBytes(twoHyphens + boundary + twoHyphens + enterNewline);
        // The flush pushes the buffered body out before readData or getResponseCode asks for the
        // reply.
        dos.flush();
    }

    protected void readData() throws Exception {
        buf = new ByteArrayOutputStream();
        // GET reads in 1024-byte chunks, other methods 50 bytes at a time, both through bis, which
        // doWork closes. Both hold the whole body in memory.
        if (RequestBuilder.CONNECT_GET.equals(Method)) {
            con.connect();
            bis = new BufferedInputStream(con.getInputStream());
            int length = 0;
            byte[] tempBatch = new byte[1024];
            while ((length = bis.read(tempBatch)) != -1) {
                buf.write(tempBatch, 0, length);
            }
            return;
        }
        // The Accept-Encoding header set in openConnection turns off transparent decompression.
        InputStream inputStream = con.getInputStream();
        // getContentEncoding may be null, and equalsIgnoreCase then returns false, so the stream
        // is read as it arrives; "GZIP" and "gzip" both select the GZIP decoder.
        if ("gzip".equalsIgnoreCase(con.getContentEncoding()))
            inputStream = new GZIPInputStream(inputStream);
        else if ("deflate".equalsIgnoreCase(con.getContentEncoding()))
            inputStream = new InflaterInputStream(inputStream);
        bis = new BufferedInputStream(inputStream);
        int length = 0;
        byte[] tempBatch = new byte[50];
        while ((length = bis.read(tempBatch, 0, tempBatch.length)) != -1) {
            buf.write(tempBatch, 0, length);
        }
    }

    /**
     * Every failure reaches the listener as an exception response. One thrown by the listener's
     * own onResponse after a successful read is dropped, so the listener is called once.
     */
    protected void doWork() throws Exception {
        // This flag separates failures in the exchange from those raised by the listener's own
        // callback.
        boolean answered = false;
        try {
            openConnection();
            writeData();
            if (listener == null) {
                // Without a listener the body is never read; asking for the status code sends the
                // request and waits for the reply.
                con.getResponseCode();
            } else {
                readData();
                answered = true;
                // With rawKeep the listener gets bytes that JobResponse does not parse; otherwise
                // the body is decoded as UTF-8 and parsed as JSON.
                if (rawKeep) {
                    listener.onResponse(new JobResponse(buf.toByteArray(), this));
                } else {
                    listener.onResponse(new JobResponse(buf.toString("UTF-8"), this));
                }
            }
        } catch (UnknownHostException unknownHostException) {
            // All three catch branches build the same kind of exception response, and only the
            // general one checks answered.
            if (listener != null) {
                listener.onResponse(new JobResponse(unknownHostException, this));
            }
        }catch (ConnectTimeoutException connectTimeoutException) {
            if (listener != null) {
                listener.onResponse(new JobResponse(connectTimeoutException, this));
            }
        } catch (Exception e) {
            if (listener != null && !answered) {
                listener.onResponse(new JobResponse(e, this));
            }
        } finally {
            // The streams are closed and all four fields cleared, so the next doWork gets new
            // streams and a new connection, while strURL stays cached.
            if (buf != null) {
                buf.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (dos != null) {
                dos.close();
            }
            buf = null;
            bis = null;
            dos = null;
            con = null;
        }
    }

    /**
     * The payload must be set before the first doWork, because getUrl checks it only when it first
     * builds the URL.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBackgroundMode(boolean background) {
        this.backgroundMode = background;
    }

    public boolean isBackgroundMode() {
        return this.backgroundMode;
    }

    /**
     * TextUtils.isEmpty treats null as empty, so null and "" keys are ignored; a repeated key
     * replaces the earlier value.
     */
    public void addParam(String key, String val) {
        if (TextUtils.isEmpty(key))
            return;
        if (params == null)
            params = new HashMap<String, String>();
        params.put(key, val);
    }

    /**
     * Entries overwrite fields already present with the same key, so a "timestamp" in the map
     * replaces the generated one.
     */
    public void addParam(Map<String, String> params) {
        if (params == null || params.isEmpty())
            return;
        if (this.params == null)
            this.params = new HashMap<String, String>();
        this.params.putAll(params);
    }

    /**
     * A null key or file is ignored, and a repeated key replaces the earlier file.
     */
    public void addFile(String key, MultipartJob multipartJob) {
        if (key == null || multipartJob == null)
            return;
        if (files == null)
            files = new HashMap<String, MultipartJob>();
        files.put(key, multipartJob);
    }

    /*
     * 处理参数：有 payload、设置了 queryKeep 或为 GET 请求时，把参数拼接到 URL 上
     */
    private String getUrl() {
        // Fields added after the first call no longer reach the URL.
        if (strURL != null) {
            return strURL;
        } else {
            // nativeUrl supplies the address before any query is added.
            strURL = nativeUrl();
            // Fields go into the query when there are fields and a payload or queryKeep is set,
            // and always for GET. For example, a POST with a JPEG payload and a timestamp field
            // gets the timestamp in the URL and only the image in the body.
            if ((params != null && (payload != null || queryKeep)) || RequestBuilder.CONNECT_GET.equals(Method)) {
                strURL = Utils.urlBuildQuery(strURL, params, "UTF-8");
                // Clearing params stops writeData from also sending these fields as form parts.
                this.params = null;
            }
        }
        return strURL;
    }

    private native String nativeUrl();
}
