/*
 * Immutable value class for ArchiveExecutionJob.Data, the trigger payload that createRestoreJob
 * attaches and getArchiveExecutionDetails reads. It holds five fields: type, backend id, archive
 * id, index archive metadata and archive action. Jackson serializes them under snake_case names.
 * Instances are built only through the nested Builder. Its setters reject null when called, and
 * autoBuild refuses to build until all five are present, so an instance never holds a null field.
 * equals and hashCode cover all five fields in declaration order.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.jspecify.annotations.Nullable;

final class AutoValue_ArchiveExecutionJob_Data extends ArchiveExecutionJob.Data {

  private final String type;

  private final String backendId;

  private final String archiveId;

  private final IndexArchiveMetadata archiveMetadata;

  private final ArchiveExecutionJob.Action archiveAction;

  private AutoValue_ArchiveExecutionJob_Data(
      String type,
      String backendId,
      String archiveId,
      IndexArchiveMetadata archiveMetadata,
      ArchiveExecutionJob.Action archiveAction) {
    this.type = type;
    this.backendId = backendId;
    this.archiveId = archiveId;
    this.archiveMetadata = archiveMetadata;
    this.archiveAction = archiveAction;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("backend_id")
  @Override
  public String backendId() {
    return backendId;
  }

  @JsonProperty("archive_id")
  @Override
  public String archiveId() {
    return archiveId;
  }

  /**
   * Serialized as "archive_metadata". getArchiveExecutionDetails reads the document count and
   * index name from it when it formats restore info.
   */
  @JsonProperty("archive_metadata")
  @Override
  public IndexArchiveMetadata archiveMetadata() {
    return archiveMetadata;
  }

  @JsonProperty("archive_action")
  @Override
  public ArchiveExecutionJob.Action archiveAction() {
    return archiveAction;
  }

  @Override
  public String toString() {
    return "Data{"
        + "type=" + type + ", "
        + "backendId=" + backendId + ", "
        + "archiveId=" + archiveId + ", "
        + "archiveMetadata=" + archiveMetadata + ", "
        + "archiveAction=" + archiveAction
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Data implementation and compares every field through its accessor. Metadata
    // equality therefore depends on IndexArchiveMetadata.equals.
    if (o instanceof ArchiveExecutionJob.Data) {
      ArchiveExecutionJob.Data that = (ArchiveExecutionJob.Data) o;
      return this.type.equals(that.type())
          && this.backendId.equals(that.backendId())
          && this.archiveId.equals(that.archiveId())
          && this.archiveMetadata.equals(that.archiveMetadata())
          && this.archiveAction.equals(that.archiveAction());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each of the five field hashes is folded in as multiply by 1000003, then XOR. Reordering the
    // fields would change the hash, though equality would stay correct.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.backendId.hashCode();
    h *= 1000003;
    h ^= this.archiveId.hashCode();
    h *= 1000003;
    h ^= this.archiveMetadata.hashCode();
    h *= 1000003;
    h ^= this.archiveAction.hashCode();
    return h;
  }

  static final class Builder extends ArchiveExecutionJob.Data.Builder {
    private @Nullable String type;
    private @Nullable String backendId;
    private @Nullable String archiveId;
    private @Nullable IndexArchiveMetadata archiveMetadata;
    private ArchiveExecutionJob.@Nullable Action archiveAction;
    /**
     * Rejecting null here makes the failure surface at the faulty setter call rather than later at
     * build time.
     */
    @Override
    public ArchiveExecutionJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ArchiveExecutionJob.Data.Builder backendId(String backendId) {
      if (backendId == null) {
        throw new NullPointerException("Null backendId");
      }
      this.backendId = backendId;
      return this;
    }
    @Override
    public ArchiveExecutionJob.Data.Builder archiveId(String archiveId) {
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }
    @Override
    public ArchiveExecutionJob.Data.Builder archiveMetadata(IndexArchiveMetadata archiveMetadata) {
      if (archiveMetadata == null) {
        throw new NullPointerException("Null archiveMetadata");
      }
      this.archiveMetadata = archiveMetadata;
      return this;
    }
    @Override
    public ArchiveExecutionJob.Data.Builder archiveAction(ArchiveExecutionJob.Action archiveAction) {
      if (archiveAction == null) {
        throw new NullPointerException("Null archiveAction");
      }
      this.archiveAction = archiveAction;
      return this;
    }
    @Override
    ArchiveExecutionJob.Data autoBuild() {
      // The check runs before construction, so the private constructor never receives null.
      if (this.type == null
          || this.backendId == null
          || this.archiveId == null
          || this.archiveMetadata == null
          || this.archiveAction == null) {
        // Names are appended in field order. With only type and backendId set, the error reads
        // "Missing required properties: archiveId archiveMetadata archiveAction".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.backendId == null) {
          missing.append(" backendId");
        }
        if (this.archiveId == null) {
          missing.append(" archiveId");
        }
        if (this.archiveMetadata == null) {
          missing.append(" archiveMetadata");
        }
        if (this.archiveAction == null) {
          missing.append(" archiveAction");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveExecutionJob_Data(
          this.type,
          this.backendId,
          this.archiveId,
          this.archiveMetadata,
          this.archiveAction);
    }
  }

}
