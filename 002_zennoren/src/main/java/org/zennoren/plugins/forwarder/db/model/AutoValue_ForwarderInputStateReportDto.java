/*
 * Immutable report of one input's state on one forwarder, carrying the current IOState type, its
 * metrics and an optional state message. Callers create the nested Builder through its implicit
 * no-argument constructor, set values with the setters, and finish with build(). build() requires
 * inputId, forwarderId, state and metrics; only stateMessage may be left null. Jackson annotations
 * on the accessors fix the snake_case JSON names, and both ids are marked as Mongo ObjectIds.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.graylog2.plugin.IOState;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputStateReportDto extends ForwarderInputStateReportDto {

  private final String inputId;

  private final String forwarderId;

  private final IOState.Type state;

  private final Set<MetricDto> metrics;

  private final @Nullable String stateMessage;

  /**
   * Private and fed only by Builder.build(), so the four required fields are non-null here and
   * only stateMessage can be null.
   */
  private AutoValue_ForwarderInputStateReportDto(
      String inputId,
      String forwarderId,
      IOState.Type state,
      Set<MetricDto> metrics,
      @Nullable String stateMessage) {
    this.inputId = inputId;
    this.forwarderId = forwarderId;
    this.state = state;
    this.metrics = metrics;
    this.stateMessage = stateMessage;
  }

  @JsonProperty("input_id")
  @ObjectId
  @Override
  public String inputId() {
    return inputId;
  }

  @JsonProperty("forwarder_id")
  @ObjectId
  @Override
  public String forwarderId() {
    return forwarderId;
  }

  @JsonProperty("state")
  @Override
  public IOState.Type state() {
    return state;
  }

  @JsonProperty("metrics")
  @Override
  public Set<MetricDto> metrics() {
    return metrics;
  }

  /**
   * Returns null, not an empty value, when no message was set.
   */
  @JsonProperty("state_message")
  @Override
  public @Nullable String stateMessage() {
    return stateMessage;
  }

  @Override
  public String toString() {
    return "ForwarderInputStateReportDto{"
        + "inputId=" + inputId + ", "
        + "forwarderId=" + forwarderId + ", "
        + "state=" + state + ", "
        + "metrics=" + metrics + ", "
        + "stateMessage=" + stateMessage
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any ForwarderInputStateReportDto via its accessors; stateMessage alone needs the
    // null-safe comparison.
    if (o instanceof ForwarderInputStateReportDto) {
      ForwarderInputStateReportDto that = (ForwarderInputStateReportDto) o;
      return this.inputId.equals(that.inputId())
          && this.forwarderId.equals(that.forwarderId())
          && this.state.equals(that.state())
          && this.metrics.equals(that.metrics())
          && (this.stateMessage == null ? that.stateMessage() == null : this.stateMessage.equals(that.stateMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the other value classes, h = (h * 1000003) ^ fieldHash, over the five
    // fields in equals order, with a null stateMessage counting as 0. E.g. h starts at 1, so after
    // the first multiply it is 1000003 before inputId's hash is XORed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= forwarderId.hashCode();
    h$ *= 1000003;
    h$ ^= state.hashCode();
    h$ *= 1000003;
    h$ ^= metrics.hashCode();
    h$ *= 1000003;
    h$ ^= (stateMessage == null) ? 0 : stateMessage.hashCode();
    return h$;
  }

  /**
   * Holds partial state while a report is assembled; it declares no constructor, so the Java
   * default no-argument one is used.
   */
  static final class Builder extends ForwarderInputStateReportDto.Builder {
    private String inputId;
    private String forwarderId;
    private IOState.Type state;
    private Set<MetricDto> metrics;
    private String stateMessage;
    @Override
    public ForwarderInputStateReportDto.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public ForwarderInputStateReportDto.Builder forwarderId(String forwarderId) {
      if (forwarderId == null) {
        throw new NullPointerException("Null forwarderId");
      }
      this.forwarderId = forwarderId;
      return this;
    }
    @Override
    public ForwarderInputStateReportDto.Builder state(IOState.Type state) {
      if (state == null) {
        throw new NullPointerException("Null state");
      }
      this.state = state;
      return this;
    }
    @Override
    public ForwarderInputStateReportDto.Builder metrics(Set<MetricDto> metrics) {
      if (metrics == null) {
        throw new NullPointerException("Null metrics");
      }
      this.metrics = metrics;
      return this;
    }
    /**
     * No null check: passing null to clear the message is allowed.
     */
    @Override
    public ForwarderInputStateReportDto.Builder stateMessage(@Nullable String stateMessage) {
      this.stateMessage = stateMessage;
      return this;
    }
    /**
     * Fails listing each unset required property in field order; e.g. an empty builder gives
     * "Missing required properties: inputId forwarderId state metrics".
     */
    @Override
    public ForwarderInputStateReportDto build() {
      if (this.inputId == null
          || this.forwarderId == null
          || this.state == null
          || this.metrics == null) {
        StringBuilder missing = new StringBuilder();
        if (this.inputId == null) {
          missing.append(" inputId");
        }
        if (this.forwarderId == null) {
          missing.append(" forwarderId");
        }
        if (this.state == null) {
          missing.append(" state");
        }
        if (this.metrics == null) {
          missing.append(" metrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ForwarderInputStateReportDto(
          this.inputId,
          this.forwarderId,
          this.state,
          this.metrics,
          this.stateMessage);
    }
  }

}
