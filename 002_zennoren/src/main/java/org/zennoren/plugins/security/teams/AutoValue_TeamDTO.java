/*
 * Immutable team value with a builder. Builder.build() rejects missing required fields, so every
 * instance it makes has non-null name, description, type, users and roles. Only id may be null,
 * and the two auth-service fields are Optionals that default to empty. toBuilder copies all fields
 * into a new builder, so a changed copy can be made without touching the original. The sets are
 * stored as passed, without copying.
 */
package org.zennoren.plugins.security.teams;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

final class AutoValue_TeamDTO extends TeamDTO {

  /**
   * The only nullable field; equals and hashCode treat a null id separately.
   */
  private final @Nullable String id;

  private final String name;

  private final String description;

  private final TeamDTO.Type type;

  private final Optional<String> authServiceId;

  private final Optional<String> authServiceUid;

  private final Set<String> users;

  private final Set<String> roles;

  private AutoValue_TeamDTO(
      @Nullable String id,
      String name,
      String description,
      TeamDTO.Type type,
      Optional<String> authServiceId,
      Optional<String> authServiceUid,
      Set<String> users,
      Set<String> roles) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.authServiceId = authServiceId;
    this.authServiceUid = authServiceUid;
    this.users = users;
    this.roles = roles;
  }

  @Nullable
  @Override
  public String id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public TeamDTO.Type type() {
    return type;
  }

  @Override
  public Optional<String> authServiceId() {
    return authServiceId;
  }

  @Override
  public Optional<String> authServiceUid() {
    return authServiceUid;
  }

  @Override
  public Set<String> users() {
    return users;
  }

  @Override
  public Set<String> roles() {
    return roles;
  }

  @Override
  public String toString() {
    return "TeamDTO{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "description=" + description + ", "
        + "type=" + type + ", "
        + "authServiceId=" + authServiceId + ", "
        + "authServiceUid=" + authServiceUid + ", "
        + "users=" + users + ", "
        + "roles=" + roles
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TeamDTO) {
      TeamDTO that = (TeamDTO) o;
      // Field-by-field equality against any TeamDTO through its accessors. id is compared
      // null-safely; the other fields cannot be null here.
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.name.equals(that.name())
          && this.description.equals(that.description())
          && this.type.equals(that.type())
          && this.authServiceId.equals(that.authServiceId())
          && this.authServiceUid.equals(that.authServiceUid())
          && this.users.equals(that.users())
          && this.roles.equals(that.roles());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by a fixed constant and XORing its hash, with a null
    // id counting as 0, so equal teams hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= authServiceId.hashCode();
    h$ *= 1000003;
    h$ ^= authServiceUid.hashCode();
    h$ *= 1000003;
    h$ ^= users.hashCode();
    h$ *= 1000003;
    h$ ^= roles.hashCode();
    return h$;
  }

  @Override
  public TeamDTO.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends TeamDTO.Builder {
    private @Nullable String id;
    private @Nullable String name;
    private @Nullable String description;
    private @Nullable TeamDTO.Type type;
    /**
     * The Optional fields start empty, so build() never sees null for them; the other fields start
     * null and are checked in build().
     */
    private Optional<String> authServiceId = Optional.empty();
    private Optional<String> authServiceUid = Optional.empty();
    private @Nullable Set<String> users;
    private @Nullable Set<String> roles;
    Builder() {
    }
    /**
     * Copies every value of the source, so the new builder starts complete and build() succeeds
     * without further calls.
     */
    private Builder(TeamDTO source) {
      this.id = source.id();
      this.name = source.name();
      this.description = source.description();
      this.type = source.type();
      this.authServiceId = source.authServiceId();
      this.authServiceUid = source.authServiceUid();
      this.users = source.users();
      this.roles = source.roles();
    }
    @Override
    public TeamDTO.Builder id(@Nullable String id) {
      this.id = id;
      return this;
    }
    @Override
    public TeamDTO.Builder name(String name) {
      // Required setters reject null at once, so the error points at the call that passed it
      // rather than at build().
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public TeamDTO.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public TeamDTO.Builder type(TeamDTO.Type type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public TeamDTO.Builder authServiceId(@Nullable String authServiceId) {
      // A null here means absent and is stored as Optional.empty().
      this.authServiceId = Optional.ofNullable(authServiceId);
      return this;
    }
    @Override
    public TeamDTO.Builder authServiceUid(@Nullable String authServiceUid) {
      this.authServiceUid = Optional.ofNullable(authServiceUid);
      return this;
    }
    @Override
    public TeamDTO.Builder users(Set<String> users) {
      if (users == null) {
        throw new NullPointerException("Null users");
      }
      this.users = users;
      return this;
    }
    @Override
    public TeamDTO.Builder roles(Set<String> roles) {
      if (roles == null) {
        throw new NullPointerException("Null roles");
      }
      this.roles = roles;
      return this;
    }
    @Override
    public TeamDTO build() {
      // Collects every missing required field before throwing. With name and roles unset, the
      // message reads "Missing required properties: name roles".
      if (this.name == null
          || this.description == null
          || this.type == null
          || this.users == null
          || this.roles == null) {
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.description == null) {
          missing.append(" description");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.users == null) {
          missing.append(" users");
        }
        if (this.roles == null) {
          missing.append(" roles");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TeamDTO(
          this.id,
          this.name,
          this.description,
          this.type,
          this.authServiceId,
          this.authServiceUid,
          this.users,
          this.roles);
    }
  }
}
