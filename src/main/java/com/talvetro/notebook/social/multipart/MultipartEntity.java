package com.talvetro.notebook.social.multipart;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.nio.charset.Charset;

/**
 * multipart/form-data 请求体，字段按给定顺序写出。字段头（文件名等）按请求参数中的字符集编码。
 */
public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts, HttpParams params) {
        super(build(parts, params));
    }

    private static org.apache.http.HttpEntity build(Part[] parts, HttpParams params) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(Charset.forName(HttpProtocolParams.getHttpElementCharset(params)));
        for (Part part : parts) {
            builder.addPart(part.getName(), part.getBody());
        }
        return builder.build();
    }
}
