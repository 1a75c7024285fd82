/*
 * Holds the values of one restore-job trigger payload and builds them through a nested builder
 * that checks every required value before it creates the object. Each object-typed setter rejects
 * null at once. batchSize is tracked by a bit flag because an int cannot be null, and autoBuild
 * collects the names of all missing values into one IllegalStateException. The accessors carry the
 * JSON key names, so Jackson writes snake_case keys and writes the table identifier as a string
 * through TableIdentifierConverter.ToString. equals, hashCode and toString cover all eight values.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * Callers see this class only as DataWarehouseRestoreJob.Data, and they obtain it only through the
 * nested Builder.
 */
final class AutoValue_DataWarehouseRestoreJob_Data extends DataWarehouseRestoreJob.Data {

  private final String type;

  private final TableIdentifier tableIdentifier;

  private final String archiveId;

  private final String archiveName;

  private final Instant timestampFrom;

  private final Instant timestampTo;

  private final Set<String> streamFilter;

  private final int batchSize;

  /**
   * Private, so Builder.autoBuild is the only caller, and it has already rejected null for every
   * object field; equals and hashCode rely on that.
   */
  private AutoValue_DataWarehouseRestoreJob_Data(
      String type,
      TableIdentifier tableIdentifier,
      String archiveId,
      String archiveName,
      Instant timestampFrom,
      Instant timestampTo,
      Set<String> streamFilter,
      int batchSize) {
    this.type = type;
    this.tableIdentifier = tableIdentifier;
    this.archiveId = archiveId;
    this.archiveName = archiveName;
    this.timestampFrom = timestampFrom;
    this.timestampTo = timestampTo;
    this.streamFilter = streamFilter;
    this.batchSize = batchSize;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  /**
   * Written as a string here and read back through the FromString converter on
   * Data.Builder.tableIdentifier, so the two must stay in step.
   */
  @JsonProperty(value = "table_identifier")
  @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
  @Override
  public TableIdentifier tableIdentifier() {
    return tableIdentifier;
  }

  @JsonProperty(value = "archive_id")
  @Override
  public String archiveId() {
    return archiveId;
  }

  @JsonProperty(value = "archive_name")
  @Override
  public String archiveName() {
    return archiveName;
  }

  @JsonProperty(value = "timestamp_from")
  @Override
  public Instant timestampFrom() {
    return timestampFrom;
  }

  @JsonProperty(value = "timestamp_to")
  @Override
  public Instant timestampTo() {
    return timestampTo;
  }

  @JsonProperty(value = "stream_filter")
  @Override
  public Set<String> streamFilter() {
    return streamFilter;
  }

  @JsonProperty(value = "batch_size")
  @Override
  public int batchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "tableIdentifier=" + tableIdentifier + ", "
        + "archiveId=" + archiveId + ", "
        + "archiveName=" + archiveName + ", "
        + "timestampFrom=" + timestampFrom + ", "
        + "timestampTo=" + timestampTo + ", "
        + "streamFilter=" + streamFilter + ", "
        + "batchSize=" + batchSize
        + "}";
  }

  /**
   * Accepts any Data implementation, not only this class, and reads the other side through its
   * accessors; no null checks are needed because autoBuild never lets an object field be null.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DataWarehouseRestoreJob.Data) {
      DataWarehouseRestoreJob.Data that = (DataWarehouseRestoreJob.Data) o;
      return this.type.equals(that.type())
          && this.tableIdentifier.equals(that.tableIdentifier())
          && this.archiveId.equals(that.archiveId())
          && this.archiveName.equals(that.archiveName())
          && this.timestampFrom.equals(that.timestampFrom())
          && this.timestampTo.equals(that.timestampTo())
          && this.streamFilter.equals(that.streamFilter())
          && this.batchSize == that.batchSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the fields in a fixed order: it multiplies the running value by 1000003 and then XORs
    // in the field's hash, and for batchSize the int itself. Starting from 1, the first step gives
    // 1000003 ^ type.hashCode(). Reordering the fields changes every hash, and int overflow simply
    // wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= tableIdentifier.hashCode();
    h$ *= 1000003;
    h$ ^= archiveId.hashCode();
    h$ *= 1000003;
    h$ ^= archiveName.hashCode();
    h$ *= 1000003;
    h$ ^= timestampFrom.hashCode();
    h$ *= 1000003;
    h$ ^= timestampTo.hashCode();
    h$ *= 1000003;
    h$ ^= streamFilter.hashCode();
    h$ *= 1000003;
    h$ ^= batchSize;
    return h$;
  }

  static final class Builder extends DataWarehouseRestoreJob.Data.Builder {
    private String type;
    private TableIdentifier tableIdentifier;
    private String archiveId;
    private String archiveName;
    private Instant timestampFrom;
    private Instant timestampTo;
    private Set<String> streamFilter;
    private int batchSize;
    /**
     * Bit 0 records whether batchSize was set, because the int default of 0 cannot tell an unset
     * value from an explicit 0.
     */
    private byte set$0;
    @Override
    public DataWarehouseRestoreJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder tableIdentifier(TableIdentifier tableIdentifier) {
      if (tableIdentifier == null) {
        throw new NullPointerException("Null tableIdentifier");
      }
      this.tableIdentifier = tableIdentifier;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder archiveId(String archiveId) {
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder archiveName(String archiveName) {
      if (archiveName == null) {
        throw new NullPointerException("Null archiveName");
      }
      this.archiveName = archiveName;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder timestampFrom(Instant timestampFrom) {
      if (timestampFrom == null) {
        throw new NullPointerException("Null timestampFrom");
      }
      this.timestampFrom = timestampFrom;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder timestampTo(Instant timestampTo) {
      if (timestampTo == null) {
        throw new NullPointerException("Null timestampTo");
      }
      this.timestampTo = timestampTo;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder streamFilter(Set<String> streamFilter) {
      if (streamFilter == null) {
        throw new NullPointerException("Null streamFilter");
      }
      this.streamFilter = streamFilter;
      return this;
    }
    @Override
    public DataWarehouseRestoreJob.Data.Builder batchSize(int batchSize) {
      // Any int, including 0 or a negative value, is accepted; the only extra work is marking bit
      // 0 so autoBuild knows the value was given.
      this.batchSize = batchSize;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    DataWarehouseRestoreJob.Data autoBuild() {
      // Comparing set$0 with 1 is enough because batchSize is the single primitive property and
      // the only flag bit.
      if (set$0 != 1
          || this.type == null
          || this.tableIdentifier == null
          || this.archiveId == null
          || this.archiveName == null
          || this.timestampFrom == null
          || this.timestampTo == null
          || this.streamFilter == null) {
        // Reports every missing property rather than stopping at the first one. With type and
        // batchSize unset, the message is "Missing required properties: type batchSize", and the
        // leading space on each name separates it from the colon.
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.tableIdentifier == null) {
          missing.append(" tableIdentifier");
        }
        if (this.archiveId == null) {
          missing.append(" archiveId");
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
        if (this.streamFilter == null) {
          missing.append(" streamFilter");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" batchSize");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's references are handed over as they are, and no copy of the stream filter set
      // is made here.
      return new AutoValue_DataWarehouseRestoreJob_Data(
          this.type,
          this.tableIdentifier,
          this.archiveId,
          this.archiveName,
          this.timestampFrom,
          this.timestampTo,
          this.streamFilter,
          this.batchSize);
    }
  }

}
