/*
 * Holds three optional forwarder settings as an immutable value that is built through the nested
 * Builder and compared by field content. Each accessor is bound to a snake_case JSON name. The
 * Builder stores whatever it is given, including null, and build() checks nothing, so an empty
 * Builder yields an instance whose three fields are all null. equals and hashCode treat null as a
 * value of its own, so two all-null instances are equal and hash alike.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ForwarderConfigurationDto extends ForwarderConfigurationDto {

  @Nullable
  private final String serverHostname;

  @Nullable
  private final Boolean grpcEnableTls;

  @Nullable
  private final Boolean forwarderServiceAutostart;

  private AutoValue_ForwarderConfigurationDto(
      @Nullable String serverHostname,
      @Nullable Boolean grpcEnableTls,
      @Nullable Boolean forwarderServiceAutostart) {
    this.serverHostname = serverHostname;
    this.grpcEnableTls = grpcEnableTls;
    this.forwarderServiceAutostart = forwarderServiceAutostart;
  }

  /**
   * The JSON key here is server_hostname, not the camelCase accessor name, so changing this
   * annotation changes the serialized format that other readers expect.
   */
  @JsonProperty("server_hostname")
  @Override
  public @Nullable String serverHostname() {
    return serverHostname;
  }

  @JsonProperty("grpc_enable_tls")
  @Override
  public @Nullable Boolean grpcEnableTls() {
    return grpcEnableTls;
  }

  @JsonProperty("forwarder_service_autostart")
  @Override
  public @Nullable Boolean forwarderServiceAutostart() {
    return forwarderServiceAutostart;
  }

  @Override
  public String toString() {
    return "ForwarderConfigurationDto{"
        + "serverHostname=" + serverHostname + ", "
        + "grpcEnableTls=" + grpcEnableTls + ", "
        + "forwarderServiceAutostart=" + forwarderServiceAutostart
        + "}";
  }

  /**
   * Any ForwarderConfigurationDto is accepted, not only this class, and its fields are read
   * through its accessors; a null field matches only a null field on the other side.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderConfigurationDto) {
      ForwarderConfigurationDto that = (ForwarderConfigurationDto) o;
      return (this.serverHostname == null ? that.serverHostname() == null : this.serverHostname.equals(that.serverHostname()))
          && (this.grpcEnableTls == null ? that.grpcEnableTls() == null : this.grpcEnableTls.equals(that.grpcEnableTls()))
          && (this.forwarderServiceAutostart == null ? that.forwarderServiceAutostart() == null : this.forwarderServiceAutostart.equals(that.forwarderServiceAutostart()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash multiplies the running value by 1000003 and then XORs in the next field's hash,
    // with null adding 0, wrapping on int overflow. For example, after the first two steps h$ is
    // 1000003 XOR serverHostname.hashCode(), so the field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.serverHostname == null ? 0 : this.serverHostname.hashCode();
    h$ *= 1000003;
    h$ ^= this.grpcEnableTls == null ? 0 : this.grpcEnableTls.hashCode();
    h$ *= 1000003;
    h$ ^= this.forwarderServiceAutostart == null ? 0 : this.forwarderServiceAutostart.hashCode();
    return h$;
  }

  /**
   * None of these setters rejects null and build() requires no property, so any combination of
   * calls, or none, produces an instance; calling a setter twice keeps the last value.
   */
  static final class Builder extends ForwarderConfigurationDto.Builder {
    private String serverHostname;
    private Boolean grpcEnableTls;
    private Boolean forwarderServiceAutostart;
    Builder() {
    }
    @Override
    public ForwarderConfigurationDto.Builder serverHostname(String serverHostname) {
      this.serverHostname = serverHostname;
      return this;
    }
    @Override
    public ForwarderConfigurationDto.Builder grpcEnableTls(Boolean grpcEnableTls) {
      this.grpcEnableTls = grpcEnableTls;
      return this;
    }
    @Override
    public ForwarderConfigurationDto.Builder forwarderServiceAutostart(Boolean forwarderServiceAutostart) {
      this.forwarderServiceAutostart = forwarderServiceAutostart;
      return this;
    }
    @Override
    public ForwarderConfigurationDto build() {
      return new AutoValue_ForwarderConfigurationDto(
          this.serverHostname,
          this.grpcEnableTls,
          this.forwarderServiceAutostart);
    }
  }

}
