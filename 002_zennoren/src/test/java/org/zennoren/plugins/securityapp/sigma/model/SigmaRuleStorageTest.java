package org.zennoren.plugins.securityapp.sigma.model;

import com.mongodb.MongoException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaYamlMapperProvider;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.RelatedRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRuleParser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Stored Sigma rules read back as the rule kind they were, are found by Sigma id or name, and titles stay unique;
 * the rule names that a threat chain summary shows are read from them.
 */
class SigmaRuleStorageTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static DBSigmaRuleService service;
    private static final SigmaRuleParser PARSER = new SigmaRuleParser(new SigmaDetectionRuleParser(), new SigmaCorrelationRuleParser(),
            new SigmaYamlMapperProvider().get(), 10000);

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of());
        host.start();
        service = host.getInstance(DBSigmaRuleService.class);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static SigmaRuleDto rule(String source) throws Exception {
        final SigmaRule parsed = PARSER.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        return SigmaRuleDto.builder().parsedRule(parsed).ruleSource(source).streams(Set.of("stream-1")).build();
    }

    @Test
    void detectionAndCorrelationRulesReadBackAsTheirKind() throws Exception {
        final SigmaRuleDto detection = service.save(rule("""
                title: Stored detection
                id: stored-a
                level: low
                logsource: {product: linux}
                detection:
                  sel: {user: root}
                  condition: sel
                """));
        final SigmaRuleDto correlation = service.save(rule("""
                title: Stored correlation
                id: stored-corr
                name: corr-name
                correlation:
                  type: event_count
                  rules: [stored-a]
                  group-by: [host]
                  timespan: 10m
                  condition: {gt: 3}
                """));

        final SigmaRuleDto readDetection = service.get(detection.id()).orElseThrow();
        assertThat(readDetection.parsedRule()).isInstanceOf(SigmaDetectionRule.class);
        assertThat(readDetection.parsedRule().level()).isEqualTo(Level.LOW);
        assertThat(readDetection.streams()).containsExactly("stream-1");
        assertThat(((SigmaCorrelationRule) service.get(correlation.id()).orElseThrow().parsedRule()).correlation().condition().gt()).isEqualTo(3L);

        assertThat(service.getByRuleIdOrName("stored-a")).map(SigmaRuleDto::id).contains(detection.id());
        assertThat(service.getByRuleIdOrName("corr-name")).map(SigmaRuleDto::id).contains(correlation.id());
        assertThat(service.getByRuleIdOrName("stored-corr")).map(SigmaRuleDto::id).contains(correlation.id());
        assertThat(service.getByRuleIdOrName("unknown")).isEmpty();
    }

    @Test
    void aStoredDetectionRuleWithARelatedListReadsBackWithIt() throws Exception {
        final SigmaRuleDto saved = service.save(rule("""
                title: With related
                id: with-related
                logsource: {product: linux}
                detection: {sel: {user: e}, condition: sel}
                """));
        host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME).updateOne(
                new Document("_id", new ObjectId(saved.id())),
                new Document("$set", new Document("parsed_rule.related", List.of(new Document("id", "stored-a").append("type", "derived")))));

        assertThat(((SigmaDetectionRule) service.get(saved.id()).orElseThrow().parsedRule()).relatedRules())
                .extracting(RelatedRule::id, RelatedRule::type).containsExactly(tuple("stored-a", "derived"));
    }

    @Test
    void aSecondRuleWithTheSameTitleIsADuplicate() throws Exception {
        service.save(rule("""
                title: Twice
                id: twice-1
                logsource: {product: linux}
                detection: {sel: {user: a}, condition: sel}
                """));

        assertThatThrownBy(() -> service.save(rule("""
                title: Twice
                id: twice-2
                logsource: {product: windows}
                detection: {sel: {user: b}, condition: sel}
                """)))
                .isInstanceOfSatisfying(MongoException.class, e -> assertThat(MongoUtils.isDuplicateKeyError(e)).isTrue());
    }

    @Test
    void removingAStreamTakesItFromEveryRule() throws Exception {
        final SigmaRuleDto saved = service.save(rule("""
                title: With stream
                id: with-stream
                logsource: {product: linux}
                detection: {sel: {user: c}, condition: sel}
                """));

        service.removeStreamFromAll("stream-1");

        assertThat(service.get(saved.id()).orElseThrow().streams()).isEmpty();
        assertThat(service.getWithStream("stream-1")).isEmpty();
    }

    @Test
    void aListingSearchesTitlesAndFilterOptionsGiveTheStoredLevels() throws Exception {
        service.save(rule("""
                title: Listed critical rule
                id: listed-1
                level: critical
                logsource: {product: linux}
                detection: {sel: {user: d}, condition: sel}
                """));

        assertThat(service.allFiltered("critical", null, 1, 10, null, null))
                .extracting(SigmaRuleDto::title).containsExactly("Listed critical rule");
        assertThat(service.allFiltered("critical", null, 1, 10, null, dto -> false)).isEmpty();
        final DBSigmaRuleService.FilterOptions options = service.distinctFieldValues(List.of("level"));
        assertThat(options.level()).contains(Level.CRITICAL);
        assertThat(options.status()).isNull();
    }

    @Test
    void onlyStoredRulesWithOneOfTheRuleIdsAreReturnedWithTheirDatabaseIdAndTitle() {
        final ObjectId wanted = new ObjectId();
        host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME).insertMany(List.of(
                new Document("_id", wanted).append("parsed_rule", new Document("id", "rule-a").append("title", "Rule A")),
                new Document("_id", new ObjectId()).append("parsed_rule", new Document("id", "rule-b").append("title", "Rule B")),
                new Document("_id", new ObjectId()).append("enabled", true)));

        try (Stream<RuleIdName> rules = service.streamAllByRuleIds(Set.of("rule-a", "rule-c"))) {
            assertThat(rules.toList()).containsExactly(new RuleIdName(wanted.toHexString(), "rule-a", "Rule A"));
        }
    }
}
