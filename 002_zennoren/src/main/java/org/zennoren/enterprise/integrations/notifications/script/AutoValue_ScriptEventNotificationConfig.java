/*
 * Immutable value holding a script notification's settings: the notification type, script path,
 * argument string, whether to pass data on stdin, and a timeout string. The accessors carry the
 * JSON property names used for serialization. Instances come only from the nested Builder, whose
 * build checks that all five properties were set. As a result every field of a built object is
 * non-null, and equals, hashCode and toString rely on that.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ScriptEventNotificationConfig extends ScriptEventNotificationConfig {

  private final String type;

  private final String scriptPath;

  private final String scriptArgs;

  private final boolean scriptSendStdin;

  private final String scriptTimeout;

  /**
   * Private, so build is the only caller, and the non-null checks there hold for every instance.
   */
  private AutoValue_ScriptEventNotificationConfig(
      String type,
      String scriptPath,
      String scriptArgs,
      boolean scriptSendStdin,
      String scriptTimeout) {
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
  public String scriptPath() {
    return scriptPath;
  }

  @JsonProperty("script_args")
  @Override
  public String scriptArgs() {
    return scriptArgs;
  }

  @JsonProperty("script_send_stdin")
  @Override
  public boolean scriptSendStdin() {
    return scriptSendStdin;
  }

  @JsonProperty("script_timeout")
  @Override
  public String scriptTimeout() {
    return scriptTimeout;
  }

  @Override
  public String toString() {
    return "ScriptEventNotificationConfig{"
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
    // Any ScriptEventNotificationConfig implementation compares equal if its accessors return the
    // same values. The fields are dereferenced without null checks because build guarantees them.
    if (o instanceof ScriptEventNotificationConfig) {
      ScriptEventNotificationConfig that = (ScriptEventNotificationConfig) o;
      return this.type.equals(that.type())
          && this.scriptPath.equals(that.scriptPath())
          && this.scriptArgs.equals(that.scriptArgs())
          && this.scriptSendStdin == that.scriptSendStdin()
          && this.scriptTimeout.equals(that.scriptTimeout());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash, so both the values and their order affect the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= scriptPath.hashCode();
    h$ *= 1000003;
    h$ ^= scriptArgs.hashCode();
    h$ *= 1000003;
    // Uses the same values as Boolean.hashCode: 1231 for true, 1237 for false.
    h$ ^= scriptSendStdin ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= scriptTimeout.hashCode();
    return h$;
  }

  static final class Builder extends ScriptEventNotificationConfig.Builder {
    private @Nullable String type;
    private @Nullable String scriptPath;
    private @Nullable String scriptArgs;
    private boolean scriptSendStdin;
    private @Nullable String scriptTimeout;
    /**
     * Bit 0 records whether scriptSendStdin was called. A primitive boolean has no null to mark it
     * unset, so otherwise false would look the same as never set.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public ScriptEventNotificationConfig.Builder type(String type) {
      // Null is rejected at the setter, so the error points at the call that passed it rather than
      // at build.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ScriptEventNotificationConfig.Builder scriptPath(String scriptPath) {
      if (scriptPath == null) {
        throw new NullPointerException("Null scriptPath");
      }
      this.scriptPath = scriptPath;
      return this;
    }
    @Override
    public ScriptEventNotificationConfig.Builder scriptArgs(String scriptArgs) {
      if (scriptArgs == null) {
        throw new NullPointerException("Null scriptArgs");
      }
      this.scriptArgs = scriptArgs;
      return this;
    }
    @Override
    public ScriptEventNotificationConfig.Builder scriptSendStdin(boolean scriptSendStdin) {
      this.scriptSendStdin = scriptSendStdin;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ScriptEventNotificationConfig.Builder scriptTimeout(String scriptTimeout) {
      if (scriptTimeout == null) {
        throw new NullPointerException("Null scriptTimeout");
      }
      this.scriptTimeout = scriptTimeout;
      return this;
    }
    @Override
    public ScriptEventNotificationConfig build() {
      // Fast path: every String property has been set and bit 0 is on.
      if (set$0 == 1 && type != null && scriptPath != null && scriptArgs != null && scriptTimeout != null) {
        return new AutoValue_ScriptEventNotificationConfig(
            type,
            scriptPath,
            scriptArgs,
            scriptSendStdin,
            scriptTimeout);
      }
      // Otherwise every missing property is named in declaration order. For example, with only
      // path and timeout set, the message reads Missing required properties: type scriptArgs
      // scriptSendStdin.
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
      if ((set$0 & 1) == 0) {
        missing.append(" scriptSendStdin");
      }
      if (scriptTimeout == null) {
        missing.append(" scriptTimeout");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
