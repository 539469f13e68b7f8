/*
 * A multipart content body backed by a file on disk. Its length comes from the file's size at the
 * moment of the call, and writeTo streams the file's bytes to the given output in 4096-byte
 * chunks, then flushes. Any exception from opening, reading or writing is rethrown unchanged
 * through sneakyThrow, so checked I/O errors escape a method that declares none.
 */
package org.apache.http.entity.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

public class FileBody extends AbstractContentBody
{
    private final File file;
    private final String filename;
    
    public FileBody(final File file, final ContentType contentType, final String filename) {
        super(contentType);
        Args.notNull(file, "File");
        this.file = file;
        // The filename is stored without any check, so getFilename() may return null.
        this.filename = filename;
    }
    
    @Override
    public String getTransferEncoding() {
        return "binary";
    }
    
    @Override
    public String getFilename() {
        return this.filename;
    }
    
    @Override
    public long getContentLength() {
        // File.length() gives 0 when the file doesn't exist, and it is read again on each call.
        return this.file.length();
    }
    
    @Override
    public void writeTo(final OutputStream outputStream) {
        try {
            Args.notNull(outputStream, "Output stream");
            final InputStream in = new FileInputStream(this.file);
            try {
                final byte[] tmp = new byte[4096];
                int l;
                while ((l = in.read(tmp)) != -1) {
                    outputStream.write(tmp, 0, l);
                }
                outputStream.flush();
            }
            finally {
                // Closes the file even when a read or write throws; that exception then goes on to
                // the catch below.
                in.close();
            }
        }
        catch (Throwable thrown) {
            // sneakyThrow never returns; its RuntimeException return type only lets the call be
            // written as a throw statement.
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
