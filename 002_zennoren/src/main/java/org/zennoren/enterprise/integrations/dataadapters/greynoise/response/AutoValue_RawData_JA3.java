/*
 * Immutable JA3 entry holding a fingerprint string and a port number, under JSON keys
 * "fingerprint" and "port". Instances come only from the nested Builder. It refuses a null
 * fingerprint in the setter and, in build, checks that both values were supplied before calling
 * the private constructor. Equality compares both values, and the hash mixes them in the same
 * order.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_RawData_JA3 extends RawData.JA3 {

  private final String fingerprint;

  private final int port;

  private AutoValue_RawData_JA3(
      String fingerprint,
      int port) {
    this.fingerprint = fingerprint;
    this.port = port;
  }

  @JsonProperty("fingerprint")
  @Override
  public String fingerprint() {
    return fingerprint;
  }

  @JsonProperty("port")
  @Override
  public int port() {
    return port;
  }

  @Override
  public String toString() {
    return "JA3{"
         + "fingerprint=" + fingerprint + ", "
         + "port=" + port
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.JA3) {
      RawData.JA3 that = (RawData.JA3) o;
      // No null guard is needed on fingerprint, since no instance can be built without one.
      return this.fingerprint.equals(that.fingerprint())
           && this.port == that.port();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fingerprint.hashCode();
    h$ *= 1000003;
    // The port is mixed in as its raw int value after the multiply step.
    h$ ^= port;
    return h$;
  }

  static final class Builder extends RawData.JA3.Builder {
    private @Nullable String fingerprint;
    private int port;
    /**
     * The flag bit marks that port(...) ran. Without it, an unset port would pass silently as 0.
     */
    private byte set$0;
    @Override
    public RawData.JA3.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public RawData.JA3.Builder port(int port) {
      this.port = port;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public RawData.JA3 build() {
      // The check fails when either requirement is unmet. Example: a builder given only port(443)
      // throws "Missing required properties: fingerprint".
      if (set$0 != 1 || this.fingerprint == null) {
        StringBuilder missing = new StringBuilder();
        if (this.fingerprint == null) {
          missing.append(" fingerprint");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" port");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RawData_JA3(
          this.fingerprint,
          this.port);
    }
  }

}
