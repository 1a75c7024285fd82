/*
 * Tests rules of the Security app that need no REST call: how notes are joined and written out,
 * how two migrations rewrite stored event procedure data, how the event source product cache
 * decides which Sigma rules can match, and how tactic coverage is averaged. The host is built with
 * only the licence module, and host.start() is never called. Tests read and write its MongoDB
 * database directly through the database field, and take migrations and services from the
 * injector. All nested classes share the one database, so inserted documents stay for later tests.
 */
package org.zennoren.plugins.securityapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureStepService;
import org.zennoren.plugins.securityapp.events.actions.model.DBEventProcedureService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventSummary;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.migrations.V20250505205100_SetEventProcedures;
import org.zennoren.plugins.securityapp.migrations.V20250606154700_DeleteActionTitles;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCacheImpl;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaYamlMapperProvider;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRuleParser;
import org.zennoren.plugins.securityapp.mitre.service.coverage.ComplexCoverageCalculator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The rules the Security app's jobs rest on: notes, stored event procedure references, event source products and threat coverage. */
class SecurityAppRulesTest {
    /**
     * Static, so JUnit creates it before startHost runs. The host's data lives here for the whole
     * class.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Kept so that tests can insert raw documents and check what the migrations leave, without
     * going through the services.
     */
    private static MongoDatabase database;

    @BeforeAll
    static void startHost() {
        // The migrations need only the host's database; the host runs them once it has joined the module.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule()));
        // The database comes from the host's own MongoConnection, so the raw writes here and the
        // services' reads use one store.
        database = host.getInstance(MongoConnection.class).getMongoDatabase();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Nested
    class SecurityEventNotes {
        @Test
        void notesAreAddedAfterTheNotesThereAreOnANewLine() {
            // notes sets the starting text, and addNotes adds to it when the request is built.
            final UpdateSecurityEventRequest request = UpdateSecurityEventRequest.builder()
                    .notes("first look")
                    .addNotes("escalated")
                    .build();

            // The two pieces are joined with one "\n": "first look" + "\n" + "escalated".
            assertThat(request.notes()).isEqualTo("first look\nescalated");
        }

        @Test
        void notesOfAnEventWithoutNotesAreTheAddedNotes() {
            // No notes are set before addNotes, so there is nothing to join to.
            final UpdateSecurityEventRequest request = UpdateSecurityEventRequest.builder()
                    .status(SecurityEvent.Status.NEW)
                    .addNotes("escalated")
                    .build();

            // The result is the added text alone, with no leading newline.
            assertThat(request.notes()).isEqualTo("escalated");
        }

        @Test
        void theSingleEventViewWritesItsNotesAsTheSummaryDoes() throws Exception {
            final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
            // The text holds "<", "&" and HTML tags, so any change made to it on output shows up.
            final String notes = "latency < 5 ms & <b>stable</b>";
            // Both objects get the same notes and mostly null other fields, and only their notes
            // are compared.
            final SecurityEventResponse single = new SecurityEventResponse("e1", null, null, null, null, notes, false, Set.of());
            final SecurityEventSummary summary = new SecurityEventSummary("1", "e1", null, null, null, null, null, null, notes, Set.of(), false);

            // Each object is turned into a JSON tree by the host's ObjectMapper. The two notes
            // must equal each other and must differ from the input, so both responses write the
            // text in the same changed form rather than as given.
            assertThat(objectMapper.valueToTree(single).path("notes").asText())
                    .isEqualTo(objectMapper.valueToTree(summary).path("notes").asText())
                    .isNotEqualTo(notes);
        }
    }

    @Nested
    class EventProcedureMigrations {
        @Test
        void eventDefinitionsReferToTheirProcedureByItsIdAsString() {
            // The raw collection is written to directly, so documents can take shapes that the
            // services might not produce.
            final MongoCollection<Document> definitions = database.getCollection(DBEventDefinitionService.COLLECTION_NAME);
            // procedureId is the reference value that is checked. asObjectId and asString are only
            // the _id values of the two definitions.
            final ObjectId procedureId = new ObjectId();
            final ObjectId asObjectId = new ObjectId();
            final ObjectId asString = new ObjectId();
            // One definition stores its procedure reference as an ObjectId, and the other already
            // stores it as a string.
            definitions.insertOne(new Document("_id", asObjectId).append("title", "a").append("event_procedure", procedureId));
            definitions.insertOne(new Document("_id", asString).append("title", "b").append("event_procedure", "already-a-string"));

            // The migration is taken from the injector and run directly.
            host.getInstance(V20250505205100_SetEventProcedures.class).upgrade();

            // The ObjectId reference becomes its hex string, as toHexString gives it.
            assertThat(definitions.find(Filters.eq("_id", asObjectId)).first().get("event_procedure")).isEqualTo(procedureId.toHexString());
            // A reference that is already a string is left as it is.
            assertThat(definitions.find(Filters.eq("_id", asString)).first().get("event_procedure")).isEqualTo("already-a-string");
        }

        @Test
        void actionTitlesAreRemovedFromStepsAndFromTheStepsOfProcedures() {
            // The same action is stored in two places: as the action field of a step, and inside
            // the steps array of a procedure.
            final MongoCollection<Document> steps = database.getCollection(EventProcedureStepService.COLLECTION_NAME);
            final MongoCollection<Document> procedures = database.getCollection(DBEventProcedureService.COLLECTION_NAME);
            // The action carries a title next to its type. The title must go and the type must
            // stay.
            final Document action = new Document("title", "Open dashboard").append("type", "go_to_dashboard");
            steps.insertOne(new Document("_id", new ObjectId()).append("title", "Step").append("action", action));
            procedures.insertOne(new Document("_id", new ObjectId()).append("title", "Procedure")
                    .append("steps", List.of(new Document("title", "Step").append("action", action))));

            host.getInstance(V20250606154700_DeleteActionTitles.class).upgrade();

            // The counts of 1 assume that this test inserted the only go_to_dashboard step and
            // procedure in the shared database.
            assertThat(steps.countDocuments(Filters.exists("action.title"))).isZero();
            assertThat(steps.countDocuments(Filters.eq("action.type", "go_to_dashboard"))).isEqualTo(1);
            // The dotted path steps.action.title also matches inside array elements, so this count
            // covers every step of every procedure.
            assertThat(procedures.countDocuments(Filters.exists("steps.action.title"))).isZero();
            assertThat(procedures.countDocuments(Filters.eq("steps.action.type", "go_to_dashboard"))).isEqualTo(1);
        }
    }

    @Nested
    class EventSourceProducts {
        /**
         * The parser is built by hand from the detection and correlation parsers and the Sigma
         * YAML mapper, with 10000 as its last argument.
         */
        private final SigmaRuleParser parser = new SigmaRuleParser(new SigmaDetectionRuleParser(), new SigmaCorrelationRuleParser(),
                new SigmaYamlMapperProvider().get(), 10000);

        /**
         * Builds a DTO from a small Sigma rule whose logsource product is the given text, tied to
         * one stream.
         */
        private SigmaRuleDto ruleFor(String product) throws Exception {
            // formatted fills the product in twice: in the title and in logsource.product.
            final String source = """
                    title: Whoami Execution on %s
                    id: 6e1f0c41-8f5c-4bb0-9d0a-1a2b3c4d5e6f
                    status: experimental
                    level: high
                    logsource:
                      product: %s
                      category: process_creation
                    detection:
                      selection:
                        Image|endswith: 'whoami.exe'
                      condition: selection
                    """.formatted(product, product);
            // The rule is parsed from its UTF-8 bytes, so a rule that does not parse fails here,
            // not in the cache check.
            final SigmaRule parsed = parser.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
            // The DTO keeps both the parsed rule and its source text.
            return SigmaRuleDto.builder().parsedRule(parsed).ruleSource(source).streams(Set.of("stream-1")).build();
        }

        @Test
        void aRuleCanMatchOnlyProductsSeenInSecurityEventsOnceAnyIsSeen() throws Exception {
            // While no security event in the store names a product, the cache sets no limit, so
            // even a linux rule can match. Both caches get 0 as their second argument.
            final EventSourceProductCacheImpl emptyCache = new EventSourceProductCacheImpl(host.getInstance(MongoConnection.class), 0);
            assertThat(emptyCache.canMatch(ruleFor("linux"))).isTrue();

            // A raw security event whose fields name the product as "Windows", with a capital W.
            database.getCollection(DBSecurityEventService.COLLECTION_NAME).insertOne(new Document("event_id", "event-1")
                    .append("event", new Document("fields", new Document("event_source_product", "Windows"))));
            // A new cache is built after the insert, so it sees the stored product.
            final EventSourceProductCacheImpl cache = new EventSourceProductCacheImpl(host.getInstance(MongoConnection.class), 0);

            // A rule for "windows" matches the stored "Windows", so the product comparison ignores
            // case.
            assertThat(cache.canMatch(ruleFor("windows"))).isTrue();
            // Once any product has been seen, a rule for a product not seen, here linux, cannot
            // match.
            assertThat(cache.canMatch(ruleFor("linux"))).isFalse();
        }
    }

    @Nested
    class ThreatCoverage {
        @Test
        void aTacticCoversTheAverageOfItsTechniques() {
            // The covered technique has both counts at 2, so its share is 2 of 2. The uncovered
            // technique's share is 0 of 4.
            final MitreNode covered = new MitreNode("T1033", "System Owner/User Discovery", 2, 2, List.of());
            final MitreNode uncovered = new MitreNode("T1087", "Account Discovery", 4, 0, List.of());
            // The tactic's own counts, 2 of 6, would give about 33, not the expected 50.
            final MitreNode tactic = new MitreNode("TA0007", "Discovery", 6, 2, List.of(covered, uncovered));

            // The children's shares are averaged: (100 + 0) / 2 = 50.
            assertThat(new ComplexCoverageCalculator().coverage(tactic)).isEqualTo(50);
        }
    }

}
