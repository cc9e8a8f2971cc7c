/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.certificates.rest;

import com.paterva.elnero.certificates.HttpAgent;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.LongConsumer;

/**
 * A multipart/form-data POST that streams its queued parts and reports the bytes written.
 */
public class MultipartWriter implements AutoCloseable {

    private final String boundary = "----elnero" + UUID.randomUUID().toString().replace("-", "");
    private final HttpAgent httpAgent;
    private final List<byte[]> headers = new ArrayList<>();
    private final List<Object> contents = new ArrayList<>();
    private LongConsumer bytesWrittenCallback = bytes -> { };

    public MultipartWriter(URL url) {
        this.httpAgent = new HttpAgent(url);
    }

    public HttpAgent getHttpAgent() {
        return httpAgent;
    }

    public void queueText(String name, String filename, String text) {
        queue(name, filename, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void queueFile(String name, String filename, Path file) throws IOException {
        String type = Files.probeContentType(file);
        queue(name, filename, type == null ? "application/octet-stream" : type, file);
    }

    private void queue(String name, String filename, String contentType, Object content) {
        String header = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n";
        headers.add(header.getBytes(StandardCharsets.UTF_8));
        contents.add(content);
    }

    public long getTotalBytesToWrite() throws IOException {
        long total = closing().length;
        for (int i = 0; i < headers.size(); i++) {
            Object content = contents.get(i);
            total += headers.get(i).length + 2
                    + (content instanceof Path ? Files.size((Path) content) : ((byte[]) content).length);
        }
        return total;
    }

    public void setBytesWrittenCallback(LongConsumer bytesWrittenCallback) {
        this.bytesWrittenCallback = bytesWrittenCallback;
    }

    public String post() throws IOException {
        httpAgent.doPost("multipart/form-data; boundary=" + boundary, getTotalBytesToWrite(), out -> {
            CountingStream counting = new CountingStream(out);
            for (int i = 0; i < headers.size(); i++) {
                counting.write(headers.get(i));
                Object content = contents.get(i);
                if (content instanceof Path) {
                    try (InputStream in = Files.newInputStream((Path) content)) {
                        in.transferTo(counting);
                    }
                } else {
                    counting.write((byte[]) content);
                }
                counting.write(new byte[]{'\r', '\n'});
            }
            counting.write(closing());
        });
        return httpAgent.getContentAsString();
    }

    private byte[] closing() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        headers.clear();
        contents.clear();
    }

    private class CountingStream extends FilterOutputStream {

        private long written;

        CountingStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            written += len;
            bytesWrittenCallback.accept(written);
        }
    }
}
