// Stand-in for the outside AI proxy service that the AI features call: that service is not part of this project.
package org.graylog2.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small AI proxy on 127.0.0.1 (a free port) for runs and tests: terms, the users' consents,
 * the quota, and widget summaries written from what it is sent. Every call needs a bearer token
 * (else 401); a summary needs the user's consent to the latest terms (else 403) and quota left
 * (else 429). failNext makes the next calls answer with a given status.
 */
public final class AIProxyReplacement implements AutoCloseable {
    /** One request as it was received. */
    public record Received(String method, String path, Map<String, String> headers, String body) {
    }

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<String> termsVersions;
    private final int quotaLimit;
    private final Map<String, List<ObjectNode>> consents = new LinkedHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private int used = 0;
    private int failStatus = 0;
    private int failTimes = 0;

    public AIProxyReplacement(int quotaLimit, String... termsVersions) throws IOException {
        this.quotaLimit = quotaLimit;
        this.termsVersions = List.of(termsVersions);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, with a trailing slash, as the setting security_app_ai_proxy_url takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Received> received() {
        return List.copyOf(received);
    }

    public synchronized void failNext(int status, int times) {
        this.failStatus = status;
        this.failTimes = times;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(java.util.Locale.ROOT), values.getFirst()));
        received.add(new Received(method, path, headers, body));

        if (failTimes > 0) {
            failTimes--;
            reply(exchange, failStatus, objectMapper.createObjectNode().put("message", "failing as asked"));
            return;
        }
        final String auth = headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            reply(exchange, 401, objectMapper.createObjectNode().put("message", "no token"));
            return;
        }
        final String[] parts = path.substring(1).split("/");
        if (method.equals("GET") && path.equals("/terms")) {
            final ObjectNode result = objectMapper.createObjectNode();
            final ArrayNode terms = result.putArray("terms");
            termsVersions.forEach(v -> terms.addObject().put("version", v).put("date", "2026-01-01").put("text", "Terms of version " + v));
            reply(exchange, 200, result);
        } else if (method.equals("GET") && path.equals("/quota")) {
            reply(exchange, 200, objectMapper.createObjectNode()
                    .put("limit", quotaLimit).put("used", used).put("remaining", quotaLimit - used)
                    .put("reset_at", "2026-01-01T00:00:00Z"));
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("consents")) {
            final ObjectNode result = objectMapper.createObjectNode();
            result.putArray("consents").addAll(consents.getOrDefault(parts[1], List.of()));
            reply(exchange, 200, result);
        } else if (method.equals("PUT") && parts.length == 3 && parts[0].equals("consents")) {
            if (!termsVersions.contains(parts[2])) {
                reply(exchange, 404, objectMapper.createObjectNode().put("message", "no such terms"));
                return;
            }
            consents.computeIfAbsent(parts[1], u -> new ArrayList<>()).add(objectMapper.createObjectNode()
                    .put("cluster_id", "replacement")
                    .put("user_name", parts[1])
                    .put("terms_and_conditions_version", parts[2])
                    .put("registered_at", Instant.now().toString())
                    .put("registered_with_server_version", headers.getOrDefault("x-graylog-server-version", "")));
            reply(exchange, 200, null);
        } else if (method.equals("POST") && path.equals("/widget_summary")) {
            summary(exchange, headers.get("x-graylog-username"), body);
        } else {
            reply(exchange, 404, objectMapper.createObjectNode().put("message", "not found: " + method + " " + path));
        }
    }

    private void summary(HttpExchange exchange, String username, String body) throws IOException {
        final String latest = termsVersions.isEmpty() ? null : termsVersions.getLast();
        final boolean consented = username != null && consents.getOrDefault(username, List.of()).stream()
                .anyMatch(c -> c.path("terms_and_conditions_version").asText().equals(latest));
        if (!consented) {
            reply(exchange, 403, objectMapper.createObjectNode().put("message", "terms not accepted"));
            return;
        }
        if (used >= quotaLimit) {
            reply(exchange, 429, objectMapper.createObjectNode().put("message", "quota used up"));
            return;
        }
        final JsonNode widget = objectMapper.readTree(body);
        used++;
        final String text = "Widget " + widget.path("name").asText() + " shows " + widget.path("data").path("rows").size()
                + " rows of " + widget.path("data").path("headers");
        reply(exchange, 200, objectMapper.createObjectNode().put("text", text));
    }

    private void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        final byte[] bytes = body == null ? new byte[0] : objectMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
