/*
 * Creates, for investigation messages and then for investigation events, a system index set and a
 * system stream that writes into it, and stores both ids as cluster config records. The two parts
 * of upgrade run independently. Each is guarded by its own stream config record, so a rerun only
 * fills in the part that has no stream id yet.
 */
package org.zennoren.plugins.securityapp.migrations;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.ZonedDateTime;

import org.zennoren.plugins.securityapp.investigations.InvestigationsConfiguration;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationMessageIndexTemplateProvider;
import org.zennoren.plugins.securityapp.util.StreamCreationUtils;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.streams.Stream;

/**
 * Sets up the index sets and system streams that hold the events and messages added to
 * investigations as evidence, and records their ids in the cluster config. What is already
 * recorded is not set up again.
 */
public class V20230131153000_AddInvestigationsIndexSetsAndStreams extends Migration {
    /**
     * Template type for the events index set; the messages index set takes its type from
     * InvestigationMessageIndexTemplateProvider instead.
     */
    private static final String EVENTS_TEMPLATE_TYPE = "events";

    private final ClusterConfigService clusterConfigService;
    private final StreamCreationUtils streamCreationUtils;
    /**
     * Both index prefixes come from the named bindings of InvestigationsConfiguration, so the
     * index names follow that configuration.
     */
    private final String messageIndexPrefix;
    private final String eventIndexPrefix;

    @Inject
    public V20230131153000_AddInvestigationsIndexSetsAndStreams(ClusterConfigService clusterConfigService,
                                                                StreamCreationUtils streamCreationUtils,
                                                                @Named(InvestigationsConfiguration.MESSAGE_INDEX_PREFIX) String messageIndexPrefix,
                                                                @Named(InvestigationsConfiguration.EVENT_INDEX_PREFIX) String eventIndexPrefix) {
        this.clusterConfigService = clusterConfigService;
        this.streamCreationUtils = streamCreationUtils;
        this.messageIndexPrefix = messageIndexPrefix;
        this.eventIndexPrefix = eventIndexPrefix;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-01-31T15:30:00Z");
    }

    @Override
    public void upgrade() {
        // Only the stream record decides whether this block runs; its index set record is written
        // again whenever the block runs.
        if (clusterConfigService.get(InvestigationMessagesStreamConfig.class) == null) {
            final IndexSet indexSet = streamCreationUtils.setupSystemIndexSet("Investigation Messages",
                    "Stores the messages added to investigations.", messageIndexPrefix,
                    InvestigationMessageIndexTemplateProvider.INVESTIGATION_MESSAGE_TEMPLATE_TYPE);
            // The index set id is recorded before the stream is created, so it is stored even if
            // stream creation throws.
            clusterConfigService.write(InvestigationMessagesIndexSetConfig.create(indexSet.getConfig().id()));
            final Stream stream = streamCreationUtils.createSystemStream("Investigation Messages",
                    "Stream containing the messages added to investigations", indexSet);
            clusterConfigService.write(InvestigationMessagesStreamConfig.create(stream.getId()));
        }
        // Checked apart from the messages part, so an installation that already has the messages
        // stream still gets the events one.
        if (clusterConfigService.get(InvestigationEventsStreamConfig.class) == null) {
            final IndexSet indexSet = streamCreationUtils.setupSystemIndexSet("Investigation Events",
                    "Stores the events added to investigations.", eventIndexPrefix, EVENTS_TEMPLATE_TYPE);
            clusterConfigService.write(InvestigationEventsIndexSetConfig.create(indexSet.getConfig().id()));
            final Stream stream = streamCreationUtils.createSystemStream("Investigation Events",
                    "Stream containing the events added to investigations", indexSet);
            clusterConfigService.write(InvestigationEventsStreamConfig.create(stream.getId()));
        }
    }
}
