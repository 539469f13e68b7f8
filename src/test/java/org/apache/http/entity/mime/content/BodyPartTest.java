/*
 * Checks what StringBody and FileBody report and write through ContentBody: MIME type, charset,
 * transfer encoding, filename, content length and the exact bytes written. Each test builds
 * bodies, reads their metadata and captures their output with the written helper.
 */
package org.apache.http.entity.mime.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.ContentType;
import org.junit.Test;

/**
 * The multipart bodies as a request writer reads them, through the ContentBody interface.
 */
public class BodyPartTest {

    /**
     * Collects the body's whole output in memory; an exception thrown by writeTo passes straight
     * to the caller, which the missing-file case relies on.
     */
    private static byte[] written(ContentBody body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void textBodyEncodesWithItsCharsetOrAscii() {
        ContentBody utf8 = new StringBody("café", ContentType.create("text/plain", StandardCharsets.UTF_8));
        assertEquals("text/plain", utf8.getMimeType());
        assertEquals("UTF-8", utf8.getCharset());
        assertEquals("8bit", utf8.getTransferEncoding());
        assertNull(utf8.getFilename());
        // The é takes two bytes in UTF-8, so the four characters of "café" count as five bytes.
        assertEquals(5, utf8.getContentLength());
        assertArrayEquals("café".getBytes(StandardCharsets.UTF_8), written(utf8));

        ContentBody latin1 = new StringBody("café", ContentType.create("text/plain", StandardCharsets.ISO_8859_1));
        // ISO-8859-1 encodes é as the single byte 0xE9, so the same text is four bytes long.
        assertEquals(4, latin1.getContentLength());
        assertArrayEquals(new byte[]{'c', 'a', 'f', (byte) 0xE9}, written(latin1));

        ContentBody noCharset = new StringBody("café", ContentType.create("text/plain"));
        assertNull(noCharset.getCharset());
        // With no charset given the body writes US-ASCII, where é cannot be encoded and the
        // standard encoder puts '?' in its place.
        assertArrayEquals("caf?".getBytes(StandardCharsets.US_ASCII), written(noCharset));
    }

    @Test
    public void fileBodyWritesTheFileAndFailsForAMissingOne() throws Exception {
        File file = File.createTempFile("body", ".bin");
        file.deleteOnExit();
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps each index into a byte, so the content cycles through all 256 byte
            // values rather than being uniform.
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        ContentBody body = new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, "foto.jpg");
        assertEquals("binary", body.getTransferEncoding());
        assertEquals("application/octet-stream", body.getMimeType());
        assertEquals("foto.jpg", body.getFilename());
        assertEquals(10000, body.getContentLength());
        assertArrayEquals(bytes, written(body));

        ContentBody missing = new FileBody(new File(file.getPath() + ".missing"), ContentType.APPLICATION_OCTET_STREAM, null);
        // A missing file reports length zero, yet writing it must throw exactly
        // FileNotFoundException rather than produce empty output.
        assertEquals(0, missing.getContentLength());
        try {
            written(missing);
            fail("a missing file writes nothing");
        } catch (Exception e) {
            assertEquals(FileNotFoundException.class, e.getClass());
        }
    }
}
