package org.zennoren.plugins.securityapp.metrics;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A metric document of the security app: the entity it is about (an investigation or a security
 * event), the time it was taken (epoch milliseconds) and the fields its kind adds. Documents are
 * written with their fields as top-level properties.
 */
public abstract class SecurityAppMetric implements Indexable {
    public static final String FIELD_ENTITY_ID = "entity_id";
    public static final String FIELD_ENTITY_TYPE = "entity_type";
    public static final String FIELD_TIMESTAMP = "timestamp";

    public enum EntityType {
        INVESTIGATION,
        SECURITY_EVENT;

        @JsonValue
        public String value() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Null values are kept, so a document always carries the fields of its kind.
     */
    protected final Map<String, Object> fields = new HashMap<>();

    protected SecurityAppMetric(String entityId, EntityType entityType) {
        fields.put(FIELD_ENTITY_ID, entityId);
        fields.put(FIELD_ENTITY_TYPE, entityType.value());
        fields.put(FIELD_TIMESTAMP, Tools.nowUTC().getMillis());
    }

    /**
     * The name the metric is recorded under for its entity, so that it is indexed once per entity.
     */
    public abstract String metricName();

    @JsonAnyGetter
    public Map<String, Object> fields() {
        return Collections.unmodifiableMap(fields);
    }

    /**
     * The entity and the metric name, which tell a metric apart; the search server picks the
     * document id. The Indexable members are kept out of the written document.
     */
    @JsonIgnore
    @Override
    public String getId() {
        return fields.get(FIELD_ENTITY_ID) + ":" + metricName();
    }

    @JsonIgnore
    @Override
    public DateTime getTimestamp() {
        return new DateTime((Long) fields.get(FIELD_TIMESTAMP), DateTimeZone.UTC);
    }

    @JsonIgnore
    @Override
    public String getMessageId() {
        return Indexable.super.getMessageId();
    }

    @JsonIgnore
    @Override
    public DateTime getReceiveTime() {
        return Indexable.super.getReceiveTime();
    }
}
