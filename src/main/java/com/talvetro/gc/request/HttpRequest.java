/*
 * Sends one request built by BaseRequest through HttpURLConnection and records the outcome: the
 * status code, the body as UTF-8 text, or an error message. The Apache request object only carries
 * the URL, method, headers and body; it is never executed itself. execute runs on a worker thread
 * and the getters are read afterwards on the main thread.
 */
package com.talvetro.gc.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 一次HTTP请求的执行和结果：应答码和应答内容（UTF-8文本）。
 */
public class HttpRequest {

    private final HttpUriRequest mRequest;
    private final int mTimeout;
    /**
     * Stays 0 when execute fails before a response arrives.
     */
    private int mResponseCode;
    private String mResponse;
    private String mError;

    /**
     * Package-private: only request classes in this package create and run these.
     */
    HttpRequest(HttpUriRequest request, int timeout) {
        mRequest = request;
        mTimeout = timeout;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * 网络错误的描述；请求得到应答时为null。
     */
    String getError() {
        return mError;
    }

    /**
     * 发送请求并读取应答，在后台线程中调用。
     */
    void execute() {
        HttpURLConnection conn = null;
        try {
            // The URI goes through its string form, so any query built into it by getFinalUrl is
            // sent as is.
            conn = (HttpURLConnection) new URL(mRequest.getURI().toString()).openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod(mRequest.getMethod());
            // All headers are copied, including the OAuth Authorization header set by BaseRequest.
            for (Header h : mRequest.getAllHeaders()) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
            HttpEntity entity = mRequest instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) mRequest).getEntity() : null;
            if (entity != null) {
                // An explicit Content-Type header wins over the entity's own type.
                if (entity.getContentType() != null && conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                // Output must be enabled before getOutputStream, and the body is written before
                // reading the status code.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            mResponseCode = conn.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the body is read from the error
            // stream instead; that stream may be null, which gives an empty response.
            InputStream in = mResponseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            // With no stream the response is "" rather than null.
            mResponse = body.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so mError is always
            // non-null after a failure and BaseRequest still sees the error.
            mError = String.valueOf(e.getMessage());
        } finally {
            if (conn != null) {
                // Runs on every path, so the connection is released even after an exception.
                conn.disconnect();
            }
        }
    }
}
