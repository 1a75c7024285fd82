/*
 * Immutable asset record stored in the "assets" MongoDB collection, read from JSON through its
 * AutoValue builder and turned into a flat map for search indexing. Builder.create, which Jackson
 * also uses as the creator, sets defaults before any field is applied. toIndexable copies
 * identity, classification and the rounded normalized risk score into the map. For assets whose
 * details type is "machine", it also derives CVE ids, per-severity counts and TCP/UDP port sets
 * from the vulnerability list, with getPorts extracting the ports. requiredIndexCollectionFields
 * names the three set-valued keys this mapping produces.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Preconditions;
import com.swrve.ratelimitedlogger.RateLimitedLog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Severity;
import org.zennoren.plugins.securityapp.events.RiskScoreRounder;
import org.graylog2.database.DbEntity;
import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.utilities.ratelimitedlog.RateLimitedLogFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.groupingBy;
import static org.zennoren.plugins.securityapp.asset.model.AssetDto.COLLECTION_NAME;
import static org.zennoren.plugins.securityapp.asset.model.AssetDto.FIELD_NAME;
import static org.graylog2.plugin.Tools.buildElasticSearchTimeFormat;

@JsonDeserialize(builder = AssetDto.Builder.class)
@DbEntity(collection = COLLECTION_NAME,
        titleField = FIELD_NAME,
        readPermission = "asset:read",
        readableFields = {
                "_id",
                "name",
                "category",
                "priority",
                "created_at",
                "risk_score",
                "risk_score_normalized"
        })
@AutoValue
public abstract class AssetDto implements MongoEntity {
    public static final String COLLECTION_NAME = "assets";
    // Shared by all instances. Only getPorts writes to it, and the log is rate limited.
    private static final RateLimitedLog LOG = RateLimitedLogFactory.createDefaultRateLimitedLog(AssetDto.class);

    public static final String FIELD_ID = "id";
    public static final String FIELD_ORIGINAL_ID = "orig_id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_REVISION = "rev";
    public static final String FIELD_REVISION_DATE = "rev_date";
    public static final String FIELD_DISTINGUISHED_NAME = "dn";
    public static final String FIELD_SOURCE_ASSET_ID = "source_asset_id";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_IMPORTED_FROM = "imported_from";
    public static final String FIELD_VULNERABILITIES = "vulnerabilities";
    public static final String FIELD_RISK_SCORE = "risk_score";
    public static final String FIELD_NORMALIZED_RISK_SCORE = "risk_score_normalized";
    public static final String FIELD_HIGHEST_RISK_SCORE = "highest_risk_score";
    public static final String FIELD_RISK_EVENT_DEFINITION_IDS = "event_definition_ids";
    public static final String FIELD_VULNERABILITY_FACTOR = "vulnerability_factor";
    // The private keys below are used only by toIndexable. The three vulnerability list keys are
    // also exposed through requiredIndexCollectionFields.
    private static final String ASSET_ID = "asset_id";
    private static final String ORIGINAL_ASSET_CREATION_TIME = "original_asset_creation_time";
    private static final String VULNERABILITY_CVES = "vulnerability_cves";
    private static final String VULNERABILITY_PORTS_TCP = "vulnerability_ports_tcp";
    private static final String VULNERABILITY_PORTS_UDP = "vulnerability_ports_udp";
    public static final String ASSET_TYPE = "asset_type";

    // Nullable, but toIndexable rejects a null id, so only a DTO with an id can be indexed.
    @Override
    @ObjectId
    @Id
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_ORIGINAL_ID)
    public abstract String originalId();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    // No default is set in Builder.create, so this stays null unless the JSON or caller supplies
    // it.
    @Deprecated(since = "7.0.0", forRemoval = true)
    @JsonProperty(FIELD_REVISION)
    @Nullable
    public abstract Integer revision();

    @Deprecated(since = "7.0.0", forRemoval = true)
    @JsonProperty(FIELD_REVISION_DATE)
    @Nullable
    public abstract DateTime revisionDate();

    @JsonProperty(FIELD_DISTINGUISHED_NAME)
    @Nullable
    public abstract String dn();

    @JsonProperty(FIELD_SOURCE_ASSET_ID)
    @Nullable
    public abstract String sourceAssetId();

    @JsonProperty(FIELD_CATEGORY)
    @Nullable
    public abstract List<String> category();

    @JsonProperty(FIELD_PRIORITY)
    @Nullable
    public abstract Integer priority();

    @JsonProperty(FIELD_IMPORTED_FROM)
    @Nullable
    public abstract String importedFrom();

    @JsonProperty(FIELD_VULNERABILITIES)
    @Nullable
    public abstract List<AssetVulnerabilities> vulnerabilities();

    // Not nullable, so AutoValue's build() throws if it is unset. toIndexable relies on it for the
    // type check and for the extra index fields.
    @JsonProperty(FIELD_DETAILS)
    public abstract AssetDetails details();

    // Defaults to 0 in Builder.create. toIndexable writes the rounded normalized score under this
    // key, not this raw value.
    @JsonProperty(FIELD_RISK_SCORE)
    public abstract double riskScore();

    @JsonProperty(FIELD_NORMALIZED_RISK_SCORE)
    public abstract double normalizedRiskScore();

    @JsonProperty(FIELD_HIGHEST_RISK_SCORE)
    public abstract double highestRiskScore();

    @JsonProperty(FIELD_RISK_EVENT_DEFINITION_IDS)
    public abstract Set<String> riskEventDefinitionIds();

    @JsonProperty(FIELD_VULNERABILITY_FACTOR)
    public abstract double vulnerabilityFactor();


    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Applied by Builder.create, so a DTO built without an explicit factor gets 1.
         */
        public static final double DEFAULT_VULNERABILITY_FACTOR = 1d;

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_ORIGINAL_ID)
        public abstract Builder originalId(String originalId);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_REVISION)
        public abstract Builder revision(Integer revision);

        @JsonProperty(FIELD_REVISION_DATE)
        public abstract Builder revisionDate(DateTime revisionDate);

        @JsonProperty(FIELD_DISTINGUISHED_NAME)
        public abstract Builder dn(String dn);

        @JsonProperty(FIELD_SOURCE_ASSET_ID)
        public abstract Builder sourceAssetId(String sourceAssetId);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(List<String> category);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(Integer priority);

        @JsonProperty(FIELD_IMPORTED_FROM)
        public abstract Builder importedFrom(String importedFrom);

        @JsonProperty(FIELD_VULNERABILITIES)
        public abstract Builder vulnerabilities(List<AssetVulnerabilities> vulnerabilities);

        @JsonProperty(FIELD_DETAILS)
        public abstract Builder details(AssetDetails details);

        @JsonProperty(FIELD_RISK_SCORE)
        public abstract Builder riskScore(double riskScore);

        @JsonProperty(FIELD_NORMALIZED_RISK_SCORE)
        public abstract Builder normalizedRiskScore(double normalizedRiskScore);

        @JsonProperty(FIELD_HIGHEST_RISK_SCORE)
        public abstract Builder highestRiskScore(double highestRiskScore);

        @JsonProperty(FIELD_RISK_EVENT_DEFINITION_IDS)
        public abstract Builder riskEventDefinitionIds(Set<String> riskEventDefinitionIds);

        @JsonProperty(FIELD_VULNERABILITY_FACTOR)
        public abstract Builder vulnerabilityFactor(double vulnerabilityFactor);

        public abstract AssetDto build();

        @JsonCreator
        public static Builder create() {
            // Jackson starts from this builder and then applies only the properties present in the
            // JSON, so a missing property keeps its default here. Because createdAt defaults to
            // the time of building, a document without created_at gets the time it was read.
            return new AutoValue_AssetDto.Builder()
                    .createdAt(DateTime.now(DateTimeZone.UTC))
                    .originalId("")
                    .riskScore(0D)
                    .normalizedRiskScore(0D)
                    .highestRiskScore(0D)
                    .riskEventDefinitionIds(Collections.emptySet())
                    .vulnerabilityFactor(DEFAULT_VULNERABILITY_FACTOR);
        }
    }

    /**
     * Returns an Indexable String -> Object Map to be used when generating a message which later on can be
     * stored inside Elasticsearch.
     * The ASSET_ID field is used to link the document with its MongoDB Asset ID.
     */
    @JsonIgnore
    public Map<String, Object> toIndexable(Map<Integer, String> priorityLabels) {
        // Fails with NullPointerException before any map entry is built.
        Preconditions.checkNotNull(id());
        final var source = new HashMap<String, Object>();
        source.put(ASSET_ID, id());
        // use set with asset id associated during indexing
        source.put("associated_assets", Set.of(id()));
        // createdAt is converted to UTC and then formatted as an Elasticsearch timestamp string.
        source.put(ORIGINAL_ASSET_CREATION_TIME, buildElasticSearchTimeFormat(requireNonNull(createdAt()).withZone(DateTimeZone.UTC)));
        source.put(FIELD_NAME, name());
        // Nullable values are stored as explicit null entries, which HashMap allows, so these keys
        // are present even when the asset has no value.
        source.put(AssetDto.FIELD_DISTINGUISHED_NAME, dn());
        source.put(AssetDto.FIELD_SOURCE_ASSET_ID, sourceAssetId());
        source.put(AssetDto.FIELD_CATEGORY, category());
        source.put(AssetDto.FIELD_PRIORITY, priority());
        // The label is added only when the priority is set and the map has an entry for it. For
        // example, priority 3 with no entry for 3 keeps "priority" at 3 but adds no
        // "priority_label".
        if (priority() != null) {
            final String priorityLabel = priorityLabels.get(priority());
            if (priorityLabel != null) {
                source.put("priority_label", priorityLabel);
            }
        }
        source.put(AssetDto.FIELD_IMPORTED_FROM, importedFrom());
        // The indexed risk_score is the normalized score after rounding, not the raw riskScore.
        source.put(AssetDto.FIELD_RISK_SCORE, RiskScoreRounder.round(normalizedRiskScore()));

        // add vulnerability fields to source map
        if (details().type().equals("machine")) {
            // A null list counts as empty, so a machine asset with no vulnerabilities still gets
            // an empty CVE set and zero counts.
            final List<AssetVulnerabilities> assetVulnerabilities = vulnerabilities() == null ? List.of() : vulnerabilities();

            // get vulnerability cves
            source.put(VULNERABILITY_CVES, assetVulnerabilities.stream()
                    .map(AssetVulnerabilities::vulnerabilities)
                    .flatMap(vulnerabilities -> vulnerabilities.stream().flatMap(Collection::stream))
                    .map(vulnerability -> vulnerability.cve().orElse(null))
                    .filter(cveId -> cveId != null && !cveId.isBlank())
                    .collect(Collectors.toSet()));

            // get vulnerability count information (by severity)
            final Map<Severity, Long> severityCountsMap = assetVulnerabilities.stream()
                    .map(AssetVulnerabilities::vulnerabilities)
                    .flatMap(vulnerabilities -> vulnerabilities.stream().flatMap(Collection::stream))
                    .filter(vulnerability -> vulnerability.severity().isPresent())
                    .collect(groupingBy(vulnerability -> vulnerability.severity().get(), Collectors.counting()));

            // getOrDefault fills 0 for absent severities, so all five count keys always exist for
            // machine assets. For example, two HIGH and one unrated vulnerability give high 2 and
            // 0 for the other four.
            source.put("vulnerability_count_info", severityCountsMap.getOrDefault(Severity.INFO, 0L));
            source.put("vulnerability_count_low", severityCountsMap.getOrDefault(Severity.LOW, 0L));
            source.put("vulnerability_count_medium", severityCountsMap.getOrDefault(Severity.MEDIUM, 0L));
            source.put("vulnerability_count_high", severityCountsMap.getOrDefault(Severity.HIGH, 0L));
            source.put("vulnerability_count_critical", severityCountsMap.getOrDefault(Severity.CRITICAL, 0L));

            // get vulnerability ports
            final Set<Integer> vulnerabilityPortsTcp = getPorts("tcp");
            source.put(VULNERABILITY_PORTS_TCP, vulnerabilityPortsTcp);
            final Set<Integer> vulnerabilityPortsUdp = getPorts("udp");
            source.put(VULNERABILITY_PORTS_UDP, vulnerabilityPortsUdp);
        }

        source.put(ASSET_TYPE, details().type());
        // Applied last, so a details key with the same name as an earlier key replaces that entry.
        source.putAll(details().toIndexable());

        return source;
    }

    /**
     * @return A set of collection fields that need to be added to the asset index set.
     */
    public static Set<String> requiredIndexCollectionFields() {
        // Set.of returns an immutable set, so callers cannot add fields to it.
        return Set.of(VULNERABILITY_CVES, VULNERABILITY_PORTS_TCP, VULNERABILITY_PORTS_UDP);
    }

    // Collects the ports of all vulnerability entries whose protocol matches, ignoring case, and
    // parses each one as an int. Duplicates collapse: ports "443"/tcp, "443"/TCP and "53"/udp give
    // {443} for "tcp". A port that fails to parse is logged and mapped to null.
    private Set<Integer> getPorts(final String protocol) {
        if (vulnerabilities() == null) {
            return Set.of();
        }

        return vulnerabilities().stream()
                .map(AssetVulnerabilities::ports)
                .flatMap(ports -> ports.stream().flatMap(Collection::stream))
                .filter(portInfo -> portInfo.protocol().equalsIgnoreCase(protocol))
                .map(portInfo -> {
                    try {
                        return Integer.parseInt(portInfo.port());
                    } catch (NumberFormatException e) {
                        // add log message but rate limit to keep number of log messages reasonable
                        LOG.warn("Could not convert port number to int [{}].", portInfo.port());
                        // The trace message adds the asset id and is only sent when trace logging
                        // is enabled.
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Could not convert port number to int [{}] for asset [{}].", portInfo.port(), id());
                        }
                        return null;
                    }
                })
                .collect(Collectors.toSet());
    }

}
