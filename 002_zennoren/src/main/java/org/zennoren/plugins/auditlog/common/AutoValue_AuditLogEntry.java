/*
 * Concrete value class behind AuditLogEntry: nine final fields, field-by-field equality and
 * hashing, and the builder that collects them. The builder rejects null in each setter and checks
 * in build() that all eight required fields were set, so the constructor takes its arguments
 * unchecked. The attributes map is never null, because build() substitutes an empty map when no
 * attribute was added.
 */
package org.zennoren.plugins.auditlog.common;

import com.google.common.collect.ImmutableMap;

import java.time.ZonedDateTime;

final class AutoValue_AuditLogEntry extends AuditLogEntry {
  private final ZonedDateTime timestamp;
  private final SuccessStatus successStatus;
  private final String actor;
  private final String namespace;
  private final String object;
  private final String action;
  private final String messageTemplate;
  private final String nodeId;
  private final ImmutableMap<String, Object> attributes;

  /**
   * Private and without null checks, since only build() calls it, after running its own checks.
   */
  private AutoValue_AuditLogEntry(
      ZonedDateTime timestamp,
      SuccessStatus successStatus,
      String actor,
      String namespace,
      String object,
      String action,
      String messageTemplate,
      String nodeId,
      ImmutableMap<String, Object> attributes) {
    this.timestamp = timestamp;
    this.successStatus = successStatus;
    this.actor = actor;
    this.namespace = namespace;
    this.object = object;
    this.action = action;
    this.messageTemplate = messageTemplate;
    this.nodeId = nodeId;
    this.attributes = attributes;
  }

  @Override
  public ZonedDateTime timestamp() {
    return timestamp;
  }

  @Override
  public SuccessStatus successStatus() {
    return successStatus;
  }

  @Override
  public String actor() {
    return actor;
  }

  @Override
  public String namespace() {
    return namespace;
  }

  @Override
  public String object() {
    return object;
  }

  @Override
  public String action() {
    return action;
  }

  @Override
  public String messageTemplate() {
    return messageTemplate;
  }

  @Override
  public String nodeId() {
    return nodeId;
  }

  @Override
  public ImmutableMap<String, Object> attributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "AuditLogEntry{"
        + "timestamp=" + timestamp + ", "
        + "successStatus=" + successStatus + ", "
        + "actor=" + actor + ", "
        + "namespace=" + namespace + ", "
        + "object=" + object + ", "
        + "action=" + action + ", "
        + "messageTemplate=" + messageTemplate + ", "
        + "nodeId=" + nodeId + ", "
        + "attributes=" + attributes
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any AuditLogEntry through its accessors. The timestamp comparison uses
    // ZonedDateTime.equals, which also compares the zone, so the same instant in UTC and in
    // another zone counts as different.
    if (o instanceof AuditLogEntry that) {
      return this.timestamp.equals(that.timestamp())
          && this.successStatus.equals(that.successStatus())
          && this.actor.equals(that.actor())
          && this.namespace.equals(that.namespace())
          && this.object.equals(that.object())
          && this.action.equals(that.action())
          && this.messageTemplate.equals(that.messageTemplate())
          && this.nodeId.equals(that.nodeId())
          && this.attributes.equals(that.attributes());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each field's hash, in declaration order. It uses the
    // same nine fields as equals, so equal entries always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= successStatus.hashCode();
    h$ *= 1000003;
    h$ ^= actor.hashCode();
    h$ *= 1000003;
    h$ ^= namespace.hashCode();
    h$ *= 1000003;
    h$ ^= object.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    h$ *= 1000003;
    h$ ^= messageTemplate.hashCode();
    h$ *= 1000003;
    h$ ^= nodeId.hashCode();
    h$ *= 1000003;
    h$ ^= attributes.hashCode();
    return h$;
  }

  static final class Builder extends AuditLogEntry.Builder {
    /**
     * Each stays null until its setter runs; build() takes null to mean a field that was never
     * set.
     */
    private ZonedDateTime timestamp;
    private SuccessStatus successStatus;
    private String actor;
    private String namespace;
    private String object;
    private String action;
    private String messageTemplate;
    private String nodeId;
    private ImmutableMap.Builder<String, Object> attributesBuilder$;

    Builder() {
    }

    @Override
    public AuditLogEntry.Builder timestamp(ZonedDateTime timestamp) {
      // Fails at the call that passes null rather than later in build(), so the stack trace points
      // at that caller.
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }

    @Override
    public AuditLogEntry.Builder successStatus(SuccessStatus successStatus) {
      if (successStatus == null) {
        throw new NullPointerException("Null successStatus");
      }
      this.successStatus = successStatus;
      return this;
    }

    @Override
    public AuditLogEntry.Builder actor(String actor) {
      if (actor == null) {
        throw new NullPointerException("Null actor");
      }
      this.actor = actor;
      return this;
    }

    @Override
    public AuditLogEntry.Builder namespace(String namespace) {
      if (namespace == null) {
        throw new NullPointerException("Null namespace");
      }
      this.namespace = namespace;
      return this;
    }

    @Override
    public AuditLogEntry.Builder object(String object) {
      if (object == null) {
        throw new NullPointerException("Null object");
      }
      this.object = object;
      return this;
    }

    @Override
    public AuditLogEntry.Builder action(String action) {
      if (action == null) {
        throw new NullPointerException("Null action");
      }
      this.action = action;
      return this;
    }

    @Override
    public AuditLogEntry.Builder messageTemplate(String messageTemplate) {
      if (messageTemplate == null) {
        throw new NullPointerException("Null messageTemplate");
      }
      this.messageTemplate = messageTemplate;
      return this;
    }

    @Override
    public AuditLogEntry.Builder nodeId(String nodeId) {
      if (nodeId == null) {
        throw new NullPointerException("Null nodeId");
      }
      this.nodeId = nodeId;
      return this;
    }

    @Override
    ImmutableMap.Builder<String, Object> attributesBuilder() {
      // Created on first use, so an entry with no attributes never creates a map builder.
      if (attributesBuilder$ == null) {
        attributesBuilder$ = ImmutableMap.builder();
      }
      return attributesBuilder$;
    }

    @Override
    public AuditLogEntry build() {
      // Built before the required-field check, so a duplicate attribute key throws
      // IllegalArgumentException even when fields are also missing.
      final ImmutableMap<String, Object> attributes = attributesBuilder$ == null ? ImmutableMap.of() : attributesBuilder$.buildOrThrow();
      if (this.timestamp == null
          || this.successStatus == null
          || this.actor == null
          || this.namespace == null
          || this.object == null
          || this.action == null
          || this.messageTemplate == null
          || this.nodeId == null) {
        // Names every unset field, not just the first. With actor and nodeId unset, the message is
        // "Missing required properties: actor nodeId".
        StringBuilder missing = new StringBuilder();
        if (this.timestamp == null) {
          missing.append(" timestamp");
        }
        if (this.successStatus == null) {
          missing.append(" successStatus");
        }
        if (this.actor == null) {
          missing.append(" actor");
        }
        if (this.namespace == null) {
          missing.append(" namespace");
        }
        if (this.object == null) {
          missing.append(" object");
        }
        if (this.action == null) {
          missing.append(" action");
        }
        if (this.messageTemplate == null) {
          missing.append(" messageTemplate");
        }
        if (this.nodeId == null) {
          missing.append(" nodeId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments follow the constructor's order, and all of them are non-null at this point.
      return new AutoValue_AuditLogEntry(
          this.timestamp,
          this.successStatus,
          this.actor,
          this.namespace,
          this.object,
          this.action,
          this.messageTemplate,
          this.nodeId,
          attributes);
    }
  }

}
