/*
 * Base class for POST requests that sorts the reply by HTTP status into onSuccess or onFail. A
 * subclass supplies getParserType and onSuccess. parseJsonRequired, inherited from BaseRequest,
 * decides whether a 200 body is parsed at all. The body of a 4xx reply is read as a ServerError so
 * that its detail reaches onFail.
 */
package com.talvetro.gc.request;

import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.jsonparser.AbstractParser;
import com.talvetro.gc.jsonparser.ParserFactory;

/**
 * <code>UpdateRequest</code>的请求都是采用POST方式进行。
 */
public abstract class UpdateRequest extends BaseRequest {

    /**
     * 子类需要实现
     *
     * @return 表示解析的类型
     */
    public abstract int getParserType();

    /**
     * HTTP请求的类型，默认使用POST。
     *
     * @return 返回HTTP请求类型，默认为POST。
     */
    @Override
    public String getMethod() {
        // 默认使用POST
        return "POST";
    }

    /**
     * 子类需要实现，请求成功后的回调。
     *
     * @param object 解析后的Object对象；不需要解析时为null。
     */
    public abstract void onSuccess(Object object);

    @Override
    protected void onHttpComplete(HttpRequest request) {
        // Both the body and the status come from the finished request object.
        String buffer = request.getResponse();
        int code = request.getResponseCode();

        // Any 4xx code, e.g. 404, takes this branch. 3xx and 5xx codes fall through to the generic
        // message at the end.
        if (code >= 400 && code <= 499) {
            AbstractParser parser = ParserFactory.createParser(ParserFactory.TYPE_ERROR, buffer);
            ServerError err = null;
            try {
                // A parse error, or a ClassCastException when the result is not a ServerError, is
                // swallowed and leaves err null.
                err = (ServerError) parser.parse();
            } catch (Exception e) {
                /* 名称解释如下:
                 * err != null: 解析正确
                 * err == null: 解析错误
                 */
            }
            if (err != null) {
                onFail(err.errorDetail);
            } else {
                onFail("Parse ServerError object error");
            }
        } else if (200 == code) {
            // When no parsing is wanted, the body is ignored and onSuccess gets null, so
            // subclasses must accept a null argument.
            if (!parseJsonRequired()) {
                onSuccess(null);
            } else {
                Object obj = null;
                AbstractParser parser = ParserFactory.createParser(getParserType(), buffer);

                try {
                    obj = parser.parse();
                } catch (Exception e) {
                    // 解析失败时obj保持为null
                }

                if (obj != null) {
                    onSuccess(obj);
                } else {
                    onFail("Parse JSON object error");
                }
            }
        } else {
            // For example, a 500 reply yields "Server responsed with code 500".
            onFail("Server responsed with code " + code);
        }
    }

}
