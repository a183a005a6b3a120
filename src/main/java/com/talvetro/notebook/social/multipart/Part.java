/*
 * Base class for multipart fields: it holds the field name, and subclasses supply the content
 * through the package-private getBody, so they must live in this package.
 */
package com.talvetro.notebook.social.multipart;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * multipart/form-data 请求体中的一个字段
 *
 * @see MultipartEntity
 */
public abstract class Part {
    private final String name;

    protected Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 字段的内容，由 MultipartEntity 写入请求体 */
    abstract ContentBody getBody();
}
