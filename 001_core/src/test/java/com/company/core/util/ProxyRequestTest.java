/*
 * Serves pong from a loopback HTTP server on a free port, sends a ProxyRequest built from
 * GateCriteria to its /ping URL and checks the returned body.
 */
package com.company.core.util;

import com.company.core.data.GateCriteria;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A request built on a thread with no session, as GateCriteria.create gives it, against a local HTTP server.
 */
class ProxyRequestTest {

    @Test
    void aRequestOutsideASessionIsSent() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            // The declared length is the body's byte count, 4, so the client reads exactly that
            // much.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GateCriteria criteria = GateCriteria.create("http://localhost:" + server.getAddress().getPort() + "/ping");
            assertEquals("pong", ProxyRequest.create(criteria).execute().getResponse().returnContent().asString());
        } finally {
            // Runs in finally with no delay, so the port is freed even when the assertion fails.
            server.stop(0);
        }
    }
}
