/*
 * Loads a CSV file kept by the file service into memory and answers lookups from it. doStart and
 * doRefresh both call load, which reads the whole file as UTF-8, parses it with readKeyValues and
 * then swaps the volatile fields, so doGet sees either the old data or the new data but never a
 * half-built map. doRefresh then purges the cache, and doStop empties both fields. Config holds
 * the column names, the separator and quote characters, and three optional flags that read as
 * false when absent. Descriptor supplies the defaults and Factory builds instances.
 */
package org.zennoren.plugins.lookup.adapters;

import au.com.bytecode.opencsv.CSVReader;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.net.InetAddresses;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.files.FileService;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.utilities.IpSubnet;
import org.graylog2.utilities.ReservedIpChecker;
import org.joda.time.Duration;

/**
 * Serves the key and value columns of a CSV file that was uploaded through the file service. The
 * first row names the columns. With case-insensitive lookup keys are compared in lower case; with
 * multi-value lookup every row of a key adds a value, otherwise a later row replaces an earlier
 * one; with CIDR lookup the keys are subnets and an IP address finds the most specific one.
 */
public class UploadCSVFileDataAdapter extends LookupDataAdapter {
    public static final String NAME = "uploadcsvfile";

    private final Config config;
    private final FileService fileService;
    /**
     * load replaces this map as a whole and never changes it in place; it is volatile so lookup
     * threads see the newest map. It is empty before start and after stop.
     */
    private volatile Map<String, List<String>> values = Map.of();
    /**
     * This list is filled only when CIDR lookup is on; otherwise it keeps the empty list, and
     * doGet never reads it.
     */
    private volatile List<CidrValues> cidrValues = List.of();

    @Inject
    public UploadCSVFileDataAdapter(@Assisted("id") String id,
                                    @Assisted("name") String name,
                                    @Assisted LookupDataAdapterConfiguration config,
                                    FileService fileService,
                                    MetricRegistry metricRegistry) {
        super(id, name, config, metricRegistry);
        // The configuration must be a Config; any other type fails here with a ClassCastException.
        this.config = (Config) config;
        this.fileService = fileService;
    }

    @Override
    protected void doStart() throws Exception {
        // Any failure while loading, such as an empty file or a missing column, propagates, and
        // the start fails.
        load();
    }

    @Override
    protected void doStop() throws Exception {
        // Both fields are reset, so a stopped adapter answers every lookup with an empty result.
        values = Map.of();
        cidrValues = List.of();
    }

    @Override
    public Duration refreshInterval() {
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // The reload comes before the purge: if load throws, the purge is skipped and the old
        // values stay both in place and in the cache.
        load();
        cachePurge.purgeAll();
    }

    private void load() throws IOException {
        // The whole file is buffered in memory before parsing.
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        fileService.loadFileStream(config.fileId(), content);
        // Only the first character of separator and quotechar is used; the @Size constraint on
        // Config limits each to one character.
        final Map<String, List<String>> loaded = readKeyValues(content.toString(StandardCharsets.UTF_8),
                config.separator().charAt(0), config.quotechar().charAt(0), config.keyColumn(), config.valueColumn(),
                config.isCaseInsensitiveLookup(), config.isMultiValueLookup(), "CSV file <" + config.fileId() + ">");
        // The subnet list is built from the same parsed map, so in CIDR mode the keys are expected
        // to be subnets or addresses; keys that are neither are dropped there.
        if (config.isCidrLookup()) {
            cidrValues = CidrValues.of(loaded);
        }
        // An immutable copy of the map is published last; until this assignment, doGet keeps using
        // the previous map.
        values = Map.copyOf(loaded);
    }

    /**
     * Reads the values of the key column by key from a CSV text whose first row names the columns. With
     * {@code caseInsensitive} keys are in lower case; with {@code multiValue} every row of a key adds a
     * value, otherwise a later row replaces an earlier one. {@code source} names the text in errors.
     */
    public static Map<String, List<String>> readKeyValues(String csv, char separator, char quoteChar, String keyColumn,
                                                          String valueColumn, boolean caseInsensitive, boolean multiValue,
                                                          String source) throws IOException {
        // Because this is a HashMap, the order of the file's rows survives only inside each key's
        // value list.
        final Map<String, List<String>> loaded = new HashMap<>();
        try (CSVReader reader = new CSVReader(new StringReader(csv), separator, quoteChar)) {
            // The first row is the header; null means the text has no rows at all.
            final String[] header = reader.readNext();
            if (header == null) {
                throw new IllegalStateException(source + " is empty");
            }
            // Header names are trimmed before matching, but data cells are not. The match is
            // case-sensitive, and a duplicated name resolves to its first column.
            final List<String> columns = Arrays.stream(header).map(String::trim).toList();
            final int keyIndex = columns.indexOf(keyColumn);
            final int valueIndex = columns.indexOf(valueColumn);
            if (keyIndex < 0 || valueIndex < 0) {
                // When both columns are missing, only the key column is named.
                throw new IllegalStateException(source + " has no column <" + (keyIndex < 0 ? keyColumn : valueColumn) + ">");
            }
            String[] row;
            while ((row = reader.readNext()) != null) {
                // Rows too short to hold both columns are skipped without error. For example, with
                // key index 0 and value index 2, a two-cell row has length 2, and 2 <= 2, so it is
                // dropped.
                if (row.length <= Math.max(keyIndex, valueIndex)) {
                    continue;
                }
                // Locale.ENGLISH keeps lower-casing independent of the default locale. doGet
                // lower-cases lookup keys the same way, so both sides match.
                final String key = caseInsensitive ? row[keyIndex].toLowerCase(Locale.ENGLISH) : row[keyIndex];
                if (multiValue) {
                    // Values are appended in file order, and repeated rows add repeated values.
                    loaded.computeIfAbsent(key, k -> new ArrayList<>()).add(row[valueIndex]);
                } else {
                    // Rows a,1 then a,2 leave a mapped to [2]. With case-insensitive keys, A,1
                    // then a,2 collide the same way.
                    loaded.put(key, List.of(row[valueIndex]));
                }
            }
        }
        return loaded;
    }

    @Override
    protected LookupResult doGet(Object key) {
        // String.valueOf turns a null key into the text null, which is then looked up like any
        // other key.
        final String stringKey = String.valueOf(key);
        final Optional<List<String>> found;
        // In CIDR mode the case-insensitive flag is not applied; the key must be an IP address in
        // text form.
        if (config.isCidrLookup()) {
            found = CidrValues.find(cidrValues, stringKey);
        } else {
            found = Optional.ofNullable(values.get(config.isCaseInsensitiveLookup() ? stringKey.toLowerCase(Locale.ENGLISH) : stringKey));
        }
        // A hit gives the values joined by a comma and a space as the single value, so [x, y]
        // becomes x, y, and it gives the full list as the string list value. A miss gives an empty
        // result.
        return found.map(keyValues -> LookupResult.withoutTTL()
                        .single(String.join(", ", keyValues))
                        .stringListValue(keyValues)
                        .build())
                .orElse(LookupResult.empty());
    }

    /** The values come from the uploaded file; a new file is uploaded to change them. */
    @Override
    public void set(Object key, Object value) {
        throw new UnsupportedOperationException("The values of a CSV file (upload) data adapter can't be changed");
    }

    /** The values of a CIDR lookup by subnet; a key that is a single address is a subnet of that address alone. */
    public record CidrValues(IpSubnet subnet, int prefixLength, List<String> values) {
        public static List<CidrValues> of(Map<String, List<String>> valuesByKey) {
            final List<CidrValues> subnets = new ArrayList<>();
            valuesByKey.forEach((key, keyValues) -> {
                final String cidr = MongoDBDataAdapter.normalizeCIDRKey(key);
                ReservedIpChecker.stringToSubnet(cidr).ifPresent(subnet -> subnets.add(
                        new CidrValues(subnet, Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1)), keyValues)));
            });
            // The list is immutable, so doGet can scan it while load builds the next one.
            return List.copyOf(subnets);
        }

        /** The values of the most specific subnet that holds the address; none when the key is no IP address. */
        public static Optional<List<String>> find(List<CidrValues> cidrValues, String key) {
            // This check comes first so that forString, which rejects text that is not an IP
            // address, is never given such a key.
            if (!InetAddresses.isInetAddress(key)) {
                return Optional.empty();
            }
            final InetAddress address = InetAddresses.forString(key);
            return cidrValues.stream()
                    .filter(entry -> entry.subnet().contains(address))
                    .max(Comparator.comparingInt(CidrValues::prefixLength))
                    .map(CidrValues::values);
        }
    }

    public interface Factory extends LookupDataAdapter.Factory<UploadCSVFileDataAdapter> {
        @Override
        UploadCSVFileDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration configuration);

        @Override
        UploadCSVFileDataAdapter.Descriptor getDescriptor();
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
            // The three flags are set to false rather than left absent, so this default
            // configuration writes them out under NON_ABSENT inclusion.
            return Config.builder()
                    .type(NAME)
                    .fileId("")
                    .separator(",")
                    .quotechar("\"")
                    .keyColumn("key")
                    .valueColumn("value")
                    .caseInsensitiveLookup(false)
                    .multiValueLookup(false)
                    .cidrLookup(false)
                    .build();
        }
    }

    /**
     * Jackson builds a Config through its builder, and NON_ABSENT leaves absent Optional flags out
     * of the written JSON.
     */
    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = AutoValue_UploadCSVFileDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("file_id")
        @NotEmpty
        public abstract String fileId();

        @JsonProperty("separator")
        @Size(min = 1, max = 1)
        @NotEmpty
        public abstract String separator();

        @JsonProperty("quotechar")
        @Size(min = 1, max = 1)
        @NotEmpty
        public abstract String quotechar();

        @JsonProperty("key_column")
        @NotEmpty
        public abstract String keyColumn();

        @JsonProperty("value_column")
        @NotEmpty
        public abstract String valueColumn();

        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        @JsonProperty("multi_value_lookup")
        public abstract Optional<Boolean> multiValueLookup();

        @JsonProperty("cidr_lookup")
        public abstract Optional<Boolean> cidrLookup();

        @JsonIgnore
        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        @JsonIgnore
        public boolean isMultiValueLookup() {
            return multiValueLookup().orElse(false);
        }

        @JsonIgnore
        public boolean isCidrLookup() {
            return cidrLookup().orElse(false);
        }

        /**
         * The builder has no defaults: build fails if a required property is unset, while the
         * Optional flags default to empty.
         */
        public static Builder builder() {
            return new AutoValue_UploadCSVFileDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("file_id")
            public abstract Builder fileId(String fileId);

            @JsonProperty("separator")
            public abstract Builder separator(String separator);

            @JsonProperty("quotechar")
            public abstract Builder quotechar(String quotechar);

            @JsonProperty("key_column")
            public abstract Builder keyColumn(String keyColumn);

            @JsonProperty("value_column")
            public abstract Builder valueColumn(String valueColumn);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);

            @JsonProperty("multi_value_lookup")
            public abstract Builder multiValueLookup(Boolean multiValueLookup);

            @JsonProperty("cidr_lookup")
            public abstract Builder cidrLookup(Boolean cidrLookup);

            public abstract Config build();
        }
    }
}
