package org.apache.http.entity.mime.k;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

/**
 * File-backed body; the file is opened and read again on every writeTo call.
 */
public class d_2 extends a_2
{
    private final File b;
    private final String c;
    
    public d_2(final File file, final ContentType contentType, final String filename) {
        super(contentType);
        Args.notNull(file, "File");
        this.b = file;
        // The filename is stored without any check, so d() may return null.
        this.c = filename;
    }
    
    @Override
    public String a() {
        return "binary";
    }
    
    @Override
    public String d() {
        return this.c;
    }
    
    @Override
    public long getContentLength() {
        // File.length() gives 0 for a missing file, so a length here does not prove the file
        // exists.
        return this.b.length();
    }
    
    @Override
    public void writeTo(final OutputStream outputStream) {
        try {
            Args.notNull(outputStream, "Output stream");
            final InputStream in = new FileInputStream(this.b);
            try {
                final byte[] tmp = new byte[4096];
                int l;
                while ((l = in.read(tmp)) != -1) {
                    outputStream.write(tmp, 0, l);
                }
                outputStream.flush();
            }
            finally {
                // Only the file stream is closed; outputStream is flushed but stays open for the
                // caller.
                in.close();
            }
        }
        catch (Throwable thrown) {
            // A missing file or a failed write leaves as its original checked exception, although
            // writeTo declares none.
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
