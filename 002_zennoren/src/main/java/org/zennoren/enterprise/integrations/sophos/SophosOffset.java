/*
 * Holds the per-feed read position of a Sophos input as an immutable value, with one nullable time
 * for events and one for alerts. builder() stamps the state type name, and Jackson rebuilds stored
 * state through Builder.create, so an offset read back from storage carries the same type as a
 * fresh one. SophosTransport copies and fills both times on each poll.
 */
package org.zennoren.enterprise.integrations.sophos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The time from which each Sophos SIEM feed is read next; null before its first read.
 */
@JsonAutoDetect
@JsonTypeName(SophosOffset.NAME)
@JsonDeserialize(builder = SophosOffset.Builder.class)
@AutoValue
public abstract class SophosOffset implements InputStateData {

    /**
     * builder() writes this as the state's type, and the JsonTypeName annotation matches stored
     * state saved under this name back to this class.
     */
    public static final String NAME = "Sophos_checkpoint";

    @Nullable
    @JsonProperty("sophos_events_checkpoint")
    public abstract DateTime eventsTime();

    @Nullable
    @JsonProperty("sophos_alerts_checkpoint")
    public abstract DateTime alertsTime();

    public static Builder builder() {
        return new AutoValue_SophosOffset.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        @JsonCreator
        public static Builder create() {
            return SophosOffset.builder();
        }

        @JsonProperty("sophos_events_checkpoint")
        public abstract Builder eventsTime(@Nullable DateTime eventsTime);

        @JsonProperty("sophos_alerts_checkpoint")
        public abstract Builder alertsTime(@Nullable DateTime alertsTime);

        public abstract SophosOffset build();
    }
}
