/*
 * Concrete immutable SymantecEDROffset that stores the type and the nullable events time, compares
 * and hashes by both, and supplies the Builder that SymantecEDROffset.builder() creates. The
 * builder rejects a null type at once and a missing type at build time, while the events time may
 * stay null.
 */
package org.zennoren.enterprise.integrations.symantecedr;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_SymantecEDROffset extends SymantecEDROffset {
    private final String type;
    private final @Nullable DateTime eventsTime;

    private AutoValue_SymantecEDROffset(
            String type,
            @Nullable DateTime eventsTime) {
        this.type = type;
        this.eventsTime = eventsTime;
    }

    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("symantec_edr_events_checkpoint")
    @Override
    public @Nullable DateTime eventsTime() {
        return eventsTime;
    }

    @Override
    public String toString() {
        return "SymantecEDROffset{"
            + "type=" + type + ", "
            + "eventsTime=" + eventsTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any SymantecEDROffset and compares through its accessors; two null events times
        // count as equal.
        if (o instanceof SymantecEDROffset that) {
            return this.type.equals(that.type())
                    && (this.eventsTime == null ? that.eventsTime() == null : this.eventsTime.equals(that.eventsTime()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the fields by multiplying by 1000003 and XOR-ing in each field's hash. A null
        // events time contributes 0, so two offsets with the same type and no time hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (eventsTime == null) ? 0 : eventsTime.hashCode();
        return h$;
    }

    static final class Builder extends SymantecEDROffset.Builder {
        private String type;
        private DateTime eventsTime;

        Builder() {
        }

        @Override
        public SymantecEDROffset.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public SymantecEDROffset.Builder eventsTime(@Nullable DateTime eventsTime) {
            this.eventsTime = eventsTime;
            return this;
        }

        @Override
        public SymantecEDROffset build() {
            // Reached only when type was never set. SymantecEDROffset.builder() sets it to NAME,
            // so this applies only to a builder made directly.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            return new AutoValue_SymantecEDROffset(
                    this.type,
                    this.eventsTime);
        }
    }
}
