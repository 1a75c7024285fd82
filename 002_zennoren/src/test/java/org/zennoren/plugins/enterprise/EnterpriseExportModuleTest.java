/*
 * Starts a host with the licence module, the export module and a small REST resource that returns
 * one message chunk, then requests that chunk in each export media type. Without an installed
 * licence, every chunk writer is expected to refuse with 406 and send none of the message. The
 * second test reads the ExportFormat set straight from the injector and checks each format's error
 * text. The host is started once for the class and closed after all tests.
 */
package org.zennoren.plugins.enterprise;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.rest.PluginRestResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.views.search.export.ExportFormat;
import org.zennoren.plugins.views.search.export.SimpleMessage;
import org.zennoren.plugins.views.search.export.SimpleMessageChunk;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The export module as the host joins it: its chunk writers answer the export media types over
 * HTTP, and with no licence installed every format refuses.
 */
class EnterpriseExportModuleTest {
    @TempDir
    static java.nio.file.Path dataDir;

    private static HostInjector host;
    /**
     * One HTTP/1.1 client shared by both tests.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** Plays the host's search export: hands one chunk to whichever writer the request's Accept header picks. */
    @Path("export-test")
    public static class ChunkResource implements PluginRestResource {
        /**
         * All four export media types are listed, so the Accept header alone decides which writer
         * the chunk goes to.
         */
        @GET
        @Produces({"application/json", "application/x-ndjson", "text/plain", "application/gelf+x-ndjson"})
        public SimpleMessageChunk chunk() {
            // LinkedHashMap and LinkedHashSet keep insertion order, so the fields stay timestamp
            // then message, matching the field-name set below.
            final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
            fields.put("timestamp", "2024-01-01T00:00:00.000Z");
            fields.put("message", "hello");
            // Builds one message from index_0 whose field names follow the map's order; both
            // trailing flags are passed as true.
            return new SimpleMessageChunk(new LinkedHashSet<>(List.of("timestamp", "message")),
                    new LinkedHashSet<>(List.of(new SimpleMessage("index_0", fields))), true, true);
        }
    }

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseExportModule(), new PluginModule() {
                    @Override
                    protected void configure() {
                        addRestResource(ChunkResource.class);
                    }
                }));
        // start is needed here so the HTTP tests have a base URI to call.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static HttpResponse<String> get(String accept) throws Exception {
        // The password matches the root_password setting.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "export-test"))
                .header("Authorization", "Basic " + auth)
                .header("Accept", accept).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void everyExportWriterRefusesWithoutALicence() throws Exception {
        for (String mediaType : List.of("application/json", "application/x-ndjson", "text/plain", "application/gelf+x-ndjson")) {
            final HttpResponse<String> response = get(mediaType);

            // 406 Not Acceptable means no writer would write the chunk for that type; as() labels
            // any failure with the media type.
            assertThat(response.statusCode()).as(mediaType).isEqualTo(406);
            // The message text must not appear even in the error body.
            assertThat(response.body()).as(mediaType).doesNotContain("hello");
        }
    }

    @Test
    void registersTheFourExportFormatsWhichReportTheMissingLicence() {
        // A TypeLiteral is needed to name the generic Set type that the formats are bound under.
        final Set<ExportFormat> formats = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<ExportFormat>>() {}));

        assertThat(formats).extracting(format -> format.mimeType().toString())
                .containsExactlyInAnyOrder("application/json", "application/x-ndjson", "text/plain", "application/gelf+x-ndjson");
        // hasError returns an Optional; for every format it must hold text about the missing
        // licence.
        assertThat(formats).allSatisfy(format -> assertThat(format.hasError()).hasValueSatisfying(
                error -> assertThat(error).contains("Enterprise license is missing or invalid")));
    }
}
