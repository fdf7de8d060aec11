package com.android.snetjob;

import com.android.snetjob.code.BaseJob;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * The connection state JobRequest works with: its listener, method, connection and streams, and
 * the multipart framing. The boundary is random, so it does not occur in the parts it separates.
 */
public abstract class BaseRequest extends BaseJob {
    protected final String twoHyphens = "--";
    protected final String enterNewline = "\r\n";
    protected final String boundary = UUID.randomUUID().toString();

    protected IJobListener listener;
    protected String Method = RequestBuilder.CONNECT_POST;
    protected HttpURLConnection con;
    protected DataOutputStream dos;
    protected BufferedInputStream bis;
    protected ByteArrayOutputStream buf;

    protected BaseRequest(int requestID, IJobListener listener) {
        this.requestID = requestID;
        this.listener = listener;
    }

    public int getRequestID() {
        return requestID;
    }

    public abstract boolean isBackgroundMode();

    /**
     * The TLS context for https connections; null keeps the platform default.
     */
    protected SSLContext getSSLContext() {
        return null;
    }
}
