/*
 * Exercises HttpRequest against real loopback sockets: a throwaway HttpServer answers a fixed
 * status, while a closed port and an unparsable address show how failures come back as
 * HttpRequestException. Each test makes its own servers, so tests share no state.
 */
package com.bravovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;

import org.junit.Test;

public class HttpRequestTest {
    private static String serve(int status) throws Exception {
        // Port 0 lets the system pick a free port, and the real one is read back from getAddress()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void okIsExactly200() throws Exception {
        String url = serve(200);
        HttpRequest request = HttpRequest.get(url).setConnectTimeout(30000);
        assertEquals(30000, request.getConnection().getConnectTimeout());
        assertEquals("GET " + url, request.toString());
        assertTrue(request.ok());
        // 201 is a success code, yet ok() must return false for it, so ok() means exactly 200.
        HttpRequest created = HttpRequest.get(serve(201));
        assertFalse(created.ok());
        assertEquals(201, created.responseCode());
    }

    @Test
    public void malformedUrlIsWrapped() {
        try {
            // With no scheme, the failure comes from parsing the address in get(), before any
            // connection is attempted.
            HttpRequest.get("no scheme");
            fail();
        } catch (HttpRequest.HttpRequestException e) {
            assertTrue(e.getCause() instanceof MalformedURLException);
        }
    }

    @Test
    public void refusedConnectionIsWrapped() throws Exception {
        // Binding to port 0 and closing right away yields a loopback port that most likely has no
        // listener, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        try {
            // The refusal only appears on responseCode(), where the connection is made, and
            // getException() carries the underlying ConnectException.
            HttpRequest.get("http://127.0.0.1:" + port + "/").responseCode();
            fail();
        } catch (HttpRequest.HttpRequestException e) {
            assertTrue(e.getException() instanceof ConnectException);
        }
    }
}
