/*
 * Stand-in for the app's remote servers (the contest API and its images, the makeup item
 * catalogue and downloads, the online collage templates, the push pictures): one small HTTP
 * server on 127.0.0.1, state kept in memory. The app reads its base URL from the string
 * resource server_url. Each area's API is a handler class beside this one.
 */
package com.taldetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    /** The port that the server_url resource names. */
    public static final int PORT = 8123;

    /**
     * The running server is kept in the system properties, where every class loader of a test run
     * (Robolectric makes one a sandbox) sees the same one.
     */
    private static final String KEY = "com.taldetix.stub.server";

    /** Starts the server once on 127.0.0.1 at the given port; later calls do nothing. */
    public static synchronized void start(int port) throws IOException {
        if (System.getProperties().get(KEY) != null) {
            return;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            // already serving from another process on this machine
            return;
        }
        // one line an area: path prefix -> handler
        server.createContext("/contest/", new ContestApi());
        server.createContext("/collage/", new CollageApi());
        server.createContext("/push/", new PushApi());
        server.createContext("/makeup/", new MakeupApi());
        server.start();
        System.getProperties().put(KEY, server);
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(KEY);
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    /** The query string and a form-encoded body, as one map. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(readAll(exchange.getRequestBody()), "UTF-8") : null;
        for (String part : new String[]{query, body}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }
}
