/*
 * Helpers that let tests run code against a real local HTTP endpoint and check both sides of the
 * exchange. server queues each request body and replies with a fixed status; url gives its
 * address. Result turns callback outcomes into strings in a queue. await and Result.next both give
 * up after ten seconds instead of hanging.
 */
package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Shared by the tests: a local HTTP server, a callback that records its outcome, and waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    /** A server on 127.0.0.1 that answers every request with the status and keeps each body. */
    public static HttpServer server(int status, BlockingQueue<String> bodies) throws IOException {
        // Port 0 lets the system choose a free port, which url must read back from the started
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test through the assertion once the deadline passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Records "success" or "failure: reason". */
    public static class Result implements TSCallback {
        public final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailure(String error) {
            outcomes.add("failure: " + error);
        }

        public String next() throws InterruptedException {
            // Returns null when no outcome arrives within ten seconds.
            return outcomes.poll(10, TimeUnit.SECONDS);
        }
    }
}
