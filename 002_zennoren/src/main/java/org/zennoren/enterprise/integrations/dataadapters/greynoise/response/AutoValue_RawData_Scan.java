/*
 * Immutable record of one scanned port and its protocol name, under JSON keys "port" and
 * "protocol". The nested Builder requires both values. The protocol setter throws on null, and a
 * flag bit records that port was given. Build names every missing value before creating the
 * instance. Equality and hashing use both values, port first.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_RawData_Scan extends RawData.Scan {

  private final int port;

  private final String protocol;

  private AutoValue_RawData_Scan(
      int port,
      String protocol) {
    this.port = port;
    this.protocol = protocol;
  }

  @JsonProperty("port")
  @Override
  public int port() {
    return port;
  }

  @JsonProperty("protocol")
  @Override
  public String protocol() {
    return protocol;
  }

  @Override
  public String toString() {
    return "Scan{"
         + "port=" + port + ", "
         + "protocol=" + protocol
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawData.Scan) {
      RawData.Scan that = (RawData.Scan) o;
      // The port is compared by value and the protocol with equals. The protocol is never null
      // once built.
      return this.port == that.port()
           && this.protocol.equals(that.protocol());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The hash folds the port's raw int and then the protocol's hash, each after a multiply by
    // 1000003.
    h$ ^= port;
    h$ *= 1000003;
    h$ ^= protocol.hashCode();
    return h$;
  }

  static final class Builder extends RawData.Scan.Builder {
    private int port;
    private @Nullable String protocol;
    /**
     * Bit 1 is set by port(...). Build requires the whole byte to equal 1.
     */
    private byte set$0;
    @Override
    public RawData.Scan.Builder port(int port) {
      this.port = port;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public RawData.Scan.Builder protocol(String protocol) {
      if (protocol == null) {
        throw new NullPointerException("Null protocol");
      }
      this.protocol = protocol;
      return this;
    }
    @Override
    public RawData.Scan build() {
      // Example: an empty builder throws "Missing required properties: port protocol". The port is
      // listed first because it is checked first.
      if (set$0 != 1 || this.protocol == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" port");
        }
        if (this.protocol == null) {
          missing.append(" protocol");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_RawData_Scan(
          this.port,
          this.protocol);
    }
  }

}
