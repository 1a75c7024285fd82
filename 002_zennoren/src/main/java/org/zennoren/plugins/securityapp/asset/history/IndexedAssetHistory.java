/*
 * Turns one asset change into an indexable history document. The fields come from the asset DTO's
 * own indexable map. On top of these it adds a UTC timestamp, the history stream ID and a readable
 * message built from the action and source. It also adds a schema version and the action and
 * source names in lowercase, then drops null and empty values before the map is returned.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static org.zennoren.plugins.securityapp.events.RiskScoreRounder.round;
import static org.graylog2.shared.utilities.StringUtils.f;

public class IndexedAssetHistory implements Indexable {
    private static final String TIMESTAMP = "timestamp";
    private static final String SCHEMA_VERSION = "schema_version";
    private static final String ACTION = "action";
    private static final String SOURCE = "source";
    private final String id;
    private final DateTime timestamp;

    private final AssetDto dto;
    private final String streamId;
    private final HistoryAction action;
    private final HistorySource source;
    /**
     * Passed to AssetDto.toIndexable when the document is built.
     */
    private final Map<Integer, String> priorityLabels;

    public IndexedAssetHistory(final String id, final DateTime timestamp, final AssetDto dto, final String streamId, final HistoryAction action, final HistorySource source, final Map<Integer, String> priorityLabels) {
        this.id = id;
        this.timestamp = timestamp;
        this.dto = dto;
        this.streamId = streamId;
        this.action = action;
        this.source = source;
        this.priorityLabels = priorityLabels;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public DateTime getTimestamp() {
        return this.timestamp;
    }

    /**
     * History entries have no message ID or receive time, so both getters return null.
     */
    @Override
    public String getMessageId() {
        return null;
    }

    @Override
    public DateTime getReceiveTime() {
        return null;
    }

    public AssetDto getDto() {
        return dto;
    }

    /**
     * Always reports a size of zero.
     */
    public long getSize() {
        return 0;
    }

    @Override
    public Map<String, Object> toElasticSearchObject(final ObjectMapper objectMapper, @Nonnull final Meter invalidTimestampMeter) {
        final var indexable = dto.toIndexable(priorityLabels);
        // The timestamp must not be null; requireNonNull throws otherwise. It is converted to UTC
        // before formatting, so entries made in any zone are stored on one time base.
        indexable.put(TIMESTAMP, Tools.buildElasticSearchTimeFormat(Objects.requireNonNull(timestamp).withZone(DateTimeZone.UTC)));
        // A single-element streams set files the entry under the asset history stream only.
        indexable.put("streams", Set.of(streamId));
        indexable.put("message", buildMessage(action, source, dto.details().type(), dto));

        indexable.put(SCHEMA_VERSION, 1);
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so RISK_SCORE_SET is
        // always stored as "risk_score_set".
        indexable.put(ACTION, action.toString().toLowerCase(Locale.ENGLISH));
        indexable.put(SOURCE, source.toString().toLowerCase(Locale.ENGLISH));

        // Filter all null and empty fields without filtering required collection fields down to an empty set.
        indexable.entrySet().removeIf(e -> e.getValue() == null || (e.getValue() instanceof String && ((String) e.getValue()).isEmpty())
                || (e.getValue() instanceof Collection && ((Collection<?>) e.getValue()).isEmpty()
                && !AssetDto.requiredIndexCollectionFields().contains(e.getKey())));
        return indexable;

    }

    /**
     * For UPDATE with MANUAL, asset type "host" and name "srv1", the result is "Host asset [srv1]
     * updated by manual action". RISK_SCORE_SET places the rounded normalized risk score in the
     * brackets instead of the action label. Every current HistoryAction has a branch, so the
     * default branch throws only for a constant added without one.
     */
    static String buildMessage(final HistoryAction action, final HistorySource source, final String assetType, final AssetDto assetDto) {
        return switch (action) {
            case CREATE, UPDATE, DELETE, MIGRATE -> f("%s asset [%s] %s by %s",
                    StringUtils.capitalize(assetType),
                    assetDto.name(),
                    action.messageLabel(),
                    source.getMessageLabel());
            case SNAPSHOT -> f("%s asset [%s] snapshot",
                    StringUtils.capitalize(assetType),
                    assetDto.name());
            case RISK_SCORE_SET -> f("%s asset [%s] risk score [%s] set by %s",
                    StringUtils.capitalize(assetType),
                    assetDto.name(),
                    round(assetDto.normalizedRiskScore()),
                    source.getMessageLabel());
            default -> throw new IllegalArgumentException(f("Asset history message type not implemented for [%s/%s]. This is a bug.", action, source));
        };
    }


    /**
     * Equality uses only id and timestamp. Two entries sharing both are equal even if their DTOs
     * differ, and they collapse into one when collected into a Set.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final IndexedAssetHistory that = (IndexedAssetHistory) o;
        // immutable so we can rely on just the ID and timestamp
        return Objects.equals(id, that.id) &&
                Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, timestamp);
    }
}
