/*
 * A stand-in for the Dorrevik Open API server, which can't be had here and is not rebuilt.
 * It answers every request under /connect/ with 200 and text/plain: the line "METHOD path?query" as
 * received, a newline, then the request body as received, so that a caller can read its signed request back.
 * Start it with: java stubs/com/dorrevik/stubs/OpenApiServer.java [port]   (default 8080)
 */
package com.dorrevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class OpenApiServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/connect/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream echo = new ByteArrayOutputStream();
                echo.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n").getBytes("UTF-8"));
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    echo.write(buffer, 0, read);
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, echo.size());
                OutputStream out = exchange.getResponseBody();
                echo.writeTo(out);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Open API stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
