/*
 * Every request on any path and with any method is answered with status 200 and no body. Its URI
 * and body text are printed and queued in uploads. The server listens only on the loopback
 * address.
 */
package com.suning.cloud.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Suning's cloud: a local HTTP server that prints each upload it gets (address and
 * body) and keeps them in uploads. Run: java -cp target/classes com.suning.cloud.standin.CloudStandIn 8090
 */
public class CloudStandIn {
    public final BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
    private final HttpServer m_server;

    public CloudStandIn(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String upload = exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("cloud upload: " + upload);
                uploads.add(upload);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        System.out.println("cloud stand-in on http://localhost:" + new CloudStandIn(port).getPort() + "/");
    }
}
