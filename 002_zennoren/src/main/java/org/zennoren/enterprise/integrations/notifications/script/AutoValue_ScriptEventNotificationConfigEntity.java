/*
 * Immutable content-pack form of the script notification settings. The type is a plain string,
 * while path, arguments, stdin flag and timeout are each a ValueReference, so even the flag is
 * stored as a reference rather than a boolean. The accessors carry the same JSON property names as
 * the plain config. The nested Builder checks all five values at build, and toBuilder copies an
 * instance into a new builder so one field can be changed while the rest are kept.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_ScriptEventNotificationConfigEntity extends ScriptEventNotificationConfigEntity {

  private final String type;

  private final ValueReference scriptPath;

  private final ValueReference scriptArgs;

  private final ValueReference scriptSendStdin;

  private final ValueReference scriptTimeout;

  /**
   * Private and reached only through Builder.build, which ensures no argument is null.
   */
  private AutoValue_ScriptEventNotificationConfigEntity(
      String type,
      ValueReference scriptPath,
      ValueReference scriptArgs,
      ValueReference scriptSendStdin,
      ValueReference scriptTimeout) {
    this.type = type;
    this.scriptPath = scriptPath;
    this.scriptArgs = scriptArgs;
    this.scriptSendStdin = scriptSendStdin;
    this.scriptTimeout = scriptTimeout;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("script_path")
  @Override
  public ValueReference scriptPath() {
    return scriptPath;
  }

  @JsonProperty("script_args")
  @Override
  public ValueReference scriptArgs() {
    return scriptArgs;
  }

  @JsonProperty("script_send_stdin")
  @Override
  public ValueReference scriptSendStdin() {
    return scriptSendStdin;
  }

  @JsonProperty("script_timeout")
  @Override
  public ValueReference scriptTimeout() {
    return scriptTimeout;
  }

  @Override
  public String toString() {
    return "ScriptEventNotificationConfigEntity{"
        + "type=" + type
        + ", scriptPath=" + scriptPath
        + ", scriptArgs=" + scriptArgs
        + ", scriptSendStdin=" + scriptSendStdin
        + ", scriptTimeout=" + scriptTimeout
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any ScriptEventNotificationConfigEntity with equal accessor values. The references
    // are compared with ValueReference.equals, not by identity.
    if (o instanceof ScriptEventNotificationConfigEntity) {
      ScriptEventNotificationConfigEntity that = (ScriptEventNotificationConfigEntity) o;
      return this.type.equals(that.type())
          && this.scriptPath.equals(that.scriptPath())
          && this.scriptArgs.equals(that.scriptArgs())
          && this.scriptSendStdin.equals(that.scriptSendStdin())
          && this.scriptTimeout.equals(that.scriptTimeout());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same scheme as the plain config: multiply by 1000003, then XOR in each field's hash
    // in order. Here the flag is hashed as a ValueReference rather than with 1231/1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= scriptPath.hashCode();
    h$ *= 1000003;
    h$ ^= scriptArgs.hashCode();
    h$ *= 1000003;
    h$ ^= scriptSendStdin.hashCode();
    h$ *= 1000003;
    h$ ^= scriptTimeout.hashCode();
    return h$;
  }

  @Override
  public ScriptEventNotificationConfigEntity.Builder toBuilder() {
    // The copy starts with every value set, and the setters refuse null. So build on this builder
    // cannot fail for missing properties.
    return new AutoValue_ScriptEventNotificationConfigEntity.Builder(this);
  }

  static final class Builder extends ScriptEventNotificationConfigEntity.Builder {
    private @Nullable String type;
    private @Nullable ValueReference scriptPath;
    private @Nullable ValueReference scriptArgs;
    /**
     * Because this is a reference, null alone marks it unset, and no bit flag is needed as in the
     * plain config's builder.
     */
    private @Nullable ValueReference scriptSendStdin;
    private @Nullable ValueReference scriptTimeout;
    Builder() {
    }
    /**
     * Reads each value through the source's accessors, so any ScriptEventNotificationConfigEntity
     * implementation can seed the builder.
     */
    Builder(ScriptEventNotificationConfigEntity source) {
      this.type = source.type();
      this.scriptPath = source.scriptPath();
      this.scriptArgs = source.scriptArgs();
      this.scriptSendStdin = source.scriptSendStdin();
      this.scriptTimeout = source.scriptTimeout();
    }
    @Override
    public ScriptEventNotificationConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ScriptEventNotificationConfigEntity.Builder scriptPath(ValueReference scriptPath) {
      if (scriptPath == null) {
        throw new NullPointerException("Null scriptPath");
      }
      this.scriptPath = scriptPath;
      return this;
    }
    @Override
    public ScriptEventNotificationConfigEntity.Builder scriptArgs(ValueReference scriptArgs) {
      if (scriptArgs == null) {
        throw new NullPointerException("Null scriptArgs");
      }
      this.scriptArgs = scriptArgs;
      return this;
    }
    @Override
    public ScriptEventNotificationConfigEntity.Builder scriptSendStdin(ValueReference scriptSendStdin) {
      // Unlike the plain config's boolean setter, this one must reject null because the flag is an
      // object here.
      if (scriptSendStdin == null) {
        throw new NullPointerException("Null scriptSendStdin");
      }
      this.scriptSendStdin = scriptSendStdin;
      return this;
    }
    @Override
    public ScriptEventNotificationConfigEntity.Builder scriptTimeout(ValueReference scriptTimeout) {
      if (scriptTimeout == null) {
        throw new NullPointerException("Null scriptTimeout");
      }
      this.scriptTimeout = scriptTimeout;
      return this;
    }
    @Override
    public ScriptEventNotificationConfigEntity build() {
      // All five values must be non-null. If any is missing, each absent name is listed in
      // declaration order; for example, with only type set the message reads Missing required
      // properties: scriptPath scriptArgs scriptSendStdin scriptTimeout.
      if (type == null
          || scriptPath == null
          || scriptArgs == null
          || scriptSendStdin == null
          || scriptTimeout == null) {
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (scriptPath == null) {
          missing.append(" scriptPath");
        }
        if (scriptArgs == null) {
          missing.append(" scriptArgs");
        }
        if (scriptSendStdin == null) {
          missing.append(" scriptSendStdin");
        }
        if (scriptTimeout == null) {
          missing.append(" scriptTimeout");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ScriptEventNotificationConfigEntity(
          type,
          scriptPath,
          scriptArgs,
          scriptSendStdin,
          scriptTimeout);
    }
  }

}
