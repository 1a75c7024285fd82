/*
 * Loads one CSV lookup file from the active bundle into memory and answers lookups from it, with
 * stored overrides taking precedence. load reads the file through the bundle content resolver and
 * parses keys and values with UploadCSVFileDataAdapter.readKeyValues; for CIDR lookup it also
 * builds a subnet index. doStart and every doRefresh call load, and doRefresh then purges the
 * caches. doGet normalizes the key, asks the override provider, then falls back to the CIDR index
 * or the exact map.
 */
package org.zennoren.plugins.illuminate.lookup.adapters;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.lookup.adapters.UploadCSVFileDataAdapter;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.Duration;

/**
 * Serves the key and value columns of a CSV lookup file of the active Illuminate bundle. The path is
 * the file's name within the bundle. An override stored for a key (through the override provider
 * that the config names, "mongo" by default) wins over the file's value. With case-insensitive
 * lookup keys are compared in lower case; with multi-value lookup every row of a key adds a value;
 * with CIDR lookup the keys are subnets and an IP address finds the most specific one.
 */
public class IlluminateCSVFileDataAdapter extends LookupDataAdapter {
    /**
     * One name serves as the descriptor name, the JSON type name of Config and the type in the
     * default config.
     */
    public static final String NAME = "illuminate_csv";

    private final Config config;
    private final BundleContentResolver bundleContentResolver;
    /**
     * Providers are keyed by override type; doGet picks one on each lookup.
     */
    private final Map<String, IlluminateOverrideProvider> overrideProviders;
    /**
     * load and doStop replace both fields whole and never change them in place, so a lookup reads
     * either a complete old map or a complete new one.
     */
    private volatile Map<String, List<String>> values = Map.of();
    private volatile List<UploadCSVFileDataAdapter.CidrValues> cidrValues = List.of();

    @Inject
    public IlluminateCSVFileDataAdapter(@Assisted("dto") DataAdapterDto dto,
                                        BundleContentResolver bundleContentResolver,
                                        Map<String, IlluminateOverrideProvider> overrideProviders,
                                        MetricRegistry metricRegistry) {
        super(dto.id(), dto.name(), dto.config(), metricRegistry);
        // The cast is unchecked, so a dto carrying another config type throws ClassCastException
        // here.
        this.config = (Config) dto.config();
        this.bundleContentResolver = bundleContentResolver;
        this.overrideProviders = overrideProviders;
    }

    @Override
    protected void doStart() throws Exception {
        load();
    }

    @Override
    protected void doStop() throws Exception {
        values = Map.of();
        cidrValues = List.of();
    }

    @Override
    public Duration refreshInterval() {
        // The interval is clamped to at least one second: a check interval of 0 gives 1 s and 60
        // gives 60 s.
        return Duration.standardSeconds(Math.max(config.checkInterval(), 1));
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // Loading comes first so the purged caches refill from the new data. If load throws, the
        // purge is skipped and the previous values stay in place.
        load();
        cachePurge.purgeAll();
    }

    private void load() throws Exception {
        // A file missing from the active bundle fails the start or refresh with an IOException
        // that names the path.
        final BundleFile file = bundleContentResolver.getBundleContent()
                .readCSVLookupTableFile(config.path())
                .orElseThrow(() -> new IOException("Lookup file <" + config.path() + "> is not in the Illuminate bundle"));
        // The bytes are decoded as UTF-8, and only the first character of the separator and the
        // quote char is used. An empty string for either throws StringIndexOutOfBoundsException.
        final Map<String, List<String>> loaded = UploadCSVFileDataAdapter.readKeyValues(new String(file.data(), StandardCharsets.UTF_8),
                config.separator().charAt(0), config.quoteChar().charAt(0), config.keyColumn(), config.valueColumn(),
                config.isCaseInsensitiveLookup(), config.isMultiValueLookup(), "Lookup file <" + config.path() + ">");
        // The CIDR index is built only when CIDR lookup is on, from the same parsed map, and is
        // assigned before values.
        if (config.isCidrLookup()) {
            cidrValues = UploadCSVFileDataAdapter.CidrValues.of(loaded);
        }
        // Map.copyOf makes an unmodifiable copy and throws NullPointerException on a null key or
        // value.
        values = Map.copyOf(loaded);
    }

    @Override
    protected LookupResult doGet(Object key) {
        // String.valueOf turns any key into text, and a null key into "null". With
        // case-insensitive lookup the key is lower-cased in the English locale, so "Host-A"
        // becomes "host-a", the form in which overrides are stored.
        final String stringKey = config.isCaseInsensitiveLookup() ? String.valueOf(key).toLowerCase(Locale.ENGLISH) : String.valueOf(key);
        // With no override type, the provider under MongoDBOverrideProvider.OVERRIDE_TYPE is used.
        // A type with no registered provider yields null, and overrides are skipped.
        final IlluminateOverrideProvider overrides = overrideProviders.get(
                config.overrideType() == null ? MongoDBOverrideProvider.OVERRIDE_TYPE : config.overrideType());
        if (overrides != null) {
            final Optional<IlluminateCSVFileOverrideEntry> override = overrides.getByAdapterIdAndKey(id(), stringKey);
            // An override supplies one value, used both as the single value and as a one-element
            // list.
            if (override.isPresent()) {
                return LookupResult.withoutTTL()
                        .single(override.get().value())
                        .stringListValue(List.of(override.get().value()))
                        .build();
            }
        }
        final Optional<List<String>> found;
        // CIDR lookup searches the subnet index; otherwise only an exact key match counts.
        if (config.isCidrLookup()) {
            found = UploadCSVFileDataAdapter.CidrValues.find(cidrValues, stringKey);
        } else {
            found = Optional.ofNullable(values.get(stringKey));
        }
        // Several values are joined for the single value while the list keeps them apart: ["a",
        // "b"] gives "a, b" and [a, b]. No match gives an empty result.
        return found.map(keyValues -> LookupResult.withoutTTL()
                        .single(String.join(", ", keyValues))
                        .stringListValue(keyValues)
                        .build())
                .orElse(LookupResult.empty());
    }

    /** The file's values come with the bundle; single values are changed through overrides. */
    @Override
    public void set(Object key, Object value) {
        throw new UnsupportedOperationException("The values of an Illuminate CSV data adapter are changed through overrides");
    }

    /**
     * Assisted-injection factory that builds an adapter from a data adapter dto; its descriptor
     * supplies NAME and the default config.
     */
    public interface Factory extends LookupDataAdapter.Factory2<IlluminateCSVFileDataAdapter> {
        @Override
        IlluminateCSVFileDataAdapter create(@Assisted("dto") DataAdapterDto dto);

        @Override
        IlluminateCSVFileDataAdapter.Descriptor getDescriptor();
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // The defaults are a comma separator, a double quote, key and value columns, a
            // 60-second check and all three flags off. The path is empty, which the @NotEmpty on
            // path() rejects once the config is validated. No override type is set, so lookups
            // fall back to the default provider.
            return Config.builder()
                    .type(NAME)
                    .path("")
                    .separator(",")
                    .quoteChar("\"")
                    .keyColumn("key")
                    .valueColumn("value")
                    .checkInterval(60)
                    .caseInsensitiveLookup(false)
                    .multiValueLookup(false)
                    .cidrLookup(false)
                    .build();
        }
    }

    /**
     * Jackson reads this config through Builder. The three flag properties are Optional and read
     * as false through the is methods when absent, and override_type may stay unset.
     */
    @AutoValue
    @JsonAutoDetect
    @JsonDeserialize(builder = IlluminateCSVFileDataAdapter.Config.Builder.class)
    @JsonTypeName(NAME)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("path")
        @NotEmpty
        public abstract String path();

        @JsonProperty("override_type")
        @Nullable
        public abstract String overrideType();

        @JsonProperty("separator")
        @Size(min = 1, max = 1)
        @NotEmpty
        public abstract String separator();

        /**
         * The JSON name is quotechar, without the underscore the other multi-word names use.
         */
        @JsonProperty("quotechar")
        @Size(min = 1, max = 1)
        @NotEmpty
        public abstract String quoteChar();

        @JsonProperty("key_column")
        @NotEmpty
        public abstract String keyColumn();

        @JsonProperty("value_column")
        @NotEmpty
        public abstract String valueColumn();

        /**
         * Validation requires at least 1, and refreshInterval clamps to one second anyway.
         */
        @JsonProperty("check_interval")
        @Min(1)
        public abstract long checkInterval();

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

        public abstract Builder toBuilder();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            /**
             * This is the Jackson creator for the builder. build() throws IllegalStateException
             * when a required property such as path or check_interval was not set.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_IlluminateCSVFileDataAdapter_Config.Builder();
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("path")
            public abstract Builder path(String path);

            @JsonProperty("override_type")
            public abstract Builder overrideType(String overrideType);

            @JsonProperty("separator")
            public abstract Builder separator(String separator);

            @JsonProperty("quotechar")
            public abstract Builder quoteChar(String quoteChar);

            @JsonProperty("key_column")
            public abstract Builder keyColumn(String keyColumn);

            @JsonProperty("value_column")
            public abstract Builder valueColumn(String valueColumn);

            @JsonProperty("check_interval")
            public abstract Builder checkInterval(long checkInterval);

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
