/*
 * Holds the immutable value behind DataWarehouseRetrievalJob.Data: eight properties set once
 * through the nested Builder, exposed through accessors that Jackson writes under snake_case
 * names, and compared field by field in equals and hashCode. Callers fill the Builder with
 * setters, which reject null for every reference property, and then call autoBuild, which refuses
 * to construct an instance until all eight properties are present. Every reference field is
 * checked non-null before the constructor runs, so the accessors, equals, hashCode and toString
 * dereference fields with no null checks of their own.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

final class AutoValue_DataWarehouseRetrievalJob_Data extends DataWarehouseRetrievalJob.Data {

  private final String type;

  private final TableIdentifier tableIdentifier;

  private final String archiveName;

  private final Instant timestampFrom;

  private final Instant timestampTo;

  private final int batchSize;

  private final String streamId;

  private final IcebergFilter.InclusionType inclusionType;

  /**
   * Private, so instances come only from Builder.autoBuild, which has already verified that no
   * reference argument is null.
   */
  private AutoValue_DataWarehouseRetrievalJob_Data(
      String type,
      TableIdentifier tableIdentifier,
      String archiveName,
      Instant timestampFrom,
      Instant timestampTo,
      int batchSize,
      String streamId,
      IcebergFilter.InclusionType inclusionType) {
    this.type = type;
    this.tableIdentifier = tableIdentifier;
    this.archiveName = archiveName;
    this.timestampFrom = timestampFrom;
    this.timestampTo = timestampTo;
    this.batchSize = batchSize;
    this.streamId = streamId;
    this.inclusionType = inclusionType;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  /**
   * Written out as a single string through TableIdentifierConverter.ToString instead of as a
   * nested object.
   */
  @JsonProperty("table_identifier")
  @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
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

  @JsonProperty("batch_size")
  @Override
  public int batchSize() {
    return batchSize;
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

  @Override
  public String toString() {
    // Fields appear in constructor order, each printed through its own toString, e.g.
    // Data{type=..., tableIdentifier=..., ..., inclusionType=...}.
    return "Data{"
        + "type=" + type + ", "
        + "tableIdentifier=" + tableIdentifier + ", "
        + "archiveName=" + archiveName + ", "
        + "timestampFrom=" + timestampFrom + ", "
        + "timestampTo=" + timestampTo + ", "
        + "batchSize=" + batchSize + ", "
        + "streamId=" + streamId + ", "
        + "inclusionType=" + inclusionType
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Data implementation and reads the other side through its accessors, so two
    // instances built separately with the same values compare equal.
    if (o instanceof DataWarehouseRetrievalJob.Data) {
      DataWarehouseRetrievalJob.Data that = (DataWarehouseRetrievalJob.Data) o;
      // Plain equals calls are enough because autoBuild never lets a null reference field through;
      // batchSize is a primitive and is compared with ==.
      return type.equals(that.type())
          && tableIdentifier.equals(that.tableIdentifier())
          && archiveName.equals(that.archiveName())
          && timestampFrom.equals(that.timestampFrom())
          && timestampTo.equals(that.timestampTo())
          && batchSize == that.batchSize()
          && streamId.equals(that.streamId())
          && inclusionType.equals(that.inclusionType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in the next field's hash, so
    // field order changes the result; after the first two steps h$ is 1000003 ^ type.hashCode().
    // batchSize is XORed in as its raw int, and overflow simply wraps as int arithmetic does.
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
    h$ ^= batchSize;
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= inclusionType.hashCode();
    return h$;
  }

  /**
   * Mutable and unsynchronized; setters may be called in any order and more than once, the last
   * value winning.
   */
  static final class Builder extends DataWarehouseRetrievalJob.Data.Builder {
    private String type;
    private TableIdentifier tableIdentifier;
    private String archiveName;
    private Instant timestampFrom;
    private Instant timestampTo;
    private int batchSize;
    private String streamId;
    private IcebergFilter.InclusionType inclusionType;
    /**
     * Bit 0 records whether batchSize was set, since a primitive int cannot be null to signal
     * absence and 0 is a value a caller may pass on purpose.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder type(String type) {
      // Null fails right here with the property's name, instead of surfacing later as a missing
      // property in autoBuild.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder tableIdentifier(TableIdentifier tableIdentifier) {
      if (tableIdentifier == null) {
        throw new NullPointerException("Null tableIdentifier");
      }
      this.tableIdentifier = tableIdentifier;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder archiveName(String archiveName) {
      if (archiveName == null) {
        throw new NullPointerException("Null archiveName");
      }
      this.archiveName = archiveName;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder timestampFrom(Instant timestampFrom) {
      if (timestampFrom == null) {
        throw new NullPointerException("Null timestampFrom");
      }
      this.timestampFrom = timestampFrom;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder timestampTo(Instant timestampTo) {
      if (timestampTo == null) {
        throw new NullPointerException("Null timestampTo");
      }
      this.timestampTo = timestampTo;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder batchSize(int batchSize) {
      this.batchSize = batchSize;
      // The flag is set even for batchSize(0), so an explicit zero counts as provided.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder streamId(String streamId) {
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }
    @Override
    public DataWarehouseRetrievalJob.Data.Builder inclusionType(IcebergFilter.InclusionType inclusionType) {
      if (inclusionType == null) {
        throw new NullPointerException("Null inclusionType");
      }
      this.inclusionType = inclusionType;
      return this;
    }
    @Override
    DataWarehouseRetrievalJob.Data autoBuild() {
      // set$0 != 1 is the batchSize check: with a single tracked flag the byte is exactly 1 once
      // batchSize has been called.
      if (set$0 != 1
          || this.type == null
          || this.tableIdentifier == null
          || this.archiveName == null
          || this.timestampFrom == null
          || this.timestampTo == null
          || this.streamId == null
          || this.inclusionType == null) {
        // Collects every absent property, not only the first, each preceded by a space; without
        // type and batchSize the message reads "Missing required properties: type batchSize".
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
        if ((set$0 & 1) == 0) {
          missing.append(" batchSize");
        }
        if (this.streamId == null) {
          missing.append(" streamId");
        }
        if (this.inclusionType == null) {
          missing.append(" inclusionType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Takes the builder's current values, so later setter calls on the same builder reassign
      // only the builder's fields and leave this instance unchanged.
      return new AutoValue_DataWarehouseRetrievalJob_Data(
          this.type,
          this.tableIdentifier,
          this.archiveName,
          this.timestampFrom,
          this.timestampTo,
          this.batchSize,
          this.streamId,
          this.inclusionType);
    }
  }

}
