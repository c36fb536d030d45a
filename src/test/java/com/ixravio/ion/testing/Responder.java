package com.ixravio.ion.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A host app's own service on 127.0.0.1, for the answers the sign-in stand-in never gives (5xx, 419, 420, 423 or
 * a 401 on a live session): it answers each request with the next scripted status, then 200 {"ok":true}, and
 * keeps what it was sent. Cookies the stand-in set for 127.0.0.1 reach it too (cookies ignore the port).
 * {@link #stop()} and {@link #start()} take it off the network and back on the same port.
 */
public final class Responder {

    /** One request as it arrived; header names are case-insensitive. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Received(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join("; ", values)));
        }
    }

    private final Deque<Integer> statuses = new ArrayDeque<>();
    private final List<Received> received = new ArrayList<>();
    private int port;
    private HttpServer server;

    public Responder() throws IOException {
        start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the next requests with these statuses (body {}), one each. */
    public synchronized Responder then(int... codes) {
        for (int code : codes) {
            statuses.add(code);
        }
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status;
        synchronized (this) {
            received.add(new Received(exchange));
            Integer next = statuses.poll();
            status = next == null ? 200 : next;
        }
        byte[] body = (status == 200 ? "{\"ok\":true}" : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
