// Stand-in for the outside content hub that the Illuminate hub client reads: that service is not part of this project.
package org.graylog2.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A small content hub on 127.0.0.1 (a free port) for runs and tests that answers GET requests from
 * the files of a folder: a path names a file under the folder (the hub index at the index path, a
 * bundle's release notes at "&lt;version&gt;/release_notes"); a path that names a folder gets that
 * folder's bundle.zip (a bundle's download at "&lt;version&gt;"). A missing file answers 404. The
 * requests carry no licence, so the release notes and download of a version that the index lists
 * as licensed content (any type but OPEN) answer 402.
 */
public final class ContentHubReplacement implements AutoCloseable {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Path folder;
    private final String indexPath;
    private final HttpServer server;

    public ContentHubReplacement(Path folder, String indexPath) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.indexPath = indexPath;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, with a trailing slash, as the setting illuminate_hub_base_uri takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring(1);
        final Path file = folder.resolve(path).normalize();
        final Path served = Files.isDirectory(file) ? file.resolve("bundle.zip") : file;
        if (!path.equals(indexPath) && isLicensed(path.split("/")[0])) {
            reply(exchange, 402, "The hub content of version " + path.split("/")[0] + " needs a licence");
        } else if (exchange.getRequestMethod().equals("GET") && served.startsWith(folder) && Files.isRegularFile(served)) {
            reply(exchange, 200, Files.readAllBytes(served));
        } else {
            reply(exchange, 404, "Not found: " + path);
        }
    }

    private boolean isLicensed(String version) throws IOException {
        final Path index = folder.resolve(indexPath);
        if (!Files.isRegularFile(index)) {
            return false;
        }
        for (JsonNode bundle : objectMapper.readTree(index.toFile()).path("bundles")) {
            if (bundle.path("version").asText().equals(version)) {
                return !bundle.path("type").asText().equalsIgnoreCase("OPEN");
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        reply(exchange, status, message.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
