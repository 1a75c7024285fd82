/*
 * Tests the audit log's MongoDB appender, retention periodical, entry signing and entries resource
 * against the MongoDB of a host built with only the licence module. startHost never calls start;
 * the tests only take MongoConnection and LicenseCheck from its injector and construct every other
 * object directly. Each object is given the same collection name, "audit_log", and that collection
 * is emptied before each test so counts and lookups see only that test's entries.
 */
package org.zennoren.plugins.auditlog;

import com.github.joschi.jadconfig.util.Duration;
import com.mongodb.client.MongoCollection;
import jakarta.ws.rs.WebApplicationException;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.auditlog.common.AuditLogEntry;
import org.zennoren.plugins.auditlog.common.AuditLogSigner;
import org.zennoren.plugins.auditlog.common.SuccessStatus;
import org.zennoren.plugins.auditlog.license.LicenseCheck;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogAppender;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogPeriodical;
import org.zennoren.plugins.auditlog.rest.AuditLogEntriesResource;
import org.zennoren.plugins.license.LicensePluginModule;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The audit log's MongoDB appender, its retention and its entries resource, on the host's MongoDB. */
class AuditLogAppendersTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static MongoConnection mongo;
    private static MongoCollection<Document> collection;
    /**
     * Its key string is the same as the host's password_secret. It is shared by the signing
     * appender and the direct signing test.
     */
    private static final AuditLogSigner signer = new AuditLogSigner("test-password-secret-0123456789");

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule()));
        mongo = host.getInstance(MongoConnection.class);
        // Matches the collection name passed to every appender, periodical and resource below.
        collection = mongo.getMongoDatabase().getCollection("audit_log");
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @BeforeEach
    void emptyLog() {
        // An empty filter matches every document, so this clears the whole collection.
        collection.deleteMany(new Document());
    }

    /**
     * All fields are fixed except the timestamp and the title attribute. The template's ${title}
     * is filled from the attributes and ${actor} from the actor, so title "web" renders as: stream
     * "web" created by urn:host:user:admin.
     */
    private static AuditLogEntry entry(ZonedDateTime time, String streamTitle) {
        return AuditLogEntry.builder()
                .timestamp(time)
                .successStatus(SuccessStatus.SUCCESS)
                .actor("urn:host:user:admin")
                .namespace("server")
                .object("urn:zennoren:stream:abc")
                .action("create")
                .messageTemplate("stream \"${title}\" created by ${actor}")
                .nodeId("node-1")
                .addAttributes(Map.of("title", streamTitle))
                .build();
    }

    @Test
    void mongoAppenderStoresTheRenderedMessageAndSignsOnlyWhenAsked() {
        // The third constructor argument turns signing on or off. One entry is written unsigned
        // and one signed, and they are told apart by title.
        new MongoAuditLogAppender(true, "audit_log", false, signer, mongo).write(entry(ZonedDateTime.now(ZoneOffset.UTC), "web"));
        new MongoAuditLogAppender(true, "audit_log", true, signer, mongo).write(entry(ZonedDateTime.now(ZoneOffset.UTC), "db"));

        // Attributes are stored as a subdocument, so the lookup uses the dotted path
        // attributes.title.
        final Document unsigned = collection.find(new Document("attributes.title", "web")).first();
        final Document signed = collection.find(new Document("attributes.title", "db")).first();
        assertThat(unsigned.getString("message")).isEqualTo("stream \"web\" created by urn:host:user:admin");
        // An unsigned entry must have no hmac field at all, not merely an empty one.
        assertThat(unsigned.containsKey("hmac")).isFalse();
        assertThat(signed.getString("hmac")).isNotBlank();
    }

    @Test
    void aChangedEntryNoLongerMatchesItsSignature() {
        final ZonedDateTime time = ZonedDateTime.now(ZoneOffset.UTC);

        // The same timestamp is reused so that the two entries differ only where intended.
        // Identical entries give identical signatures, while changing the title from "web" to
        // "web2" changes the signature.
        assertThat(signer.sign(entry(time, "web"))).isEqualTo(signer.sign(entry(time, "web")));
        assertThat(signer.sign(entry(time, "web"))).isNotEqualTo(signer.sign(entry(time, "web2")));
    }

    @Test
    void periodicalDeletesOnlyEntriesOlderThanTheRetention() {
        final MongoAuditLogAppender appender = new MongoAuditLogAppender(true, "audit_log", false, signer, mongo);
        // One entry 10 days old and one 1 day old, so a 5-day retention separates them.
        appender.write(entry(ZonedDateTime.now(ZoneOffset.UTC).minusDays(10), "old"));
        appender.write(entry(ZonedDateTime.now(ZoneOffset.UTC).minusDays(1), "new"));

        // A retention of zero days deletes nothing, which the count of 2 confirms.
        new MongoAuditLogPeriodical(true, "audit_log", Duration.days(0), mongo).doRun();
        assertThat(collection.countDocuments()).isEqualTo(2);

        // With 5 days, only the 10-day-old entry is past the retention, so "new" is the sole
        // survivor.
        new MongoAuditLogPeriodical(true, "audit_log", Duration.days(5), mongo).doRun();
        assertThat(collection.find().map(d -> d.get("attributes", Document.class).getString("title")).into(new java.util.ArrayList<>()))
                .containsExactly("new");
    }

    @Test
    void entriesAreNotListedWithoutALicence() {
        // Built with the host's LicenseCheck. Since no licence is installed, list refuses with 402
        // before reading the collection.
        final AuditLogEntriesResource resource = new AuditLogEntriesResource(host.getInstance(LicenseCheck.class), "audit_log", mongo);

        assertThatThrownBy(() -> resource.list(1, 50))
                .isInstanceOfSatisfying(WebApplicationException.class, e -> assertThat(e.getResponse().getStatus()).isEqualTo(402));
    }
}
