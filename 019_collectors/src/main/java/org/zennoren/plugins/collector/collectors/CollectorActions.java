/*
 * Immutable value holding one collector's queued actions, read and written by Jackson through the
 * create factory and mapped to a MongoDB document through the MongoJack annotations.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.collector.collectors.rest.models.CollectorAction;

/** The actions queued for one collector, stored until the collector fetches them. */
@AutoValue
public abstract class CollectorActions {
    /**
     * Nullable so an instance can exist without an id; MongoJack maps this to the document's _id,
     * held as an ObjectId in the store and as its hex string here.
     */
    @JsonProperty("id")
    @Nullable
    @Id
    @ObjectId
    public abstract String getId();

    @JsonProperty("collector_id")
    public abstract String getCollectorId();

    @JsonProperty("created")
    public abstract DateTime getCreated();

    /**
     * Despite the singular name, this holds the whole list of actions, each naming its backend.
     */
    @JsonProperty("action")
    public abstract List<CollectorAction> getAction();

    @JsonCreator
    public static CollectorActions create(@JsonProperty("id") @Id @ObjectId @Nullable String id,
                                          @JsonProperty("collector_id") String collectorId,
                                          @JsonProperty("created") DateTime created,
                                          @JsonProperty("action") List<CollectorAction> action) {
        return new AutoValue_CollectorActions(id, collectorId, created, action);
    }
}
