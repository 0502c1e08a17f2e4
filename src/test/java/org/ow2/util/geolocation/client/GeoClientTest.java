/*
 * Runs GeoClient against a ReportReceiver, which listens where url.properties points, and reads
 * what it got. Three cases are covered: a direct report carrying JVM and OS facts, a proxy that
 * first answers 407 and then gets Basic credentials, and a non-numeric proxy port that makes the
 * client send directly.
 */
package org.ow2.util.geolocation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GeoClient's report, sent directly or through a proxy.
 */
public class GeoClientTest {

    private ReportReceiver receiver;

    /**
     * A fresh receiver for each test, so queued requests and the proxy-challenge flag never carry
     * over between tests.
     */
    @Before
    public void startReceiver() throws Exception {
        receiver = new ReportReceiver();
    }

    @After
    public void stopReceiver() {
        // Frees the port for the next test's receiver.
        receiver.close();
    }

    @Test
    public void sendsReportWithJvmAndOsFacts() throws Exception {
        // Empty proxy host, port, user and password mean no proxy is used.
        new GeoClient("JOnAS", "5.1", "jane@example.org", "", "", "", "").start();

        ReportReceiver.Request request = receiver.next();
        assertEquals("PUT", request.method);
        assertTrue(request.uri, request.uri.startsWith("/geolocation?product=JOnAS&version=5.1&email=jane@example.org&"));
        for (String field : new String[] {"numProc", "jreVersion", "jreVendor", "jvmVersion", "jvmVendor", "jvmName",
                "osName", "osArch", "osVersion"}) {
            assertTrue(field, request.uri.contains("&" + field + "="));
        }
        // Spaces in the OS name must be percent-encoded, for example "Mac OS X" becomes
        // "Mac%20OS%20X".
        assertTrue(request.uri, request.uri.contains("&osName=" + System.getProperty("os.name").replace(" ", "%20")));
        assertFalse(request.uri, request.uri.contains(" "));
    }

    @Test
    public void answersProxyChallengeWithUserAndPassword() throws Exception {
        // The receiver also plays the proxy: its own port is given as the proxy port, and it
        // answers 407 until credentials come.
        receiver.challengeProxy();
        new GeoClient("JOnAS", "5.1", "jane@example.org", "localhost", receiver.port(), "joe", "secret").start();

        ReportReceiver.Request first = receiver.next();
        // The first attempt carries no credentials; the client sends them only after the 407
        // challenge.
        assertNull(first.headers.getFirst("Proxy-Authorization"));
        ReportReceiver.Request second = receiver.next();
        assertEquals("PUT", second.method);
        // Requests sent through a proxy carry the absolute URI, so the check includes scheme, host
        // and port.
        assertTrue(second.uri, second.uri.startsWith("http://localhost:" + receiver.port() + "/geolocation?product=JOnAS&"));
        String expected = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes(StandardCharsets.US_ASCII));
        assertEquals(expected, second.headers.getFirst("Proxy-Authorization"));
    }

    @Test
    public void badProxyPortSendsDirectly() throws Exception {
        // "port" cannot be read as a number, so the proxy is dropped and the report goes directly,
        // without credentials.
        new GeoClient("JOnAS", "5.1", "jane@example.org", "localhost", "port", "joe", "secret").start();

        ReportReceiver.Request request = receiver.next();
        assertTrue(request.uri, request.uri.startsWith("/geolocation?product=JOnAS&"));
        assertNull(request.headers.getFirst("Proxy-Authorization"));
    }
}
