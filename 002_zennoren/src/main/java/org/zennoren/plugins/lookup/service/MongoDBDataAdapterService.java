/*
 * Stores key/value entries for lookup data adapters in a MongoDB collection, each document tagged
 * with data_adapter_id and a key that is unique within that adapter. The constructor binds the
 * collection and its helpers, creates the indexes and subscribes to the cluster event bus, so
 * deleting adapters removes their entries. Entries carrying ttl and ttlUnit get an absolute
 * expire_after computed at write time, which the TTL index uses to drop them. Every read, delete,
 * replace and value-array update is scoped by adapter id, and the key-based writes upsert.
 */
package org.zennoren.plugins.lookup.service;

import com.google.common.eventbus.Subscribe;
import com.google.common.net.InetAddresses;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.validation.constraints.NotBlank;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;
import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterStats;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.events.DataAdaptersDeleted;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.utilities.IpSubnet;
import org.graylog2.utilities.ReservedIpChecker;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class MongoDBDataAdapterService {
    static final String COLLECTION_NAME = "lut_mongodb_data_adapter";

    private final MongoCollection<MongoDBDataAdapterEntry> collection;
    private final MongoUtils<MongoDBDataAdapterEntry> mongoUtils;
    private final MongoPaginationHelper<MongoDBDataAdapterEntry> paginationHelper;

    @Inject
    public MongoDBDataAdapterService(final MongoCollections mongoCollections,
                                     final ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, MongoDBDataAdapterEntry.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);

        // Three indexes: data_adapter_id alone for adapter-wide queries, a unique data_adapter_id
        // plus key pair so each key appears at most once per adapter, and a TTL index under which
        // MongoDB removes a document once its expire_after date has passed; documents without that
        // field never expire.
        collection.createIndexes(
                List.of(
                        new IndexModel(Indexes.ascending("data_adapter_id")),
                        new IndexModel(Indexes.ascending("data_adapter_id", "key"), new IndexOptions().unique(true)),
                        // We also need an index on "expire_after" field to support document expiry
                        new IndexModel(Indexes.ascending("expire_after"),
                                new IndexOptions().expireAfter(0L, TimeUnit.SECONDS)))
        );
        // Registering here lets handleAdapterDelete receive DataAdaptersDeleted events.
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    public PaginatedList<MongoDBDataAdapterEntry> searchPaginated(SearchQuery query, String adapterId, SortOrder sortOrder, String primarySortField, int page, int perPage) {
        // The caller's search filter is ANDed with the adapter id, so a query cannot reach another
        // adapter's entries; sorting and paging are left to the pagination helper.
        return paginationHelper.filter(Filters.and(query.toBson(), Filters.eq("data_adapter_id", adapterId)))
                .sort(sortOrder.toBsonSort(primarySortField))
                .perPage(perPage)
                .page(page);
    }

    public Optional<MongoDBDataAdapterEntry> getByAdapterIdAndKey(final String adapterId, final String key) {
        // The unique pair index allows at most one match, so first() returns that entry or null,
        // which becomes an empty Optional.
        final var entry = collection.find(Filters.and(Filters.eq("data_adapter_id", adapterId), Filters.eq("key", key))).first();
        return Optional.ofNullable(entry);
    }

    public Optional<MongoDBDataAdapterEntry> getByAdapterIdAndEntryId(final String adapterId, final String entryId) {
        final MongoDBDataAdapterEntry entry;
        entry = collection.find(Filters.and(Filters.eq("data_adapter_id", adapterId), MongoUtils.idEq(entryId))).first();
        return Optional.ofNullable(entry);
    }

    public void deleteByAdapterIdAndEntryId(String adapterId, String entryId) {
        collection.deleteOne(Filters.and(Filters.eq("data_adapter_id", adapterId), MongoUtils.idEq(entryId)));
    }

    public void deleteAllByAdapterId(final String adapterId) {
        collection.deleteMany(Filters.eq("data_adapter_id", adapterId));
    }

    public void deleteByAdapterIdAndKey(final String adapterId, final String key) {
        // Because of the unique pair index, at most one document matches even though deleteMany is
        // used.
        collection.deleteMany(Filters.and(Filters.eq("data_adapter_id", adapterId), Filters.eq("key", key)));
    }

    public List<MongoDBDataAdapterEntry> getEntriesForAdapterId(String adapterId) {
        return this.collection.find(Filters.eq("data_adapter_id", adapterId))
                .into(new ArrayList<>());
    }

    @MustBeClosed
    public Stream<MongoDBDataAdapterEntry> streamEntriesForAdapterId(String adapterId, int chunkSize) {
        final Bson query = Filters.eq("data_adapter_id", adapterId);

        return MongoUtils.stream(collection.find(query).batchSize(chunkSize));
    }

    /**
     * Derives expire_after from the entry's ttl before saving; entries lacking ttl or unit are
     * saved as given.
     */
    public MongoDBDataAdapterEntry saveWithTtl(MongoDBDataAdapterEntry entry) {
        final var entryWithTtl = addExpireAfter(entry);

        return this.mongoUtils.save(entryWithTtl);
    }

    /**
     * Add a TTL for an existing key
     *
     * @param adapterId The data adapter id
     * @param key The key to assign the TTL to
     * @param ttlSeconds TTL in seconds
     * @return Entry with TTL applied
     */
    public MongoDBDataAdapterEntry assignTtl(final String adapterId, final String key, final Long ttlSeconds) {
        final var entry = getByAdapterIdAndKey(adapterId, key);
        if (entry.isEmpty()) {
            throw new IllegalArgumentException("Couldn't find entry for key <" + key + "> in data adapter <" + adapterId + ">");
        }

        // The ttl is always stored in seconds here, replacing any earlier unit; updateKey then
        // recomputes expire_after from this ttl at the moment of writing.
        final var entryWithTtl = entry.get().toBuilder()
                .ttl(ttlSeconds)
                .ttlUnit(TimeUnit.SECONDS)
                .expireAfter(getExpireAfter(ttlSeconds, TimeUnit.SECONDS))
                .build();

        return updateKey(adapterId, key, entryWithTtl);
    }


    /**
     * replaceOne swaps in the whole document, so fields absent from entry are dropped. Throws
     * IllegalArgumentException when no document matches, then re-reads the document to return it.
     */
    public MongoDBDataAdapterEntry update(@NotBlank String dataAdapterId,
                                          @NotBlank String entryId,
                                          MongoDBDataAdapterEntry entry) {
        final var entryWithTtl = addExpireAfter(entry);

        final var filter = Filters.and(
                Filters.eq("data_adapter_id", dataAdapterId),
                MongoUtils.idEq(entryId)
        );

        final var result = collection.replaceOne(filter, entryWithTtl);

        if (result.getMatchedCount() == 0) {
            throw new IllegalArgumentException("Couldn't update entry <" + entryId + "> for data adapter <" + dataAdapterId + ">. Entry not found.");
        }

        return this.getByAdapterIdAndEntryId(dataAdapterId, entryId)
                .orElseThrow(() -> new IllegalStateException("Couldn't find entry <" + entryId + "> for data adapter <" + dataAdapterId + ">"));
    }

    /**
     * Replace with upsert: inserts entry when no document has this adapter and key, otherwise
     * replaces it, and returns the stored document as it is after the write.
     */
    public MongoDBDataAdapterEntry updateKey(final String adapterId, final String key, final MongoDBDataAdapterEntry entry) {
        final var entryWithTtl = addExpireAfter(entry);

        final Bson query = Filters.and(
                Filters.eq("data_adapter_id", adapterId),
                Filters.eq("key", key)
        );

        return collection.findOneAndReplace(query, entryWithTtl, new FindOneAndReplaceOptions()
                .upsert(true)
                .returnDocument(ReturnDocument.AFTER));
    }

    public MongoDBDataAdapterEntry addValuesToKey(final String adapterId,
                                                  final String key,
                                                  final List<String> values,
                                                  final boolean allowsDuplicates) {
        final Bson query = Filters.and(
                Filters.eq("data_adapter_id", adapterId),
                Filters.eq("key", key)
        );
        final Bson update;

        // If no document exists, the upsert creates one from the filter's data_adapter_id and key
        // plus the values. Example: stored values [a] with [a, b] added gives [a, a, b] when
        // duplicates are allowed, and [a, b] with addEachToSet.
        if (allowsDuplicates) {
            update = Updates.pushEach("values", values);
        } else {
            update = Updates.addEachToSet("values", values);
        }
        MongoDBDataAdapterEntry upsertedEntry = collection.findOneAndUpdate(query, update, new FindOneAndUpdateOptions()
                .upsert(true)
                .returnDocument(ReturnDocument.AFTER));

        // With upsert and ReturnDocument.AFTER a document is expected back; a null result still
        // raises IllegalArgumentException.
        if (upsertedEntry == null) {
            throw new IllegalArgumentException("Couldn't upsert values for key <" + key + "> in data adapter <" + adapterId + ">");
        }

        return upsertedEntry;
    }

    public MongoDBDataAdapterEntry removeValuesFromKey(final String adapterId, final String key, final List<String> values) {
        final Bson query = Filters.and(
                Filters.eq("data_adapter_id", adapterId),
                Filters.eq("key", key));

        // pullAll removes every occurrence of each listed value, e.g. [a, a, b] minus [a] gives
        // [b]. There is no upsert, so a missing key yields null and then an
        // IllegalArgumentException.
        final Bson update = Updates.pullAll("values", values);

        MongoDBDataAdapterEntry updatedEntry = collection.findOneAndUpdate(query, update, new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));

        if (updatedEntry == null) {
            throw new IllegalArgumentException("Couldn't remove values for key <" + key + "> in data adapter <" + adapterId + ">");
        }

        return updatedEntry;
    }

    public MongoDBDataAdapterStats stats(final String adapterId) {
        return MongoDBDataAdapterStats.builder()
                .entriesCount(collection.countDocuments(Filters.eq("data_adapter_id", adapterId)))
                .build();
    }

    private MongoDBDataAdapterEntry addExpireAfter(final MongoDBDataAdapterEntry entry) {
        // Both ttl and ttlUnit must be set; if either is null, the entry keeps whatever
        // expire_after it already carries.
        if (entry.ttl() != null && entry.ttlUnit() != null) {
            return entry.toBuilder()
                    .expireAfter(getExpireAfter(entry.ttl(), entry.ttlUnit()))
                    .build();
        }
        return entry;
    }

    private DateTime getExpireAfter(final Long ttl, final TimeUnit ttlUnit) {
        // Absolute expiry in UTC counted from now. Example: ttl 2 with HOURS is 7200 seconds, so
        // now plus two hours. toIntExact throws ArithmeticException when the seconds exceed the
        // int range, roughly 68 years.
        return DateTime.now(DateTimeZone.UTC).plusSeconds(Math.toIntExact(ttlUnit.toSeconds(ttl)));
    }

    @Subscribe
    public void handleAdapterDelete(DataAdaptersDeleted dataAdaptersDeleted) {
        // Deletes all entries for each deleted adapter id, one deleteMany per id.
        dataAdaptersDeleted.ids().forEach(adapterId -> deleteAllByAdapterId(adapterId));
    }

    /**
     * Returns true and leaves the key untouched when keyVal already parses as a subnet. A plain
     * IPv4 or IPv6 address is also accepted, and the builder's key is rewritten, e.g. 2001:db8::1
     * becomes 2001:db8::1/128. Anything else returns false without changing the builder.
     */
    public boolean isValidCIDRAddress(String keyVal, MongoDBDataAdapterEntry.Builder entryBuilder) {
        boolean isValid = true;
        Optional<IpSubnet> subnet = ReservedIpChecker.stringToSubnet(keyVal);
        if (subnet.isEmpty()) {
            // If a plain address is passed, turn it into a single-host subnet, e.g. "203.0.113.4" -> "203.0.113.4/32"
            try {
                InetAddress tempIP = InetAddresses.forString(keyVal);
                if (tempIP instanceof Inet4Address) {
                    entryBuilder.key(StringUtils.f("%s/%s", keyVal, 32));
                } else if (tempIP instanceof Inet6Address) {
                    entryBuilder.key(StringUtils.f("%s/%s", keyVal, 128));
                } else {
                    isValid = false;
                }
            } catch (IllegalArgumentException iae) {
                // forString throws IllegalArgumentException for text that is not an IP literal,
                // such as a host name.
                isValid = false;
            }
        }
        return isValid;
    }
}
