package com.talvetro.gc.request;

import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.jsonparser.AbstractParser;
import com.talvetro.gc.jsonparser.ParserFactory;

/**
 * <code>JsonRequest</code>是所有Json请求的父类，所有的请求都应继承于此类。
 * <p/>
 * 继承此类必须实现几个回调函数，负责请求成功的回调和结果分析。 对于请求失败的回调，可以由BaseRequest负责，
 * <code>onFail()</code>回调用来响应请求失败的结果。
 */
public abstract class JsonRequest extends BaseRequest {

    /**
     * 返回值的解析类型。子类必须返回一个类型。
     *
     * @return 返回值的解析类型。
     */
    public abstract int getParserType();

    /**
     * 请求成功的回调，子类必须要实现这个方法。
     * <p/>
     * 从HttpRequest的回调中得到分析后的JSON对象后，会调用此方法作为请求成功的响应。
     *
     * @param json 已经分析的JSON对象
     */
    public abstract void onSuccess(Object json);


    @Override
    public String getMethod() {
        // 默认使用GET
        return "GET";
    }

    /**
     * 这个方法一般不应该被子类所重写。对于请求失败的回调，应当重写<code>onFail()</code>方法。
     * <p/>
     * 处理请求后的结果，分派给不同的回调。BaseRequest类中已经实现对于请求处理的基本需求，
     * 范围HTTP错误或者结果无法解析的情况。后续需要子类实现的只有请求成功的回调。
     *
     * @param request HTTP请求
     */
    @Override
    protected void onHttpComplete(HttpRequest request) {
        int code = request.getResponseCode();
        String buffer = getResponse();

        // Any 4xx body is parsed with parser type 800 and cast to ServerError. Its errorDetail
        // becomes the failure reason.
        if (code >= 400 && code <= 499) {
            AbstractParser parser = ParserFactory.createParser(ParserFactory.TYPE_ERROR, buffer);
            ServerError err = null;
            try {
                err = (ServerError) parser.parse();
            } catch (Exception e) {
                /* 名称解释如下:
                 * err != null: 解析正确
                 * err == null: 解析错误
                 */
            }
            // A thrown parse exception and a parser that returns null both end up here as the
            // generic parse failure.
            if (err != null) {
                onFail(err.errorDetail);
            } else {
                onFail("Parse ServerError object error");
            }
        } else if (code == 200) {
            // 这里成功需要进行parse
            Object json = null;
            // Only a code of exactly 200 reaches the parser. 201, 204, 3xx and 5xx go to the last
            // branch.
            AbstractParser parser = ParserFactory.createParser(getParserType(), buffer);

            try {
                json = parser.parse();
            } catch (Exception e) {
                // 解析失败的异常在这里catch住
                // 后面使用json判断执行结果是否成功
            }

            // onSuccess is only ever called with a non-null object.
            if (json != null) {
                onSuccess(json);
            } else {
                onFail("Parse JSON object error");
            }
        } else {
            onFail("Server responsed with code " + code);
        }
    }

}
