/*
 * Tests DdnsClient.updateEndpoints against a local HTTP server whose handler answers each request
 * with the status code named by its path, so a link ending in /400 gets HTTP 400. Each test keeps
 * the request URIs the server received and the level and message of every log record, then checks
 * which links were called, what port query each got, and what was logged, in order.
 */
package app.vercel.subdomainmanager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

final class DdnsClientTest {
    /**
     * The server's handler thread fills this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logged = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The path without its slash is the status, so /500 answers HTTP 500; length -1 sends
            // no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Without this the records would also go to the console; here they reach only the handler
        // below.
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                // Level prints as its name, so entries read like "INFO message", which the prefix
                // checks below rely on.
                logged.add(record.getLevel() + " " + record.getMessage());
            }
        });
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void requestsEachLinkWithPortAndLogsItsResult() throws Exception {
        // The socket is closed at once, so nothing listens on this port and the fourth link fails
        // to connect, giving the WARNING and no request.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DdnsClient.updateEndpoints(logger, Arrays.asList(base + "200?token=abc", " " + base + "400 ", base + "500",
                "http://127.0.0.1:" + closedPort + "/"), 25565);

        // The port goes after & when the link already has a query and after ? otherwise; the
        // spaces around the 400 link are trimmed.
        assertEquals(List.of("/200?token=abc&port=25565", "/400?port=25565", "/500?port=25565"), requests);
        assertEquals(4, logged.size());
        assertTrue(logged.get(0).startsWith("INFO \u001B[32mDDNS updated successfully for http://127.0.0.1/*** (HTTP 200)"));
        assertTrue(logged.get(1).contains("HTTP 400. Please update your DDNS link"));
        assertTrue(logged.get(2).contains("failed with HTTP status 500."));
        assertTrue(logged.get(3).startsWith("WARNING \u001B[33mDDNS update failed for http://127.0.0.1/***: "));
    }

    @Test
    void sendsNothingForTemplateLinkZeroPortOrBlankList() {
        DdnsClient.updateEndpoints(logger, List.of(base + "200?token=xxxxxxxxx"), 25565);
        DdnsClient.updateEndpoints(logger, List.of(base + "200"), 0);
        DdnsClient.updateEndpoints(logger, Arrays.asList(" ", null, ""), 25565);

        // Each of the three calls sends nothing and logs exactly one line, in call order.
        assertEquals(List.of(), requests);
        assertTrue(logged.get(0).contains("Please update your DDNS link in the plugin config"));
        assertTrue(logged.get(1).contains("No valid server/proxy port found"));
        assertTrue(logged.get(2).contains("No DDNS endpoint is configured"));
    }
}
