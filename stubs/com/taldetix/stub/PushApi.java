/*
 * Part of the stub server (see StubServer): the pictures that push notifications name,
 * GET push/NAME serves the file push_NAME beside this file.
 */
package com.taldetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class PushApi implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/push/".length());
        Path file = Paths.get(ContestApi.DATA_DIR + "push_" + name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            StubServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }
}
