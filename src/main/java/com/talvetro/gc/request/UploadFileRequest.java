/*
 * Base class for POST upload requests that turns the HTTP outcome into onSuccess or onFail. Unlike
 * UpdateRequest, every 200 reply is parsed with the subclass's getParserType, so onSuccess only
 * ever sees a non-null object. A 4xx body is parsed as a ServerError for its detail. Any other
 * code, such as 201 or 503, ends in a generic failure that names the code.
 */
package com.talvetro.gc.request;

import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.jsonparser.AbstractParser;
import com.talvetro.gc.jsonparser.ParserFactory;

import java.util.HashMap;

/**
 * <code>UploadFileRequest</code>的请求都是采用Post方式进行。
 * 子类需要继承实现 {@link #getParserType()}和 {@link #onSuccess(Object)} 方法。
 *
 */
public abstract class UploadFileRequest extends BaseRequest {

    /**
     * 子类需要实现，表示解析的类型
     *
     * @return 表示解析的类型
     */
    public abstract int getParserType();

    /**
     * 子类需要实现，请求成功后的回调。
     *
     * @param object 解析后的Object对象。
     */
    public abstract void onSuccess(Object object);

    @Override
    public String getMethod() {
        // 默认使用POST
        return "POST";
    }

    /**
     * Returns null instead of a map of fields, so any form fields must come from a subclass
     * override.
     */
    @Override
    public HashMap<String, String> getData() {
        return null;
    }

    @Override
    protected void onHttpComplete(HttpRequest request) {
        String buffer = request.getResponse();
        int code = request.getResponseCode();

        if (code >= 400 && code <= 499) {
            AbstractParser parser = ParserFactory.createParser(ParserFactory.TYPE_ERROR, buffer);
            ServerError err = null;
            try {
                // Exceptions, including a failed cast, are caught, so err stays null and the fixed
                // message below is used.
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
        } else if (code == 200) {
            // 这里成功需要进行parse
            Object obj = null;
            AbstractParser parser = ParserFactory.createParser(getParserType(), buffer);

            try {
                obj = parser.parse();
            } catch (Exception e) {
                // 解析失败时obj保持为null
            }

            // A parser that returns null counts the same as one that threw.
            if (obj != null) {
                onSuccess(obj);
            } else {
                onFail("Parse JSON object error");
            }
        } else {
            onFail("Server responsed with code " + code);
        }
    }


}
