/*
 * Immutable value behind ScannerSyncJob.Config, holding the job type and the scanner id under the
 * JSON names "type" and "scanner_id". It is made only through its Builder: the setters reject
 * null, and autoBuild fails while either field is unset. toBuilder starts a new builder from an
 * existing value, and equality and hash use both fields.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ScannerSyncJob_Config extends ScannerSyncJob.Config {

  private final String type;

  private final String scannerId;

  private AutoValue_ScannerSyncJob_Config(
      String type,
      String scannerId) {
    this.type = type;
    this.scannerId = scannerId;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("scanner_id")
  @Override
  public String scannerId() {
    return scannerId;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "scannerId=" + scannerId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ScannerSyncJob.Config with equal type and scannerId is equal, whatever its class.
    if (o instanceof ScannerSyncJob.Config) {
      ScannerSyncJob.Config that = (ScannerSyncJob.Config) o;
      return this.type.equals(that.type())
          && this.scannerId.equals(that.scannerId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the two field hashes in order with the multiplier 1000003. Equal configs always give
    // equal results, since equals uses the same two fields.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= scannerId.hashCode();
    return h$;
  }

  @Override
  public ScannerSyncJob.Config.Builder toBuilder() {
    return new AutoValue_ScannerSyncJob_Config.Builder(this);
  }

  static final class Builder extends ScannerSyncJob.Config.Builder {
    private @Nullable String type;
    private @Nullable String scannerId;
    Builder() {
    }
    /**
     * Copies both values so toBuilder can change one field and build a new value while this one
     * stays as it is.
     */
    Builder(ScannerSyncJob.Config source) {
      this.type = source.type();
      this.scannerId = source.scannerId();
    }
    @Override
    public ScannerSyncJob.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ScannerSyncJob.Config.Builder scannerId(String scannerId) {
      // Null is refused here at the setter rather than at build time, so the stack trace points at
      // the caller that passed it.
      if (scannerId == null) {
        throw new NullPointerException("Null scannerId");
      }
      this.scannerId = scannerId;
      return this;
    }
    @Override
    ScannerSyncJob.Config autoBuild() {
      // Both fields are checked before failing so one message lists everything missing, e.g. "
      // type scannerId" when neither setter was called.
      if (this.type == null
          || this.scannerId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.scannerId == null) {
          missing.append(" scannerId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ScannerSyncJob_Config(
          this.type,
          this.scannerId);
    }
  }

}
