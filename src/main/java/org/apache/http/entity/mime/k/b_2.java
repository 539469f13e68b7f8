package org.apache.http.entity.mime.k;

import java.io.OutputStream;

/**
 * A body part of a multipart request.
 */
public interface b_2
{
    // Transfer encoding, e.g. "8bit" or "binary".
    String a();

    // Charset name, or null.
    String b();

    // MIME type.
    String c();

    // File name, or null.
    String d();

    long getContentLength();

    void writeTo(OutputStream outputStream);
}
