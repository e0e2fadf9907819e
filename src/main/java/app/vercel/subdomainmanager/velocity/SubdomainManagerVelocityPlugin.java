/*
 * Velocity proxy plugin that sends DDNS updates once the proxy has initialized. On
 * ProxyInitializeEvent it loads config.properties from the data directory, and on first run it
 * copies the bundled default there. It reads the endpoint list from that file and takes the port
 * from the bind line in velocity.toml, falling back to the proxy's bound port. If both an endpoint
 * and a valid port are found, it hands them to DdnsClient on a background task. The constructor
 * fields are set once by injection and are only read afterwards.
 */
package app.vercel.subdomainmanager.velocity;

import app.vercel.subdomainmanager.common.DdnsClient;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Plugin(id = "subdomain-manager", name = "SubdomainManager", version = "1.0.0", authors = "SubdomainManager")
public final class SubdomainManagerVelocityPlugin {

    private static final Pattern BIND_PATTERN = Pattern.compile("^bind\\s*=\\s*\"?([^\"#]+)\"?.*$");
    private static final Pattern PORT_PATTERN = Pattern.compile(":(\\d+)\\s*$");
    private static final String RESET = "\u001B[0m";
    private static final String CYAN = "\u001B[36m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";

    private final ProxyServer proxyServer;
    private final Logger logger;
    private final Path dataDirectory;

    @Inject
    public SubdomainManagerVelocityPlugin(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The port is read even when no endpoint is configured, so a velocity.toml parse warning
        // can appear alongside the missing-endpoint warning.
        Properties config = loadConfig();
        List<String> endpoints = readConfiguredEndpoints(config);
        int port = readPortFromVelocityToml();

        logger.info(c(CYAN, "SubdomainManager is ready on Velocity " + proxyServer.getVersion().getVersion() + "."));
        if (endpoints.isEmpty()) {
            logger.warn(c(YELLOW, "Please set at least one DDNS endpoint in the config (ddns.endpoints)."));
            return;
        }
        if (port <= 0) {
            logger.warn(c(YELLOW, "Could not detect a valid proxy port (" + port + ")."));
            return;
        }

        logger.info(c(CYAN, "All set! Updating " + endpoints.size() + " DDNS endpoint(s) now (port " + port + ")."));
        // DdnsClient logs through java.util.logging, so a JUL logger is obtained here instead of
        // passing the SLF4J one.
        java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger("subdomain-manager");
        // The requests run on the common ForkJoinPool, so their 10-second timeouts do not block
        // the initialize event handler. The task's outcome is not observed.
        CompletableFuture.runAsync(() -> {
            logger.info(c(GREEN, "Sending DDNS update request(s)..."));
            DdnsClient.updateEndpoints(julLogger, endpoints, port);
        });
    }

    private String c(String color, String message) {
        return color + message + RESET;
    }

    /**
     * Returns empty Properties when the bundled resource is absent or when an I/O error occurs. In
     * that case readConfiguredEndpoints finds nothing and initialization stops with a warning.
     */
    private Properties loadConfig() {
        Properties config = new Properties();
        Path configPath = dataDirectory.resolve("config.properties");
        try {
            Files.createDirectories(dataDirectory);
            if (Files.notExists(configPath)) {
                try (InputStream in = getClass().getResourceAsStream("/config.properties")) {
                    if (in != null) {
                        try (OutputStream out = Files.newOutputStream(configPath)) {
                            in.transferTo(out);
                        }
                    }
                }
            }
            // The copy may not have happened because the resource was missing, so the file's
            // existence is checked again before reading.
            if (Files.exists(configPath)) {
                try (InputStream in = Files.newInputStream(configPath)) {
                    config.load(in);
                }
            }
        } catch (IOException e) {
            logger.warn(c(YELLOW, "Could not load config: " + e.getMessage()));
        }
        return config;
    }

    /**
     * `ddns.endpoints=a, ,b` gives [a, b]. The single `ddns.endpoint` key is used only when the
     * list key yields no non-blank entry.
     */
    private List<String> readConfiguredEndpoints(Properties config) {
        List<String> endpoints = new ArrayList<>();
        String rawEndpoints = config.getProperty("ddns.endpoints", "").trim();
        if (!rawEndpoints.isEmpty()) {
            for (String endpoint : rawEndpoints.split(",")) {
                String trimmed = endpoint.trim();
                if (!trimmed.isEmpty()) {
                    endpoints.add(trimmed);
                }
            }
        }
        if (!endpoints.isEmpty()) {
            return endpoints;
        }

        String legacyEndpoint = config.getProperty("ddns.endpoint", "").trim();
        if (!legacyEndpoint.isEmpty()) {
            endpoints.add(legacyEndpoint);
        }
        return endpoints;
    }

    private int readPortFromVelocityToml() {
        // The relative path resolves against the process working directory, not the plugin data
        // directory.
        Path tomlPath = Paths.get("velocity.toml");
        if (!Files.exists(tomlPath)) {
            return proxyServer.getBoundAddress().getPort();
        }
        try {
            for (String line : Files.readAllLines(tomlPath, StandardCharsets.UTF_8)) {
                String normalized = line.trim();
                if (normalized.isEmpty() || normalized.startsWith("#")) {
                    continue;
                }
                Matcher bindMatcher = BIND_PATTERN.matcher(normalized);
                if (!bindMatcher.matches()) {
                    continue;
                }

                // A bind line without a trailing `:digits` does not end the search. Scanning
                // continues to later lines, and the first port found wins.
                String bindValue = bindMatcher.group(1).trim();
                Matcher portMatcher = PORT_PATTERN.matcher(bindValue);
                if (portMatcher.find()) {
                    return Integer.parseInt(portMatcher.group(1));
                }
            }
        } catch (IOException | NumberFormatException e) {
            logger.warn(c(YELLOW, "Could not parse velocity.toml, falling back to proxy bound port."));
        }
        // Also reached when the file has no bind line that carries a port.
        return proxyServer.getBoundAddress().getPort();
    }
}
