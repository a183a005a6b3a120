/*
 * Handles responses that need no parsing: the body goes to onSuccess as plain text. Error statuses
 * follow the same rules as other requests.
 */
package com.talvetro.gc.request;

import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.jsonparser.ParserFactory;

/**
 * 应答内容不需要解析的请求：应答码为200时把原始内容交给<code>onSuccess(String)</code>。
 * 失败的处理与其他请求相同：4xx取err_detail作为原因。
 */
public abstract class DataRequest extends BaseRequest {

    /**
     * 请求成功的回调。
     *
     * @param data 服务器返回的原始内容
     */
    public abstract void onSuccess(String data);

    @Override
    protected void onHttpComplete(HttpRequest request) {
        int code = request.getResponseCode();
        // Only exactly 200 counts as success; 201 or 204 fall to the last branch.
        if (code == 200) {
            onSuccess(request.getResponse());
        } else if (code >= 400 && code <= 499) {
            ServerError err = null;
            try {
                // Any parse failure, including a body that is not JSON, leaves err null.
                err = (ServerError) ParserFactory.createParser(ParserFactory.TYPE_ERROR, request.getResponse()).parse();
            } catch (Exception e) {
                // err保持为null
            }
            // With no parsed error the reason is the fixed parse-failure text.
            onFail(err != null ? err.errorDetail : "Parse ServerError object error");
        } else {
            // For example, a 500 response gives "Server responsed with code 500".
            onFail("Server responsed with code " + code);
        }
    }
}
