/*
 * Sends one HTTP GET per configured DDNS endpoint, adding the server port as a `port` query
 * parameter, and logs each outcome in ANSI color to a java.util.logging Logger. `updateEndpoints`
 * is the only entry point. It checks the port, then trims the endpoint list and drops blank
 * entries, then passes each remaining endpoint to `updateEndpoint`. That method builds the request
 * URL with `appendPortToUrl` and uses `maskEndpoint` so the logs show only the protocol and host.
 * The class keeps no state beyond constants.
 */
package app.vercel.subdomainmanager.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

public final class DdnsClient {
    private static final String PROFILE_URL = "https://ddns-service.example/profile";
    private static final String PLACEHOLDER_TOKEN = "xxxxxxxxx";
    private static final String RESET = "\u001B[0m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";

    /**
     * Appends the reset code after the message so that later console output does not keep the
     * color.
     */
    private static String c(String color, String message) {
        return color + message + RESET;
    }

    private DdnsClient() {
    }

    /**
     * Throws NullPointerException for a null logger or collection. A port of zero or below, or an
     * empty list left after trimming, only logs a warning, and no request is sent.
     */
    public static void updateEndpoints(Logger logger, Collection<String> endpoints, int port) {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(endpoints, "endpoints");

        if (port <= 0) {
            logger.warning(c(YELLOW, "No valid server/proxy port found. Skipping DDNS update."));
            return;
        }

        List<String> sanitizedEndpoints = sanitizeEndpoints(endpoints);
        if (sanitizedEndpoints.isEmpty()) {
            logger.warning(c(YELLOW, "No DDNS endpoint is configured. Skipping update."));
            return;
        }

        // Each endpoint is tried in turn. `updateEndpoint` catches its own I/O and runtime
        // failures, so one bad endpoint does not stop the rest.
        for (String endpoint : sanitizedEndpoints) {
            updateEndpoint(logger, endpoint, port);
        }
    }

    /**
     * Keeps the input order and any duplicates. For example, [" a ", null, "", "b"] becomes ["a",
     * "b"].
     */
    private static List<String> sanitizeEndpoints(Collection<String> endpoints) {
        List<String> sanitized = new ArrayList<>();
        for (String endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }

            String trimmed = endpoint.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            sanitized.add(trimmed);
        }
        return sanitized;
    }

    private static void updateEndpoint(Logger logger, String endpoint, int port) {
        // An endpoint that still holds the placeholder token is skipped before any connection is
        // opened.
        if (endpoint.contains(PLACEHOLDER_TOKEN)) {
            logger.warning(c(YELLOW, "Please update your DDNS link in the plugin config. You can find your personal link at " + PROFILE_URL));
            return;
        }

        String url = appendPortToUrl(endpoint, port);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);

            int status = connection.getResponseCode();
            // For error statuses, getInputStream throws, so the error stream is read instead.
            // getErrorStream may return null, and try-with-resources skips closing a null
            // resource.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                // Closing the response stream releases the connection.
            }

            // HTTP 400 gets its own message that points to the profile page. Every other status of
            // 400 or above gets a generic message.
            if (status == 400) {
                logger.warning(c(YELLOW, "DDNS endpoint returned HTTP 400. Please update your DDNS link in the plugin config. You can find the correct link at " + PROFILE_URL));
            } else if (status >= 400) {
                logger.warning(c(YELLOW, "DDNS update request failed with HTTP status " + status + "."));
            } else {
                logger.info(c(GREEN, "DDNS updated successfully for " + maskEndpoint(endpoint) + " (HTTP " + status + ")."));
            }
        } catch (IOException | RuntimeException ex) {
            logger.warning(c(YELLOW, "DDNS update failed for " + maskEndpoint(endpoint) + ": " + ex.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Hides the path and query, which may carry the personal token.
    private static String maskEndpoint(String endpoint) {
        try {
            URL parsed = new URL(endpoint);
            return parsed.getProtocol() + "://" + parsed.getHost() + "/***";
        } catch (MalformedURLException ex) {
            return "***";
        }
    }

    private static String appendPortToUrl(String endpoint, int port) {
        String separator = endpoint.contains("?") ? "&" : "?";
        return endpoint + separator + "port=" + port;
    }

}
