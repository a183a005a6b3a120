/*
 * The body is built once in the constructor with MultipartEntityBuilder and then wrapped, so every
 * HttpEntity call is passed on to the built entity. Each Part supplies its name and ContentBody in
 * array order.
 */
package com.talvetro.notebook.social.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

/**
 * multipart/form-data 请求体，字段按给定顺序写出；文本字段带有各自的字符集。
 * params 为请求的参数，分隔串随机生成，不从中读取。
 */
public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts, HttpParams params) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // parts must not be null; an empty array gives a body with no fields.
        for (Part part : parts) {
            builder.addPart(part.getName(), part.getBody());
        }
        return builder.build();
    }
}
