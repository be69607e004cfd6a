/*
 * Starts a LocalWebServer and sends real HTTP requests to it through one shared HttpClient. It
 * checks a static classpath page with its MIME type, prefix routes added at run time, and a 404.
 * The server is stopped in finally, and the exit status is 1 if any check failed or anything
 * threw.
 */
package com.cyverel.utils;

import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Plain-Java runner for {@link LocalWebServer} on its real port: static classpath files with
 * their MIME type, prefix routes (longest prefix first) and 404.
 */
public final class LocalWebServerTests {

    private static int passed = 0;
    private static int failed = 0;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static LocalWebServer server;

    public static void main(String[] args) {
        server = new LocalWebServer();
        server.start();
        try {
            // Relies on gift-note/index.html being on the classpath.
            HttpResponse<String> page = get("gift-note/index.html");
            check("static file served with its MIME type", page.statusCode() == 200
                    && page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));

            // Routes are registered after start, so the server must pick up new routes while
            // running.
            server.registerRoute("/t/", reply("short"));
            server.registerRoute("/t/deep/", reply("deep"));
            // "t/deep/x" matches both prefixes and must go to the deeper one, while "t/x" matches
            // only "/t/".
            check("longest prefix wins", "deep".equals(get("t/deep/x").body()) && "short".equals(get("t/x").body()));
            check("missing file is 404", get("no-such-page.html").statusCode() == 404);
        } catch (Throwable t) {
            t.printStackTrace();
            failed++;
        } finally {
            server.stop();
        }
        System.out.println("LocalWebServerTests: " + passed + " passed, " + failed + " failed");
        System.exit(failed == 0 ? 0 : 1);
    }

    private static HttpHandler reply(String body) {
        return exchange -> {
            // The declared length is the character count, which is the byte count only for ASCII
            // bodies such as these.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes());
            }
        };
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // buildURL turns the relative path into a full URL on the server's port.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(server.buildURL(path))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void check(String name, boolean ok) {
        if (ok) {
            passed++;
            System.out.println("  PASS  " + name);
        } else {
            failed++;
            System.out.println("  FAIL  " + name);
        }
    }
}
