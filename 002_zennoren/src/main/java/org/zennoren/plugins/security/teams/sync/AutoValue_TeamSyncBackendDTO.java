/*
 * Immutable value class behind TeamSyncBackendDTO. It links a team sync setup to an auth service
 * backend, together with its selection type, selected entries, default roles and backend-specific
 * config. The accessors carry the JSON property names and map id to the mongojack document ID
 * stored as an ObjectId, so one object serves both JSON and MongoDB. The nested Builder turns both
 * sets into ImmutableSet and refuses to build while any field other than id is missing.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

final class AutoValue_TeamSyncBackendDTO extends TeamSyncBackendDTO {

  /**
   * Null until the document is stored; it is the only field that may be null.
   */
  private final @Nullable String id;

  private final String authServiceBackendId;

  private final TeamSyncBackendDTO.SelectionType selectionType;

  private final ImmutableSet<String> selection;

  private final ImmutableSet<String> defaultRoles;

  private final TeamSyncBackendConfig config;

  private AutoValue_TeamSyncBackendDTO(
      @Nullable String id,
      String authServiceBackendId,
      TeamSyncBackendDTO.SelectionType selectionType,
      ImmutableSet<String> selection,
      ImmutableSet<String> defaultRoles,
      TeamSyncBackendConfig config) {
    this.id = id;
    this.authServiceBackendId = authServiceBackendId;
    this.selectionType = selectionType;
    this.selection = selection;
    this.defaultRoles = defaultRoles;
    this.config = config;
  }

  @Nullable
  @JsonProperty("id")
  @Id
  @ObjectId
  @Override
  public String id() {
    return id;
  }

  @JsonProperty("auth_service_backend_id")
  @Override
  public String authServiceBackendId() {
    return authServiceBackendId;
  }

  @JsonProperty("selection_type")
  @Override
  public TeamSyncBackendDTO.SelectionType selectionType() {
    return selectionType;
  }

  @JsonProperty("selection")
  @Override
  public ImmutableSet<String> selection() {
    return selection;
  }

  @JsonProperty("default_roles")
  @Override
  public ImmutableSet<String> defaultRoles() {
    return defaultRoles;
  }

  @JsonProperty("config")
  @Override
  public TeamSyncBackendConfig config() {
    return config;
  }

  @Override
  public String toString() {
    return "TeamSyncBackendDTO{"
        + "id=" + id + ", "
        + "authServiceBackendId=" + authServiceBackendId + ", "
        + "selectionType=" + selectionType + ", "
        + "selection=" + selection + ", "
        + "defaultRoles=" + defaultRoles + ", "
        + "config=" + config
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any TeamSyncBackendDTO through its accessors. The id is compared
    // null-safely, so two unsaved DTOs with the same other fields are equal.
    if (o instanceof TeamSyncBackendDTO) {
      TeamSyncBackendDTO that = (TeamSyncBackendDTO) o;
      return (this.id == null ? that.id() == null : this.id.equals(that.id()))
          && this.authServiceBackendId.equals(that.authServiceBackendId())
          && this.selectionType.equals(that.selectionType())
          && this.selection.equals(that.selection())
          && this.defaultRoles.equals(that.defaultRoles())
          && this.config.equals(that.config());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id contributes 0, which matches equals, where two null ids count as equal.
    h$ ^= (id == null) ? 0 : id.hashCode();
    h$ *= 1000003;
    h$ ^= authServiceBackendId.hashCode();
    h$ *= 1000003;
    h$ ^= selectionType.hashCode();
    h$ *= 1000003;
    h$ ^= selection.hashCode();
    h$ *= 1000003;
    h$ ^= defaultRoles.hashCode();
    h$ *= 1000003;
    h$ ^= config.hashCode();
    return h$;
  }

  @Override
  public TeamSyncBackendDTO.Builder toBuilder() {
    return new AutoValue_TeamSyncBackendDTO.Builder(this);
  }

  static final class Builder extends TeamSyncBackendDTO.Builder {
    /**
     * id is not checked in the setter or in build(), so a builder without an id still produces an
     * unsaved DTO.
     */
    private String id;
    private @org.jspecify.annotations.Nullable String authServiceBackendId;
    private TeamSyncBackendDTO.@org.jspecify.annotations.Nullable SelectionType selectionType;
    private @org.jspecify.annotations.Nullable ImmutableSet<String> selection;
    private @org.jspecify.annotations.Nullable ImmutableSet<String> defaultRoles;
    private @org.jspecify.annotations.Nullable TeamSyncBackendConfig config;
    Builder() {
    }
    /**
     * Copies a built DTO's fields. The sets are already immutable, so calling toBuilder and then
     * build gives an equal object.
     */
    Builder(TeamSyncBackendDTO source) {
      this.id = source.id();
      this.authServiceBackendId = source.authServiceBackendId();
      this.selectionType = source.selectionType();
      this.selection = source.selection();
      this.defaultRoles = source.defaultRoles();
      this.config = source.config();
    }
    @Override
    public TeamSyncBackendDTO.Builder id(String id) {
      this.id = id;
      return this;
    }
    @Override
    public TeamSyncBackendDTO.Builder authServiceBackendId(String authServiceBackendId) {
      if (authServiceBackendId == null) {
        throw new NullPointerException("Null authServiceBackendId");
      }
      this.authServiceBackendId = authServiceBackendId;
      return this;
    }
    @Override
    public TeamSyncBackendDTO.Builder selectionType(TeamSyncBackendDTO.SelectionType selectionType) {
      if (selectionType == null) {
        throw new NullPointerException("Null selectionType");
      }
      this.selectionType = selectionType;
      return this;
    }
    @Override
    public TeamSyncBackendDTO.Builder selection(Set<String> selection) {
      // ImmutableSet.copyOf takes a snapshot, so later changes to the caller's set do not reach
      // the DTO. A null set or a null element throws NullPointerException here.
      this.selection = ImmutableSet.copyOf(selection);
      return this;
    }
    @Override
    public TeamSyncBackendDTO.Builder defaultRoles(Set<String> defaultRoles) {
      this.defaultRoles = ImmutableSet.copyOf(defaultRoles);
      return this;
    }
    @Override
    public TeamSyncBackendDTO.Builder config(TeamSyncBackendConfig config) {
      if (config == null) {
        throw new NullPointerException("Null config");
      }
      this.config = config;
      return this;
    }
    @Override
    public TeamSyncBackendDTO build() {
      // All required fields are checked together so that one exception names every missing field.
      // For example, with selection and config unset, the message is "Missing required properties:
      // selection config".
      if (authServiceBackendId == null
          || selectionType == null
          || selection == null
          || defaultRoles == null
          || config == null) {
        StringBuilder missing = new StringBuilder();
        if (authServiceBackendId == null) {
          missing.append(" authServiceBackendId");
        }
        if (selectionType == null) {
          missing.append(" selectionType");
        }
        if (selection == null) {
          missing.append(" selection");
        }
        if (defaultRoles == null) {
          missing.append(" defaultRoles");
        }
        if (config == null) {
          missing.append(" config");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TeamSyncBackendDTO(
          this.id,
          this.authServiceBackendId,
          this.selectionType,
          this.selection,
          this.defaultRoles,
          this.config);
    }
  }

}
