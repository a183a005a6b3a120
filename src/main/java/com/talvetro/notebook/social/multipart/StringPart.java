/*
 * Builds its StringBody once in the constructor with type text/plain and the given charset, then
 * returns the same body every time getBody is called.
 */
package com.talvetro.notebook.social.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 文本字段，按给定的字符集编码
 */
public class StringPart extends Part {
    private final StringBody body;

    public StringPart(String name, String value, String charset) {
        super(name);
        body = new StringBody(value, ContentType.create("text/plain", charset));
    }

    @Override
    ContentBody getBody() {
        return body;
    }
}
