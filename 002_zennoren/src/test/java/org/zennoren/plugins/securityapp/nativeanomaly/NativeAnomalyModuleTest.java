/*
 * Starts one real host per test class with the licence, files and native anomaly modules, then
 * drives native anomaly definitions through the host's event processor engine and object mapper.
 * No licence is installed, so both detector kinds are expected to stop with a precondition error,
 * and the RCF one must leave no detector config behind. Serialisation is checked by round-tripping
 * a config and run parameters through the abstract types. The record and builders here are shared
 * with NativeAnomalyConfigTest.
 */
package org.zennoren.plugins.securityapp.nativeanomaly;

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
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorEngine;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.rcf.DetectorService;
import org.zennoren.plugins.rcf.processor.FeatureFunction;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorParameters;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.HistoricalStatistic;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.LogVolumeConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdDirection;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Native anomaly definitions run by the host's event processor engine with the module installed as the program does. */
class NativeAnomalyModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        // Settings are passed as strings. data_dir points into the temporary directory, so stored
        // state lasts only for this class.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new FilesModule(), new NativeAnomalyModule()));
        // The host must be started before any test calls getInstance. All tests share it, so each
        // one uses its own definition id.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * A minimal EventDefinition built from plain values. config may be null when only the id is
     * needed, as in NativeAnomalyConfigTest.
     */
    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    /**
     * Baseline RCF config: the sum of bytes, shingle size 4, 30 trees and sample size 64. Tests
     * change single values through toBuilder, so this is the reference for the mutability checks.
     */
    static ThresholdedRcfConfig rcfConfig() {
        return ThresholdedRcfConfig.builder()
                .featureField("bytes")
                .featureFunction(FeatureFunction.SUM)
                .shingleSize(4)
                .numberOfTrees(30)
                .sampleSize(64)
                .build();
    }

    /**
     * A range from one minute before the wall clock up to now, in UTC. The licence tests don't
     * depend on its values, and the round-trip test compares only its end.
     */
    static NativeAnomalyEventProcessorParameters lastMinute() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return NativeAnomalyEventProcessorParameters.builder().timerange(AbsoluteRange.create(now.minusMinutes(1), now)).build();
    }

    @Test
    void withoutASecurityLicenceAnRcfDetectorRefusesToRunAndStoresNothing() {
        final Definition definition = new Definition("def-rcf", "Outbound bytes", "", 2,
                NativeAnomalyEventProcessorConfig.builder().subtypeConfig(rcfConfig()).executeEveryMs(60_000).build());

        // With no Security licence the engine is expected to throw
        // EventProcessorPreconditionException. The message is checked so that a precondition
        // failure for some other reason would not pass.
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(definition, lastMinute()))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Security license found");
        // Shows that the refusal happens before any detector config is stored under this
        // definition id.
        assertThat(host.getInstance(DetectorService.class).findConfigByEventDefinitionId("def-rcf")).isEmpty();
    }

    @Test
    void withoutAnEnterpriseLicenceALogVolumeDetectorRefusesToRun() {
        // 24 h of history (86 400 000 ms) reduced by the median, direction HIGH, threshold 150
        // percent and a minimum data ratio of 0.5.
        final LogVolumeConfig logVolume = LogVolumeConfig.builder()
                .historicalTimePeriodMs(86_400_000)
                .historicalStatistic(HistoricalStatistic.MEDIAN)
                .direction(ThresholdDirection.HIGH)
                .thresholdPercent(150)
                .minimumDataRatio(0.5)
                .build();
        // Searches the last hour (3 600 000 ms) and runs every hour.
        final Definition definition = new Definition("def-volume", "Log volume", "", 2,
                NativeAnomalyEventProcessorConfig.builder().subtypeConfig(logVolume).searchWithinMs(3_600_000).executeEveryMs(3_600_000).build());

        // This detector kind needs an Enterprise licence rather than a Security one, so the
        // expected message differs from the RCF test.
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(definition, lastMinute()))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Enterprise license found");
    }

    @Test
    void aStoredDefinitionConfigAndItsRunParametersReadBackAsTheRegisteredTypes() throws Exception {
        // The host's mapper is used so that the subtypes the module registers are in effect.
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        final NativeAnomalyEventProcessorConfig config = NativeAnomalyEventProcessorConfig.builder()
                .subtypeConfig(rcfConfig().toBuilder().categoryField("user").build())
                .streams(java.util.Set.of("stream-1"))
                .executeEveryMs(60_000)
                .build();
        final NativeAnomalyEventProcessorParameters parameters = lastMinute();

        // Reading into the abstract types only yields the concrete classes if the written JSON
        // identifies the subtype, so these lines test the registration of both types.
        final EventProcessorConfig readConfig = objectMapper.readValue(objectMapper.writeValueAsString(config), EventProcessorConfig.class);
        final EventProcessorParameters readParameters = objectMapper.readValue(objectMapper.writeValueAsString(parameters), EventProcessorParameters.class);

        // Equality covers the whole config, including the category field and the stream set. The
        // parameters are checked only by type and by the end of the range.
        assertThat(readConfig).isEqualTo(config);
        assertThat(((NativeAnomalyEventProcessorConfig) readConfig).subtypeConfig()).isInstanceOf(ThresholdedRcfConfig.class);
        assertThat(readParameters).isInstanceOf(NativeAnomalyEventProcessorParameters.class);
        assertThat(((NativeAnomalyEventProcessorParameters) readParameters).timerange().getTo())
                .isEqualTo(parameters.timerange().getTo());
    }
}
