/*
 * Runs correlation event definitions against a shared host that has LicensePluginModule and
 * EnterpriseEventsModule installed. The host is started once before all tests and closed after
 * them, so both tests share its storage and bindings. One test stores two source definitions,
 * builds a correlation over them, and expects the EventProcessorEngine to refuse the run for lack
 * of a licence, leaving no processed timestamp and no deduplication record behind. The other
 * round-trips a correlation config and its run parameters through the host's ObjectMapper and
 * expects the concrete correlation types back.
 */
package org.zennoren.plugins.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.DBEventProcessorStateService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorEngine;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorConfig;
import org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessorParameters;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;
import org.zennoren.plugins.events.processor.correlation.EventDeduplicationService;
import org.zennoren.plugins.license.LicensePluginModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Correlation event definitions run by the host's event processor engine with the module installed as the program does. */
class EnterpriseEventsModuleTest {
    @TempDir
    static Path dataDir;

    /**
     * Shared by all tests; only startHost creates it and only stopHost closes it.
     */
    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseEventsModule()));
        // The host must be started before any test asks it for services.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * A plain EventDefinition, so a definition can be handed to the engine without saving it
     * first.
     */
    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    /**
     * Two sources and two plain rules in login-then-exfiltration order. The search window is
     * 300_000 ms (five minutes) and a run is due every 60_000 ms (one minute).
     */
    private static CorrelationEventProcessorConfig loginThenExfiltration(String loginId, String exfiltrationId) {
        return CorrelationEventProcessorConfig.builder()
                .sources(List.of(CorrelationSource.create("Login", "aggregation-v1", loginId),
                        CorrelationSource.create("Exfiltration", "aggregation-v1", exfiltrationId)))
                .searchWithinMs(300_000)
                .executeEveryMs(60_000)
                .rules(List.of(CorrelationRule.create("r1", null, loginId, null, null),
                        CorrelationRule.create("r2", null, exfiltrationId, null, null)))
                .build();
    }

    @Test
    void withoutALicenceACorrelationDefinitionRefusesToRunAndRecordsNothing() {
        final DBEventDefinitionService definitions = host.getInstance(DBEventDefinitionService.class);
        // The source definitions are saved so that the correlation refers to ids that exist in
        // storage.
        final String loginId = definitions.save(EventDefinitionDto.builder().title("Login").build()).id();
        final String exfiltrationId = definitions.save(EventDefinitionDto.builder().title("Exfiltration").build()).id();
        // An id of 24 hex characters; the same id is used afterwards to look up state.
        final Definition correlation = new Definition("0123456789abcdef01234567", "Login then exfiltration", "", 3,
                loginThenExfiltration(loginId, exfiltrationId));
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // The run covers the last minute up to now.
        final CorrelationEventProcessorParameters parameters = CorrelationEventProcessorParameters.builder()
                .timerange(AbsoluteRange.create(now.minusMinutes(1), now))
                .build();

        // The engine checks the licence before processing and throws a precondition exception with
        // this message.
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(correlation, parameters))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Enterprise license found");
        // The refused run must not move the processed-up-to marker for this definition.
        assertThat(host.getInstance(DBEventProcessorStateService.class).maxProcessedTimestamp(correlation.id())).isEmpty();
        // Nor may it leave any deduplication record for the definition.
        assertThat(host.getInstance(EventDeduplicationService.class).findByEventDefinitionIdAndKey(correlation.id(), "")).isEmpty();
    }

    @Test
    void aStoredCorrelationConfigAndItsRunParametersReadBackAsTheRegisteredTypes() throws Exception {
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        // Fixed 24-character ids that need not exist, since only serialization is checked here.
        final CorrelationEventProcessorConfig config = loginThenExfiltration("aaaaaaaaaaaaaaaaaaaaaaaa", "bbbbbbbbbbbbbbbbbbbbbbbb");
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final CorrelationEventProcessorParameters parameters = CorrelationEventProcessorParameters.builder()
                .timerange(AbsoluteRange.create(now.minusMinutes(5), now))
                .batchSize(100)
                .build();

        // Read back through the base types, so the host must resolve the concrete correlation
        // classes from the type information it wrote.
        final EventProcessorConfig readConfig = objectMapper.readValue(objectMapper.writeValueAsString(config), EventProcessorConfig.class);
        final EventProcessorParameters readParameters = objectMapper.readValue(objectMapper.writeValueAsString(parameters), EventProcessorParameters.class);

        // Equality shows that sources, window, interval and rules all survive the round trip.
        assertThat(readConfig).isEqualTo(config);
        assertThat(readParameters).isInstanceOf(CorrelationEventProcessorParameters.class);
        // batchSize is set explicitly above and must come back unchanged.
        assertThat(((CorrelationEventProcessorParameters) readParameters).batchSize()).isEqualTo(100);
    }
}
