/*
 * Checks that HttpUtil.request returns the whole body of a GET reply, however the body is framed,
 * against a local HttpServer started once for the class. Three contexts serve the same 12 bytes,
 * "hello lounge": one with a Content-Length, one chunked with no length, and one with a length but
 * split into two writes half a second apart. Each test makes one request and compares the bytes.
 * Two of the tests also check the status in the static HttpUtil.responseCode, read just after the
 * call.
 */
package com.altatro.redstar.client.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.TestDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpUtilTest {

    static HttpServer server;
    static String base;

    @BeforeClass
    public static void serve() throws Exception {

        TestDevice.start();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        // base reads the actual port back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sized", reply(true));
        server.createContext("/chunked", reply(false));
        server.createContext("/late", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // the body's second part comes a while after its first, as over a slow network
                exchange.sendResponseHeaders(200, 12);
                OutputStream out = exchange.getResponseBody();
                // The declared 12 bytes are "hello " (6) and "lounge" (6). The flush sends the
                // first 6 before the pause, so the client sees only part of the body at first.
                out.write("hello ".getBytes("UTF-8"));
                out.flush();
                try {
                    // An interrupt only cuts the pause short; the second part is still written.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                out.write("lounge".getBytes("UTF-8"));
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpHandler reply(final boolean withLength) {

        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "hello lounge".getBytes("UTF-8");
                // A length of 0 makes the server send the body chunked, without Content-Length.
                exchange.sendResponseHeaders(200, withLength ? body.length : 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    @AfterClass
    public static void stop() {

        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void replyWithContentLengthIsReturnedWhole() {

        byte[] body = HttpUtil.request(base + "/sized", "GET", null, null, null);

        assertEquals(200, HttpUtil.responseCode);
        // getBytes() uses the platform charset, which gives the same 12 bytes as the handlers'
        // UTF-8 for this ASCII text.
        assertArrayEquals("hello lounge".getBytes(), body);
    }

    @Test
    public void replyWithoutContentLengthIsReturnedWhole() {

        byte[] body = HttpUtil.request(base + "/chunked", "GET", null, null, null);

        assertEquals(200, HttpUtil.responseCode);
        assertArrayEquals("hello lounge".getBytes(), body);
    }

    @Test
    public void bodyArrivingInTwoPartsIsReturnedWhole() {

        byte[] body = HttpUtil.request(base + "/late", "GET", null, null, null);

        // No status check here; the test only needs the body joined across the pause.
        assertArrayEquals("hello lounge".getBytes(), body);
    }
}
