/*
 * Starts one host on a temporary data directory for the whole class and runs two migrations
 * against its database, checking what each one changes. The first test stores index sets through
 * the host's index set service and checks that the regular-field migration sets the flag only for
 * the set with the illuminate_content template type. The second writes raw documents into the rule
 * and event definition collections, then checks which entities the source migration gives an
 * ILLUMINATE source. Both tests share the host and its database, and nothing is cleared between
 * them.
 */
package org.zennoren.plugins.illuminate.migrations;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.database.entities.source.EntitySourceService;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The Illuminate migrations, run against the host's database. */
class IlluminateMigrationsTest {
    /**
     * JUnit creates this directory before the static setup runs, because the field is static, and
     * the host takes it as its data directory.
     */
    @TempDir
    static Path dataDir;

    /**
     * Shared by every test in the class; created in startHost and closed in stopHost.
     */
    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of());
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Builds an unsaved config with isRegular false, so a true read back afterwards can only come
     * from the migration; the title and prefix both take the given prefix.
     */
    private static IndexSetConfig indexSet(String prefix, String templateType) {
        return IndexSetConfig.builder()
                .title(prefix)
                .indexPrefix(prefix)
                .creationDate(DateTime.now(DateTimeZone.UTC))
                .indexTemplateType(templateType)
                .isRegular(false)
                .build();
    }

    @Test
    void onlyIlluminateIndexSetsAreMarkedRegular() {
        final IndexSetService indexSets = host.getInstance(IndexSetService.class);
        // The two sets differ in prefix and template type, and the assertions expect only the
        // illuminate_content one to become regular.
        final IndexSetConfig illuminate = indexSets.save(indexSet("illuminate_windows", "illuminate_content"));
        final IndexSetConfig other = indexSets.save(indexSet("failures", "failures"));

        // The migration is fetched from the host so its dependencies are injected, and upgrade is
        // called directly.
        host.getInstance(V20211129190000_FixIlluminateIndexRegularField.class).upgrade();

        assertThat(indexSets.get(illuminate.id())).get().extracting(IndexSetConfig::isRegular).isEqualTo(true);
        assertThat(indexSets.get(other.id())).get().extracting(IndexSetConfig::isRegular).isEqualTo(false);
    }

    @Test
    void illuminateScopedEntitiesWithoutASourceGetTheIlluminateSource() {
        final var database = host.getInstance(MongoConnection.class).getMongoDatabase();
        final ObjectId installedRule = new ObjectId();
        final ObjectId userRule = new ObjectId();
        final ObjectId installedDefinition = new ObjectId();
        // The rule documents carry their scope in a field named scope, while the event definition
        // below uses _scope; each document is written with the field name the test gives for its
        // collection.
        database.getCollection("sigma_rules").insertMany(List.of(
                new Document("_id", installedRule).append("scope", "ILLUMINATE"),
                new Document("_id", userRule).append("scope", "DEFAULT")));
        database.getCollection("event_definitions").insertOne(new Document("_id", installedDefinition).append("_scope", "ILLUMINATE"));
        final EntitySourceService sources = host.getInstance(EntitySourceService.class);
        // A source already recorded for the event definition, so the test can check the migration
        // keeps it instead of writing ILLUMINATE over it.
        sources.create(EntitySource.builder().entityId(installedDefinition.toHexString()).source("CONTENT_PACK").build());

        host.getInstance(V20250916184800_AddIlluminateEntitySources.class).upgrade();

        // The new record carries the ILLUMINATE source, the rule's id in hex and the entity type
        // sigma_rule.
        assertThat(sources.getByEntityId(installedRule.toHexString())).get()
                .isEqualTo(new EntitySource("ILLUMINATE", installedRule.toHexString(), "sigma_rule"));
        // A rule with DEFAULT scope gets no source record at all.
        assertThat(sources.getByEntityId(userRule.toHexString())).isEmpty();
        // a source that is there already stays
        assertThat(sources.getByEntityId(installedDefinition.toHexString())).get().extracting(EntitySource::source).isEqualTo("CONTENT_PACK");
    }
}
