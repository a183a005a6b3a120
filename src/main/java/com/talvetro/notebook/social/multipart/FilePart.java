/*
 * Turns a PartSource into an httpmime ContentBody. The anonymous AbstractContentBody reports the
 * source's filename and length, declares application/octet-stream with binary transfer encoding,
 * and streams the content by copying from a fresh input stream. MultipartEntity calls getBody when
 * it builds the request body.
 */
package com.talvetro.notebook.social.multipart;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件字段，内容、长度和文件名取自 PartSource
 */
public class FilePart extends Part {
    private final PartSource source;

    public FilePart(String name, PartSource source) {
        super(name);
        this.source = source;
    }

    @Override
    ContentBody getBody() {
        // A new body object is created on each call; it holds only a reference to the source.
        return new AbstractContentBody(ContentType.DEFAULT_BINARY) {
            public String getFilename() {
                return source.getFileName();
            }

            // 每次写出时重新打开数据源
            public void writeTo(OutputStream out) throws IOException {
                InputStream in = source.createInputStream();
                try {
                    IOUtils.copy(in, out);
                } finally {
                    // The finally block closes the stream even when the copy fails partway
                    // through.
                    in.close();
                }
            }

            public String getTransferEncoding() {
                return MIME.ENC_BINARY;
            }

            public long getContentLength() {
                return source.getLength();
            }
        };
    }
}
