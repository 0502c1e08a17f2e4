/*
 * Stand-in for the geolocation server, which can't be had here: it receives the
 * installation reports that GeoClient sends by HTTP PUT and records them on its console.
 * Run from the project's root with the JDK alone: java stubs/GeolocationServer.java
 * It listens where src/main/resources/url.properties points (another file may be given as argument).
 */

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Geolocation server's stand-in.
 */
public class GeolocationServer {

    /**
     * Fields of a report, as GeoClient puts them in the query.
     */
    private static final String[] FIELDS = {"product", "version", "email", "numProc", "jreVersion", "jreVendor",
            "jvmVersion", "jvmVendor", "jvmName", "osName", "osArch", "osVersion"};

    /**
     * Start from here
     * @param args args[0] = properties file holding the url key (default src/main/resources/url.properties)
     */
    public static void main(String[] args) throws IOException {
        Properties urlProperties = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/main/resources/url.properties")) {
            urlProperties.load(in);
        }
        URI url = URI.create(urlProperties.getProperty("url"));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), GeolocationServer::record);
        server.start();
        System.out.println("Geolocation server stand-in listening at " + url);
    }

    /**
     * Records one report and answers with what was recorded.
     * @param exchange the PUT sent by GeoClient, directly or through a proxy
     */
    private static void record(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Only PUT is taken\n");
            return;
        }
        Map<String, String> report = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                report.put(pair.substring(0, equal), pair.substring(equal + 1));
            }
        }
        StringBuilder line = new StringBuilder();
        for (String field : FIELDS) {
            line.append(' ').append(field).append('=').append(report.get(field));
        }
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        System.out.println(LocalDateTime.now() + " report from " + caller + ":" + line);
        answer(exchange, 200, "Recorded " + report.get("product") + " " + report.get("version") + " for "
                + report.get("email") + " on " + report.get("osName") + " " + report.get("osArch") + " with Java "
                + report.get("jreVersion") + ", from " + caller + "\n");
    }

    /**
     * Sends a text answer.
     */
    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
