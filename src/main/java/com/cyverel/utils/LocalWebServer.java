/*
 * Runs an HTTP server on the loopback interface at a fixed port. Calling start binds the port, and
 * stop releases it and clears the server, after which start can bind again. Routes can be added or
 * removed while requests are being served, because the map is concurrent and dispatch reads it on
 * every request. Requests run on daemon threads from a cached pool, so a running server does not
 * keep the JVM alive.
 */
package com.cyverel.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Loopback HTTP server for the app's WebViews. Requests go to the registered route with the
 * longest matching path prefix; all other paths are served from the classpath folder
 * com/cyverel/html/.
 */
public class LocalWebServer {

    /**
     * The port is fixed and buildURL repeats it; if another process holds it, start only logs the
     * failure.
     */
    private static final int PORT = 8731;

    /**
     * Content types keyed by lowercase file extension; dispatch sends any other extension as
     * application/octet-stream.
     */
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"),
            Map.entry("js", "application/javascript; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"),
            Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("woff", "font/woff"),
            Map.entry("woff2", "font/woff2"),
            Map.entry("ttf", "font/ttf"),
            Map.entry("mp4", "video/mp4"));

    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private HttpServer server;

    public void start() {
        try {
            // Binding to the loopback address keeps the server unreachable from other machines; a
            // backlog of 0 lets the system pick its default queue length.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            // A single context for "/" receives every path, so route matching happens in dispatch
            // rather than in separate HttpServer contexts.
            server.createContext("/", this::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-web-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            // The failure is only logged and callers carry on; server is not assigned by a failed
            // create, so a later stop does nothing.
            System.err.println("Local web server could not start on port " + PORT + ": " + e);
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress to
            // finish.
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:8731/" + path; a leading "/" on path is dropped. */
    public String buildURL(String path) {
        // Only one leading slash is removed, so "//x" keeps one slash after the port.
        return "http://127.0.0.1:" + PORT + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** Routes paths starting with prefix to handler, replacing any handler for the same prefix. */
    public void registerRoute(String prefix, HttpHandler handler) {
        // Keys are compared as plain string prefixes, so "/api" also catches "/apix".
        routes.put(prefix, handler);
    }

    public void unregisterRoute(String prefix) {
        routes.remove(prefix);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map.Entry<String, HttpHandler> route = null;
        for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
            // Keeps the longest key that prefixes the path; for example, with routes "/a" and
            // "/a/b", the path "/a/b/c" goes to "/a/b". Two matching keys of equal length would be
            // the same string, so no tie can arise.
            if (path.startsWith(e.getKey()) && (route == null || e.getKey().length() > route.getKey().length())) {
                route = e;
            }
        }
        if (route != null) {
            // From here the route handler owns the exchange and must send headers and close it
            // itself.
            route.getValue().handle(exchange);
            return;
        }
        // A path ending in "/", the bare root included, is never looked up and gets 404; any other
        // path already starts with "/", so it is appended directly to "html".
        InputStream in = path.endsWith("/") ? null : Resources.getResourceAsStreamOrNull("html" + path);
        if (in == null) {
            // A length of -1 means no body follows, and close then ends the exchange.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // With no dot, lastIndexOf gives -1 and the whole path is taken, so "/readme" yields
        // "/readme" and falls back to octet-stream.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        exchange.getResponseHeaders().set("Content-Type", MIME_TYPES.getOrDefault(ext, "application/octet-stream"));
        // A length of 0 selects chunked encoding, since the resource size is not known before
        // streaming.
        exchange.sendResponseHeaders(200, 0);
        // Closes both the resource stream and the response body, and closing the body completes
        // the exchange.
        try (in; OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }
}
