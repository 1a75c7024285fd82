/*
 * Immutable implementation of AzureLogsCheckpoints: a required type string and an optional
 * checkpoint time. Instances come only from the nested Builder, which rejects a null or unset
 * type, so the value methods may dereference type without a check.
 */
package org.zennoren.enterprise.integrations.azure;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_AzureLogsCheckpoints extends AzureLogsCheckpoints {

  private final String type;

  private final @Nullable DateTime azureTime;

  /**
   * Private, so build() is the only way in; that keeps the builder's non-null type check in force.
   */
  private AutoValue_AzureLogsCheckpoints(
      String type,
      @Nullable DateTime azureTime) {

    this.type = type;
    this.azureTime = azureTime;
  }

  @Override
  @JsonProperty
  public String type() {
    return type;
  }

  @JsonProperty("azure_checkpoint")
  @Override
  public @Nullable DateTime azureTime() {
    return azureTime;
  }

  @Override
  public String toString() {
    return "AzureLogsCheckpoints{"
         + "type=" + type + ", "
         + "azureTime=" + azureTime
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AzureLogsCheckpoints) {
      AzureLogsCheckpoints that = (AzureLogsCheckpoints) o;
      // Compares by value against any AzureLogsCheckpoints through its accessors, not only this
      // class; a null azureTime equals only a null azureTime.
      return this.type.equals(that.type())
          && (this.azureTime == null ? that.azureTime() == null : this.azureTime.equals(that.azureTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Multiplies by 1000003 and XORs in each field's hash in turn; a null azureTime adds 0, which
    // keeps it consistent with equals.
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (azureTime == null) ? 0 : azureTime.hashCode();
    return h$;
  }

  static final class Builder extends AzureLogsCheckpoints.Builder {
    private @Nullable String type;
    private @Nullable DateTime azureTime;
    @Override
    public AzureLogsCheckpoints.Builder type(String type) {
      // Rejects null at the setter so the failure points at the caller instead of surfacing later
      // in build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public AzureLogsCheckpoints.Builder azureTime(@Nullable DateTime azureTime) {
      this.azureTime = azureTime;
      return this;
    }
    @Override
    public AzureLogsCheckpoints build() {
      // Fails when type was never set; builder() in AzureLogsCheckpoints presets it, so only a
      // bare Builder reaches this.
      if (this.type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AzureLogsCheckpoints(
          this.type,
          this.azureTime);
    }
  }

}
