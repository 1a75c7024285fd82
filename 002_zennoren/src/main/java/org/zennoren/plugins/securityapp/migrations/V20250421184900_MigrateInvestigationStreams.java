/*
 * Reads the messages and events stream ids from their cluster config records and sets the scope of
 * each matching stream document to the system scope. Absent records, ids that are not ObjectIds
 * and streams that already have that scope are passed over, so running it again changes nothing
 * and logs nothing.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The streams holding investigation evidence used to be hidden from users by a permitted-streams
 * binding of the investigations module. They are system streams now: the streams that older
 * installations created get the immutable system scope that new ones are created with.
 */
public class V20250421184900_MigrateInvestigationStreams extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250421184900_MigrateInvestigationStreams.class);
    static final String STREAMS_COLLECTION = "streams";
    /**
     * Scope value written to the scope field of the stream documents.
     */
    static final String SYSTEM_SCOPE = "GRAYLOG_IMMUTABLE_SCOPE";

    private final ClusterConfigService clusterConfigService;
    private final MongoCollection<Document> streams;

    @Inject
    public V20250421184900_MigrateInvestigationStreams(ClusterConfigService clusterConfigService, MongoConnection mongoConnection) {
        this.clusterConfigService = clusterConfigService;
        this.streams = mongoConnection.getMongoDatabase().getCollection(STREAMS_COLLECTION);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-04-21T18:49:00Z");
    }

    @Override
    public void upgrade() {
        final List<String> streamIds = new ArrayList<>();
        final InvestigationMessagesStreamConfig messages = clusterConfigService.get(InvestigationMessagesStreamConfig.class);
        final InvestigationEventsStreamConfig events = clusterConfigService.get(InvestigationEventsStreamConfig.class);
        // Either record may be absent and is then skipped; with neither, the loop does nothing.
        if (messages != null) {
            streamIds.add(messages.streamId());
        }
        if (events != null) {
            streamIds.add(events.streamId());
        }
        for (String streamId : streamIds) {
            // new ObjectId throws IllegalArgumentException on a string that is not 24 hex
            // characters, so such an id is skipped instead.
            if (!ObjectId.isValid(streamId)) {
                continue;
            }
            // Excluding streams already in the system scope keeps the modified count at zero for
            // them; a stream with no scope field still matches and gets the scope.
            final long modified = streams.updateOne(
                    Filters.and(Filters.eq("_id", new ObjectId(streamId)), Filters.ne("scope", SYSTEM_SCOPE)),
                    Updates.set("scope", SYSTEM_SCOPE)).getModifiedCount();
            if (modified > 0) {
                LOG.info("Made investigation stream <{}> a system stream", streamId);
            }
        }
    }
}
