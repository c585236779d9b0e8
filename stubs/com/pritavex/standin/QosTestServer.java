/*
 * Stand-in for the QoS test servers the SDK's throughput and server-response tests talk to
 * (com.pritavex.qos.sdk.ThroughputTester and ServerResponseTester): the download server (HTTP
 * GET of a test file), the upload server (HTTP PUT of random bytes, answered 200) and the UDP
 * echo server of the server-response test. Listens on 127.0.0.1 only.
 */
package com.pritavex.standin;

import com.pritavex.qos.sdk.TestSizeProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QosTestServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final DatagramSocket udp;
    private volatile boolean echoing = true;

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param httpPort port of the download and upload server, 0 for any free port
     * @param udpPort port of the UDP echo server, 0 for any free port
     */
    public QosTestServer(int httpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        Thread echoThread = new Thread(this::echo, "QosTestServer-echo");
        echoThread.setDaemon(true);
        echoThread.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Turns the UDP echo on or off; while off, datagrams are read and dropped. */
    public void setEchoing(boolean on) {
        echoing = on;
    }

    public void stop() {
        udp.close();
        http.stop(0);
        executor.shutdownNow();
    }

    private void echo() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                if (echoing) {
                    udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // socket closed by stop(), or a send failed: go on while open
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                TestSizeProfile profile = profileFor(exchange.getRequestURI().getPath());
                if (profile == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                long size = profile.getDownloadTestSize();
                exchange.sendResponseHeaders(200, size);
                byte[] chunk = new byte[8192];
                try (OutputStream out = exchange.getResponseBody()) {
                    for (long left = size; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, left));
                    }
                }
            } else if ("PUT".equals(method)) {
                byte[] chunk = new byte[8192];
                try (InputStream in = exchange.getRequestBody()) {
                    while (in.read(chunk) != -1) {
                        // read the whole body before answering
                    }
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The size whose URL path the request path ends with (the longest such path). */
    private static TestSizeProfile profileFor(String path) {
        TestSizeProfile found = null;
        for (TestSizeProfile profile : TestSizeProfile.values()) {
            if (path.endsWith(profile.getUrlPath())
                    && (found == null || profile.getUrlPath().length() > found.getUrlPath().length())) {
                found = profile;
            }
        }
        return found;
    }
}
