/*
 * Immutable value holding the list of forwarder input configurations, written to JSON as
 * forwarder_inputs. Instances come only through the nested Builder. Its setter rejects a null
 * list, and build fails with IllegalStateException if no list was set; an empty list passes both
 * checks.
 */
package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_RemoteConfiguration extends RemoteConfiguration {
  private final List<ForwarderInputConfiguration> forwarderInputs;

  private AutoValue_RemoteConfiguration(
      List<ForwarderInputConfiguration> forwarderInputs) {
    // The list is kept as given, without a copy, so later changes the caller makes to it show
    // through.
    this.forwarderInputs = forwarderInputs;
  }

  @JsonProperty("forwarder_inputs")
  @Override
  public List<ForwarderInputConfiguration> forwarderInputs() {
    return forwarderInputs;
  }

  @Override
  public String toString() {
    return "RemoteConfiguration{"
        + "forwarderInputs=" + forwarderInputs
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RemoteConfiguration) {
      RemoteConfiguration that = (RemoteConfiguration) o;
      return this.forwarderInputs.equals(that.forwarderInputs());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The result is 1000003 ^ forwarderInputs.hashCode(), so equal lists hash alike.
    h$ ^= forwarderInputs.hashCode();
    return h$;
  }

  static final class Builder extends RemoteConfiguration.Builder {
    private @Nullable List<ForwarderInputConfiguration> forwarderInputs;
    Builder() {
    }
    @Override
    public RemoteConfiguration.Builder forwarderInputs(List<ForwarderInputConfiguration> forwarderInputs) {
      if (forwarderInputs == null) {
        throw new NullPointerException("Null forwarderInputs");
      }
      this.forwarderInputs = forwarderInputs;
      return this;
    }
    @Override
    public RemoteConfiguration build() {
      if (this.forwarderInputs == null) {
        // Each missing property name follows a space; with the single required property, the
        // message reads Missing required properties: forwarderInputs.
        String missing = " forwarderInputs";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RemoteConfiguration(
          this.forwarderInputs);
    }
  }

}
