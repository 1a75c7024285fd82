/*
 * Concrete, immutable WidgetSummaryRequest holding id, type and payload, created only through the
 * nested Builder because the constructor is private. The Builder rejects a null type or payload in
 * each setter, lets id default to an empty Optional, and makes build() fail while naming every
 * required property still unset. equals accepts any WidgetSummaryRequest and compares it through
 * its accessors, so it agrees with other subclasses of the abstract type, and hashCode mixes the
 * same three fields.
 */
package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_WidgetSummaryRequest extends WidgetSummaryRequest {

  private final Optional<String> id;

  private final String type;

  private final WidgetSummaryRequestPayload payload;

  private AutoValue_WidgetSummaryRequest(
      Optional<String> id,
      String type,
      WidgetSummaryRequestPayload payload) {
    this.id = id;
    this.type = type;
    this.payload = payload;
  }

  @Override
  @JsonProperty
  public Optional<String> id() {
    return id;
  }

  @Override
  @JsonProperty
  public String type() {
    return type;
  }

  @Override
  @JsonProperty
  public WidgetSummaryRequestPayload payload() {
    return payload;
  }

  @Override
  public String toString() {
    return "WidgetSummaryRequest{"
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "payload=" + payload
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WidgetSummaryRequest) {
      WidgetSummaryRequest that = (WidgetSummaryRequest) o;
      // id is compared with Optional.equals, so two requests with empty ids match.
      return this.id.equals(that.id())
          && this.type.equals(that.type())
          && this.payload.equals(that.payload());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying the running value by the constant and then XOR-ing
    // the field's hash. Field order therefore affects the result, and equal objects under equals
    // always produce equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= payload.hashCode();
    return h$;
  }

  static final class Builder extends WidgetSummaryRequest.Builder {
    private Optional<String> id = Optional.empty();
    private @Nullable String type;
    private @Nullable WidgetSummaryRequestPayload payload;
    Builder() {
    }
    @Override
    public WidgetSummaryRequest.Builder id(@javax.annotation.Nullable String id) {
      // Optional.ofNullable turns null into an empty Optional, so id(null) clears an id that was
      // set earlier.
      this.id = Optional.ofNullable(id);
      return this;
    }
    @Override
    public WidgetSummaryRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public WidgetSummaryRequest.Builder payload(WidgetSummaryRequestPayload payload) {
      if (payload == null) {
        throw new NullPointerException("Null payload");
      }
      this.payload = payload;
      return this;
    }
    @Override
    public WidgetSummaryRequest build() {
      // Every missing name is collected before throwing; with neither type nor payload set, the
      // message reads "Missing required properties: type payload".
      if (this.type == null || this.payload == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.payload == null) {
          missing.append(" payload");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_WidgetSummaryRequest(
          this.id,
          this.type,
          this.payload);
    }
  }

}
