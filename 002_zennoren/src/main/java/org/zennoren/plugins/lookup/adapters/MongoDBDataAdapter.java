/*
 * Serves lookup table keys from the entries MongoDBDataAdapterService stores for this adapter's
 * id, and writes set, add and remove calls back through the same service. In plain mode each
 * lookup queries the service for the key. In CIDR mode lookups use only the in-memory cidrEntries
 * map, which doStart and doRefresh fill from the service, the cluster event handlers change, and
 * doStop clears. Only CIDR adapters subscribe to cluster events, and the handlers ignore events
 * meant for other adapter ids.
 */
package org.zennoren.plugins.lookup.adapters;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.eventbus.Subscribe;
import com.google.common.net.InetAddresses;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;
import org.zennoren.plugins.lookup.service.MongoDBDataAdapterService;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.utilities.IpSubnet;
import org.graylog2.utilities.ReservedIpChecker;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks keys up in the entries that MongoDBDataAdapterService keeps for this adapter. Entries whose
 * expire_after has passed count as absent even before MongoDB removes them.
 * <p>
 * A CIDR adapter holds its subnets in memory: a key is an IP address, and the entry of the most
 * specific subnet that contains it answers. The CIDREntryAdded/CIDREntryDeleted/AllCIDREntriesDeleted
 * cluster events that the REST resource posts keep that set up to date on every node.
 */
public class MongoDBDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBDataAdapter.class);
    /**
     * The adapter type name. The Descriptor, the default Config and the Config's JSON type name
     * all use it.
     */
    public static final String NAME = "mongodb";

    private final Config config;
    private final MongoDBDataAdapterService service;
    private final ClusterEventBus clusterEventBus;
    private final Map<String, CidrEntry> cidrEntries = new ConcurrentHashMap<>();

    @Inject
    public MongoDBDataAdapter(@Assisted("dto") DataAdapterDto dto,
                              MongoDBDataAdapterService service,
                              ClusterEventBus clusterEventBus,
                              MetricRegistry metricRegistry) {
        super(dto.id(), dto.name(), dto.config(), metricRegistry);
        // Assumes the dto holds this adapter's Config; any other configuration type fails here
        // with a ClassCastException.
        this.config = (Config) dto.config();
        this.service = service;
        this.clusterEventBus = clusterEventBus;
    }

    /**
     * The form CIDR keys are stored in: a plain IPv4 address gets "/32", a plain IPv6 address
     * "/128"; anything else is returned as it is.
     */
    public static String normalizeCIDRKey(String key) {
        if (key != null && InetAddresses.isInetAddress(key)) {
            final InetAddress address = InetAddresses.forString(key);
            return key + (address instanceof Inet4Address ? "/32" : "/128");
        }
        return key;
    }

    @Override
    protected void doStart() throws Exception {
        if (config.isCidrLookup()) {
            // Subscribes before the first load, so entries added or deleted from then on also
            // reach this node.
            clusterEventBus.registerClusterEventSubscriber(this);
            loadCidrEntries();
        }
    }

    @Override
    protected void doStop() throws Exception {
        if (config.isCidrLookup()) {
            // Stops receiving events and drops the in-memory set; a restart loads it again from
            // the service.
            clusterEventBus.unregister(this);
            cidrEntries.clear();
        }
    }

    @Override
    public Duration refreshInterval() {
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        if (config.isCidrLookup()) {
            // The set is reloaded first and the cache purged afterwards, so results cached from
            // the old set are not served once the new one is in place.
            loadCidrEntries();
            cachePurge.purgeAll();
        }
    }

    private void loadCidrEntries() {
        // Clearing first removes entries deleted from MongoDB since the last load. Stored entries
        // that normalize to the same key replace each other.
        cidrEntries.clear();
        for (MongoDBDataAdapterEntry entry : service.getEntriesForAdapterId(id())) {
            putCidrEntry(CIDREntryAdded.of(id(), entry));
        }
    }

    private void putCidrEntry(CIDREntryAdded added) {
        final String cidr = normalizeCIDRKey(added.cidr());
        final Optional<IpSubnet> subnet = ReservedIpChecker.stringToSubnet(cidr);
        if (subnet.isEmpty()) {
            // Entries that are not valid subnets are logged and skipped, so one bad entry does not
            // stop the rest from loading.
            LOG.warn("Ignoring entry <{}> of CIDR data adapter <{}>: not a CIDR address", added.cidr(), name());
            return;
        }
        final int prefixLength = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
        // Replaces any entry already under the same normalized key.
        cidrEntries.put(cidr, new CidrEntry(subnet.get(), prefixLength, added.value(), added.expireAfter()));
    }

    @Subscribe
    public void handleCIDREntryAdded(CIDREntryAdded added) {
        // Events reach every subscribed adapter on the node, so each adapter applies only those
        // carrying its own id.
        if (id().equals(added.adapterId())) {
            putCidrEntry(added);
        }
    }

    @Subscribe
    public void handleCIDREntryDeleted(CIDREntryDeleted deleted) {
        if (id().equals(deleted.adapterId())) {
            cidrEntries.remove(normalizeCIDRKey(deleted.cidr()));
        }
    }

    @Subscribe
    public void handleAllCIDREntriesDeleted(AllCIDREntriesDeleted deleted) {
        if (id().equals(deleted.adapterId())) {
            cidrEntries.clear();
        }
    }

    @Override
    protected LookupResult doGet(Object key) {
        // A null key becomes the string "null".
        final String stringKey = String.valueOf(key);
        if (config.isCidrLookup()) {
            return cidrLookup(stringKey);
        }
        // An entry without expireAfter maps to 0, which isExpired treats as never expiring.
        return service.getByAdapterIdAndKey(id(), stringKey)
                .filter(entry -> !isExpired(entry.expireAfter() == null ? 0 : entry.expireAfter().getMillis()))
                .map(MongoDBDataAdapter::resultOf)
                .orElse(LookupResult.empty());
    }

    private LookupResult cidrLookup(String key) {
        if (!InetAddresses.isInetAddress(key)) {
            return LookupResult.empty();
        }
        final InetAddress address = InetAddresses.forString(key);
        return cidrEntries.values().stream()
                .filter(entry -> !isExpired(entry.expireAfter()) && entry.subnet().contains(address))
                .max(Comparator.comparingInt(CidrEntry::prefixLength))
                .map(entry -> LookupResult.withoutTTL().single(entry.value()).build())
                .orElse(LookupResult.empty());
    }

    /**
     * Zero or a negative value means no expiry. Expiry at exactly the current millisecond already
     * counts as expired.
     */
    private static boolean isExpired(long expireAfterMillis) {
        return expireAfterMillis > 0 && expireAfterMillis <= DateTime.now(DateTimeZone.UTC).getMillis();
    }

    private static LookupResult resultOf(MongoDBDataAdapterEntry entry) {
        // Returns both forms: the values joined, so ["a", "b"] gives "a, b", and the list itself.
        return LookupResult.withoutTTL()
                .single(String.join(", ", entry.values()))
                .stringListValue(entry.values())
                .build();
    }

    @Override
    public void set(Object key, Object value) {
        // Replaces the key's entry with one value, the value's string form.
        final String stringKey = String.valueOf(key);
        service.updateKey(id(), stringKey, MongoDBDataAdapterEntry.builder()
                .dataAdapterId(id())
                .key(stringKey)
                .values(List.of(String.valueOf(value)))
                .build());
    }

    @Override
    public LookupResult addStringList(Object key, List<String> values, boolean keepDuplicates) {
        // Failures are logged and turned into an error result, so the caller receives a result
        // rather than an exception.
        try {
            return resultOf(service.addValuesToKey(id(), String.valueOf(key), values, keepDuplicates));
        } catch (Exception e) {
            LOG.warn("Couldn't add values to key <{}> of data adapter <{}>", key, name(), e);
            return LookupResult.withError();
        }
    }

    @Override
    public LookupResult removeStringList(Object key, List<String> values) {
        try {
            return resultOf(service.removeValuesFromKey(id(), String.valueOf(key), values));
        } catch (Exception e) {
            // Same handling as addStringList, but logged at debug level.
            LOG.debug("Couldn't remove values from key <{}> of data adapter <{}>", key, name(), e);
            return LookupResult.withError();
        }
    }

    /**
     * The prefix length is kept alongside the subnet for longest-prefix selection. expireAfter is
     * in epoch milliseconds, with zero or less meaning no expiry.
     */
    private record CidrEntry(IpSubnet subnet, int prefixLength, String value, long expireAfter) {
    }

    /**
     * The assisted-injection factory builds one adapter per DataAdapterDto, and the other
     * constructor arguments are injected.
     */
    public interface Factory extends LookupDataAdapter.Factory2<MongoDBDataAdapter> {
        @Override
        MongoDBDataAdapter create(@Assisted("dto") DataAdapterDto dto);

        @Override
        MongoDBDataAdapter.Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        /**
         * New adapters start in plain key mode.
         */
        @Override
        public Config defaultConfiguration() {
            return Config.builder()
                    .type(NAME)
                    .cidrLookup(false)
                    .build();
        }
    }

    /**
     * With NON_ABSENT, an empty cidr_lookup is left out of the JSON. A stored config without the
     * field reads back as empty, and isCidrLookup then treats the adapter as plain.
     */
    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = AutoValue_MongoDBDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("cidr_lookup")
        public abstract Optional<Boolean> cidrLookup();

        @JsonIgnore
        public boolean isCidrLookup() {
            return cidrLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_MongoDBDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("cidr_lookup")
            public abstract Builder cidrLookup(Boolean cidrLookup);

            public abstract Config build();
        }
    }
}
