/*
 * Immutable health report made only through its Builder, where healthy must be set and checks is
 * filled by adding entries to checksBuilder. At build time those entries are frozen into a map,
 * and equality and the hash use both fields.
 */
package org.zennoren.forwarder.rest.models.healthcheck;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import org.jspecify.annotations.Nullable;

final class AutoValue_HealthCheckResponse extends HealthCheckResponse {
  private final boolean healthy;

  private final ImmutableMap<String, CheckResult> checks;

  private AutoValue_HealthCheckResponse(
      boolean healthy,
      ImmutableMap<String, CheckResult> checks) {
    this.healthy = healthy;
    this.checks = checks;
  }

  @JsonProperty("healthy")
  @Override
  public boolean healthy() {
    return healthy;
  }

  @JsonProperty("checks")
  @Override
  public ImmutableMap<String, CheckResult> checks() {
    return checks;
  }

  @Override
  public String toString() {
    return "HealthCheckResponse{"
        + "healthy=" + healthy + ", "
        + "checks=" + checks
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HealthCheckResponse) {
      HealthCheckResponse that = (HealthCheckResponse) o;
      return this.healthy == that.healthy()
          && this.checks.equals(that.checks());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= healthy ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= checks.hashCode();
    return h$;
  }

  static final class Builder extends HealthCheckResponse.Builder {
    private boolean healthy;
    /**
     * Created on the first call to checksBuilder, so a response with no checks never allocates
     * one.
     */
    private ImmutableMap.@Nullable Builder<String, CheckResult> checksBuilder$;
    private @Nullable ImmutableMap<String, CheckResult> checks;
    /**
     * Bit 1 records that healthy was called, since a boolean has no null to mark it as unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public HealthCheckResponse.Builder healthy(boolean healthy) {
      this.healthy = healthy;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    ImmutableMap.Builder<String, CheckResult> checksBuilder() {
      if (checksBuilder$ == null) {
        checksBuilder$ = ImmutableMap.builder();
      }
      return checksBuilder$;
    }
    @Override
    public HealthCheckResponse build() {
      if (checksBuilder$ != null) {
        // buildOrThrow fails with IllegalArgumentException if the same check name was added twice.
        this.checks = checksBuilder$.buildOrThrow();
      } else if (this.checks == null) {
        // With no checks added, checks becomes an empty map, so it is never null.
        this.checks = ImmutableMap.of();
      }
      // Runs after checks is built, so a duplicate key is reported before a missing healthy.
      if (set$0 != 1) {
        String missing = " healthy";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_HealthCheckResponse(
          this.healthy,
          this.checks);
    }
  }

}
