/*
 * An immutable value that holds one non-null ActionConfigEntity, with equality and hash code based
 * only on that config, so any ActionEntity with an equal config is equal. The builder enforces
 * that the config is present: setting null throws at once, and build fails if config was never
 * set.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ActionEntity extends ActionEntity {

  private final ActionConfigEntity config;

  private AutoValue_ActionEntity(
      ActionConfigEntity config) {
    this.config = config;
  }

  @JsonProperty("config")
  @Override
  public ActionConfigEntity config() {
    return config;
  }

  @Override
  public String toString() {
    return "ActionEntity{"
        + "config=" + config
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ActionEntity) {
      ActionEntity that = (ActionEntity) o;
      // Reads the other side through config(), so any ActionEntity implementation compares by its
      // config.
      return this.config.equals(that.config());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash works out to 1000003 XOR config.hashCode(), since h$ starts at 1 and is multiplied
    // once before the XOR.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= config.hashCode();
    return h$;
  }

  @Override
  public ActionEntity.Builder toBuilder() {
    return new AutoValue_ActionEntity.Builder(this);
  }

  static final class Builder extends ActionEntity.Builder {
    private @Nullable ActionConfigEntity config;
    Builder() {
    }
    /**
     * Copies the source's config so the new builder can change it without affecting the original
     * value.
     */
    Builder(ActionEntity source) {
      this.config = source.config();
    }
    @Override
    public ActionEntity.Builder config(ActionConfigEntity config) {
      if (config == null) {
        throw new NullPointerException("Null config");
      }
      this.config = config;
      return this;
    }
    @Override
    public ActionEntity build() {
      // With config unset the message reads "Missing required properties: config".
      if (this.config == null) {
        String missing = " config";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ActionEntity(
          this.config);
    }
  }

}
