/*
 * Builds one HTTP request around a single HttpURLConnection, which is opened lazily on first use
 * and reused by every later call on the same instance. Connections come from a static, replaceable
 * factory, going through an HTTP proxy when a proxy host is set. Any IOException from opening,
 * configuring or reading the connection is rethrown as the unchecked HttpRequestException. Reading
 * the response code first ends any pending request body, so status calls can follow setup calls in
 * any order.
 */
package com.bravovo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

public class HttpRequest {
    private static final String[] emptyStrings = new String[0];
    /**
     * Static, so every instance shares it, and replacing it changes how all connections opened
     * after that point are created.
     */
    private static ConnectionFactory factory = ConnectionFactory.DEFAULT;
    private int bufferSize = 8192;

    public static class RequestOutputStream extends BufferedOutputStream {
        private CharsetEncoder encoder;

        public RequestOutputStream writeString(String string) throws IOException {
            // CharsetEncoder.encode returns a buffer flipped to position 0, so writing the backing
            // array from 0 to limit sends exactly the encoded bytes, even when the array has spare
            // capacity past the limit.
            ByteBuffer bytes = this.encoder.encode(CharBuffer.wrap(string));
            super.write(bytes.array(), 0, bytes.limit());
            return this;
        }

        protected RequestOutputStream() {
            super(null);
        }
    }

    public interface ConnectionFactory {
        public static final ConnectionFactory DEFAULT = new ConnectionFactory() {
            public HttpURLConnection openConnection(URL url) throws IOException {
                return (HttpURLConnection) url.openConnection();
            }

            public HttpURLConnection openConnectionWithProxy(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        };

        HttpURLConnection openConnection(URL url) throws IOException;

        HttpURLConnection openConnectionWithProxy(URL url, Proxy proxy) throws IOException;
    }

    /**
     * Unchecked, so the builder-style methods can chain without declaring IOException; the only
     * constructor takes an IOException, so the cast in getException always holds.
     */
    public static class HttpRequestException extends RuntimeException {
        public HttpRequestException(IOException cause) {
            super(cause);
        }

        public IOException getException() {
            return (IOException) super.getCause();
        }

        /**
         * Narrows the cause to the IOException that was wrapped.
         */
        public Throwable getCause() {
            return getException();
        }
    }

    public interface UploadProgress {
        public static final UploadProgress DEFAULT = new UploadProgress() {
        };
    }

    private final String method;
    private RequestOutputStream writer;
    private final URL url;
    private boolean multipart;
    private HttpURLConnection connection = null;
    private String proxyHost;
    private int proxyPort;
    private boolean ignoreCloseExceptions = true;
    private boolean uncompress = false;
    private long totalWritten = 0;

    private long uploadSize = -1;
    private UploadProgress uploadProgress = UploadProgress.DEFAULT;

    /**
     * A malformed URL fails here in the constructor, wrapped as HttpRequestException, instead of
     * failing later when the connection is opened.
     */
    public HttpRequest(final CharSequence url, final String method) {
        try {
            this.url = new URL(url.toString());
        } catch (MalformedURLException e) {
            throw new HttpRequestException(e);
        }

        this.method = method;
    }

    public static HttpRequest get(final CharSequence url) {
        return new HttpRequest(url, "GET");
    }

    private Proxy createProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyHost, this.proxyPort));
    }

    /**
     * Creating the connection object does not contact the server yet; setRequestMethod throws
     * ProtocolException, an IOException, for a method it rejects, and that is wrapped here too.
     */
    private HttpURLConnection openConnection() {
        HttpURLConnection connection;
        try {
            if (this.proxyHost != null) {
                connection = HttpRequest.factory.openConnectionWithProxy(this.url, this.createProxy());
            } else {
                connection = HttpRequest.factory.openConnection(this.url);
            }
            connection.setRequestMethod(this.method);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return connection;
    }

    /**
     * Opens the connection object if needed, so it must be called before anything that actually
     * connects, such as responseCode.
     */
    public HttpRequest setConnectTimeout(final int timeout) {
        getConnection().setConnectTimeout(timeout);
        return this;
    }

    public HttpRequest setUploadProgress(final UploadProgress callback) {
        // Null falls back to DEFAULT, so the field is never null.
        uploadProgress = callback == null ? UploadProgress.DEFAULT : callback;
        return this;
    }

    /**
     * Opened once and cached; later calls return the same instance.
     */
    public HttpURLConnection getConnection() {
        if (connection == null)
            connection = openConnection();
        return connection;
    }

    public int responseCode() {
        try {
            // Any pending output is ended first, so the request body is complete before the status
            // is read.
            closeOutput();
            return getConnection().getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public boolean ok() {
        // Only 200 counts; for example a 204 or a 301 that is not followed both give false.
        return HttpURLConnection.HTTP_OK == responseCode();
    }

    protected HttpRequest closeOutput() throws IOException {
        // Reset on each call, so a progress callback does not carry over after output ends.
        setUploadProgress(null);
        if (writer == null)
            return this;
        // Multipart bodies need the closing boundary, with its trailing "--", before the stream is
        // closed.
        if (multipart)
            writer.writeString("\r\n--00content0boundary00--\r\n");
        // With ignoreCloseExceptions, which starts as true, a failed close is dropped and the
        // response can still be read.
        if (ignoreCloseExceptions)
            try {
                writer.close();
            } catch (IOException ignored) {
                // Ignored
            }
        else
            writer.close();
        // Clearing the writer makes a second call return early without writing the boundary again.
        writer = null;
        return this;
    }

    public URL getUrl() {
        return getConnection().getURL();
    }

    public String getMethod() {
        return getConnection().getRequestMethod();
    }

    /**
     * Goes through getConnection, so even printing the request opens the connection object.
     */
    public String toString() {
        return getMethod() + ' ' + getUrl();
    }
}
