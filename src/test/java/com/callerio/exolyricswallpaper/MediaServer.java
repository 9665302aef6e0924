package com.callerio.exolyricswallpaper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media server on this machine that the shipped web songs and live stream name
 * (http://localhost:8089/), serving what a test puts on it; any other path is not found.
 */
final class MediaServer {

    private final HttpServer server;
    private final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();

    private MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] page = pages.get(exchange.getRequestURI().getPath());
                byte[] body = page == null ? new byte[0] : page[1].getBytes("ISO-8859-1");
                if (page != null) {
                    exchange.getResponseHeaders().set("Content-Type", page[0]);
                }
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    static MediaServer start() throws IOException {
        return new MediaServer();
    }

    /** Serves the body (bytes as ISO-8859-1 characters) at the path. */
    MediaServer serve(String path, String type, String body) {
        pages.put(path, new String[] { type, body });
        return this;
    }

    void stop() {
        server.stop(0);
    }
}
