/*
 * Holds two optional forwarder settings, a server hostname and a gRPC TLS flag, as an immutable
 * value that Jackson writes out through the annotated accessors. Instances come only from the
 * nested Builder, whose build passes whatever was set, nulls included, to the private constructor.
 * Equality and hashing treat both fields as nullable and compare against any
 * ForwarderConfigurationDto through its accessors.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ForwarderConfigurationDto extends ForwarderConfigurationDto {

  private final @Nullable String serverHostname;
  private final @Nullable Boolean grpcEnableTls;

  private AutoValue_ForwarderConfigurationDto(
      @Nullable String serverHostname,
      @Nullable Boolean grpcEnableTls) {
    this.serverHostname = serverHostname;
    this.grpcEnableTls = grpcEnableTls;
  }

  @JsonProperty("serverHostname")
  @Override
  public @Nullable String serverHostname() {
    return serverHostname;
  }

  @JsonProperty("grpcEnableTls")
  @Override
  public @Nullable Boolean grpcEnableTls() {
    return grpcEnableTls;
  }

  @Override
  public String toString() {
    // Unset fields print as null, for example ForwarderConfigurationDto{serverHostname=null,
    // grpcEnableTls=true}.
    return "ForwarderConfigurationDto{"
        + "serverHostname=" + serverHostname + ", "
        + "grpcEnableTls=" + grpcEnableTls
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderConfigurationDto) {
      ForwarderConfigurationDto that = (ForwarderConfigurationDto) o;
      // Two nulls count as equal; otherwise the field's own equals decides.
      return (this.serverHostname == null ? that.serverHostname() == null : this.serverHostname.equals(that.serverHostname()))
          && (this.grpcEnableTls == null ? that.grpcEnableTls() == null : this.grpcEnableTls.equals(that.grpcEnableTls()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XORing in its hash, with null
    // adding 0; when both fields are null the int wraps around to -721379959.
    int h = 1;
    h *= 1000003;
    h ^= (serverHostname == null) ? 0 : this.serverHostname.hashCode();
    h *= 1000003;
    h ^= (grpcEnableTls == null) ? 0 : this.grpcEnableTls.hashCode();
    return h;
  }

  static final class Builder extends ForwarderConfigurationDto.Builder {
    /**
     * Both fields start null, and build checks neither of them.
     */
    private String serverHostname;
    private Boolean grpcEnableTls;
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
    public ForwarderConfigurationDto build() {
      return new AutoValue_ForwarderConfigurationDto(
          this.serverHostname,
          this.grpcEnableTls);
    }
  }

}
