/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP call. A non-2xx answer throws an IOException whose cause reads
 * "Unexpected HTTP response: &lt;code&gt;".
 */
public class HttpAgent {

    public enum HttpMethod {
        GET, PUT, DELETE, POST
    }

    /** Writes a request body. */
    public interface Body {

        void writeTo(OutputStream out) throws IOException;
    }

    private final URL url;
    private String accessToken;
    private HttpURLConnection connection;

    public HttpAgent(URL url) {
        this.url = url;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void doGet() throws IOException {
        execute(HttpMethod.GET, null, -1, null);
    }

    public void doPut() throws IOException {
        execute(HttpMethod.PUT, null, -1, null);
    }

    public void doDelete() throws IOException {
        execute(HttpMethod.DELETE, null, -1, null);
    }

    public void doPost(String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        doPost(contentType, bytes.length, out -> out.write(bytes));
    }

    public void doPost(String contentType, long contentLength, Body body) throws IOException {
        execute(HttpMethod.POST, contentType, contentLength, body);
    }

    public String doPostString(String contentType, String body) throws IOException {
        doPost(contentType, body);
        return getContentAsString();
    }

    public String getContentAsString() throws IOException {
        try (InputStream in = getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    private void execute(HttpMethod method, String contentType, long contentLength, Body body) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(contentLength);
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            throw new IOException(method + " " + url + " failed",
                    new IOException("Unexpected HTTP response: " + code + " " + connection.getResponseMessage()));
        }
    }
}
