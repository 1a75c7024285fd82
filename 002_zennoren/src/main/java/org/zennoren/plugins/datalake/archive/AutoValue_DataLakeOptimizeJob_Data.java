/*
 * Immutable value holding a DataLakeOptimizeJob's parameters: job type, action, whether it is
 * scheduled, and four optional settings (stream id, target file size, snapshots to retain,
 * snapshot age to expire). The nested Builder keeps the optional settings as Optional values that
 * start empty, so its autoBuild requires only type, action and isScheduled. Jackson writes the
 * accessors under their snake_case names, and equals and hashCode compare all seven fields.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_DataLakeOptimizeJob_Data extends DataLakeOptimizeJob.Data {

    private final String type;

    private final DataLakeOptimizeJob.Action action;

    private final boolean isScheduled;

    /**
     * The Optional fields themselves are never null; a missing setting is Optional.empty(), which
     * is what the builder starts with.
     */
    private final Optional<String> streamId;

    private final Optional<Long> targetFileSizeBytes;

    private final Optional<Integer> retainLastNumSnapshots;

    private final Optional<Duration> expireSnapshotsOlderThan;

    /**
     * Private: reached only through Builder.autoBuild, which guarantees a non-null type and action
     * and a non-null Optional in each optional field.
     */
    private AutoValue_DataLakeOptimizeJob_Data(String type, DataLakeOptimizeJob.Action action, boolean isScheduled, Optional<String> streamId, Optional<Long> targetFileSizeBytes, Optional<Integer> retainLastNumSnapshots, Optional<Duration> expireSnapshotsOlderThan) {
        this.type = type;
        this.action = action;
        this.isScheduled = isScheduled;
        this.streamId = streamId;
        this.targetFileSizeBytes = targetFileSizeBytes;
        this.retainLastNumSnapshots = retainLastNumSnapshots;
        this.expireSnapshotsOlderThan = expireSnapshotsOlderThan;
    }

    @JsonProperty("type")
    @Override
    public String type() {
        return type;
    }

    @JsonProperty("action")
    @Override
    public DataLakeOptimizeJob.Action action() {
        return action;
    }

    @JsonProperty("is_scheduled")
    @Override
    public boolean isScheduled() {
        return isScheduled;
    }

    @JsonProperty("stream_id")
    @Override
    public Optional<String> streamId() {
        return streamId;
    }

    @JsonProperty("target_file_size_bytes")
    @Override
    public Optional<Long> targetFileSizeBytes() {
        return targetFileSizeBytes;
    }

    @JsonProperty("retain_last_num_snapshots")
    @Override
    public Optional<Integer> retainLastNumSnapshots() {
        return retainLastNumSnapshots;
    }

    @JsonProperty("expire_snapshots_older_than")
    @Override
    public Optional<Duration> expireSnapshotsOlderThan() {
        return expireSnapshotsOlderThan;
    }

    @Override
    public String toString() {
        return "Data{" +
            "type=" + type + ", " +
            "action=" + action + ", " +
            "isScheduled=" + isScheduled + ", " +
            "streamId=" + streamId + ", " +
            "targetFileSizeBytes=" + targetFileSizeBytes + ", " +
            "retainLastNumSnapshots=" + retainLastNumSnapshots + ", " +
            "expireSnapshotsOlderThan=" + expireSnapshotsOlderThan +
            "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any DataLakeOptimizeJob.Data through its accessors. The Optionals are compared
        // with plain equals because none is null, so two empty settings count as equal.
        if (o instanceof DataLakeOptimizeJob.Data) {
            DataLakeOptimizeJob.Data that = (DataLakeOptimizeJob.Data) o;
            return this.type.equals(that.type())
                && this.action.equals(that.action())
                && this.isScheduled == that.isScheduled()
                && this.streamId.equals(that.streamId())
                && this.targetFileSizeBytes.equals(that.targetFileSizeBytes())
                && this.retainLastNumSnapshots.equals(that.retainLastNumSnapshots())
                && this.expireSnapshotsOlderThan.equals(that.expireSnapshotsOlderThan());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiply by 1000003 and XOR in each field's hash, with isScheduled as 1231 or 1237. If
        // type's hash were 5, the first step would give 1000003 ^ 5 = 1000006.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= action.hashCode();
        h$ *= 1000003;
        h$ ^= isScheduled ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= streamId.hashCode();
        h$ *= 1000003;
        h$ ^= targetFileSizeBytes.hashCode();
        h$ *= 1000003;
        h$ ^= retainLastNumSnapshots.hashCode();
        h$ *= 1000003;
        h$ ^= expireSnapshotsOlderThan.hashCode();
        return h$;
    }

    /**
     * Every Optional starts empty, so unset settings need no check in autoBuild; setters return
     * this for chaining.
     */
    static final class Builder extends DataLakeOptimizeJob.Data.Builder {
        private @Nullable String type;
        private DataLakeOptimizeJob.@Nullable Action action;
        private boolean isScheduled;
        private Optional<String> streamId = Optional.empty();
        private Optional<Long> targetFileSizeBytes = Optional.empty();
        private Optional<Integer> retainLastNumSnapshots = Optional.empty();
        private Optional<Duration> expireSnapshotsOlderThan = Optional.empty();
        // Bit 0 records whether the primitive isScheduled has been set
        private byte set$0;
        @Override
        public DataLakeOptimizeJob.Data.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder action(DataLakeOptimizeJob.Action action) {
            if (action == null) {
                throw new NullPointerException("Null action");
            }
            this.action = action;
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder isScheduled(boolean isScheduled) {
            this.isScheduled = isScheduled;
            // Without this bit, forgetting isScheduled would silently build with false instead of
            // failing.
            set$0 |= (byte) 1;
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder streamId(@jakarta.annotation.Nullable String streamId) {
            // Passing null resets the setting to Optional.empty(), so a later null call clears an
            // earlier value. The other three optional setters behave the same way.
            this.streamId = Optional.ofNullable(streamId);
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder targetFileSizeBytes(@jakarta.annotation.Nullable Long targetFileSizeBytes) {
            this.targetFileSizeBytes = Optional.ofNullable(targetFileSizeBytes);
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder retainLastNumSnapshots(@jakarta.annotation.Nullable Integer retainLastNumSnapshots) {
            this.retainLastNumSnapshots = Optional.ofNullable(retainLastNumSnapshots);
            return this;
        }
        @Override
        public DataLakeOptimizeJob.Data.Builder expireSnapshotsOlderThan(@jakarta.annotation.Nullable Duration expireSnapshotsOlderThan) {
            this.expireSnapshotsOlderThan = Optional.ofNullable(expireSnapshotsOlderThan);
            return this;
        }
        @Override
        DataLakeOptimizeJob.Data autoBuild() {
            // The optional settings are not checked, since they default to empty; only type,
            // action and the isScheduled bit can be missing.
            if (set$0 == 1
                    && this.type != null
                    && this.action != null) {
                return new AutoValue_DataLakeOptimizeJob_Data(
                    this.type,
                    this.action,
                    this.isScheduled,
                    this.streamId,
                    this.targetFileSizeBytes,
                    this.retainLastNumSnapshots,
                    this.expireSnapshotsOlderThan);
            }
            // Lists each missing property. A builder given type and action but no isScheduled
            // throws "Missing required properties: isScheduled".
            StringBuilder missing = new StringBuilder();
            if (this.type == null) {
                missing.append(" type");
            }
            if (this.action == null) {
                missing.append(" action");
            }
            if ((set$0 & 1) == 0) {
                missing.append(" isScheduled");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }

}
