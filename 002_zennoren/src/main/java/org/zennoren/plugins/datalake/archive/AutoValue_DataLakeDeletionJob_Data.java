/*
 * Immutable value holding a DataLakeDeletionJob's parameters: job type, target tables, an optional
 * timestamp window, a full-delete flag and stream ids. Jackson writes it through the snake_case
 * names on the accessors, and tables are turned into strings by TableIdentifierConverter.
 * Instances come only from the nested Builder, whose autoBuild checks every required property
 * before calling the private constructor. Equals and hashCode work field by field, so two values
 * with equal contents are interchangeable.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.iceberg.TableIdentifierConverter;

final class AutoValue_DataLakeDeletionJob_Data extends DataLakeDeletionJob.Data {

    private final String type;

    private final List<TableIdentifier> tableIdentifiers;

    /**
     * This and timestampTo are the only reference fields allowed to be null; the builder rejects
     * null for the others.
     */
    private final @Nullable Instant timestampFrom;

    private final @Nullable Instant timestampTo;

    private final boolean fullDelete;

    private final List<String> streamIds;

    /**
     * Private: only Builder.autoBuild calls this, after it has checked that type, tableIdentifiers
     * and streamIds are non-null.
     */
    private AutoValue_DataLakeDeletionJob_Data(String type, List<TableIdentifier> tableIdentifiers, @Nullable Instant timestampFrom, @Nullable Instant timestampTo, boolean fullDelete, List<String> streamIds) {
        this.type = type;
        this.tableIdentifiers = tableIdentifiers;
        this.timestampFrom = timestampFrom;
        this.timestampTo = timestampTo;
        this.fullDelete = fullDelete;
        this.streamIds = streamIds;
    }

    @JsonProperty("type")
    @Override
    public String type() {
        return type;
    }

    /**
     * Written under the JSON name tables, with each identifier converted to a string by
     * TableIdentifierConverter.ToListOfStrings.
     */
    @JsonProperty("tables")
    @JsonSerialize(converter = TableIdentifierConverter.ToListOfStrings.class)
    @Override
    public List<TableIdentifier> tableIdentifiers() {
        return tableIdentifiers;
    }

    @JsonProperty("timestamp_from")
    @Override
    public @Nullable Instant timestampFrom() {
        return timestampFrom;
    }

    @JsonProperty("timestamp_to")
    @Override
    public @Nullable Instant timestampTo() {
        return timestampTo;
    }

    @JsonProperty("full_delete")
    @Override
    public boolean fullDelete() {
        return fullDelete;
    }

    @JsonProperty("stream_ids")
    @Override
    public List<String> streamIds() {
        return streamIds;
    }

    @Override
    public String toString() {
        return "Data{" +
            "type=" + type + ", " +
            "tableIdentifiers=" + tableIdentifiers + ", " +
            "timestampFrom=" + timestampFrom + ", " +
            "timestampTo=" + timestampTo + ", " +
            "fullDelete=" + fullDelete + ", " +
            "streamIds=" + streamIds +
            "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any DataLakeDeletionJob.Data, not just this class, and reads the other side
        // through its accessors. Only the two timestamps need a null-safe comparison, since they
        // are the only nullable fields.
        if (o instanceof DataLakeDeletionJob.Data) {
            DataLakeDeletionJob.Data that = (DataLakeDeletionJob.Data) o;
            return this.type.equals(that.type())
                && this.tableIdentifiers.equals(that.tableIdentifiers())
                && (this.timestampFrom == null ? that.timestampFrom() == null : this.timestampFrom.equals(that.timestampFrom()))
                && (this.timestampTo == null ? that.timestampTo() == null : this.timestampTo.equals(that.timestampTo()))
                && this.fullDelete == that.fullDelete()
                && this.streamIds.equals(that.streamIds());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and XOR-ing its hash. A null timestamp
        // counts as 0, and the boolean counts as 1231 or 1237, the values Boolean.hashCode uses.
        // After the first step, h$ is 1000003 ^ type.hashCode().
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= tableIdentifiers.hashCode();
        h$ *= 1000003;
        h$ ^= (timestampFrom == null) ? 0 : timestampFrom.hashCode();
        h$ *= 1000003;
        h$ ^= (timestampTo == null) ? 0 : timestampTo.hashCode();
        h$ *= 1000003;
        h$ ^= fullDelete ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= streamIds.hashCode();
        return h$;
    }

    /**
     * Mutable builder whose setters return this for chaining. Non-null properties are checked when
     * set, and the lists are kept as the caller's own objects rather than copied.
     */
    static final class Builder extends DataLakeDeletionJob.Data.Builder {
        private @Nullable String type;
        private @Nullable List<TableIdentifier> tableIdentifiers;
        private Instant timestampFrom;
        private Instant timestampTo;
        private boolean fullDelete;
        private @Nullable List<String> streamIds;
        // Bit 0 records whether the primitive fullDelete has been set
        private byte set$0;
        @Override
        public DataLakeDeletionJob.Data.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public DataLakeDeletionJob.Data.Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers) {
            if (tableIdentifiers == null) {
                throw new NullPointerException("Null tableIdentifiers");
            }
            this.tableIdentifiers = tableIdentifiers;
            return this;
        }
        @Override
        public DataLakeDeletionJob.Data.Builder timestampFrom(@Nullable Instant timestampFrom) {
            this.timestampFrom = timestampFrom;
            return this;
        }
        @Override
        public DataLakeDeletionJob.Data.Builder timestampTo(@Nullable Instant timestampTo) {
            this.timestampTo = timestampTo;
            return this;
        }
        @Override
        public DataLakeDeletionJob.Data.Builder fullDelete(boolean fullDelete) {
            this.fullDelete = fullDelete;
            // Without this bit, a builder whose fullDelete was never called would look the same as
            // one set to false.
            set$0 |= (byte) 1;
            return this;
        }
        @Override
        public DataLakeDeletionJob.Data.Builder streamIds(List<String> streamIds) {
            if (streamIds == null) {
                throw new NullPointerException("Null streamIds");
            }
            this.streamIds = streamIds;
            return this;
        }
        @Override
        DataLakeDeletionJob.Data autoBuild() {
            // Comparing to 1 works because bit 0 is the only bit ever set.
            if (set$0 == 1
                    && this.type != null
                    && this.tableIdentifiers != null
                    && this.streamIds != null) {
                return new AutoValue_DataLakeDeletionJob_Data(
                    this.type,
                    this.tableIdentifiers,
                    this.timestampFrom,
                    this.timestampTo,
                    this.fullDelete,
                    this.streamIds);
            }
            // Names every missing property. For example, a builder given only type and fullDelete
            // throws "Missing required properties: tableIdentifiers streamIds".
            StringBuilder missing = new StringBuilder();
            if (this.type == null) {
                missing.append(" type");
            }
            if (this.tableIdentifiers == null) {
                missing.append(" tableIdentifiers");
            }
            if ((set$0 & 1) == 0) {
                missing.append(" fullDelete");
            }
            if (this.streamIds == null) {
                missing.append(" streamIds");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }

}
