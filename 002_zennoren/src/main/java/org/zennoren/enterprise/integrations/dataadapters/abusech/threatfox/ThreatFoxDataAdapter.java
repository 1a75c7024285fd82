/*
 * Keeps a copy of a CSV threat-indicator feed in lookup storage and answers lookups from it. On
 * start, after a license check, the master node empties the storage table and loads the full feed.
 * On each refresh it reloads only if the downloader reports a changed file, then deletes rows the
 * new load did not touch, purges the lookup cache and posts a shared-stores event. parseLine turns
 * each CSV line into a ThreatFoxRecord, and populateDB writes these in batches keyed by the
 * indicator value. doGet reads that storage on any node, while only the master node downloads and
 * writes.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Min;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorage;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;
import org.graylog2.cluster.Node;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.NodeService;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.lookup.adapters.LookupDataAdapterValidationContext;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.events.AdapterSharedStoresUpdated;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatFoxDataAdapter  extends LookupDataAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(ThreatFoxDataAdapter.class);

    public static final String NAME = "threatfox";

    private static final String LICENSE_CHECK_FAILED_MESSAGE  = "The abuse.ch ThreatFox data adapter been stopped because a valid enterprise license " +
            "was not found. A valid license is required to use this feature.";

    private static final int MINIMUM_REFRESH_SECONDS = 60 * 60; // 1hr
    /**
     * Records are buffered and upserted this many at a time; for example 2,500 parsed lines become
     * upserts of 1,000, 1,000 and 500.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;
    /**
     * Reads feed timestamps after parseLine appends "Z": a 19-character "yyyy-MM-dd HH:mm:ss"
     * value becomes 20 characters, and ZZ reads the trailing Z as a zero offset, i.e. UTC.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");
    // Note: This is the URL for the entire dataset.
    private static final String FULL_FEED_URL = "https://threatfox.abuse.ch/export/csv/full/";

    private final Config config;
    private final AbuseChDataDownloader dataDownloader;
    private final LookupStorage mongoStorage;
    private final DBDataAdapterService dataAdapterService;
    private final ServerStatus serverStatus;
    private final NodeService nodeService;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final ObjectMapper objectMapper;
    private final CSVParser csvParser;
    private final EventBus eventBus;

    @Inject
    public ThreatFoxDataAdapter(@Assisted("id") String id,
                                @Assisted("name") String name,
                                @Assisted LookupDataAdapterConfiguration config,
                                MetricRegistry metricRegistry,
                                AbuseChDataDownloaderFactory dataDownloaderFactory,
                                EnterpriseIntegrationsLicenseChecker licenseChecker,
                                DBDataAdapterService dataAdapterService,
                                LookupStorageFactory mongoStorageFactory,
                                ServerStatus serverStatus,
                                NodeService nodeService,
                                CSVParser csvParser,
                                ObjectMapper objectMapper,
                                EventBus eventBus
    ) {
        super(id, name, config, metricRegistry);
        this.config = (Config) config;
        // The downloader is obtained per adapter id, and the storage below is obtained for this
        // adapter instance, so each adapter keeps its own data.
        this.dataDownloader = dataDownloaderFactory.getDataDownloader(id);
        this.csvParser = csvParser;
        this.licenseChecker = licenseChecker;
        this.dataAdapterService = dataAdapterService;
        this.mongoStorage = mongoStorageFactory.getStorage(this);
        this.serverStatus = serverStatus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
        this.eventBus = eventBus;
    }

    @Override
    public void doStart() throws Exception {

        // The license is checked before any node-role or storage work, and a failure throws, so
        // the adapter does not start.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");

        LOG.debug("Starting abuse.ch ThreatFox data adapter");
        // Non-master nodes return here without touching storage and only serve reads of what the
        // master wrote.
        if (!shouldHandleUpdates()) {
            return;
        }

         if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }

        // The table is initialised and then emptied, so every start loads the full feed into an
        // empty table.
        this.mongoStorage.init();
        this.mongoStorage.purgeTable();

        // cleanUpData in the finally block runs even if parsing or an upsert throws.
        try (final Stream<String> csvData = dataDownloader.getData(FULL_FEED_URL, true)) {
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // saturatedCast clamps the long setting to the int range, so a value above
        // Integer.MAX_VALUE becomes Integer.MAX_VALUE seconds instead of wrapping to a negative
        // number.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {

        if (!shouldHandleUpdates()) {
            return;
        }

        // An empty Optional means the feed is unchanged, so the existing rows and cache are kept
        // as they are.
        final Optional<AbuseChDataDownloader.StreamSupplier<String>> csvDataIfModified = this.dataDownloader.getDataIfModified(FULL_FEED_URL, true);
        if (!csvDataIfModified.isPresent()) {
            return;
        }
        try (final Stream<String> csvData = csvDataIfModified.get().stream()) {
            // One timestamp is taken before loading and stamped on every upserted row, so the
            // later deleteNotUpdatedSince(updateTime) drops rows with an older stamp, i.e.
            // indicators missing from the new feed.
            final DateTime updateTime = Tools.nowUTC();

            populateDB(csvData, updateTime);

            this.mongoStorage.deleteNotUpdatedSince(updateTime);
            // The error is cleared, the cache purged and the event posted only after the load and
            // the stale-row delete succeed, so a failed load leaves the old cached results in
            // place.
            clearError();

            // If we reach here it means we have the new data set stored properly.
            // Now we can purge the entire cache.
            cachePurge.purgeAll();

            this.eventBus.post(AdapterSharedStoresUpdated.create(id()));

        } finally {
            this.dataDownloader.cleanUpData();
        }
    }

    /**
     * Streams the CSV lines through parseLine, skips lines that yield null, buffers the rest as
     * storage rows and upserts them in batches of MONGO_INSERT_BATCH_SIZE, flushing any remainder
     * at the end.
     */
    private void populateDB(Stream<String> csvData, DateTime updateTime) {
        List<LookupStorageDto> dbRecords = Lists.newArrayList();
        Iterator<String> csvIterator = csvData.iterator();
        while (csvIterator.hasNext()) {

            String line = csvIterator.next();
            ThreatFoxRecord record = parseLine(line);
            if (null == record) {
                continue;
            }

            // With case-insensitive lookup the key is stored lowercased, which matches the
            // lowercasing in doGet.
            String key = config.isCaseInsensitiveLookup()?record.iocValue().toLowerCase(Locale.ROOT):record.iocValue();
            dbRecords.add(LookupStorageDto.builder().key(key).data(record).updatedAt(updateTime).build());

            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                this.mongoStorage.upsert(dbRecords);
                dbRecords.clear();
            }
        }
        // Flushes the final partial batch; with zero parsed records no upsert is made.
        if (dbRecords.size() > 0) {
            this.mongoStorage.upsert(dbRecords);
        }
    }

    @Override
    public void doStop() throws Exception {
        LOG.debug("Stopping abuse.ch ThreatFox data adapter");

        // Only the master node may tear down the shared storage.
        if (!shouldHandleUpdates()) {
            return;
        }

        // If the data adapter no longer exists then we should nuke all of the cached data for this data adapter.
        if (!dataAdapterService.get(id()).isPresent()) {
            this.mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(Object key) {
        // String.valueOf makes any key a string (a null key becomes "null"), and case-insensitive
        // mode lowercases it to match keys stored lowercased by populateDB.
        String stringKey = config.isCaseInsensitiveLookup()
                ? String.valueOf(key).toLowerCase(Locale.ENGLISH)
                : String.valueOf(key);

        final Object value = this.mongoStorage.lookup(stringKey).orElse(null);

        if (value == null) {
            return LookupResult.empty();
        }

        // The single value joins malware, threat type and IOC type with " | ", e.g. "a | b | c",
        // while the multi value is the whole record as a map keyed by ThreatFoxRecord's JSON
        // property names.
        final ThreatFoxRecord record = objectMapper.convertValue(value, ThreatFoxRecord.class);
        final Map<Object, Object> recordAsMap = objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT);
        return LookupResult.multi(record.fkMalware() + " | " + record.threatType() + " | " + record.iocType(), recordAsMap);
    }

    @Override
    public void set(Object key, Object value) {
        // Read-only adapter: rows come only from the feed.
        throw new UnsupportedOperationException();
    }

    /**
     * True only when this node is the master; a node that cannot be found is treated as not
     * master, so it skips all loading and tear-down.
     */
    private boolean shouldHandleUpdates() {
        try {
            final Node myNode = nodeService.byNodeId(serverStatus.getNodeId());
            return myNode.isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    /**
     * Returns null for lines to skip: comment lines starting with '#', indicators first seen more
     * than 90 days ago unless older IOCs are included, and lines the CSV parser cannot read, which
     * are logged.
     */
    private ThreatFoxRecord parseLine(String line) {
        if ('#' == line.charAt(0)) {
            return null;
        }

        try {
            String[] values = csvParser.parseLine(line);

            final String firstSeenUtcString = values[0] + "Z";
            final DateTime parsedFirstSeenUtc = DateTime.parse(firstSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);

            // The 90-day cutoff is measured from the current time on each call, so the same line
            // can pass on one load and be dropped on a later one.
            if (!(config.isIncludeOlderIocs()) && parsedFirstSeenUtc.isBefore(Tools.nowUTC().minusDays(90))) {
                return null;
            }

            final String lastSeenUtcString = values[8] + "Z";
            // An empty last-seen column leaves only "Z" (length 1, under 20), so lastSeenUtc
            // becomes null, while a full 19-character timestamp plus Z (length 20) is parsed.
            final DateTime parsedLastSeenUtc = (lastSeenUtcString.length() < 20)?null:DateTime.parse(lastSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);

            // Columns 1 to 13 map in fixed order; alias and tag columns are split on commas into
            // lists, and confidence and anonymous are parsed from text.
            return ThreatFoxRecord.builder()
                    .firstSeenUtc(parsedFirstSeenUtc)
                    .iocId(values[1])
                    .iocValue(values[2])
                    .iocType(values[3])
                    .threatType(values[4])
                    .fkMalware(values[5])
                    .malwareAlias(Arrays.asList(values[6].split(",")))
                    .malwarePrintable(values[7])
                    .lastSeenUtc(parsedLastSeenUtc)
                    .confidenceLevel(Integer.parseInt(values[9]))
                    .reference(values[10])
                    .tags(Arrays.asList(values[11].split(",")))
                    .anonymous(Boolean.parseBoolean(values[12]))
                    .reporter(values[13])
                    .build();
        } catch (IOException ex) {
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            return null;
        }
    }

    /**
     * Assisted-injection factory: the caller supplies id, name and config, and the other
     * constructor arguments are injected.
     */
    public interface Factory extends LookupDataAdapter.Factory<ThreatFoxDataAdapter> {
        @Override
        ThreatFoxDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        ThreatFoxDataAdapter.Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        /**
         * Defaults to a one-hour refresh and case-sensitive keys; includeOlderIocs is left unset
         * and read as false.
         */
        @Override
        public Config defaultConfiguration() {
            return Config.builder()
                    .type(NAME)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS)
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    /**
     * Adapter settings as stored in JSON; NON_EMPTY leaves out empty Optionals when serialized,
     * and the is* helpers read an absent flag as false.
     */
    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = AutoValue_ThreatFoxDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("refresh_interval")
        @Min(value = MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        @JsonProperty("include_older_iocs")
        public abstract Optional<Boolean> includeOlderIocs();

        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        public boolean isIncludeOlderIocs() {
            return includeOlderIocs().orElse(false);
        }

        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }


        public static Builder builder() {
            return new AutoValue_ThreatFoxDataAdapter_Config.Builder();
        }

        public Optional<Multimap<String, String>> validate(LookupDataAdapterValidationContext validationContext) {
            final ArrayListMultimap<String, String> errors = ArrayListMultimap.create();

            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }

        /**
         * Jackson builds Config through this builder, matching the same JSON property names as the
         * accessors.
         */
        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long refreshInterval);

            @JsonProperty("include_older_iocs")
            public abstract Builder includeOlderIocs(Boolean includeOlderIocs);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);

            public abstract Config build();
        }
    }
}
