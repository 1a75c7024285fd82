/*
 * Holds the config of an action that is a link: a type and a reference to the link, serialized as
 * "type" and "link". Both fields are required. The setters refuse null and build throws an
 * exception naming any field still unset, so equals and hashCode can use the fields directly
 * without null checks.
 */
package org.zennoren.plugins.securityapp.events.actions.contentpacks;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_LinkConfigEntity extends LinkConfigEntity {

  private final String type;

  private final ValueReference link;

  private AutoValue_LinkConfigEntity(
      String type,
      ValueReference link) {
    this.type = type;
    this.link = link;
  }

  @JsonProperty(value = "type")
  @Override public String type() {
    return type;
  }

  @JsonProperty(value = "link")
  @Override public ValueReference link() {
    return link;
  }

  @Override
  public String toString() {
    return "LinkConfigEntity{"
        + "type=" + type + ", "
        + "link=" + link
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LinkConfigEntity) {
      LinkConfigEntity that = (LinkConfigEntity) o;
      // Any LinkConfigEntity with an equal type and link matches, compared through its accessors.
      return this.type.equals(that.type())
          && this.link.equals(that.link());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Two rounds of multiply by 1000003 and XOR, with type folded in before link and int overflow
    // wrapping.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= link.hashCode();
    return h$;
  }

  @Override
  public LinkConfigEntity.Builder toBuilder() {
    return new AutoValue_LinkConfigEntity.Builder(this);
  }

  static final class Builder extends LinkConfigEntity.Builder {
    /**
     * These fields stay null only until their setters run, which build uses to detect an unset
     * field.
     */
    private @Nullable String type;
    private @Nullable ValueReference link;
    Builder() {
    }
    Builder(LinkConfigEntity source) {
      this.type = source.type();
      this.link = source.link();
    }
    @Override
    public LinkConfigEntity.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public LinkConfigEntity.Builder link(ValueReference link) {
      if (link == null) {
        throw new NullPointerException("Null link");
      }
      this.link = link;
      return this;
    }
    @Override
    public LinkConfigEntity build() {
      if (this.type == null
          || this.link == null) {
        // If neither field is set, the message is "Missing required properties: type link".
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.link == null) {
          missing.append(" link");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LinkConfigEntity(
          this.type,
          this.link);
    }
  }

}
