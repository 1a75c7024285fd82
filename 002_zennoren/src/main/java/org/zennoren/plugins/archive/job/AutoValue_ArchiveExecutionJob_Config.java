/*
 * Immutable value class for ArchiveExecutionJob.Config holding a type string and an archive
 * action, which Jackson serializes as "type" and "archive_action". Instances come only from the
 * nested Builder. Its setters reject null at once, and autoBuild fails with a message naming every
 * property that was never set. Equality and hashing cover both fields, and equals accepts any
 * Config implementation.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

final class AutoValue_ArchiveExecutionJob_Config extends ArchiveExecutionJob.Config {

  private final String type;

  private final ArchiveExecutionJob.@NotNull Action archiveAction;

  private AutoValue_ArchiveExecutionJob_Config(
      String type,
      ArchiveExecutionJob.@NotNull Action archiveAction) {
    this.type = type;
    this.archiveAction = archiveAction;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("archive_action")
  @Override
  public ArchiveExecutionJob.@NotNull Action archiveAction() {
    return archiveAction;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "archiveAction=" + archiveAction
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through accessors against any Config, not just this class, so another
    // implementation with the same values counts as equal.
    if (o instanceof ArchiveExecutionJob.Config) {
      ArchiveExecutionJob.Config that = (ArchiveExecutionJob.Config) o;
      return this.type.equals(that.type())
          && this.archiveAction.equals(that.archiveAction());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field's hash, in field order. This uses
    // the same fields as equals, so equal configs hash alike.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.archiveAction.hashCode();
    return h;
  }

  static final class Builder extends ArchiveExecutionJob.Config.Builder {
    private @Nullable String type;
    /**
     * Stays null until its setter is called, and autoBuild checks for exactly that.
     */
    private ArchiveExecutionJob.@NotNull @Nullable Action archiveAction;
    @Override
    public ArchiveExecutionJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ArchiveExecutionJob.Config.Builder archiveAction(ArchiveExecutionJob.@NotNull Action archiveAction) {
      if (archiveAction == null) {
        throw new NullPointerException("Null archiveAction");
      }
      this.archiveAction = archiveAction;
      return this;
    }
    @Override
    ArchiveExecutionJob.Config autoBuild() {
      // If nothing was set, the message reads "Missing required properties: type archiveAction",
      // with each missing name preceded by a space.
      if (this.type == null || this.archiveAction == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.archiveAction == null) {
          missing.append(" archiveAction");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ArchiveExecutionJob_Config(
          this.type,
          this.archiveAction);
    }
  }

}
