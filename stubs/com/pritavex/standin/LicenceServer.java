/*
 * Stand-in for the SDK maker's licence server: the deployment key check and device registration.
 * Their real answers come with keys only the maker holds, so this stand-in refuses every request:
 * the key check answers a body with "fail", registration answers 403.
 */
package com.pritavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one).
     */
    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tokenCheck", exchange -> answer(exchange, 200, "fail"));
        server.createContext("/register", exchange -> answer(exchange, 403, "Forbidden"));
        server.start();
    }

    public String getDeploymentCheckUrl() {
        return baseUrl() + "/tokenCheck";
    }

    public String getRegistrationUrl() {
        return baseUrl() + "/register";
    }

    public void stop() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
