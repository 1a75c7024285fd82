/*
 * Tests the audit dynamic feature on the host's REST layer with an anonymous plugin module. The
 * module binds RecordingSender as the AuditEventSender, registers AuditLogDynamicFeature and
 * serves ThingResource. Each test POSTs over HTTP, and the feature turns the call into a success
 * or failure event on the sender. The sender writes each event as one line into the static events
 * list, which is cleared before each test so exact-content assertions hold.
 */
package org.zennoren.plugins.auditlog;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.rest.PluginRestResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.auditlog.jersey.AuditLogDynamicFeature;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** REST calls of methods marked @AuditEvent, served by the host, become audit events through the feature. */
class AuditLogDynamicFeatureTest {
    @TempDir
    static java.nio.file.Path dataDir;

    private static HostInjector host;
    /**
     * Static because the injector creates RecordingSender from its class binding, so the test
     * never holds the instance and reads what it recorded from here instead.
     */
    private static final List<String> events = new ArrayList<>();
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** Records what it is sent. */
    public static class RecordingSender implements AuditEventSender {
        /**
         * Records the actor URN, the type string and the path_params context value. A call to
         * things/abc yields "{id=[abc]}", because each path parameter maps to a list of values.
         */
        @Override
        public void success(AuditActor actor, AuditEventType type, Map<String, Object> context) {
            events.add("success " + actor.urn() + " " + type.toTypeString() + " " + context.get("path_params"));
        }

        /**
         * Failure lines carry the response_status context value, such as 404, in place of the path
         * parameters.
         */
        @Override
        public void failure(AuditActor actor, AuditEventType type, Map<String, Object> context) {
            events.add("failure " + actor.urn() + " " + type.toTypeString() + " " + context.get("response_status"));
        }
    }

    @Path("things")
    @Produces(MediaType.APPLICATION_JSON)
    public static class ThingResource implements PluginRestResource {
        /**
         * A POST to things/{id}, tagged with the audit type that both events report.
         */
        @POST
        @Path("{id}")
        @AuditEvent(type = "test:thing:create")
        public Map<String, String> create(@PathParam("id") String id) {
            // "missing" is the one id that fails. The NotFoundException becomes a 404, which the
            // feature reports as a failure.
            if (id.equals("missing")) {
                throw new NotFoundException("no such thing");
            }
            return Map.of("id", id);
        }
    }

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new PluginModule() {
                    @Override
                    protected void configure() {
                        auditEventSenderBinder().setBinding().to(RecordingSender.class);
                        // Adds the feature class to the Jersey dynamic features; this is what
                        // links @AuditEvent methods to the sender.
                        jerseyDynamicFeatureBinder().addBinding().toInstance(AuditLogDynamicFeature.class);
                        addRestResource(ThingResource.class);
                    }
                }));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @BeforeEach
    void clear() {
        events.clear();
    }

    /**
     * Sends an empty POST as admin, authenticated with basic auth using the root password, and
     * returns only the status code.
     */
    private static int post(String path) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void aSuccessfulCallIsASuccessEventOfItsTypeAndUser() throws Exception {
        assertThat(post("things/abc")).isEqualTo(200);

        // Exactly one event for exactly one call, and the actor is the authenticated user.
        assertThat(events).containsExactly("success urn:host:user:admin test:thing:create {id=[abc]}");
    }

    @Test
    void aFailedCallIsAFailureEvent() throws Exception {
        assertThat(post("things/missing")).isEqualTo(404);

        assertThat(events).containsExactly("failure urn:host:user:admin test:thing:create 404");
    }
}
