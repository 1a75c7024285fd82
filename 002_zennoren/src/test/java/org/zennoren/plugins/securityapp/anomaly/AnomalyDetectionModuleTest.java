/*
 * Builds a host with the licence module, AnomalyDetectionModule and a map binding that gives
 * RecordingAdapter as the AnomalyClientAdapter for OpenSearch 2.19.0. Tests then work on detectors
 * through the injector: saving and updating configurations, a content pack round trip, the two
 * migrations that give detectors event definitions and later retire them, and the licence checks
 * on the REST job and on the event processor. RecordingAdapter logs each stop and delete it is
 * asked for, or throws when unreachable is set. The host and the adapter are shared, so detectors
 * saved by earlier tests stay and the migrations process them too.
 */
package org.zennoren.plugins.securityapp.anomaly;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.storage.SearchVersion;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorEngine;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.migrations.V20230525141700_CreateDetectorEventDefinitions;
import org.zennoren.plugins.migrations.V20260306000000_MigrateAnomalyDetectionV1;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfigService;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;
import org.zennoren.plugins.securityapp.anomaly.config.FeatureField;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.anomaly.processor.AnomalyEventProcessorParameters;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Anomaly detection as the host joins it: the module installed with the licence module and a
 * search server plug-in that answers for the detected version (here one that records what it is
 * asked, in place of the search server).
 */
class AnomalyDetectionModuleTest {
    /**
     * Static, so JUnit creates it before startHost, and it lasts for the whole class.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * A shared HTTP/1.1 client, used by the one REST test.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * One adapter serves the whole class. Tests clear its calls and switch unreachable on, so they
     * must reset it after use.
     */
    private static final RecordingAdapter searchServer = new RecordingAdapter();

    /**
     * Answers the detector calls the migrations make and records each one in calls as "stop <id>"
     * or "delete <id>", in the order the calls arrive.
     */
    static class RecordingAdapter implements AnomalyClientAdapter {
        final List<String> calls = new ArrayList<>();
        /**
         * When true, every call throws before anything is recorded.
         */
        boolean unreachable;

        @Override
        public DeleteDetectorResponse deleteDetectorById(String detectorId) {
            answer("delete " + detectorId);
            // The delete answer is null. The tests only check that the call was recorded.
            return null;
        }

        @Override
        public DetectorStatusResponse stopDetector(String detectorId) {
            answer("stop " + detectorId);
            // The stop answer carries only the detector id.
            return DetectorStatusResponse.Builder.builder().id(detectorId).build();
        }

        private void answer(String call) {
            // Checked first, so a failed call leaves calls unchanged.
            if (unreachable) {
                // Throws an OpenSearchClientException that wraps an IOException, the kind a
                // refused connection gives.
                throw new OpenSearchClientException("search server unreachable", new java.io.IOException("connection refused"));
            }
            calls.add(call);
        }
    }

    @BeforeAll
    static void startHost() {
        // The settings carry the root password that the REST test logs in with.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new AnomalyDetectionModule(), new AbstractModule() {
                    @Override
                    protected void configure() {
                        // Adds this adapter to the map of adapters keyed by SearchVersion. A
                        // service that picks its adapter by version finds this one for OpenSearch
                        // 2.19.0.
                        MapBinder.newMapBinder(binder(), SearchVersion.class, AnomalyClientAdapter.class)
                                .addBinding(SearchVersion.opensearch(2, 19, 0)).toInstance(searchServer);
                    }
                }));
        // The host is started so that the REST endpoint can be reached.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static DetectorDefinition definition(String name) {
        // A complete definition: one feature (the sum of bytes, as bytes_sum), one category field,
        // an interval of 10, a window delay of 1 and a shingle size of 8. Each test passes its own
        // name, since a name that has already been saved is refused.
        return DetectorDefinition.builder()
                .name(name)
                .title("Title of " + name)
                .description("Unusual outbound traffic")
                .timeField("timestamp")
                .indices(List.of("test_*"))
                .featureFields(List.of(FeatureField.Builder.builder().featureName("bytes_sum").fieldName("bytes").operation("sum").build()))
                .categoryField(List.of("source_ip"))
                .detectorIntervalMinutes(10)
                .windowDelayMinutes(1)
                .shingleSize(8)
                .build();
    }

    @Test
    void detectorConfigurationsAreRefusedWithoutASecurityLicence() throws Exception {
        // Basic credentials in "user:password" form, using the root password from the settings
        // above.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "detectors/config"))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(402);
        // The body names the configuration read that was refused.
        assertThat(response.body()).contains("Could not retrieve Anomaly Detection configuration");
    }

    @Test
    void aDetectorIsStoredDisabledAndNotCreatedAndItsNameAndChangesAreChecked() {
        final DetectorConfigService service = host.getInstance(DetectorConfigService.class);
        // Saving only stores the configuration. The checks below show it is disabled and not
        // created.
        final DetectorConfig saved = service.saveDetectorConfiguration(definition("outbound-bytes"));

        // Read back by id, so the checks cover what was stored and not only what save returned.
        final DetectorConfig read = service.getConfigurationById(saved.id()).orElseThrow();
        assertThat(read.enabled()).isFalse();
        assertThat(read.wasCreated()).isFalse();
        // A new detector carries the mapping service's default status.
        assertThat(read.currentStatus()).isEqualTo(DetectorMappingService.DEFAULT_STATUS);
        assertThat(read.featureFields()).extracting(FeatureField::fieldName).containsExactly("bytes");
        assertThat(read.shingleSize()).isEqualTo(8);
        assertThat(service.getMutableConfigurationById(saved.id())).isPresent();

        // A second save under the same name throws IllegalStateException with "Already Exists".
        assertThatThrownBy(() -> service.saveDetectorConfiguration(definition("outbound-bytes")))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Already Exists");
        // An update that changes nothing is refused.
        assertThatThrownBy(() -> service.updateDetectorDefinition(read))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Unable to update");
        // Changing one field, here the shingle size from 8 to 4, lets the update through, and the
        // returned configuration holds the new value.
        assertThat(service.updateDetectorDefinition(read.toBuilder().shingleSize(4).build()).shingleSize()).isEqualTo(4);
    }

    @Test
    void aDetectorReadFromAContentPackKeepsItsIntervalWindowDelayAndShingleSize() {
        // Round trip: definition, then config, then content pack entity, then JSON tree, then
        // EntityV1, then config again.
        final DetectorMappingService mapping = host.getInstance(DetectorMappingService.class);
        // The entity has type anomaly_detector, version 1, and its data is the JSON tree of the
        // mapped entity.
        final EntityV1 entity = EntityV1.builder().id(ModelId.of("pack-detector")).type(ModelType.of("anomaly_detector", "1"))
                .data(host.getInstance(ObjectMapper.class).valueToTree(mapping.mapToAdContentPackEntity(
                        DetectorMappingService.mapDetectorToConfig(definition("pack-detector"))))).build();

        final DetectorConfig imported = mapping.mapEntityToDetectorConfig(entity);

        // The three numbers must come back as definition() set them: 10, 1 and 8.
        assertThat(List.of(imported.detectorIntervalMinutes(), imported.windowDelayMinutes(), imported.shingleSize()))
                .containsExactly(10, 1, 8);
    }

    @Test
    void everyDetectorWithoutAnEventDefinitionGetsOneOnceThatNamesIt() {
        final DetectorConfigService service = host.getInstance(DetectorConfigService.class);
        final DBEventDefinitionService eventDefinitions = host.getInstance(DBEventDefinitionService.class);
        final DetectorConfig detector = service.saveDetectorConfiguration(definition("failed-logins"));
        // One migration instance is used for both runs.
        final V20230525141700_CreateDetectorEventDefinitions migration = host.getInstance(V20230525141700_CreateDetectorEventDefinitions.class);

        // The first run creates an event definition for the detector and stores its id on the
        // detector.
        migration.upgrade();
        final String eventDefinitionId = service.getConfigurationById(detector.id()).orElseThrow().eventDefinitionId();
        // The second run must leave that id as it is and create no second definition.
        migration.upgrade();

        assertThat(eventDefinitionId).isNotNull();
        assertThat(service.getConfigurationById(detector.id()).orElseThrow().eventDefinitionId()).isEqualTo(eventDefinitionId);
        final EventDefinitionDto eventDefinition = eventDefinitions.get(eventDefinitionId).orElseThrow();
        // The event definition's config must hold only this detector's id.
        assertThat(eventDefinition.config()).isEqualTo(AnomalyEventProcessorConfig.builder().detectorId(detector.id()).build());
        // The title comes from the detector's title, "Title of " + name.
        assertThat(eventDefinition.title()).isEqualTo("Title of failed-logins");
        // The event definition is created disabled.
        assertThat(eventDefinition.state()).isEqualTo(EventDefinition.State.DISABLED);
    }

    @Test
    void retiringRemovesCreatedDetectorsFromTheSearchServerAndDisablesThemAndTheirEventDefinitionsOnce() {
        final DetectorConfigService service = host.getInstance(DetectorConfigService.class);
        final DBEventDefinitionService eventDefinitions = host.getInstance(DBEventDefinitionService.class);
        // updateCreatedStatus stores the enabled detector as created on the search server under
        // the id "os-detector-1".
        final DetectorConfig detector = service.updateCreatedStatus(
                service.saveDetectorConfiguration(definition("dns-volume")).toBuilder().enabled(true).build(), "os-detector-1");
        // The detector gets an event definition first, so retiring it has one to disable.
        host.getInstance(V20230525141700_CreateDetectorEventDefinitions.class).upgrade();
        assertThat(service.getConfigurationById(detector.id()).orElseThrow().eventDefinitionEnabled()).isTrue();
        final V20260306000000_MigrateAnomalyDetectionV1 migration = host.getInstance(V20260306000000_MigrateAnomalyDetectionV1.class);

        // Cleared so that only the calls from this run are checked.
        searchServer.calls.clear();
        migration.upgrade();

        // containsSubsequence requires stop before delete for this detector, but allows other
        // calls in between, such as calls for detectors left by earlier tests.
        assertThat(searchServer.calls).containsSubsequence("stop os-detector-1", "delete os-detector-1");
        final DetectorConfig retired = service.getConfigurationById(detector.id()).orElseThrow();
        assertThat(retired.enabled()).isFalse();
        // The detector keeps no search server id.
        assertThat(retired.openSearchId()).isNull();
        assertThat(retired.eventDefinitionEnabled()).isFalse();
        // The stored event definition is disabled too, not only the flag on the detector.
        assertThat(eventDefinitions.get(retired.eventDefinitionId()).orElseThrow().state()).isEqualTo(EventDefinition.State.DISABLED);

        // A second run finds nothing left to retire and makes no search server call at all.
        searchServer.calls.clear();
        migration.upgrade();
        assertThat(searchServer.calls).isEmpty();
    }

    @Test
    void aDetectorWhoseSearchServerIsUnreachableIsStillRetired() {
        final DetectorConfigService service = host.getInstance(DetectorConfigService.class);
        final DetectorConfig detector = service.updateCreatedStatus(
                service.saveDetectorConfiguration(definition("smb-writes")).toBuilder().enabled(true).build(), "os-detector-3");
        // Set before the migration, so its stop and delete calls throw.
        searchServer.unreachable = true;
        // The finally block clears the flag even if upgrade throws, so later tests get a working
        // adapter.
        try {
            host.getInstance(V20260306000000_MigrateAnomalyDetectionV1.class).upgrade();
        } finally {
            searchServer.unreachable = false;
        }

        // Even though the search server calls failed, the detector is retired locally: it is
        // disabled and its search server id is cleared.
        final DetectorConfig retired = service.getConfigurationById(detector.id()).orElseThrow();
        assertThat(retired.enabled()).isFalse();
        assertThat(retired.openSearchId()).isNull();
    }

    /**
     * A minimal EventDefinition whose record components supply the values the engine is handed.
     */
    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    @Test
    void withoutASecurityLicenceAnAnomalyEventDefinitionRefusesToRun() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // No detector with this id is saved. The licence refusal is expected regardless.
        final Definition definition = new Definition("def-anomaly", "Anomalies", "", 2,
                AnomalyEventProcessorConfig.builder().detectorId("000000000000000000000001").build());

        // The engine runs the definition over the last five minutes and must throw the
        // precondition exception that names the missing licence.
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(definition,
                AnomalyEventProcessorParameters.builder().timerange(AbsoluteRange.create(now.minusMinutes(5), now)).build()))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Security license found");
    }
}
