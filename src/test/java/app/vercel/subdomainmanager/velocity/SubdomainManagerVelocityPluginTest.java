/*
 * Drives SubdomainManagerVelocityPlugin's startup with StandInProxy, which reports port 25577, and
 * a local HTTP server that answers 200 to every request and records its URI. initialize optionally
 * writes config.properties into a fresh temporary data folder, captures every slf4j Logger call
 * through a dynamic proxy, fires ProxyInitializeEvent and waits for the common ForkJoinPool to go
 * idle, so the plug-in's background requests are done before the asserts. The tests cover the
 * bundled config on first start, parsing of the endpoint list, the single endpoint key and reading
 * the port from velocity.toml.
 */
package app.vercel.subdomainmanager.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.proxy.StandInProxy;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/**
 * Runs in target/server (see pom.xml), where the plug-in looks for velocity.toml. The stand-in
 * proxy is bound to port 25577.
 */
final class SubdomainManagerVelocityPluginTest {
    /**
     * Relative to the working directory; it is deleted after each test so one test's bind lines
     * cannot reach the next.
     */
    private static final Path TOML = Paths.get("velocity.toml");

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The plug-in may log from pool threads while the test reads, hence synchronized.
     */
    private final List<String> logged = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String link;
    /**
     * JUnit gives each test a new empty folder, so a null config really means no file exists.
     */
    @TempDir
    Path dataDirectory;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() throws Exception {
        server.stop(0);
        Files.deleteIfExists(TOML);
    }

    private void initialize(String config) throws Exception {
        if (config != null) {
            Files.writeString(dataDirectory.resolve("config.properties"), config);
        }
        // Every Logger method ends here and is stored as its name plus first argument, such as
        // "info SubdomainManager is ready...", so format placeholders stay unfilled.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
                (self, method, args) -> {
                    logged.add(method.getName() + " " + args[0]);
                    return null;
                });
        new SubdomainManagerVelocityPlugin(new StandInProxy(), logger, dataDirectory).onProxyInitialize(new ProxyInitializeEvent());
        // Without this wait the asserts could run before the plug-in's requests reach the server.
        ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
    }

    @Test
    void firstStartWritesBundledConfigAndSkipsItsTemplateLink() throws Exception {
        initialize(null);

        try (InputStream bundled = getClass().getResourceAsStream("/config.properties")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dataDirectory.resolve("config.properties")));
        }
        // Index 0 holds the ready message; the template link is counted as one endpoint yet no
        // request is sent.
        assertTrue(logged.get(1).contains("Updating 1 DDNS endpoint(s)"));
        assertEquals(List.of(), requests);
    }

    @Test
    void editedConfigIsKeptAndEachLinkGetsTheBoundPort() throws Exception {
        // The blank middle entry is dropped, and with no velocity.toml present each link gets the
        // bound port 25577.
        String config = "ddns.endpoints=" + link + "a, ," + link + "b\n";
        initialize(config);

        // A config that already exists is left byte for byte as written.
        assertEquals(config, Files.readString(dataDirectory.resolve("config.properties")));
        assertTrue(logged.get(0).contains("SubdomainManager is ready on Velocity 3.3.0-stand-in."));
        assertEquals(List.of("/a?port=25577", "/b?port=25577"), requests);
    }

    @Test
    void singleEndpointKeyIsReadOnlyWhenTheListIsEmpty() throws Exception {
        initialize("ddns.endpoint=" + link + "old\n");
        initialize("ddns.endpoints=" + link + "new\nddns.endpoint=" + link + "old\n");
        initialize("ddns.endpoints= , \n");

        // Requests pile up across all three runs: the list wins over the single key in the second,
        // and the blank list in the third sends nothing.
        assertEquals(List.of("/old?port=25577", "/new?port=25577"), requests);
        assertTrue(logged.get(logged.size() - 1).contains("Please set at least one DDNS endpoint"));
    }

    @Test
    void firstBindLineWithPortWinsElseBoundPort() throws Exception {
        String config = "ddns.endpoints=" + link + "\n";
        // The commented line and the port-less bind are skipped, the IPv6 bind with a trailing
        // comment gives 25570, and the later port 2 is never used.
        Files.writeString(TOML, "# bind = \"0.0.0.0:1\"\nbind = \"0.0.0.0\"\nbind = \"[::]:25570\" # v6\nbind = \"0.0.0.0:2\"\n");
        initialize(config);
        // With no port in any bind line the bound port 25577 is used.
        Files.writeString(TOML, "bind = \"0.0.0.0\"\n");
        initialize(config);
        // A bind port of 0 is taken as found but invalid, so nothing is sent and a warning names
        // it.
        Files.writeString(TOML, "bind = \"0.0.0.0:0\"\n");
        initialize(config);

        assertEquals(List.of("/?port=25570", "/?port=25577"), requests);
        assertTrue(logged.get(logged.size() - 1).contains("Could not detect a valid proxy port (0)."));
    }
}
