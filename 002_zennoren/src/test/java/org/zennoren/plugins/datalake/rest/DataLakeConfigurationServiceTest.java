/*
 * Tests `DataLakeConfigurationService` against a MongoDB connection and a `ClusterEventBus`. An
 * anonymous subscriber collects every `DataLakeArchivingConfigUpdateEvent`, so the tests can check
 * both the stored configurations and what was announced. The tests cover enabling streams through
 * a permission predicate and changing the retention time and enabled flag of one stream.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datalake.DataLakeArchivingConfigUpdateEvent;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Which streams are written into the Data Lake, and for how long their data is kept, as stored in
 * MongoDB and announced to the cluster.
 */
class DataLakeConfigurationServiceTest {
    private final ClusterEventBus eventBus = new ClusterEventBus();
    /**
     * Filled by the subscriber that `setUp` registers. A new list is created for each test
     * instance.
     */
    private final List<DataLakeArchivingConfigUpdateEvent> events = new ArrayList<>();
    private MongoConnection mongoConnection;
    private DataLakeConfigurationService service;

    @BeforeEach
    void setUp() {
        mongoConnection = new MongoConnection(null);
        // `findAndRegisterModules` adds the Jackson modules on the classpath. This is how the
        // `Duration` retention times can be stored.
        service = new DataLakeConfigurationService(new MongoCollections(new ObjectMapper().findAndRegisterModules(), mongoConnection), eventBus);
        eventBus.register(new Object() {
            @Subscribe
            public void on(DataLakeArchivingConfigUpdateEvent event) {
                events.add(event);
            }
        });
    }

    @AfterEach
    void tearDown() {
        mongoConnection.close();
    }

    @Test
    void onlyPermittedStreamsAreEnabledAndTheChangeIsAnnounced() {
        // The predicate refuses "forbidden", so only s1 and s2 get a configuration.
        service.enable(streamId -> !streamId.equals("forbidden"),
                new DataLakeConfigEnableRequest(Set.of("s1", "s2", "forbidden"), true));

        assertThat(service.getEnabledConfigurations()).extracting(DataLakeArchivingConfiguration::streamId)
                .containsExactlyInAnyOrder("s1", "s2");
        assertThat(service.getByStreamId("forbidden")).isEmpty();
        // Enabling several streams sends a single event, which carries the ids of the
        // configurations that were enabled.
        assertThat(events).hasSize(1);
        assertThat(events.getFirst().configIds())
                .containsExactlyInAnyOrderElementsOf(service.getByStreamIds(List.of("s1", "s2")).stream().map(DataLakeArchivingConfiguration::id).toList());
    }

    @Test
    void retentionTimeAndEnabledFlagChangeOneConfigurationPerStream() {
        // Enable, set retention, then disable all apply to the configuration of "s1". No second
        // one is created, as `all()` having one entry shows.
        service.enable(streamId -> true, new DataLakeConfigEnableRequest(Set.of("s1"), true));
        service.setArchiveRetentionTime("s1", Duration.ofDays(30));
        service.enable(streamId -> true, new DataLakeConfigEnableRequest(Set.of("s1"), false));

        assertThat(service.all()).hasSize(1);
        final DataLakeArchivingConfiguration config = service.getByStreamId("s1").orElseThrow();
        assertThat(config.enabled()).isFalse();
        // Disabling keeps the retention time set earlier.
        assertThat(config.retentionTime()).isEqualTo(Duration.ofDays(30));
        assertThat(service.get(config.id())).contains(config);
        // A disabled configuration is stored but not listed as enabled.
        assertThat(service.getEnabledConfigurations()).isEmpty();
    }
}
