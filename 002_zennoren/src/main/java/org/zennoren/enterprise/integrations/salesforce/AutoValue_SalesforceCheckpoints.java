/*
 * An immutable value holding the checkpoint type and the per-event-type times, with equality and
 * hashing over both fields. Its builder rejects nulls and refuses to build until both fields are
 * set. The Jackson annotations on the accessors write the type as "type" and the map as
 * event_type_checkpoints.
 */
package org.zennoren.enterprise.integrations.salesforce;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.joda.time.DateTime;

final class AutoValue_SalesforceCheckpoints extends SalesforceCheckpoints {
    private final String type;
    private final Map<String, DateTime> eventTypeTimes;

    private AutoValue_SalesforceCheckpoints(String type, Map<String, DateTime> eventTypeTimes) {
        this.type = type;
        this.eventTypeTimes = eventTypeTimes;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("event_type_checkpoints")
    @Override
    public Map<String, DateTime> eventTypeTimes() {
        return eventTypeTimes;
    }

    @Override
    public String toString() {
        return "SalesforceCheckpoints{type=" + type + ", eventTypeTimes=" + eventTypeTimes + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof SalesforceCheckpoints that) {
            // Compares against any SalesforceCheckpoints through its accessors, so another
            // implementation with equal values counts as equal. Map equality is by entries,
            // whatever the map class.
            return type.equals(that.type()) && eventTypeTimes.equals(that.eventTypeTimes());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1, multiplies by 1000003 and XORs in the type's hash, then multiplies and XORs
        // in the map's hash. Swapping the two fields' values therefore changes the result. Neither
        // field can be null after build, so no null checks are needed.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= eventTypeTimes.hashCode();
        return h$;
    }

    static final class Builder extends SalesforceCheckpoints.Builder {
        private String type;
        private Map<String, DateTime> eventTypeTimes;

        Builder() {
        }

        @Override
        public SalesforceCheckpoints.Builder type(String type) {
            // Nulls are rejected in each setter, so build only has to detect fields that were
            // never set.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public SalesforceCheckpoints.Builder eventTypeTimes(Map<String, DateTime> eventTypeTimes) {
            if (eventTypeTimes == null) {
                throw new NullPointerException("Null eventTypeTimes");
            }
            this.eventTypeTimes = eventTypeTimes;
            return this;
        }

        @Override
        public SalesforceCheckpoints build() {
            if (this.type == null || this.eventTypeTimes == null) {
                // The message lists every missing property; for example, it reads " type
                // eventTypeTimes" when neither was set.
                throw new IllegalStateException("Missing required properties:" + (type == null ? " type" : "") + (eventTypeTimes == null ? " eventTypeTimes" : ""));
            }
            return new AutoValue_SalesforceCheckpoints(type, eventTypeTimes);
        }
    }
}
