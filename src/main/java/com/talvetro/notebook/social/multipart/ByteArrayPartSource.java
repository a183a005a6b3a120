/*
 * A PartSource over an in-memory array. The length is the array length, and each createInputStream
 * returns a new stream starting at position zero, so the content can be read more than once.
 */
package com.talvetro.notebook.social.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 以内存中的字节数组作为文件内容的 PartSource
 */
public class ByteArrayPartSource implements PartSource {
    private final String fileName;
    /**
     * The array is stored as given, so later changes by the caller show up in what gets written.
     */
    private final byte[] bytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    public long getLength() {
        return bytes.length;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream createInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
