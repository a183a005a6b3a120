/*
 * Base for every server call. Subclasses supply the path, method and form data; getFinalUrl and
 * getRequest turn these into one cached Apache request object. makeRequest attaches the body and
 * OAuth header, then sends the request on a pooled thread through HttpRequest and returns the
 * outcome on the main thread. Setup errors go to onFail at once on the caller's thread. Network
 * errors go to onFail and any HTTP response, of any status code, goes to onHttpComplete.
 */
package com.talvetro.gc.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.OAuthUtils;
import com.talvetro.login.api.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * <code>BaseRequest</code>是所有服务器请求的父类。
 * <p/>
 * 子类给出路径、方法和表单数据；<code>makeRequest()</code>在后台线程发送请求，
 * 并在主线程中把结果交给<code>onHttpComplete()</code>，网络错误交给<code>onFail()</code>。
 * 相对路径接在设置文件中按<code>getRequetUrlIdentifier()</code>选出的服务器地址之后。
 */
public abstract class BaseRequest {

    /**
     * The cached pool grows a thread per concurrent request and reuses idle ones, so many calls do
     * not queue behind one another.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Shared by every request; all completion callbacks run on the main thread through it.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Built once and reused, so headers added with setRequestHeader before makeRequest stay on the
     * request that is sent.
     */
    private HttpUriRequest mRequest;

    private String mResponse;

    /**
     * 请求的路径：相对服务器地址的路径，或者以http开头的完整URL。
     */
    public abstract String getPath();

    /**
     * HTTP方法，"GET"或者"POST"。
     */
    public abstract String getMethod();

    /**
     * 表单数据，GET时放在URL中，POST时放在请求体中；没有时为null。
     */
    public abstract HashMap<String, String> getData();

    /**
     * 请求失败的回调。
     */
    public abstract void onFail(String msg);

    /**
     * 服务器应答后在主线程中调用。
     */
    protected abstract void onHttpComplete(HttpRequest request);

    /**
     * 服务器地址的标识：1为API服务器，2为OAuth服务器。
     */
    protected int getRequetUrlIdentifier() {
        // Subclasses that talk to the OAuth server return 2; see getServerUrl.
        return 1;
    }

    /**
     * 连接和读取的超时，毫秒。
     */
    protected int getDefaultTimeout() {
        // Used for both the connect and the read timeout: 30000 ms each.
        return 30 * 1000;
    }

    /**
     * 应答是否需要解析成JSON对象。
     */
    protected boolean parseJsonRequired() {
        return true;
    }

    /**
     * 是否用当前用户的access token签名请求。
     */
    protected boolean needOAuth() {
        return true;
    }

    /**
     * 上传的数据；不为null时作为POST的请求体发送。
     */
    public byte[] getUploadData() {
        return null;
    }

    /**
     * 上传数据的MIME类型。
     */
    public String getMIMEType() {
        return null;
    }

    /**
     * 最终请求的URL，GET请求的表单数据已经拼接在其中。
     */
    public String getFinalUrl() {
        String path = getPath();
        String url;
        // A full URL bypasses the configured server, so one subclass can call any host.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            url = path;
        } else {
            // Joined with no separator, so the server value or the path must supply the slash.
            url = DGCInternal.getInstance().getServerUrl(getRequetUrlIdentifier()) + path;
        }
        HashMap<String, String> data = getData();
        if ("GET".equals(getMethod()) && data != null) {
            // Appends with "&" when the URL already has a query: data {a=1} on "p?x=2" gives
            // "p?x=2&a=1"; parameter order follows HashMap iteration.
            url = url + (url.indexOf('?') == -1 ? "?" : "&") + URLEncodedUtils.format(toPairs(data), "UTF-8");
        }
        return url;
    }

    /**
     * 请求对象，第一次调用时创建：POST为<code>HttpPost</code>，其他为<code>HttpGet</code>。
     */
    public HttpUriRequest getRequest() {
        // getFinalUrl is read only here, so changes to getData after the first call do not alter
        // the URL of a GET.
        if (mRequest == null) {
            if ("POST".equals(getMethod())) {
                mRequest = new HttpPost(getFinalUrl());
            } else {
                mRequest = new HttpGet(getFinalUrl());
            }
        }
        return mRequest;
    }

    public void setRequestHeader(String name, String value) {
        getRequest().setHeader(name, value);
    }

    /**
     * 服务器应答的内容，应答之前为null。
     */
    public String getResponse() {
        return mResponse;
    }

    /**
     * 在后台线程发送请求，结果在主线程中回调。
     */
    public void makeRequest() {
        final HttpUriRequest req;
        try {
            req = getRequest();
            // An existing entity is kept, so calling makeRequest again does not rebuild the body;
            // upload bytes take precedence over form data.
            if (req instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) req).getEntity() == null) {
                byte[] upload = getUploadData();
                HashMap<String, String> data = getData();
                if (upload != null) {
                    ByteArrayEntity entity = new ByteArrayEntity(upload);
                    entity.setContentType(getMIMEType());
                    ((HttpEntityEnclosingRequest) req).setEntity(entity);
                } else if (data != null) {
                    ((HttpEntityEnclosingRequest) req).setEntity(new UrlEncodedFormEntity(toPairs(data), "UTF-8"));
                }
            }
            // The header is added only when the subclass wants OAuth, a token exists and no
            // Authorization header was set already; the signed URL includes the GET query.
            String accessToken = DGCInternal.getInstance().getAccessToken();
            if (needOAuth() && accessToken != null && !req.containsHeader(OAuthUtils.HTTP_AUTHORIZATION_HEADER)) {
                req.setHeader(OAuthUtils.HTTP_AUTHORIZATION_HEADER, new OAuthUtils()
                        .generateGetAccessTokenOAuthHeader(getMethod(), getFinalUrl(), accessToken, null));
            }
        } catch (UnsupportedEncodingException | RuntimeException e) {
            // 地址或数据无法组成请求
            Log.e(Configuration.TAG, "bad request " + getPath(), e);
            // Unlike network failures, this onFail runs synchronously on the calling thread,
            // before makeRequest returns.
            onFail("Bad request: " + e.getMessage());
            return;
        }

        // Built on the calling thread; only execute runs on the pool thread.
        final HttpRequest http = new HttpRequest(req, getDefaultTimeout());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                http.execute();
                // Hands the result to the main thread so subclass callbacks can touch UI and
                // shared state without locking.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a transport failure sets the error; a 4xx or 5xx response still
                        // goes to onHttpComplete.
                        if (http.getError() != null) {
                            onFail("Network error: " + http.getError());
                        } else {
                            // Stored before onHttpComplete so getResponse already works inside it.
                            mResponse = http.getResponse();
                            onHttpComplete(http);
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps each key and value as given; encoding happens in URLEncodedUtils or
     * UrlEncodedFormEntity.
     */
    private static List<NameValuePair> toPairs(HashMap<String, String> data) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(data.size());
        for (Map.Entry<String, String> e : data.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return pairs;
    }
}
