/*
 * Stores one non-null content type for a multipart body part and answers the MIME type and charset
 * name from it; subclasses must supply the other ContentBody methods.
 */
package org.apache.http.entity.mime.content;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

/**
 * Holds the content type given at construction; subclasses and callers reach it only through getContentType().
 */
public abstract class AbstractContentBody implements ContentBody
{
    private final ContentType contentType;
    
    public AbstractContentBody(final ContentType contentType) {
        Args.notNull(contentType, "Content type");
        this.contentType = contentType;
    }
    
    @Override
    public String getCharset() {
        final Charset charset = this.contentType.getCharset();
        // A content type without a charset gives null here, not a default name.
        return (charset != null) ? charset.name() : null;
    }
    
    @Override
    public String getMimeType() {
        return this.contentType.getMimeType();
    }
    
    public ContentType getContentType() {
        return this.contentType;
    }
}
