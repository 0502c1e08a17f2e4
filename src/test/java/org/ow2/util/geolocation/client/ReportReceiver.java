package org.ow2.util.geolocation.client;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test receiver listening where url.properties points; it keeps the requests it gets.
 */
public class ReportReceiver implements AutoCloseable {

    /**
     * A request as received.
     */
    public static class Request {
        public final String method;
        public final String uri;
        public final Headers headers;

        Request(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
        }
    }

    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

    private final HttpServer server;

    private final int port;

    /**
     * Answers a request without Proxy-Authorization with a 407 challenge, as a proxy does.
     */
    private volatile boolean proxyChallenge = false;

    public ReportReceiver() throws IOException {
        Properties urlProperties = new Properties();
        // A missing url.properties on the class path or a missing url key makes construction
        // throw.
        urlProperties.load(GeoClient.class.getClassLoader().getResourceAsStream("url.properties"));
        URI url = URI.create(urlProperties.getProperty("url"));
        // A URL without a port gives -1, which InetSocketAddress rejects.
        port = url.getPort();
        server = HttpServer.create(new InetSocketAddress(url.getHost(), port), 0);
        // The root context takes every path, so the receiver also serves as the proxy.
        server.createContext("/", exchange -> {
            Request request = new Request(exchange);
            if (proxyChallenge && exchange.getRequestHeaders().getFirst("Proxy-Authorization") == null) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                // -1 sends no body; the 407 with Proxy-Authenticate makes the client resend with
                // credentials.
                exchange.sendResponseHeaders(407, -1);
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
            // kept once answered, so that a test closing the receiver leaves the client nothing to retry
            requests.add(request);
        });
        server.start();
    }

    public String port() {
        return String.valueOf(port);
    }

    public void challengeProxy() {
        // Stays on for the receiver's life, so every later request without credentials is refused
        // as well.
        proxyChallenge = true;
    }

    /**
     * @return the next request, waited for at most ten seconds
     */
    public Request next() throws InterruptedException {
        // poll gives null on timeout; the assert turns that into a failure rather than a hang.
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request received", request);
        return request;
    }

    public void close() {
        // No delay: exchanges still in progress are cut off.
        server.stop(0);
    }
}
