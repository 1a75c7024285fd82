/*
 * Serves URLhaus URL lookups from a storage table that only the cluster's master node fills. On
 * start, every node checks the license, and the master then validates the config, empties the
 * table and loads the whole selected feed. On each refresh, the master loads data only when the
 * downloader reports a changed feed. It upserts rows stamped with one update time, deletes rows
 * older than that stamp, purges caches and posts an update event. Each CSV line becomes a
 * URLhausRecord keyed by its URL, lowercased when case-insensitive lookup is on, and doGet reads
 * that storage without any master check.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;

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

public class URLhausDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(URLhausDataAdapter.class);

    public static final String NAME = "urlhaus";

    private static final String LICENSE_CHECK_FAILED_MESSAGE =
            "The abuse.ch URLhaus data adapter been stopped because a valid enterprise license was not found. "
            + "A valid license is required to use this feature.";

    private static final int MINIMUM_REFRESH_SECONDS = 300;

    /**
     * Rows are buffered and upserted in groups of this size, so a load never holds the whole feed
     * as DTOs at once.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;

    /**
     * The trailing ZZ accepts the "Z" that parseLine appends to the zone-less feed timestamps.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");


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

    public interface Factory extends LookupDataAdapter.Factory<URLhausDataAdapter> {
        @Override
        URLhausDataAdapter create(@Assisted("id") String id,
                                  @Assisted("name") String name,
                                  LookupDataAdapterConfiguration config);

        @Override
        Descriptor getDescriptor();
    }

    @Inject
    public URLhausDataAdapter(@Assisted("id") String id,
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
                              EventBus eventBus) {
        super(id, name, config, metricRegistry);
        // The cast assumes the framework passes this adapter's own Config; any other configuration
        // type fails here with ClassCastException.
        this.config = (Config) config;
        // Both the downloader and the storage are obtained for this adapter specifically: the
        // downloader by id, the storage by passing this instance.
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
        // This check runs before the master-only check below, so non-master nodes also refuse to
        // start without a license.
        if (!this.licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");

        // Do not load data on non-elected cluster nodes
        if (!shouldHandleUpdates()) {
            return;
        }

        // A Config built through its Builder always has a feedType, so in practice this guards
        // against an empty feed URL.
        if (null == config.feedType() || Strings.isNullOrEmpty(config.feedType().url())) {
            throw new IllegalStateException("Feed Type needs to be set");
        }

        // Repeats the @Min bound at run time because build() only checks presence; for example, a
        // stored value of 60 stops the adapter here.
        if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }

        LOG.debug("Starting abuse.ch URLhaus data adapter for data set: {}", config.feedType().url());
        mongoStorage.init();
        // The table is emptied before the full load, so a start never keeps rows from a previous
        // feed type.
        mongoStorage.purgeTable();

        // Try-with-resources closes the stream before the finally block calls cleanUpData, and the
        // cleanup still runs when parsing or upserting throws.
        try (final Stream<String> csvData = dataDownloader.getData(config.feedType().url(), config.feedType().isZipped())) {
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // saturatedCast clamps to the int range, so an interval above 2147483647 seconds becomes
        // exactly that many seconds instead of wrapping to a negative value.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // Do not execute refresh on non-elected cluster nodes
        if (!shouldHandleUpdates()) {
            return;
        }

        // An empty Optional means the feed is unchanged; storage, caches and the error state are
        // then left as they are.
        final Optional<AbuseChDataDownloader.StreamSupplier<String>> csvDataIfModified = dataDownloader.getDataIfModified(config.feedType().url(), config.feedType().isZipped());
        if (csvDataIfModified.isEmpty()) {
            // skipping update since the content is unmodified.
            return;
        }

        try (final Stream<String> csvData = csvDataIfModified.get().stream()) {
            // One timestamp stamps every row of this load, and deleteNotUpdatedSince then removes
            // only rows from earlier loads, that is, URLs no longer in the feed. Populating before
            // deleting keeps the existing rows answering lookups during the reload.
            final DateTime updateTime = Tools.nowUTC();
            populateDB(csvData, updateTime);
            mongoStorage.deleteNotUpdatedSince(updateTime);
            // These steps run only if loading and deleting succeed, since an exception skips them.
            // The store is complete before the caches are purged, so a purged cache refills from
            // the new data.
            clearError();
            cachePurge.purgeAll();
            // Posts this adapter's id on the event bus as a shared-store update, after the local
            // cache purge.
            eventBus.post(AdapterSharedStoresUpdated.create(id()));
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    /**
     * Consumes the stream once, skipping lines that parseLine rejects, and upserts in batches; for
     * example, 2500 parsed records give two upserts of 1000 inside the loop and a final one of 500
     * after it.
     */
    private void populateDB(Stream<String> csvData, DateTime updateTime) {
        final List<LookupStorageDto> dbRecords = Lists.newArrayList();

        for (Iterator<String> it = csvData.iterator(); it.hasNext(); ) {
            final String line = it.next();
            final URLhausRecord record = parseLine(line);

            if (null == record) {
                continue;
            }

            // Lowercasing with Locale.ROOT keeps the stored key independent of the server's
            // default locale.
            final String key = config.isCaseInsensitiveLookup() ? record.url().toLowerCase(Locale.ROOT) : record.url();
            dbRecords.add(LookupStorageDto.builder()
                    .key(key)
                    .data(record)
                    .updatedAt(updateTime)
                    .build());
            // After each flush the same list is cleared and reused for the next batch.
            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                mongoStorage.upsert(dbRecords);
                dbRecords.clear();
            }
        }

        // Skips the final upsert when nothing is buffered, including when the feed had no usable
        // lines.
        if (dbRecords.size() > 0) {
            mongoStorage.upsert(dbRecords);
        }
    }

    @Override
    public void doStop() throws Exception {
        // This log line is written on every node, before the master check.
        LOG.debug("Stopping abuse.ch URLhaus data adapter for data set: {}", config.feedType().url());

        // Do not execute stop on non-elected cluster nodes
        if (!shouldHandleUpdates()) {
            return;
        }

        // Drop table if the adapter gets deleted
        if (!dataAdapterService.get(id()).isPresent()) {
            mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(Object key) {
        // String.valueOf turns any key into text, including "null" for a null key, before the
        // optional lowercasing.
        final String stringKey = config.isCaseInsensitiveLookup() ?
                String.valueOf(key).toLowerCase(Locale.ENGLISH) : String.valueOf(key);

        final Object value = mongoStorage.lookup(stringKey).orElse(null);

        if (value == null) {
            return LookupResult.empty();
        }

        // The stored value is converted twice: into a record, whose threat type becomes the single
        // value, and into a plain map, which is returned as the multi-value part.
        final URLhausRecord record = objectMapper.convertValue(value, URLhausRecord.class);
        final Map<Object, Object> recordAsMap = objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT);

        return LookupResult.multi(record.threatType(), recordAsMap);
    }

    @Override
    public void set(Object key, Object value) {
        // Values come only from feed loads; writing through the adapter is not supported.
        throw new UnsupportedOperationException();
    }

    /**
     * True only when this node's registry entry reports master; a node missing from the registry
     * gets false and skips loads, refreshes and teardown.
     */
    private boolean shouldHandleUpdates() {
        try {
            final Node myNode = this.nodeService.byNodeId(this.serverStatus.getNodeId());
            return myNode.isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    private URLhausRecord parseLine(String line) {
        // Skip blank lines and comment lines
        if (line.isEmpty() || '#' == line.charAt(0)) {
            return null;
        }

        try {
            // Reads columns 1 (timestamp), 2 (url), 3 (status), 4 (threat type), 5
            // (comma-separated tags) and 6 (link); column 0 is not used. Only IOException from the
            // parser is caught here, so other exceptions propagate out of the load.
            final String[] values = csvParser.parseLine(line);
            // The feed's timestamps have no zone; they are treated as UTC
            final String timestampString = values[1] + "Z";
            final DateTime parsedTimestamp = DateTime.parse(timestampString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
            return URLhausRecord.builder()
                    .dateAdded(parsedTimestamp)
                    .url(values[2])
                    .urlStatus(values[3])
                    .threatType(values[4])
                    .tags(Arrays.asList(values[5].split(",")))
                    .urlhausLink(values[6])
                    .build();
        } catch (IOException ex) {
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            return null;
        }
    }

    /**
     * Registers the adapter under NAME with Config as its configuration class.
     */
    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // Defaults are the online-only feed, a 300-second refresh and case-sensitive keys.
            return Config.builder()
                    .type(NAME)
                    .feedType(FeedType.ONLINE_ONLY)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS) // min is 5 minutes for this adapter
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = AutoValue_URLhausDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("feed_type")
        @NotEmpty
        public abstract FeedType feedType();

        @JsonProperty("refresh_interval")
        @Min(MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        /**
         * An absent flag is treated as false, which matches the default configuration.
         */
        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_URLhausDataAdapter_Config.Builder();
        }

        /**
         * Nothing adds entries to the multimap, so this returns an empty Optional for any context.
         */
        public Optional<Multimap<String, String>> validate(LookupDataAdapterValidationContext validationContext) {
            Multimap<String, String> errors = ArrayListMultimap.create();

            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("feed_type")
            public abstract Builder feedType(FeedType feedType);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long s);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitive);

            public abstract Config build();
        }
    }
}
