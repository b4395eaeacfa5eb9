/*
 * Lets tests check outgoing HTTP calls against a real socket. The constructor binds the JDK server
 * to a free port and sends every path to one handler. That handler copies each request into a
 * Request, queues it, and answers with whatever status and body hold at that moment. Tests read
 * the queue with next or poll and build addresses with url, while refusedUrl gives a port the
 * system has just released, for testing connection failures.
 */
package com.pribetor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that records each request and answers with the status and body set.
 */
public class LocalServer implements AutoCloseable {
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new HashMap<>();
        public String body;
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile, since tests set these fields while the server's own thread reads them in the
     * handler.
     */
    public volatile int status = 200;
    public volatile String body = "ok";

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                // Header names are lowercased and only the first value is kept, so lookups must
                // use lowercase keys such as x-token.
                request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Queued before the reply is sent, so by the time a client has its answer the request
            // can already be polled.
            requests.add(request);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which this API treats as a chunked response of unknown
            // length.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request, waiting up to ten seconds; null when none came. */
    public Request next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** The next request if one already came. */
    public Request poll() {
        return requests.poll();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A URL on 127.0.0.1 where nothing listens. */
    public static String refusedUrl() throws IOException {
        // The socket is closed on leaving this block, so the returned port is free again and
        // connections to it are refused unless something else takes it.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }
}
