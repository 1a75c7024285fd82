/*
 * Runs the failure handling module in a host started once with LicensePluginModule, and reaches it
 * both over HTTP with basic auth and through injected services. With no licence, the config
 * endpoint answers reads with its defaults but rejects changes and failure listing with 402. The
 * enabled check and submission of processing failures both stay off. The module's gl-failures
 * index set is checked for its template type and flags. FailureIndexWriter writes failure
 * documents into that index set's write alias, with or without the failed message depending on the
 * config passed.
 */
package org.zennoren.plugins.failure;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.model.Filters;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.IndexingResults;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.failure.Failure;
import org.zennoren.failure.FailureBatch;
import org.zennoren.failure.FailureHandler;
import org.zennoren.failure.FailureHandlingConfiguration;
import org.zennoren.failure.FailureSubmissionService;
import org.zennoren.failure.FailureType;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfig;
import org.zennoren.plugins.failure.handler.EnterpriseProcessingFailureHandler;
import org.zennoren.plugins.failure.handler.FailureIndexWriter;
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
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The failure handling module installed in the host as the program does, with the licence module. */
class EnterpriseFailureHandlerModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * One client for all requests, pinned to HTTP/1.1.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // The root password set here is the one that send uses for basic auth.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseFailureHandlerModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds basic auth as admin with the root password and a JSON content type to every request.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A failure with message id m-1, a two-field message and null as the last argument. Only the
     * type varies between uses.
     */
    private static Failure failure(FailureType type) {
        return new Failure(type, "pipeline", "rule failed", "division by zero", DateTime.now(DateTimeZone.UTC),
                "m-1", Map.of("source", "web1", "message", "hello"), null);
    }

    @Test
    void configIsServedOverHttpWithTheMigratedDefaultsAndChangesNeedALicence() throws Exception {
        // Reading the config works without a licence.
        final HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "failures/config")));
        assertThat(get.statusCode()).isEqualTo(200);
        // The defaults served over HTTP: processing failures submitted, indexing failures not
        // persisted.
        assertThat(get.body()).contains("\"submitProcessingFailure\":true").contains("\"persistIndexingFailure\":false");
        // The injected configuration object agrees with what the endpoint returns.
        assertThat(host.getInstance(FailureHandlingConfiguration.class).submitProcessingFailures()).isTrue();

        final HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "failures/config"))
                .PUT(HttpRequest.BodyPublishers.ofString("{\"persistIndexingFailure\":true,\"persistFailedMessage\":true,"
                        + "\"submitProcessingFailure\":true,\"keepFailedMessageDuplicate\":false,\"persistInputFailure\":true}")));
        // 402 means the change is refused for lack of a licence. The body sent is otherwise a full
        // config.
        assertThat(put.statusCode()).isEqualTo(402);

        final HttpResponse<String> list = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "failures")));
        // Listing failures is refused the same way.
        assertThat(list.statusCode()).isEqualTo(402);
    }

    @Test
    void theFailureIndexSetIsCreatedForFailuresOnly() {
        // The module creates the index set; it is found by its gl-failures prefix.
        final IndexSetConfig config = host.getInstance(IndexSetService.class).findOne(Filters.eq("index_prefix", "gl-failures")).orElseThrow();

        assertThat(config.indexTemplateType()).contains("failures");
        // Not a regular index set, but it still accepts writes.
        assertThat(config.isRegular()).isFalse();
        assertThat(config.isWritable()).isTrue();
    }

    @Test
    void handlersTakeTheirOwnFailureTypeAndStayOffWithoutLicence() {
        // The handlers form a multibound set, so all three are read through a Set key.
        final Set<FailureHandler> handlers = host.getInjector().getInstance(Key.get(new TypeLiteral<Set<FailureHandler>>() {}));
        assertThat(handlers).hasSize(3);

        final FailureHandler processing = host.getInstance(EnterpriseProcessingFailureHandler.class);
        assertThat(processing.supports(new FailureBatch(FailureType.PROCESSING, List.of()))).isTrue();
        // The processing handler takes only processing batches.
        assertThat(processing.supports(new FailureBatch(FailureType.INDEXING, List.of()))).isFalse();
        assertThat(processing.isEnabled()).isFalse();
        // Exactly one of the three handlers takes input failures.
        assertThat(handlers.stream().filter(handler -> handler.supports(new FailureBatch(FailureType.INPUT, List.of())))).hasSize(1);
        // With the processing handler disabled, submitting a processing failure returns zero.
        assertThat(host.getInstance(FailureSubmissionService.class).submit(new FailureBatch(FailureType.PROCESSING, List.of(failure(FailureType.PROCESSING))))).isZero();
    }

    @Test
    void failuresAreWrittenToTheWriteAliasWithTheFailedMessageOnlyWhenConfigured() {
        final IndexSetConfig indexSet = host.getInstance(IndexSetService.class).findOne(Filters.eq("index_prefix", "gl-failures")).orElseThrow();
        // The writer targets the write alias, so an index behind that alias is created first.
        final String alias = new MongoIndexSet(indexSet).getWriteIndexAlias();
        final Indices indices = host.getInstance(Indices.class);
        indices.create(alias, new MongoIndexSet(indexSet));
        final FailureIndexWriter writer = host.getInstance(FailureIndexWriter.class);

        // The two configs differ only in the first and third flags. With both false, the failed
        // message is left out.
        final IndexingResults without = writer.write(List.of(failure(FailureType.PROCESSING)), EnterpriseFailureHandlerConfig.create(false, true, false, true, false));
        final IndexingResults with = writer.write(List.of(failure(FailureType.INDEXING)), EnterpriseFailureHandlerConfig.create(true, true, true, true, false));

        // Both writes land in the same alias: one document each.
        assertThat(indices.documentCount(alias)).isEqualTo(2);
        // The stored document carries the failure type in lower case and the id of the message
        // that failed.
        assertThat(((FailureIndexWriter.FailureDocument) without.successes().getFirst().message()).fields())
                .containsEntry("failure_type", "processing").containsEntry("source_message_id", "m-1").doesNotContainKey("failed_message");
        // With the first and third flags true, the whole message map is stored under
        // failed_message.
        assertThat(((FailureIndexWriter.FailureDocument) with.successes().getFirst().message()).fields())
                .containsEntry("failed_message", Map.of("source", "web1", "message", "hello"));
    }
}
