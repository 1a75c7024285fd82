/*
 * Immutable retrieval job data holding a type, a table identifier, an archive name, a time range,
 * a stream id, an inclusion type and an optional filter, together with a builder. The Builder
 * collects values one setter at a time and rejects null for every field except dataLakeFilter.
 * autoBuild checks the seven required fields together, so its error names every missing one.
 * equals and hashCode cover all eight fields and handle null only for the filter, and the JSON
 * names on the accessors fix the key under which each field is written.
 */
package org.zennoren.plugins.datawarehouse.archive;

import autovalue.shaded.org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;

final class AutoValue_DataLakeRetrievalJob_Data extends DataLakeRetrievalJob.Data {

  private final String type;

  private final TableIdentifier tableIdentifier;

  private final String archiveName;

  private final Instant timestampFrom;

  private final Instant timestampTo;

  private final String streamId;

  private final IcebergFilter.InclusionType inclusionType;

  /**
   * The only optional field. It may be null, and equals, hashCode and toString each handle that
   * case.
   */
  private final @Nullable DataLakeFilter dataLakeFilter;

  /**
   * Private and called only from Builder.autoBuild, which has already rejected null in the
   * required fields, so equals and hashCode can dereference them directly.
   */
  private AutoValue_DataLakeRetrievalJob_Data(
      String type,
      TableIdentifier tableIdentifier,
      String archiveName,
      Instant timestampFrom,
      Instant timestampTo,
      String streamId,
      IcebergFilter.InclusionType inclusionType,
      @Nullable DataLakeFilter dataLakeFilter) {
    this.type = type;
    this.tableIdentifier = tableIdentifier;
    this.archiveName = archiveName;
    this.timestampFrom = timestampFrom;
    this.timestampTo = timestampTo;
    this.streamId = streamId;
    this.inclusionType = inclusionType;
    this.dataLakeFilter = dataLakeFilter;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  /**
   * Written as a string through the converter, while the accessor returns the TableIdentifier
   * itself.
   */
  @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
  @JsonProperty("table_identifier")
  @Override
  public TableIdentifier tableIdentifier() {
    return tableIdentifier;
  }

  @JsonProperty("archive_name")
  @Override
  public String archiveName() {
    return archiveName;
  }

  @JsonProperty("timestamp_from")
  @Override
  public Instant timestampFrom() {
    return timestampFrom;
  }

  @JsonProperty("timestamp_to")
  @Override
  public Instant timestampTo() {
    return timestampTo;
  }

  @JsonProperty("stream_id")
  @Override
  public String streamId() {
    return streamId;
  }

  @JsonProperty("inclusion_type")
  @Override
  public IcebergFilter.InclusionType inclusionType() {
    return inclusionType;
  }

  /**
   * Serialized under "data_warehouse_filter", a key that differs from the accessor's name.
   */
  @JsonProperty("data_warehouse_filter")
  @Override
  public @Nullable DataLakeFilter dataLakeFilter() {
    return dataLakeFilter;
  }

  /**
   * Lists every field by name; an absent filter prints as null.
   */
  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "tableIdentifier=" + tableIdentifier + ", "
        + "archiveName=" + archiveName + ", "
        + "timestampFrom=" + timestampFrom + ", "
        + "timestampTo=" + timestampTo + ", "
        + "streamId=" + streamId + ", "
        + "inclusionType=" + inclusionType + ", "
        + "dataLakeFilter=" + dataLakeFilter
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any DataLakeRetrievalJob.Data, not only this class, and compares through its
    // accessors. Required fields are compared with equals directly, and only the filter needs a
    // null check.
    if (o instanceof DataLakeRetrievalJob.Data) {
      DataLakeRetrievalJob.Data that = (DataLakeRetrievalJob.Data) o;
      return this.type.equals(that.type())
          && this.tableIdentifier.equals(that.tableIdentifier())
          && this.archiveName.equals(that.archiveName())
          && this.timestampFrom.equals(that.timestampFrom())
          && this.timestampTo.equals(that.timestampTo())
          && this.streamId.equals(that.streamId())
          && this.inclusionType.equals(that.inclusionType())
          && (this.dataLakeFilter == null ? that.dataLakeFilter() == null : this.dataLakeFilter.equals(that.dataLakeFilter()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in one field's hash, so field order matters.
    // For a single field with hash 7: 1 * 1000003 = 1000003, then 1000003 ^ 7 = 1000004. An absent
    // filter contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= tableIdentifier.hashCode();
    h$ *= 1000003;
    h$ ^= archiveName.hashCode();
    h$ *= 1000003;
    h$ ^= timestampFrom.hashCode();
    h$ *= 1000003;
    h$ ^= timestampTo.hashCode();
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= inclusionType.hashCode();
    h$ *= 1000003;
    h$ ^= (dataLakeFilter == null) ? 0 : dataLakeFilter.hashCode();
    return h$;
  }

  /**
   * Mutable builder whose fields all start null until set.
   */
  static final class Builder extends DataLakeRetrievalJob.Data.Builder {
    private @Nullable String type;
    private @Nullable TableIdentifier tableIdentifier;
    private @Nullable String archiveName;
    private @Nullable Instant timestampFrom;
    private @Nullable Instant timestampTo;
    private @Nullable String streamId;
    private IcebergFilter.@Nullable InclusionType inclusionType;
    private @Nullable DataLakeFilter dataLakeFilter;
    Builder() {
    }
    /**
     * Each required setter throws NullPointerException naming its field at once, instead of
     * leaving the failure to autoBuild.
     */
    @Override
    public DataLakeRetrievalJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder tableIdentifier(TableIdentifier tableIdentifier) {
      if (tableIdentifier == null) {
        throw new NullPointerException("Null tableIdentifier");
      }
      this.tableIdentifier = tableIdentifier;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder archiveName(String archiveName) {
      if (archiveName == null) {
        throw new NullPointerException("Null archiveName");
      }
      this.archiveName = archiveName;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder timestampFrom(Instant timestampFrom) {
      if (timestampFrom == null) {
        throw new NullPointerException("Null timestampFrom");
      }
      this.timestampFrom = timestampFrom;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder timestampTo(Instant timestampTo) {
      if (timestampTo == null) {
        throw new NullPointerException("Null timestampTo");
      }
      this.timestampTo = timestampTo;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder streamId(String streamId) {
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }
    @Override
    public DataLakeRetrievalJob.Data.Builder inclusionType(IcebergFilter.InclusionType inclusionType) {
      if (inclusionType == null) {
        throw new NullPointerException("Null inclusionType");
      }
      this.inclusionType = inclusionType;
      return this;
    }
    /**
     * The only setter without a null check; passing null clears a filter set earlier.
     */
    @Override
    public DataLakeRetrievalJob.Data.Builder dataLakeFilter(@Nullable DataLakeFilter dataLakeFilter) {
      this.dataLakeFilter = dataLakeFilter;
      return this;
    }
    @Override
    DataLakeRetrievalJob.Data autoBuild() {
      // A quick combined check comes first, and the message is built only on failure. It lists the
      // missing fields in declaration order; for example, with archiveName and streamId unset it
      // reads "Missing required properties: archiveName streamId".
      if (this.type == null
          || this.tableIdentifier == null
          || this.archiveName == null
          || this.timestampFrom == null
          || this.timestampTo == null
          || this.streamId == null
          || this.inclusionType == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.tableIdentifier == null) {
          missing.append(" tableIdentifier");
        }
        if (this.archiveName == null) {
          missing.append(" archiveName");
        }
        if (this.timestampFrom == null) {
          missing.append(" timestampFrom");
        }
        if (this.timestampTo == null) {
          missing.append(" timestampTo");
        }
        if (this.streamId == null) {
          missing.append(" streamId");
        }
        if (this.inclusionType == null) {
          missing.append(" inclusionType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Values are passed in field order. The builder keeps its state, so a second call builds
      // another equal instance.
      return new AutoValue_DataLakeRetrievalJob_Data(
          this.type,
          this.tableIdentifier,
          this.archiveName,
          this.timestampFrom,
          this.timestampTo,
          this.streamId,
          this.inclusionType,
          this.dataLakeFilter);
    }
  }

}
