/*
 * Stores an Event Hubs processor's partition ownership and checkpoints in one MongoDB collection,
 * with one document per partition and kind, scoped by input id, namespace, hub and consumer group.
 * The processor lists ownership and claims partitions through an eTag compare-and-set, lists
 * checkpoints when it starts, and writes a checkpoint after each handled event. Every write stamps
 * updated_at, which the cleanup service reads to drop records that no processor has touched for a
 * long time.
 */
package org.zennoren.enterprise.integrations.azure.external;

import com.azure.messaging.eventhubs.CheckpointStore;
import com.azure.messaging.eventhubs.models.Checkpoint;
import com.azure.messaging.eventhubs.models.PartitionOwnership;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Keeps the partition ownership and the checkpoints of one Azure input's event processor in
 * MongoDB, so several nodes share the partitions and a restart resumes after the last checkpoint.
 * An ownership claim succeeds only when its eTag is the stored one.
 */
public class AzureCheckpointStore implements CheckpointStore {
    public static final String COLLECTION = "azure_event_hub_checkpoints";
    static final String KIND_OWNERSHIP = "ownership";
    static final String KIND_CHECKPOINT = "checkpoint";
    public static final String FIELD_UPDATED_AT = "updated_at";

    private final MongoCollection<Document> collection;
    private final String inputId;

    @Inject
    public AzureCheckpointStore(MongoConnection mongoConnection, @Assisted String inputId) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION);
        this.inputId = inputId;
    }

    /**
     * Every lookup goes through this filter, so two inputs that read the same hub and consumer
     * group keep separate ownership and checkpoints.
     */
    private Bson key(String kind, String namespace, String eventHub, String consumerGroup) {
        return Filters.and(Filters.eq("input_id", inputId), Filters.eq("kind", kind), Filters.eq("namespace", namespace),
                Filters.eq("event_hub", eventHub), Filters.eq("consumer_group", consumerGroup));
    }

    @Override
    public Flux<PartitionOwnership> listOwnership(String namespace, String eventHub, String consumerGroup) {
        final List<PartitionOwnership> result = new ArrayList<>();
        // The documents are read into a list before the Flux is returned, so the query runs when
        // this method is called, not when the Flux is subscribed to.
        for (Document doc : collection.find(key(KIND_OWNERSHIP, namespace, eventHub, consumerGroup))) {
            result.add(new PartitionOwnership().setFullyQualifiedNamespace(namespace).setEventHubName(eventHub)
                    .setConsumerGroup(consumerGroup).setPartitionId(doc.getString("partition_id"))
                    .setOwnerId(doc.getString("owner_id")).setLastModifiedTime(doc.getLong(FIELD_UPDATED_AT))
                    .setETag(doc.getString("etag")));
        }
        return Flux.fromIterable(result);
    }

    @Override
    public synchronized Flux<PartitionOwnership> claimOwnership(List<PartitionOwnership> requested) {
        final List<PartitionOwnership> claimed = new ArrayList<>();
        for (PartitionOwnership ownership : requested) {
            final Bson partition = Filters.and(key(KIND_OWNERSHIP, ownership.getFullyQualifiedNamespace(), ownership.getEventHubName(),
                    ownership.getConsumerGroup()), Filters.eq("partition_id", ownership.getPartitionId()));
            final Document stored = collection.find(partition).first();
            final String storedETag = stored == null ? null : stored.getString("etag");
            // A stored eTag that differs from the requested one means another owner has claimed
            // the partition since the caller listed it, so the request is left out of the result.
            // For example, stored e1 with requested e1 goes ahead, while requested e0 is skipped.
            if (storedETag != null && !storedETag.equals(ownership.getETag())) {
                continue;
            }
            final String eTag = UUID.randomUUID().toString();
            final long now = System.currentTimeMillis();
            // When a document exists, the update also matches its old eTag, so a claim that
            // changed it between the find and this update matches nothing. When none exists, the
            // update upserts, and MongoDB copies the filter's equality fields into the new
            // document; later lookups match on those fields.
            final Bson filter = stored == null ? partition : Filters.and(partition, Filters.eq("etag", storedETag));
            final UpdateResult result = collection.updateOne(filter, Updates.combine(Updates.set("owner_id", ownership.getOwnerId()),
                    Updates.set("etag", eTag), Updates.set(FIELD_UPDATED_AT, now)), new com.mongodb.client.model.UpdateOptions().upsert(stored == null));
            // Neither a match nor an insert means the compare-and-set lost, so the partition is
            // not reported as claimed.
            if (result.getMatchedCount() == 0 && result.getUpsertedId() == null) {
                continue;
            }
            // The caller's object is given the new eTag and time, and it must send that eTag with
            // its next claim.
            claimed.add(ownership.setETag(eTag).setLastModifiedTime(now));
        }
        return Flux.fromIterable(claimed);
    }

    @Override
    public Flux<Checkpoint> listCheckpoints(String namespace, String eventHub, String consumerGroup) {
        final List<Checkpoint> result = new ArrayList<>();
        for (Document doc : collection.find(key(KIND_CHECKPOINT, namespace, eventHub, consumerGroup))) {
            result.add(new Checkpoint().setFullyQualifiedNamespace(namespace).setEventHubName(eventHub)
                    .setConsumerGroup(consumerGroup).setPartitionId(doc.getString("partition_id"))
                    .setOffset(doc.getLong("offset")).setSequenceNumber(doc.getLong("sequence_number")));
        }
        return Flux.fromIterable(result);
    }

    @Override
    public Mono<Void> updateCheckpoint(Checkpoint checkpoint) {
        final Bson partition = Filters.and(key(KIND_CHECKPOINT, checkpoint.getFullyQualifiedNamespace(), checkpoint.getEventHubName(),
                checkpoint.getConsumerGroup()), Filters.eq("partition_id", checkpoint.getPartitionId()));
        // The whole document is rebuilt, so the replace leaves exactly one checkpoint document per
        // partition. Its timestamp is taken when the Mono is made.
        final Document doc = new Document("input_id", inputId).append("kind", KIND_CHECKPOINT)
                .append("namespace", checkpoint.getFullyQualifiedNamespace()).append("event_hub", checkpoint.getEventHubName())
                .append("consumer_group", checkpoint.getConsumerGroup()).append("partition_id", checkpoint.getPartitionId())
                .append("offset", checkpoint.getOffset()).append("sequence_number", checkpoint.getSequenceNumber())
                .append(FIELD_UPDATED_AT, System.currentTimeMillis());
        // The write runs only when the returned Mono is subscribed to.
        return Mono.fromRunnable(() -> collection.replaceOne(partition, doc, new ReplaceOptions().upsert(true)));
    }

    public interface Factory {
        AzureCheckpointStore create(String inputId);
    }
}
