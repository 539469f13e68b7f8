package org.apache.http.entity.mime.content;

import java.io.OutputStream;

/**
 * A body part of a multipart request.
 */
public interface ContentBody
{
    // Transfer encoding, e.g. "8bit" or "binary".
    String getTransferEncoding();

    // Charset name, or null.
    String getCharset();

    // MIME type.
    String getMimeType();

    // File name, or null.
    String getFilename();

    long getContentLength();

    void writeTo(OutputStream outputStream);
}
