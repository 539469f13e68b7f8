/*
 * A multipart content body holding text that is encoded once, at construction, into a byte array
 * using the content type's charset. The content length is that array's size. writeTo copies the
 * array to the output in 4096-byte chunks and then flushes. Exceptions are rethrown unchanged
 * through sneakyThrow.
 */
package org.apache.http.entity.mime.content;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

public class StringBody extends AbstractContentBody
{
    private final byte[] content;
    
    public StringBody(final String text, final ContentType contentType) {
        super(contentType);
        Args.notNull(text, "Text");
        final Charset charset = contentType.getCharset();
        // Without a charset in the content type, the name of Consts.ASCII is used instead.
        final String csname = (charset != null) ? charset.name() : Consts.ASCII.name();
        try {
            this.content = text.getBytes(csname);
        }
        catch (UnsupportedEncodingException ex) {
            // An encoding name the platform doesn't know surfaces as an unchecked
            // UnsupportedCharsetException naming that charset.
            throw new UnsupportedCharsetException(csname);
        }
    }
    
    @Override
    public String getTransferEncoding() {
        return "8bit";
    }
    
    @Override
    public String getFilename() {
        return null;
    }
    
    @Override
    public long getContentLength() {
        // Counts bytes, not characters: for example "año" encoded as UTF-8 is 4 bytes, since ñ
        // takes two.
        return this.content.length;
    }
    
    @Override
    public void writeTo(final OutputStream outputStream) {
        try {
            Args.notNull(outputStream, "Output stream");
            final ByteArrayInputStream in = new ByteArrayInputStream(this.content);
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                outputStream.write(tmp, 0, l);
            }
            outputStream.flush();
        }
        catch (Throwable thrown) {
            // sneakyThrow never returns, so whatever was caught propagates as it was thrown.
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
