package org.apache.http.entity.mime.k;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

/**
 * Holds the content type given at construction; subclasses and callers reach it only through e().
 */
public abstract class a_2 implements b_2
{
    private final ContentType a;
    
    public a_2(final ContentType contentType) {
        Args.notNull(contentType, "Content type");
        this.a = contentType;
    }
    
    @Override
    public String b() {
        final Charset charset = this.a.getCharset();
        // Null when the content type carries no charset.
        return (charset != null) ? charset.name() : null;
    }
    
    @Override
    public String c() {
        return this.a.getMimeType();
    }
    
    public ContentType e() {
        return this.a;
    }
}
