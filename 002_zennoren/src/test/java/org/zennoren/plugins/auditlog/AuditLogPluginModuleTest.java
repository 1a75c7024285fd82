/*
 * Tests the audit log module as installed with the licence module in a started host, with no
 * licence present. It checks the status endpoint over HTTP, checks that the injected
 * AuditEventSender writes only allow-listed events to the audit_log collection, and checks how
 * GraylogServerEventFormatter words plugin events and builds object URNs. All tests share the host
 * and its database. The formatter tests build their own formatter and turn plain maps into JSON
 * trees with the host's ObjectMapper.
 */
package org.zennoren.plugins.auditlog;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.bson.Document;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.formatter.FormattedAuditEvent;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.auditlog.formatter.GraylogServerEventFormatter;
import org.zennoren.plugins.license.LicensePluginModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The audit log module installed in the host as the program does: its sender, status resource and formatter. */
class AuditLogPluginModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1 so the client does not attempt an HTTP/2 upgrade on the plain-HTTP port.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new AuditLogPluginModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void statusIsServedOverHttpAndReportsTheMissingLicence() throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        // Authenticates as admin using the root password from startHost.
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "auditlog/status"))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(200);
        // The status answers 200 even without a licence and reports the missing licence in its
        // body.
        assertThat(response.body()).contains("\"licensed\":false");
    }

    @Test
    void withoutLicenceOnlyAllowListedEventsAreWritten() {
        final AuditEventSender sender = host.getInstance(AuditEventSender.class);
        // Installing the module replaces the host's sender with AuditLogger, so events sent here
        // reach the audit log.
        assertThat(sender).isInstanceOf(AuditLogger.class);

        // A lookup data-adapter event is not allow-listed, so without a licence it is dropped and
        // never stored.
        sender.success(AuditActor.user("admin"), AuditEventType.create("lookup:mongodb_data_adapter_entry:create"),
                Map.of("request_entity", Map.of("key", "alice", "data_adapter_id", "a1")));
        // The licence-expiry event is allow-listed. Its licenseId fills the message, producing
        // "license L-1 expired".
        sender.success(AuditActor.user("admin"), AuditEventType.create("license:license:expired"), Map.of("licenseId", "L-1"));

        final List<Document> entries = host.getInstance(MongoConnection.class).getMongoDatabase()
                .getCollection("audit_log").find().into(new java.util.ArrayList<>());
        // Only this test writes audit events in this class, so the one stored entry must be the
        // licence event.
        assertThat(entries).hasSize(1);
        assertThat(entries.getFirst().toJson()).contains("\"message\": \"license L-1 expired\"");
    }

    @Test
    void pluginEventsAreWordedByTheirAreasDescriptors() {
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        final GraylogServerEventFormatter formatter = new GraylogServerEventFormatter();

        // The lookup descriptor takes request_entity.key and request_entity.data_adapter_id and
        // renames them to entryKey and dataAdapterId in the template and attributes.
        final FormattedAuditEvent lookup = formatter.format(AuditActor.user("admin"), AuditEventType.create("lookup:mongodb_data_adapter_entry:create"),
                objectMapper.valueToTree(Map.of("request_entity", Map.of("key", "alice", "data_adapter_id", "a1"))));
        assertThat(lookup.messageTemplate()).isEqualTo("entry with key \"${entryKey}\" created in data adapter \"${dataAdapterId}\"");
        assertThat(lookup.attributes()).containsEntry("entryKey", "alice").containsEntry("dataAdapterId", "a1");

        // Path parameters arrive as lists, the way Jersey hands them over, and the formatter takes
        // the single value from each, so teamId becomes t1.
        final FormattedAuditEvent team = formatter.format(AuditActor.user("admin"), AuditEventType.create("security:team:removeuser"),
                objectMapper.valueToTree(Map.of("path_params", Map.of("teamId", List.of("t1"), "userId", List.of("u1")))));
        assertThat(team.attributes()).containsEntry("teamId", "t1").containsEntry("userId", "u1");

        // An unknown area still formats without throwing and gets none of the lookup attributes.
        final FormattedAuditEvent unknown = formatter.format(AuditActor.user("admin"), AuditEventType.create("nosuch:thing:happen"),
                objectMapper.valueToTree(Map.of()));
        assertThat(unknown.attributes()).doesNotContainKey("entryKey");
    }

    @Test
    void aStaticFieldEventNamesItsFieldInTheObjectUrn() {
        // The URN nests the static field under its input: inputId i1 and key site give a URN
        // ending in message_input:i1:static_field:site.
        final FormattedAuditEvent event = new GraylogServerEventFormatter().format(AuditActor.user("admin"), AuditEventType.create("server:static_field:delete"),
                host.getInstance(ObjectMapper.class).valueToTree(Map.of("path_params", Map.of("inputId", List.of("i1"), "key", List.of("site")))));
        assertThat(event.objectUrn()).endsWith("message_input:i1:static_field:site");
    }
}
