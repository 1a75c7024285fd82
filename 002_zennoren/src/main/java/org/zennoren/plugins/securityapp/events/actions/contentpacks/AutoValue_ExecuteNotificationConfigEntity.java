/*
 * Holds the config of an action that runs a notification: a type string and a reference to the
 * notification id, serialized as "type" and "notification_id". Both fields are required. The
 * setters reject null, and build reports whichever fields are still unset, so every built instance
 * has two non-null fields, which equals and hashCode use without null checks.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_ExecuteNotificationConfigEntity extends ExecuteNotificationConfigEntity {

  private final String type;

  private final ValueReference notificationId;

  private AutoValue_ExecuteNotificationConfigEntity(
      String type,
      ValueReference notificationId) {
    this.type = type;
    this.notificationId = notificationId;
  }

  @JsonProperty(value = "type")
  @Override public String type() {
    return type;
  }

  @JsonProperty(value = "notification_id")
  @Override public ValueReference notificationId() {
    return notificationId;
  }

  @Override
  public String toString() {
    return "ExecuteNotificationConfigEntity{"
        + "type=" + type + ", "
        + "notificationId=" + notificationId
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExecuteNotificationConfigEntity) {
      ExecuteNotificationConfigEntity that = (ExecuteNotificationConfigEntity) o;
      // Matches any ExecuteNotificationConfigEntity whose type and notification reference are
      // equal, reading the other object through its accessors.
      return this.type.equals(that.type())
          && this.notificationId.equals(that.notificationId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in type and then notificationId by multiplying by 1000003 and XORing in each hash,
    // with int overflow wrapping.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= notificationId.hashCode();
    return h$;
  }

  @Override
  public ExecuteNotificationConfigEntity.Builder toBuilder() {
    return new AutoValue_ExecuteNotificationConfigEntity.Builder(this);
  }

  static final class Builder extends ExecuteNotificationConfigEntity.Builder {
    /**
     * These fields are nullable only while building, so build can tell an unset field from a set
     * one.
     */
    private @Nullable String type;
    private @Nullable ValueReference notificationId;
    Builder() {
    }
    Builder(ExecuteNotificationConfigEntity source) {
      this.type = source.type();
      this.notificationId = source.notificationId();
    }
    @Override
    public ExecuteNotificationConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExecuteNotificationConfigEntity.Builder notificationId(ValueReference notificationId) {
      if (notificationId == null) {
        throw new NullPointerException("Null notificationId");
      }
      this.notificationId = notificationId;
      return this;
    }
    @Override
    public ExecuteNotificationConfigEntity build() {
      if (this.type == null
          || this.notificationId == null) {
        // Names every missing field, not just the first; if neither is set, the message reads
        // "Missing required properties: type notificationId".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.notificationId == null) {
          missing.append(" notificationId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ExecuteNotificationConfigEntity(
          this.type,
          this.notificationId);
    }
  }

}
