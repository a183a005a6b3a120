package com.talvetro.notebook.social.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract source of parts.
 *
 * @see FilePart
 */
public interface PartSource {

    /**
     * Gets the length of the source.
     *
     * @return the length
     */
    public long getLength();

    /**
     * Gets the name of the source.
     *
     * @return the filename
     */
    public String getFileName();

    /**
     * Gets a new InputStream for reading this source.
     *
     * @return InputStream
     *
     * @throws IOException
     *             if an error occurs when creating the input stream.
     */
    public InputStream createInputStream() throws IOException;

}
